/*
 * Robolectric tests that drive MainActivity and the screens it starts. Every server setting points
 * at a local HttpServer, so remote params and book lists come from the files map. Each test
 * launches the activity with startMain, then checks started intents through the shadow queue and
 * the preferences the app wrote, both the default ones and "APP_PREF". Loaders run on their own
 * threads, so tests wait by polling a preference or a static field with short sleeps.
 */
package com.velvavel.ienglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** MainActivity: start, menu, consent, purchase and trial, news, rating, settings, info screens, daily bonus and remote params, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Bound to port 0, so the system picks a free port and parallel runs don't clash.
	 */
	private HttpServer server;
	/** Files the test server serves, by path ("/main/params.txt"). */
	private Map<String, String> files = new HashMap<String, String>();
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			// An unknown path gets 404 with length -1, which HttpServer sends as no body. A known
			// path is sent as UTF-8 bytes with their exact length.
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The same Application instance the activities use, so its public flags can be read after
		// a test.
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The settings point every server at the test server.
		prefs.edit().putString("mainServerUrl", base + "/main").putString("altServerUrl", base + "/alt")
			.putString("parallelBooksUrl", base + "/books").commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ActivityController<MainActivity> startMain() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(app, MainActivity.class);
		// setup() takes the activity through create, start and resume, so first-run work in those
		// callbacks has already run when this returns.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Waits for the remote params thread (true when it read a file). */
	private boolean waitForParams() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds. The flag is read again after the loop,
		// so a timeout returns false instead of throwing.
		for (int i = 0; i < 100 && !prefs.getString("isReadParamsDone", "").equals("TRUE"); i++) Thread.sleep(50);
		return prefs.getString("isReadParamsDone", "").equals("TRUE");
	}

	private Intent nextStarted(android.app.Activity activity) {
		// Each call takes the intent off the queue, so the next call sees the one after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The started intent of this screen, or null; every other started intent is dropped. */
	private Intent started(android.app.Activity activity, Class<?> screen) {
		Intent found = null;
		// Drains the whole queue. If the screen was started more than once, the last intent wins.
		for (Intent intent; (intent = nextStarted(activity)) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) found = intent;
		}
		return found;
	}

	private void assertStarted(android.app.Activity activity, Class<?> expected) {
		// Only the head of the queue is checked, so successive calls must follow the order in
		// which the app starts screens.
		Intent intent = nextStarted(activity);
		assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void startListsCoursesAndRunsFirstRunSteps() throws Exception {
		// The static books field is cleared so that the wait at the end sees only this run's load.
		files.put("/main/params.txt", "premiumLimit=45\n");
		files.put("/books/books.txt", "5\tAuthor\tTitle\tНазвание\thttp://downloads.example/books/5.pba\n");
		BookListLoader.books = null;
		MainActivity main = startMain().get();

		ListView list = (ListView) main.findViewById(R.id.lvCourses);
		// main.db: three courses and two book lists; the promo row needs the store and a promo title
		assertEquals(5, list.getAdapter().getCount());
		// Row 3 carries id 1001, the book-list id the book tests open.
		assertEquals(1001L, list.getAdapter().getItemId(3));
		// The README's start command shows the course list through this test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CoursesAdapter.CourseItem course = (CoursesAdapter.CourseItem) list.getAdapter().getItem(i);
			System.out.println("Course " + course.id + ": " + course.title);
		}
		assertNotNull(prefs.getString("firstRunTime", null));
		assertTrue(((VelvaVelApplication) app).isFirstRun);
		// On first run the bonus screen is queued before the consent screen.
		assertStarted(main, BonusActivity.class);
		assertStarted(main, ConsentActivity.class);
		// A first run starts the bonus countdown at 20 operations.
		assertEquals(20, prefs.getInt("operationsForBonus", 0));
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(waitForParams());
		// The book list loads on its own thread. This waits up to about 5 seconds for the static
		// list to be set.
		for (int i = 0; i < 100 && BookListLoader.books == null; i++) Thread.sleep(50);
		assertEquals(1, BookListLoader.books.size());
	}

	@Test
	public void mainMenuOpensItsScreens() {
		MainActivity main = startMain().get();
		// Drops the first-run intents, so each menu click's intent is next in the queue.
		shadowOf(main).clearNextStartedActivities();

		shadowOf(main).clickMenuItem(R.id.miSettings);
		assertStarted(main, PrefActivity.class);
		shadowOf(main).clickMenuItem(R.id.miShare);
		assertEquals(Intent.ACTION_CHOOSER, nextStarted(main).getAction());
		shadowOf(main).clickMenuItem(R.id.miPrivacyPolicy);
		assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
		shadowOf(main).clickMenuItem(R.id.miAdsMode);
		assertStarted(main, ConsentActivity.class);
		shadowOf(main).clickMenuItem(R.id.miExtendedMode);
		Intent buy = nextStarted(main);
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		// The menu passes mode 2. The other tests show mode 1 for a closed theme and mode 3 for
		// the trial limit.
		assertEquals(2, buy.getIntExtra("mode", 0));

		shadowOf(main).clickMenuItem(R.id.miQuestionOrProblem);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
		feedback.findViewById(R.id.btOk).performClick();
		Intent chooser = nextStarted(feedback);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is unwrapped from the chooser's EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", email.getDataString());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void consentChoiceIsStoredAndNotAskedAgain() {
		MainActivity main = startMain().get();
		// started() drains the first-run intents and returns the consent one, whatever order they
		// came in.
		ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, started(main, ConsentActivity.class)).setup().get();
		consent.findViewById(R.id.policyTextView).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted(consent).getAction());
		consent.findViewById(R.id.notRelevantAdsButton).performClick();
		assertTrue(consent.isFinishing());
		// The choice is kept in ConsentInformation, which the next start reads.
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

		main.finish();
		MainActivity second = startMain().get();
		// a known status is not asked again
		assertNull(started(second, ConsentActivity.class));

		// Built with no intent, as the menu entry opens it again to change the choice.
		consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
		consent.findViewById(R.id.relevantAdsButton).performClick();
		assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
		// A personalized choice also sets the application's personalizedAds flag.
		assertTrue(((VelvaVelApplication) app).personalizedAds);
	}

	@Test
	public void purchaseIsAnsweredUnpaid() {
		MainActivity main = startMain().get();
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.tvBuy).performClick();
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, nextStarted(main)).setup().get();

		buy.findViewById(R.id.btBuy).performClick();
		// Billing answers unpaid here. A toast shows, payedFlag stays empty and the buy screen
		// stays open.
		assertEquals(app.getString(R.string.i_buy_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(((VelvaVelApplication) app).payed);
		assertFalse(buy.isFinishing());
		assertEquals("", prefs.getString("payedFlag", ""));

		buy.findViewById(R.id.tvPaymentSecurity).performClick();
		Robolectric.buildActivity(PaymentSecurityActivity.class, nextStarted(buy)).setup();

		// a closed theme (CourseActivity, mode 1) is named before the offer
		buy = Robolectric.buildActivity(BuyActivity.class, new Intent(app, BuyActivity.class).putExtra("mode", 1)
			.putExtra("dbName", "words.db").putExtra("thmId", 103L).putExtra("demoExists", true)).setup().get();
		// Theme 103 of words.db is named at the start of the message, then the closed-theme text.
		assertEquals("Цвета. " + app.getString(R.string.i_buy_theme_closed),
			((TextView) buy.findViewById(R.id.tvBuyMessage)).getText().toString());
		// demoExists true shows the demo link.
		assertEquals(View.VISIBLE, buy.findViewById(R.id.tvBuyDemo).getVisibility());
	}

	@Test
	public void newsFromParamsShowsItsRepeatsAndOpensItsLink() throws Exception {
		// A params file with a comment line and the news keys. newsRepeats=2 allows two showings.
		files.put("/main/params.txt", "# news\nnewsId=7\nnewsRepeats=2\nnewsMaxRelease=1\n"
			+ "newsTitle=Новости\nnewsDescription=Новые книги\nnewsLink=http://news.example/7\n");
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		assertTrue(waitForParams());
		// the count starts when the params are in, whichever resume saw them first
		app.getSharedPreferences("APP_PREF", 0).edit().clear().commit();
		View news = main.findViewById(R.id.newsLayout);

		// After the counter was cleared, the first resume shows the banner.
		controller.pause().resume();
		assertEquals(View.VISIBLE, news.getVisibility());
		assertEquals("Новости", ((TextView) main.findViewById(R.id.newsTitleTextView)).getText().toString());
		shadowOf(main).clearNextStartedActivities();
		news.performClick();
		assertEquals("http://news.example/7", nextStarted(main).getDataString());
		controller.pause().resume();
		assertEquals(View.VISIBLE, news.getVisibility());
		controller.pause().resume();
		// The third resume hides it, since the two allowed showings are used up.
		assertEquals(View.GONE, news.getVisibility());

		main.findViewById(R.id.tvFeedback).performClick();
		assertStarted(main, FeedbackActivity.class);
	}

	@Test
	public void backTwiceExitsThroughTheRateDialog() {
		// The clock is moved forward before the start. The first back press must then leave the
		// screen open, and the second must finish it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		MainActivity main = startMain().get();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// With time_to_rate_flag set, the second back press shows the rate dialog instead of
		// finishing straight away.
		app.getSharedPreferences("APP_PREF", 0).edit().putBoolean("time_to_rate_flag", true).commit();
		main = startMain().get();
		main.onBackPressed();
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the work posted by the button click before the preference is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// A neutral answer stores 110 in propose_rate_answers.
		assertEquals(110, app.getSharedPreferences("APP_PREF", 0).getInt("propose_rate_answers", 0));
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateAndDiscountFlagsFollowTheirThresholds() {
		MainActivity main = startMain().get();
		SharedPreferences appPrefs = app.getSharedPreferences("APP_PREF", 0);
		// Each call passes two counts. (5, 11) sets the rate flag and leaves discount off, (54, 1)
		// clears the rate flag, and (300, 1) turns the discount on.
		MainActivity.updateRateFlags(main, 5, 11);
		assertTrue(appPrefs.getBoolean("time_to_rate_flag", false));
		assertFalse(appPrefs.getBoolean("timeForDiscount", true));
		MainActivity.updateRateFlags(main, 54, 1);
		assertFalse(appPrefs.getBoolean("time_to_rate_flag", true));
		MainActivity.updateRateFlags(main, 300, 1);
		assertTrue(appPrefs.getBoolean("timeForDiscount", false));
		// A non-numeric answersForDiscount is stored, and with it 299 leaves the discount flag
		// off.
		prefs.edit().putString("answersForDiscount", "many").commit();
		MainActivity.updateRateFlags(main, 299, 1);
		assertFalse(appPrefs.getBoolean("timeForDiscount", true));
	}

	@Test
	public void speechRateReadsIntAndStringSettings() {
		MainActivity main = startMain().get();
		prefs.edit().putInt("ttsSpeed", 8).commit();
		// An int setting is read in tenths, so 8 gives 0.8. A string setting is read in
		// hundredths, so "120" gives 1.2.
		assertEquals(0.8f, MainActivity.getSpeechRate(main, "ttsSpeed"), 0.001f);
		prefs.edit().remove("ttsSpeed").putString("ttsSpeed", "120").commit();
		assertEquals(1.2f, MainActivity.getSpeechRate(main, "ttsSpeed"), 0.001f);
	}

	@Test
	public void trialLimitOpensBuyAndPurchaseLiftsIt() {
		MainActivity main = startMain().get();
		shadowOf(main).clearNextStartedActivities();
		// 44 operations so far. The next call counts the 45th and returns false, so the operation
		// goes on. The call after that hits the limit and opens the buy screen in mode 3.
		prefs.edit().putInt("selectOperationsQnt", 44).commit();
		assertFalse(MainActivity.checkOperationLimit("test", main, true));
		assertEquals(45, prefs.getInt("selectOperationsQnt", 0));
		assertTrue(MainActivity.checkOperationLimit("test", main, true));
		Intent buy = nextStarted(main);
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(3, buy.getIntExtra("mode", 0));
		// With false as the last argument the limit still blocks, but no screen is started.
		assertTrue(MainActivity.checkOperationLimit("test", main, false));
		assertNull(nextStarted(main));

		VelvaVelApplication velvaVel = (VelvaVelApplication) app;
		// Marks the product as bought in the helper, then re-reads it, so the limit no longer
		// blocks.
		velvaVel.getBillingHelper().setPurchased(velvaVel.productId);
		velvaVel.updatePayedFlag();
		assertFalse(MainActivity.checkOperationLimit("test", main, true));
	}

	@Test
	public void settingsOpenAndNightModeThemesEveryScreen() {
		MainActivity main = startMain().get();
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.miSettings);
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, nextStarted(main)).setup().get();
		assertNotNull(pref.findPreference("interfaceMode"));
		// With no interfaceMode stored, screens get the day theme.
		assertTrue(isLightTheme(main));

		prefs.edit().putString("interfaceMode", "NIGHT").commit();
		// Screens built after the setting changes pick the night theme, whatever screen they are.
		assertFalse(isLightTheme(Robolectric.buildActivity(HelpActivity.class).setup().get()));
		assertFalse(isLightTheme(Robolectric.buildActivity(BuyActivity.class).setup().get()));
	}

	private boolean isLightTheme(android.app.Activity activity) {
		TypedValue value = new TypedValue();
		// isLightTheme resolves to non-zero data for true.
		activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
		return value.data != 0;
	}

	@Test
	public void infoScreensShowTheirParts() throws Exception {
		files.put("/main/params.txt", "promoTitle4=Словарь\npromoSubtitle4=Скоро\nwebBooksQnt=42\n");
		PackageInfo store = new PackageInfo();
		// With the store package installed and a promo title served, a promo row is added to the
		// course list.
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		for (String installed : PromoActivity.promoPackages) {
			PackageInfo info = new PackageInfo();
			info.packageName = installed;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		assertTrue(waitForParams());
		// The resume after the params arrive is what adds the promo row.
		controller.pause().resume();
		shadowOf(main).clearNextStartedActivities();

		// the promo row without a package opens the promo screen
		ListView list = (ListView) main.findViewById(R.id.lvCourses);
		// The promo row is the last one, with id 999.
		int promo = list.getAdapter().getCount() - 1;
		assertEquals(999L, list.getAdapter().getItemId(promo));
		// Called directly with a null view, since onItemClick uses only the position and id here.
		main.onItemClick(list, null, promo, 999L);
		PromoActivity promoActivity = Robolectric.buildActivity(PromoActivity.class, nextStarted(main)).setup().get();
		// the built-in entries come first; this app's own entry is left out
		assertEquals("Словарь", ((TextView) promoActivity.findViewById(R.id.promoTitle3)).getText().toString());

		// "my words" holds fewer than 3 words
		main.onItemClick(list, null, 2, 3L);
		EmptyWordsActivity empty = Robolectric.buildActivity(EmptyWordsActivity.class, nextStarted(main)).setup().get();
		// OK simply closes the screen.
		empty.findViewById(R.id.okButton).performClick();
		assertTrue(empty.isFinishing());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
			new Intent(app, HelpActivity.class).putExtra("mode", "TEXT")).setup().get();
		// Mode "TEXT" shows only the text help layout.
		assertEquals(View.VISIBLE, help.findViewById(R.id.textHelpLayout).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.taskHelpLayout).getVisibility());
		TtsWarningActivity warning = Robolectric.buildActivity(TtsWarningActivity.class).setup().get();
		// webBooksQnt=42 from params appears in the warning text.
		assertTrue(((TextView) warning.findViewById(R.id.warningTextView)).getText().toString().contains("42"));
	}

	@Test
	public void dailyBonusNotifiesAndResultsShowTheReceivedBonus() {
		// The receiver is run by hand with isBonus false.
		prefs.edit().putBoolean("isBonus", false).commit();
		// It sets isBonus and posts exactly one notification.
		new BonusNotification().onReceive(app, new Intent(app, BonusNotification.class));
		assertTrue(prefs.getBoolean("isBonus", false));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());

		MainActivity main = startMain().get();
		BonusActivity bonus = Robolectric.buildActivity(BonusActivity.class, started(main, BonusActivity.class)).setup().get();
		// The task text shows the 20 operations a first run sets.
		assertTrue(((TextView) bonus.findViewById(R.id.tvBonusTask)).getText().toString().contains("20"));

		ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
			new Intent(app, ResultsActivity.class).putExtra("correctQnt", 12).putExtra("totalAnswers", 12)).setup().get();
		assertEquals(View.GONE, results.findViewById(R.id.bonusReceivedLayout).getVisibility());
		// a restart the same day keeps the count and announces nothing
		assertNull(started(startMain().get(), BonusActivity.class));
		// A restart on the same day keeps 8, not a fresh 20.
		assertEquals(8, prefs.getInt("operationsForBonus", 0));
		results = Robolectric.buildActivity(ResultsActivity.class,
			new Intent(app, ResultsActivity.class).putExtra("correctQnt", 8).putExtra("totalAnswers", 20)).setup().get();
		// 8 more correct answers reach the bonus. The received layout shows and isBonus is
		// cleared.
		assertEquals(View.VISIBLE, results.findViewById(R.id.bonusReceivedLayout).getVisibility());
		assertFalse(prefs.getBoolean("isBonus", true));
		// the bonus leaves the trial counter as it was
		assertEquals(0, prefs.getInt("selectOperationsQnt", 0));
	}

	@Test
	public void remoteParamsComeFromTheAltServerWhenMainIsDown() throws Exception {
		// Only /alt serves the file, so /main/params.txt gives 404 and the loader must go on to
		// altServerUrl. The lines test spaces around "=", a line without "=", a string for a
		// boolean setting, and keys for trial and purchase state.
		files.put("/alt/params.txt", "premiumLimit=3\nanswersForDiscount = 7\nisTtsWarning=TRUE\n"
			+ "loadDictionariesLink=http://dict.example/\nbroken line\nbonusNotificationCheckBox=oops\n"
			+ "trialLimitations=FALSE\nselectOperationsQnt=-999\npayedFlag=153\nienglish.premium=153\n");
		startMain();
		assertTrue(waitForParams());
		// Values are stored as strings.
		assertEquals("3", prefs.getString("premiumLimit", ""));
		// Spaces around "=" are trimmed from both key and value.
		assertEquals("7", prefs.getString("answersForDiscount", ""));
		assertEquals("TRUE", prefs.getString("isTtsWarning", ""));
		assertEquals("http://dict.example/", prefs.getString("loadDictionariesLink", ""));
		// a flag the app keeps as a boolean is not overwritten by a string
		assertTrue(prefs.getBoolean("bonusNotificationCheckBox", false));
		// no params file sets the trial or purchase state
		for (String key : new String[] {"trialLimitations", "selectOperationsQnt", "payedFlag", "ienglish.premium"})
			assertFalse(key, prefs.contains(key));
	}
}

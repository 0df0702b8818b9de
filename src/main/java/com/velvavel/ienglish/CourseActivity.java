/*
 * Shows a course's themes from a named PhraseDatabase as one or two lists, grammar and words,
 * placed in tabs when both exist, and starts task, hands-free, list, journal and purchase screens
 * from them. onCreate opens and prepares the database, picks the layout from the kinds of themes
 * present, and attaches a ThemesAdapter to each list. onResume reloads the lists and onPause
 * writes each theme's selected flag back. The mode flags decide which buttons updateButtons shows
 * and are passed as extras to every screen started here. Finished tasks return with request code
 * 1, where the journal is updated, the next closed theme may be opened and the results screen is
 * shown; the results screen's answer can in turn start another task.
 */
package com.velvavel.ienglish;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.velvavel.billing.BillingHelper;
import com.velvavel.billing.Inventory2;
import com.velvavel.billing.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CourseActivity extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<List<Theme>>, View.OnClickListener {

	/**
	 * Task screens are started with the literal request code 1 in startTask and in the
	 * RESULTS_REQUEST branch, so these codes start at 2 to stay distinct from it.
	 */
	private static final int RESULTS_REQUEST = 2;
	private static final int JOURNAL_REQUEST = 3;
	private static final int EXTENDED_MODE = 4;
	/**
	 * Everything from a '#' onward is cut off in onCreate, so every openNamed call gets the bare
	 * file name.
	 */
	String dbName;
	/**
	 * Holds whichever list onCreate attached last, which is the words list when both kinds of
	 * theme exist.
	 */
	ListView currentListView;
	/**
	 * Same object as this, so anonymous listeners can reach the activity's fields and views.
	 */
	CourseActivity activity;

	/**
	 * loadItems clears and refills this list in place and then the adapter is notified, so the
	 * adapter and its list must stay the same instances.
	 */
	ThemesAdapter grammaAdapter;
	ArrayList<Theme> grammaItems = new ArrayList<Theme>();

	ThemesAdapter wordsAdapter;
	ArrayList<Theme> wordItems = new ArrayList<Theme>();

	/**
	 * This class only reads these flags, apart from phrasesMode, which onCreate sets; they drive
	 * updateButtons and the extras sent to the task, hands-free and list screens.
	 */
	protected boolean doneMode = false;
	protected boolean wordsListMode = false;
	protected boolean mistakesMode = false;
	protected boolean selectedMode = false;
	protected boolean intervalMode = false;
	protected boolean phrasesMode = false;
	// Mode values before the last theme click, kept by ThemesAdapter
	boolean prevSelectedMode, prevMistakesMode, prevDoneMode, prevWordsListMode, prevIntervalMode;

	/**
	 * Set once in onCreate; when a flag is true the matching adapter is non-null, and later
	 * methods check these flags before touching an adapter.
	 */
	boolean hasGramma;
	boolean hasWords;

	/**
	 * True when the last task came from the learning button; it is flipped when the results screen
	 * asks to repeat in the other mode.
	 */
	private boolean isLearning;
	/**
	 * Gets every activity result after this class has handled it, and super only sees the results
	 * the helper does not consume.
	 */
	BillingHelper resultHandler;
	TabHost tabHost;

	/**
	 * Static, so the double-press exit timing is shared across instances.
	 */
	private static long lastBackPressTime;

	/**
	 * On success or response code 7, this stores "153" under the application's productId key and
	 * under payedFlag. reloadLists and the EXTENDED_MODE branch compare against these same values
	 * to treat the course as paid.
	 */
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

		@Override
		public void onPurchaseFinished(Purchase info, Inventory2 inv) {

			if (info.isSuccess() || info.getResponse() == 7) {
				Toast.makeText(activity, R.string.i_class_opened,
						Toast.LENGTH_SHORT).show();

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(
						((VelvaVelApplication) getApplicationContext()).productId,
						"153");
				editor.putString("payedFlag", "153");
				editor.commit();

				// Reports result code 1 with an empty intent to whatever started this activity.
				setResult(1, (new Intent()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views created afterwards use it.
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);

		activity = this;

		Intent intent = getIntent();

		dbName = intent.getStringExtra("dbName");

		// A missing courseId extra reads as 0, which leaves phrasesMode false.
		phrasesMode = getIntent().getLongExtra("courseId", 0) == 900;

		resultHandler = ((VelvaVelApplication) getApplicationContext())
				.getBillingHelper();

		String title;

		// A course without the full version always gets the fixed course title string instead of
		// the title extra.
		if (!MainActivity.isFullVersion(getApplicationContext())) {
			title = activity.getString(R.string.i_course50_title);
		} else {
			title = getIntent().getStringExtra("title");
		}
		setTitle(title);
		// For example, "words.db#2" becomes "words.db"; a name without '#' is kept as it is.
		if (dbName.contains("#"))
			dbName = dbName.substring(0, dbName.indexOf("#"));

		PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The schema steps run before hasUserThemes and hasWordThemes are read and before any list
		// is loaded. The mistakes theme is skipped in phrases mode.
		if (!phrasesMode)
			db.ensureMistakesTheme();
		db.ensureDoneTheme();
		db.ensureTables();
		db.ensureWordsStatTable();
		db.checkMigrations();

		if (dbName.equals("words.db")) {
			db.addManualWords();
		}

		hasGramma = db.hasUserThemes();
		hasWords = db.hasWordThemes();

		// Both kinds give the tabbed layout. Words only runs ensureWordsList and uses the words
		// layout. Every other case uses the grammar layout, including when neither kind is
		// present.
		if (hasGramma && hasWords) {
			setContentView(R.layout.activity_themes);

			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();

			TabHost.TabSpec spec;
			spec = tabHost.newTabSpec("GRAMMA");
			spec.setIndicator(getResources()
					.getString(R.string.i_grammatics));
			spec.setContent(R.id.lvGrammatics);
			tabHost.addTab(spec);
			// The label is set after the first tab is added because the tab-change listener is
			// only registered below and the GRAMMA tab is the one shown first.
			setStartTestingLabel("GRAMMA");
			spec = tabHost.newTabSpec("WORDS");
			spec.setIndicator(getResources().getString(R.string.i_words));
			spec.setContent(R.id.lvWords);
			tabHost.addTab(spec);

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					setStartTestingLabel(tabId);
				}
			});
		} else {
			if (hasWords) {
				db.ensureWordsList();
				setContentView(R.layout.activity_words);
			} else {
				setContentView(R.layout.activity_gramma);
			}
		}

		// migrateToV19 runs only for databases that have grammar themes.
		if (hasGramma) {
			db.migrateToV19();
			grammaAdapter = new ThemesAdapter(this, grammaItems, false);
			currentListView = (ListView) findViewById(R.id.lvGrammatics);
			currentListView.setAdapter(grammaAdapter);
		}

		if (hasWords) {
			wordsAdapter = new ThemesAdapter(this, wordItems, true);
			currentListView = (ListView) findViewById(R.id.lvWords);
			currentListView.setAdapter(wordsAdapter);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Make the overflow menu show even on devices with a hardware menu key
		try {

			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}

		// All three layouts must contain these buttons, because findViewById's result is used
		// without a null check and a missing button would throw a NullPointerException here.
		Button listButton, b;
		b = (Button) findViewById(R.id.startLearningButton);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.startTestingButton);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.handsFreeButton);
		b.setOnClickListener(this);

		listButton = (Button) findViewById(R.id.listButton);
		listButton.setOnClickListener(this);

		// Applies the initial mode flags to the buttons once the views exist.
		updateButtons();

		AdsManager.preloadInterstitial(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = getIntent();
		if (!intent.getBooleanExtra("coursesListInitialized", false)) {
			getMenuInflater().inflate(R.menu.activity_course_single, menu);

		} else {
			getMenuInflater().inflate(R.menu.activity_course, menu);
			if (getApplicationContext().getPackageName().equals("com.velvavel.ienglish")) {
				MenuItem impExpItem = menu.findItem(R.id.miImportExport);
				if (impExpItem != null)
					impExpItem.setVisible(true);
				else
					impExpItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through onBackPressed, so the double-press exit rule applies to it too.
			this.onBackPressed();
			return true;
		case R.id.miShare:
			MainActivity.shareApp(this);
			break;
		case R.id.miSettings:
			startActivity(new Intent(this, PrefActivity.class));
			break;
		case R.id.miJournal:
			intent = new Intent(this, JournalActivity.class);
			intent.putExtra("dbName", dbName);
			startActivityForResult(intent, JOURNAL_REQUEST);
			break;
		case R.id.miExtendedMode:
			// Mode 2 is started without a result, unlike startBuyActivity, which uses mode 1 and
			// waits for EXTENDED_MODE.
			intent = new Intent(this, BuyActivity.class);
			intent.putExtra("CallingActivity", this.getLocalClassName());
			intent.putExtra("mode", 2);
			startActivity(intent);
			break;
		case R.id.miImportExport:
			intent = new Intent(this, ImportExportActivity.class);

			startActivity(intent);

			break;
		case R.id.miQuestionOrProblem:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<List<Theme>> onCreateLoader(int id, Bundle args) {
		// The loader reads themes from the same named database that the lists use.
		return new ThemeLoader(activity,
				PhraseDatabase.openNamed(activity, dbName));
	}

	/**
	 * Opens the purchase screen for one theme; the purchase outcome comes back through the
	 * EXTENDED_MODE branch of onActivityResult.
	 */
	void startBuyActivity(long thmId) {
		Intent intent;
		intent = new Intent(this, BuyActivity.class);
		intent.putExtra("CallingActivity", this.getLocalClassName());
		intent.putExtra("mode", 1);
		intent.putExtra("demoExists",
				PhraseDatabase.openNamed(activity, dbName).hasDemo());
		intent.putExtra("dbName", dbName);
		intent.putExtra("thmId", thmId);
		startActivityForResult(intent, EXTENDED_MODE);
	}

	@Override
	public void onLoaderReset(Loader<List<Theme>> loader) {
		// Loader results go only to the words adapter; a reset empties it.
		wordsAdapter.setThemes(new ArrayList<Theme>());
	}

	@Override
	public void onLoadFinished(Loader<List<Theme>> loader, List<Theme> data) {
		// Replaces the words adapter's themes and makes the words list visible.
		wordsAdapter.setThemes(data);

		ListView lvWords = (ListView) findViewById(R.id.lvWords);
		lvWords.setVisibility(View.VISIBLE);

	}

	/**
	 * Acts only when a box becomes checked; unchecking is never limited. From data version 12 on,
	 * a true result from the operation-limit check unchecks the box again, so the selection does
	 * not stick.
	 */
	View.OnClickListener checkBoxListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final CheckBox cb = ((CheckBox) view);

			if (cb.isChecked()) {
				PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
				if (db.dataVersion >= 12) {
					if (MainActivity.checkOperationLimit("CourseActivity.CheckBoxChange", activity,
							true))
						cb.setChecked(false);
				}

			}
		}
	};

	/**
	 * Any tab tag other than "GRAMMA" gets the words-exercises label.
	 */
	void setStartTestingLabel(String title) {
		String text;

		if (title.equals("GRAMMA"))
			text = getResources().getString(R.string.i_gramma_exercises);
		else
			text = getResources().getString(R.string.i_words_exercises);
		Button b = (Button) findViewById(R.id.startTestingButton);
		b.setText(text);

	}

	/**
	 * Builds one Theme per cursor row. The count and dtl_sum values come from the theme's stats
	 * row where rul_id and phr_id are 0. The selected and open flags are true unless the column
	 * text is "0". Integer.parseInt throws if a stats value is not numeric. The cursor is closed
	 * here, so the caller hands it over.
	 */
	void loadItems(ArrayList<Theme> items, Cursor c) {
		items.clear();

		PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);

		if (c.moveToFirst()) {
			do {
				Theme th;
				long thmId = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
				th = new Theme(thmId,
						c.getString(c.getColumnIndexOrThrow("code")), c.getString(c
								.getColumnIndexOrThrow("title")),
						!"0".equals(c.getString(c.getColumnIndexOrThrow("selected"))),
						Integer.parseInt(db.getStringWhere("stats", "count",
								"thm_id = " + thmId + " AND rul_id = 0 AND phr_id = 0")),
						db.getRating(thmId, 0, 0),
						Integer.parseInt(db.getStringWhere("stats", "dtl_sum",
								"thm_id = " + thmId + " AND rul_id = 0 AND phr_id = 0")),
						!"0".equals(c.getString(c.getColumnIndexOrThrow("open"))));
				items.add(th);
			} while (c.moveToNext());
		}
		c.close();

	}

	/**
	 * selectAll is true only from onResume. If payedFlag holds "153", the default themes are
	 * selected; otherwise all themes are closed. Both lists are then refilled from the database.
	 */
	void reloadLists(boolean selectAll) {
		String payedFlag = PreferenceManager.getDefaultSharedPreferences(this).getString("payedFlag", "");
		PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
		if (selectAll) {
			if (payedFlag.equals("153"))
				db.selectDefaultThemes();
			else
				db.closeAllThemes();
		}
		Cursor c;
		if (hasGramma) {
			c = db.getThemes();
			loadItems(grammaItems, c);
			grammaAdapter.notifyDataSetChanged();
		}
		if (hasWords) {
			c = db.getSpecialThemes();
			loadItems(wordItems, c);
			wordsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		AdsManager.preloadInterstitial(this);

		Intent intent;

		switch (requestCode) {
		// Request code 1 carries a finished task's counts. The total and the overall rating are
		// read before any journal entry is added.
		case 1:
			if (data == null)
				return;

			int correctQnt = data.getIntExtra("correctQnt", 0);
			int errorsQnt = data.getIntExtra("errorsQnt", 0);
			int hintsQnt = data.getIntExtra("hintsQnt", 0);
			int mode = data.getIntExtra("mode", 0);

			long jrn_id = -1;
			PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
			int totalAnswers = db.getTotalCount();
			int rating = db.getRating(0, 0, 0);

			if ((correctQnt + errorsQnt) > 0) {
				// Only task modes 1 and 4, the ones startTask sends, add a journal entry; for
				// other modes jrn_id stays -1.
				if ((mode == 1) || (mode == 4)) {
					db.addJournalEntry(correctQnt, errorsQnt, hintsQnt, rating);
					jrn_id = db.getLastInsertId("journal");
				}

				// Picks the theme kind to advance: the only kind present, or the current tab when
				// both kinds exist.
				boolean wordsFlag;
				if (hasWords && !hasGramma) {
					wordsFlag = true;
				} else if (!hasWords && hasGramma) {
					wordsFlag = false;
				} else {
					TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
					wordsFlag = tabHost.getCurrentTabTag().equals("WORDS");
				}
				// The next theme opens when the first open theme meets both resource thresholds.
				// For example, with thresholds of 20 tasks and 80 percent, a count of 25 with a
				// rating of 85 opens the first closed theme, while a rating of 70 does not.
				long thmId = db.getFirstOpenThemeId(wordsFlag);
				int count = db.getCountForTheme(thmId);
				int themeRating = db.getRating(thmId, 0, 0);
				int openPercent = Integer.parseInt(getString(R.string.i_open_condition_percent));
				if (count >= Integer.parseInt(getString(R.string.i_open_condition_tasks))
						&& themeRating >= openPercent) {
					thmId = db.getFirstClosedThemeId(wordsFlag);
					// A zero id means nothing is opened.
					if (thmId != 0) {

						db.openTheme(thmId, this);
					}
				}
			}

			AdsManager.preloadInterstitial(this);

			// In done mode no results screen is shown. The lists are reloaded in both cases
			// without reselecting themes.
			if (!doneMode) {

				intent = new Intent(this, ResultsActivity.class);
				intent.putExtra("correctQnt", correctQnt);
				intent.putExtra("errorsQnt", errorsQnt);
				intent.putExtra("hintsQnt", hintsQnt);
				intent.putExtra("rating", rating);
				intent.putExtra("mode", mode);
				intent.putExtra("jrn_id", jrn_id);
				intent.putExtra("totalAnswers", totalAnswers);
				intent.putExtra("isLearning", isLearning);
				startActivityForResult(intent, RESULTS_REQUEST);

			}

			reloadLists(false);
			break;
		// A results answer may start another task, which returns again as request code 1.
		case RESULTS_REQUEST:
			intent = new Intent(activity, TaskActivity.class);

			if (data == null)
				return;
			intent.putExtra("dbName", dbName);
			boolean changeMode = data.getBooleanExtra("repeat_in_other_mode",
					false);
			// The mode flips before the limit check. If switching into learning is limited, the
			// method returns before the billing handler sees this result.
			if (changeMode)
				isLearning = !isLearning;
			if (changeMode
					&& isLearning
					&& MainActivity.checkOperationLimit("CourseActivity.CallTasksActivity", activity,
							true)) {
				return;
			}
			intent.putExtra("answers_first", isLearning);

			boolean repeatLesson = data.getBooleanExtra("repeat_lesson", false);
			changeMode = data.getBooleanExtra("repeat_in_other_mode", false);
			intent.putExtra("repeat_lesson", repeatLesson || changeMode);

			// Errors review uses task mode 2 and words errors review uses mode 5. If both flags
			// are set, two tasks are started; if neither is set, nothing is started.
			if (data.getBooleanExtra("errors_review", false)) {
				intent.putExtra("mode", 2);
				startActivityForResult(intent, 1);
			}
			if (data.getBooleanExtra("words_errors_review", false)) {
				intent.putExtra("mode", 5);
				startActivityForResult(intent, 1);
			}
			break;
		case JOURNAL_REQUEST:

			if (data == null)
				return;

			// A reset from the journal screen clears the journal table and all progress, then
			// refreshes the lists.
			if (data.getBooleanExtra("reset", false)) {
				PhraseDatabase.openNamed(activity, dbName).clearTable(
						"journal");
				PhraseDatabase.openNamed(activity, dbName).clearProgress();
				reloadLists(false);
			}

			break;
		case EXTENDED_MODE:
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The product key holds "153" only after purchaseListener has run; in that case the
			// default themes are reselected and the application is marked as paid.
			if (sp.getString(
					(((VelvaVelApplication) activity.getApplicationContext()).productId), "").equals("153")) {
				resetProgress();
				((VelvaVelApplication) getApplicationContext()).payed = true;

			}
			break;
		default:
			break;
		}

		// Runs after every branch that does not return early.
		if (resultHandler != null
				&& !resultHandler.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes each adapter theme's selected flag to the database. onPause calls it, so checkbox
	 * changes are stored before onResume's reloadLists reads them back.
	 */
	protected void saveProgress() {
		if (hasGramma) {
			List<Theme> themes = grammaAdapter.getThemes();
			for (Theme thm : themes) {
				PhraseDatabase.openNamed(activity, dbName).setThemeSelected(thm.id,
						thm.selected);
			}
		}

		if (hasWords) {
			List<Theme> themes = wordsAdapter.getThemes();
			for (Theme thm : themes) {
				PhraseDatabase.openNamed(activity, dbName).setThemeSelected(thm.id,
						thm.selected);
			}
		}
	}

	void resetProgress() {
		// Selects the default themes and reloads the lists without the selection step that
		// reloadLists(true) would add.
		PhraseDatabase.openNamed(activity, dbName).selectDefaultThemes();
		reloadLists(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reselects or closes themes according to the paid flag on every resume, then refills both
		// lists.
		reloadLists(true);
	}

	@Override
	public void onBackPressed() {

		Intent intent = getIntent();
		if (!intent.getBooleanExtra("coursesListInitialized", false)) {
			// When not opened from a courses list, exit needs two presses within 2000 ms. A press
			// at 0 ms shows the toast, and a second press at 1500 ms exits; at 2500 ms it would
			// only show the toast again. The timestamp is updated on every press.
			if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
				super.onBackPressed();
			} else {
				Toast.makeText(this, R.string.i_press_once_again_to_exit,
						Toast.LENGTH_SHORT).show();
			}
			lastBackPressTime = System.currentTimeMillis();
		} else {

			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		AdsManager.preloadInterstitial(this);

		// Interval mode checks the stored range before any button acts. The defaults "1" and "100"
		// pass, a range from 5 to 3 is rejected, and a non-numeric value makes parseInt throw,
		// which sets intervalFrom to -1 and so rejects the range.
		if (intervalMode) {
			String stParam;
			int intervalFrom = -1;
			int intervalTo = -1;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(activity);
			try {
				stParam = sp.getString("intervalFrom", "1");
				intervalFrom = Integer.parseInt(stParam);
				stParam = sp.getString("intervalTo", "100");
				intervalTo = Integer.parseInt(stParam);
			} catch (Exception e) {
				intervalFrom = -1;
			}

			if ((intervalFrom < 1) || (intervalTo < 1)
					|| (intervalFrom > intervalTo)) {
				Toast.makeText(this, R.string.i_invalid_interval,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		switch (v.getId()) {

		case R.id.handsFreeButton:
			// A true result from the limit check stops the hands-free start. Otherwise the screen
			// opens only after the interstitial finishes, with idiomsMode true when courseId is
			// 950.
			if (MainActivity.checkOperationLimit("CourceActivity.handsFreeButton", activity, true))
				break;
			AdsManager.requestInterstitial("CourseActivity.handsFreeButton", this, new AdsManager.AdFinishedListener() {
				@Override
				public void onFinished() {

					Intent intent;

					intent = new Intent(CourseActivity.this,
							HandsfreeActivity.class);
					intent.putExtra("dbName", dbName);
					intent.putExtra("selected_mode", selectedMode);
					intent.putExtra("mistakes_mode", mistakesMode);
					intent.putExtra("done_mode", doneMode);
					intent.putExtra("interval_mode", intervalMode);
					intent.putExtra("phrasesMode", phrasesMode);
					intent.putExtra("idiomsMode",
							getIntent().getLongExtra("courseId", 0) == 950);
					startActivity(intent);
				}
			});

			break;

		case R.id.listButton:

			AdsManager.requestInterstitial("CourseActivity.listButton", this,
					new AdsManager.AdFinishedListener() {
						@Override
						public void onFinished() {
							Intent intent;

							intent = new Intent(CourseActivity.this,
									ListActivity.class);
							intent.putExtra("dbName", dbName);

							// Selected mode takes priority over done mode; when neither is set,
							// the table name is empty.
							intent.putExtra(
									"tableName",
									selectedMode ? "selected"
											: (doneMode ? "done" : ""));
							intent.putExtra("courseId", getIntent()
									.getLongExtra("courseId", 0));
							startActivity(intent);
						}
					});

			break;

		case R.id.startLearningButton:
			// isLearning is set before the task starts so that the results screen later gets the
			// right value.
			isLearning = true;
			startTask(true);
			break;

		case R.id.startTestingButton:
			isLearning = false;
			startTask(false);
			break;
		}
	}

	/**
	 * Grammar tasks use mode 1 and word tasks use mode 4; with tabs, the current tab decides.
	 * Results return under request code 1.
	 */
	private void startTask(boolean answersFirst) {
		Intent intent;
		intent = new Intent(this, TaskActivity.class);
		intent.putExtra("dbName", dbName);
		if (hasGramma && hasWords) {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			if (tabHost.getCurrentTabTag().equals("GRAMMA")) {
				intent.putExtra("mode", 1);
			} else {
				intent.putExtra("mode", 4);
			}
		} else if (hasGramma) {
			intent.putExtra("mode", 1);
		} else {
			intent.putExtra("mode", 4);
		}

		intent.putExtra("selected_mode", selectedMode);
		intent.putExtra("mistakes_mode", mistakesMode);
		intent.putExtra("done_mode", doneMode);
		intent.putExtra("interval_mode", intervalMode);
		intent.putExtra("answers_first", answersFirst);
		intent.putExtra("hands_free", false);
		intent.putExtra("phrasesMode", phrasesMode);

		startActivityForResult(intent, 1);
	}

	/**
	 * Phrases courses hide the learning and testing buttons and show the list button only in
	 * words-list, selected or done mode. Other courses choose buttons from the done and words-list
	 * flags. The doneMode block at the end runs for both kinds of course and overrides the earlier
	 * labels.
	 */
	void updateButtons() {
		if (activity.phrasesMode) {
			if (activity.wordsListMode || activity.selectedMode
					|| activity.doneMode) {
				((Button) activity.findViewById(R.id.listButton))
						.setVisibility(View.VISIBLE);

				if (activity.selectedMode || activity.doneMode) {
					((Button) activity.findViewById(R.id.handsFreeButton))
							.setVisibility(View.VISIBLE);
				} else {
					((Button) activity.findViewById(R.id.handsFreeButton))
							.setVisibility(View.GONE);
				}
			} else {
				((Button) activity.findViewById(R.id.listButton))
						.setVisibility(View.GONE);
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setVisibility(View.VISIBLE);
			}
			((Button) activity.findViewById(R.id.startLearningButton))
					.setVisibility(View.GONE);
			((Button) activity.findViewById(R.id.startTestingButton))
					.setVisibility(View.GONE);

		} else {
			// For non-phrase courses, selected or done mode shows the list button only when word
			// themes exist; words-list mode always shows it.
			if (activity.wordsListMode || ((activity.selectedMode
					|| activity.doneMode) && activity.hasWords)) {
				((Button) activity.findViewById(R.id.listButton))
						.setVisibility(View.VISIBLE);
			} else {
				((Button) activity.findViewById(R.id.listButton))
						.setVisibility(View.GONE);
			}

			if (activity.doneMode && activity.hasGramma) {
				((Button) activity.findViewById(R.id.startLearningButton))
						.setVisibility(View.GONE);
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setVisibility(View.GONE);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setText(R.string.i_repeat_done);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setVisibility(View.VISIBLE);
			} else if (!activity.doneMode && !activity.wordsListMode) {
				((Button) activity.findViewById(R.id.startLearningButton))
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setVisibility(View.VISIBLE);
			} else {
				((Button) activity.findViewById(R.id.startLearningButton))
						.setVisibility(View.GONE);
				if (activity.doneMode) {
					((Button) activity.findViewById(R.id.startTestingButton))
							.setVisibility(View.VISIBLE);
				} else {
					((Button) activity.findViewById(R.id.startTestingButton))
							.setVisibility(View.GONE);
				}

				if (activity.wordsListMode) {
					((Button) activity.findViewById(R.id.handsFreeButton))
							.setVisibility(View.GONE);
				} else {
					((Button) activity.findViewById(R.id.handsFreeButton))
							.setVisibility(View.VISIBLE);
				}
			}

			// Grammar courses always end with hands-free hidden, because the doneMode block below
			// can hide or relabel that button but never shows it.
			if (activity.hasGramma) {
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setVisibility(View.GONE);
			}
		}

		if (doneMode) {
			// From data version 21, done mode hides hands-free and shows the testing button as
			// repeat-done. Below that version, both buttons only get the done-mode labels.
			if (PhraseDatabase.openNamed(activity, dbName).dataVersion >= 21) {
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setVisibility(View.GONE);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setVisibility(View.VISIBLE);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setText(R.string.i_repeat_done);
			} else {
				((Button) activity.findViewById(R.id.handsFreeButton))
						.setText(R.string.i_handsfree_repeat_done);
				((Button) activity.findViewById(R.id.startTestingButton))
						.setText(R.string.i_repeat_done);
			}
		} else {
			((Button) activity.findViewById(R.id.handsFreeButton))
					.setText(R.string.i_hands_free);
			((Button) activity.findViewById(R.id.startTestingButton))
					.setText(R.string.i_start_testing);
		}
	}

}

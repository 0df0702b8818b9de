/*
 * Keeps app-wide state in one Application object: the purchase flags, the two speech engines, and
 * caches of opened databases keyed by file name or book id. Every screen that asks for a database
 * gets the same open handle. Static helpers read the interfaceMode setting to pick day or night
 * themes and button backgrounds. Each getter creates its object on the first call and caches it.
 * The close methods drop cache entries, so the next getter call opens the file again. onCreate
 * must run first, because it sets instance and the productId that updatePayedFlag looks up.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.velvavel.billing.BillingHelper;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

/**
 * Application state shared by every screen: theme, speech engines, opened databases and the
 * purchase state.
 */
public class VelvaVelApplication extends Application {

	/** Set in onCreate, so static helpers (server urls) can read the settings. */
	static VelvaVelApplication instance;

	public boolean isFirstRun = false;
	// The app is the free build; the extended version is bought in the app.
	public boolean isFreeVersion = true;
	/**
	 * Copies BillingHelper.isReady only when getBillingHelper first creates the helper. It is not
	 * refreshed afterwards.
	 */
	public boolean billingReady = false;
	/**
	 * updatePayedFlag sets payed and the four flags after it from the same purchase lookup, so
	 * after that call all five are equal.
	 */
	public boolean payed = false;
	public boolean isPremium = false;
	public boolean isUnlimited = false;
	public boolean premiumFlag = false;
	public boolean extendedMode = false;
	public String productCode;
	public String productId;
	/**
	 * Set from the engine's init callback, which arrives after construction. It stays false until
	 * then, and also when init or setLanguage fails.
	 */
	public boolean mainTtsReady = false;
	public boolean localeTtsReady = false;
	public boolean personalizedAds = false;

	private TextToSpeech mainTts;
	private TextToSpeech localeTts;
	private BillingHelper billingHelper;
	private Tracker tracker;
	private MainDatabase mainDatabase;
	/**
	 * Each cached entry stays open for the life of the process. Dictionaries are the exception,
	 * since closeDictionaries drops them, as are books removed by closeBookDatabase.
	 */
	private HashMap<String, PhraseDatabase> helpers = new HashMap<String, PhraseDatabase>();
	private HashMap<String, DictionaryDatabase> dictionaries = new HashMap<String, DictionaryDatabase>();
	private HashMap<String, SentenceDatabase> sentenceDatabases = new HashMap<String, SentenceDatabase>();
	private HashMap<String, WordIndex> bookListDatabases = new HashMap<String, WordIndex>();
	/**
	 * Keyed by book id, not file name. A second call with the same id but another fileName returns
	 * the database opened first.
	 */
	private HashMap<Long, WordIndex> bookDatabases = new HashMap<Long, WordIndex>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// "com.velvavel.ienglish" gives the product code "ienglish", as in classes.product_code.
		String packageName = getPackageName();
		productCode = packageName.substring(packageName.lastIndexOf('.') + 1);
		// The purchase id that updatePayedFlag checks, e.g. "ienglish.premium".
		productId = productCode + ".premium";
	}

	static boolean isDayMode(Context context) {
		// A missing setting counts as day mode because "DAY" is the default. Only a stored value
		// other than "DAY" switches to night.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("interfaceMode", "DAY").equals("DAY");
	}

	/** Call before super.onCreate: any interfaceMode other than "DAY" gives the night theme. */
	public static void applyTheme(Activity activity) {
		activity.setTheme(isDayMode(activity) ? R.style.AppThemeDay : R.style.AppThemeNight);
	}

	public static int getDialogTheme(Context context) {
		return isDayMode(context) ? R.style.DialogThemeDay : R.style.DialogThemeNight;
	}

	/** The platform dialog theme code for ProgressDialog. */
	public static int getProgressDialogTheme(Context context) {
		return isDayMode(context) ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
	}

	public static int getButtonBackground(Context context) {
		return isDayMode(context) ? R.drawable.material_frame_button_day : R.drawable.material_frame_button_night;
	}

	public static int getFlatButtonBackground(Context context) {
		return isDayMode(context) ? R.drawable.material_flat_button_day : R.drawable.material_flat_button_night;
	}

	/** Upper-cases the first letter, e.g. "the cat" gives "The cat". */
	public static String capitalize(String text, Locale locale) {
		// Null or empty text is returned unchanged, which avoids substring(0, 1) failing on an
		// empty string.
		if (text == null || text.isEmpty()) return text;
		return text.substring(0, 1).toUpperCase(locale) + text.substring(1);
	}

	/** English speech engine, created on first use; mainTtsReady is set once it is initialized. */
	public TextToSpeech getMainTts() {
		if (mainTts == null) {
			mainTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// The mainTts null check covers a callback that runs before the constructor's
					// result reaches the field. setLanguage results of LANG_AVAILABLE or higher
					// count as ready.
					mainTtsReady = status == TextToSpeech.SUCCESS
						&& mainTts != null && mainTts.setLanguage(MainActivity.englishLocale) >= TextToSpeech.LANG_AVAILABLE;
				}
			});
		}
		return mainTts;
	}

	/**
	 * Speech engine of the dictionary language (Russian by default). With reset true it is made
	 * again, e.g. after the dictionary language changed.
	 */
	public TextToSpeech getLocaleTts(boolean reset) {
		// The old engine is shut down before it is dropped, so it releases its resources.
		// localeTtsReady is cleared, so callers wait for the new engine's init.
		if (reset && localeTts != null) {
			localeTts.shutdown();
			localeTts = null;
			localeTtsReady = false;
		}
		if (localeTts == null) {
			String langCode = DictionaryDatabase.getLangCode(this);
			// An empty stored code falls back to MainActivity.defaultLangCode, so the Locale
			// always gets a language.
			if (langCode.equals("")) langCode = MainActivity.defaultLangCode;
			// Final so the init callback below can pass it to setLanguage.
			final Locale locale = new Locale(langCode);
			localeTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					localeTtsReady = status == TextToSpeech.SUCCESS
						&& localeTts != null && localeTts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE;
				}
			});
		}
		return localeTts;
	}

	/** main.db, opened once. */
	public MainDatabase getMainDatabase(Context context) {
		// The context of the first caller opens the database. Later calls ignore their context and
		// return the cached instance.
		if (mainDatabase == null) {
			mainDatabase = new MainDatabase(context);
			mainDatabase.openDb();
		}
		return mainDatabase;
	}

	/** A course database by file name, opened once. */
	public PhraseDatabase getHelperByName(Context context, String name) {
		PhraseDatabase helper = helpers.get(name);
		// On a miss the database is created and opened before it is cached, so the map holds only
		// opened databases.
		if (helper == null) {
			helper = new PhraseDatabase(context, name);
			helper.openDatabase();
			helpers.put(name, helper);
		}
		return helper;
	}

	/** The word dictionary of the current dictionary language. */
	public DictionaryDatabase getDictionary(Context context) {
		String langCode = DictionaryDatabase.getLangCode(context);
		// "ru" uses the plain file name. Any other code, e.g. "de", gives "dictionary_de.db".
		return getDictionaryByName(context, langCode.equals("ru") ? "dictionary.db" : "dictionary_" + langCode + ".db");
	}

	/** A word dictionary by file name, opened once; null when it cannot be opened. */
	public DictionaryDatabase getDictionaryByName(Context context, String name) {
		DictionaryDatabase dictionary = dictionaries.get(name);
		if (dictionary == null) {
			// Any failure while creating or opening returns null and caches nothing. The next call
			// tries again, e.g. after the file has been downloaded.
			try {
				dictionary = new DictionaryDatabase(context, name);
				dictionary.open();
				dictionaries.put(name, dictionary);
			} catch (Exception e) {
				return null;
			}
		}
		return dictionary;
	}

	/** Closes the opened dictionaries, so a downloaded dictionary file is opened anew. */
	public void closeDictionaries() {
		for (DictionaryDatabase dictionary : dictionaries.values()) dictionary.close();
		dictionaries.clear();
	}

	/** A sentence translation database by file name, opened once. */
	public SentenceDatabase getSentenceDatabase(Context context, String name) {
		SentenceDatabase database = sentenceDatabases.get(name);
		if (database == null) {
			database = new SentenceDatabase(context, name);
			database.openDb();
			sentenceDatabases.put(name, database);
		}
		return database;
	}

	/** The database of one book ("book<bookId>.db"), opened once. */
	public WordIndex getBookDatabase(Context context, String fileName, long bookId) {
		WordIndex book = bookDatabases.get(bookId);
		if (book == null) {
			book = new WordIndex(context, fileName, bookId);
			book.openDatabase();
			bookDatabases.put(bookId, book);
		}
		return book;
	}

	/** A book list database by file name, opened once. */
	public WordIndex getBookListDatabase(Context context, String fileName) {
		WordIndex books = bookListDatabases.get(fileName);
		if (books == null) {
			books = new WordIndex(context, fileName);
			books.openDatabase();
			bookListDatabases.put(fileName, books);
		}
		return books;
	}

	public void closeBookDatabase(long bookId) {
		// remove returns the cached entry, so an unknown id closes nothing.
		WordIndex book = bookDatabases.remove(bookId);
		if (book != null) book.close();
	}

	/** Forgets a deleted book; its file is removed by the caller. */
	public void removeBookDatabase(long bookId) {
		closeBookDatabase(bookId);
	}

	public BillingHelper getBillingHelper() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper(this);
			billingReady = billingHelper.isReady();
		}
		return billingHelper;
	}

	/** Reads the purchase of the extended version from billing. */
	public void updatePayedFlag() {
		// Billing is asked again on every call. Without a purchase all five flags become false,
		// even if they were true before.
		payed = getBillingHelper().isPurchased(productId);
		isPremium = payed;
		premiumFlag = payed;
		extendedMode = payed;
		isUnlimited = payed;
	}

	public Tracker getTracker() {
		if (tracker == null) tracker = new Tracker(this);
		return tracker;
	}

	/** Applies the ad consent: personalized ads or not. */
	public void applyAdConsent(Activity activity, boolean personalized) {
		// The flag is stored before the interstitial preload starts.
		personalizedAds = personalized;
		AdsManager.preloadInterstitial(activity);
	}
}

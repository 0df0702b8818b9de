/*
 * The launcher screen lists courses from MainDatabase and sends a tapped course to the screen that
 * handles it. It also holds static helpers that other activities call for settings, usage limits,
 * audio focus, orientation and the purchase screen. onCreate sets up the theme, crash reporting,
 * the consent check, the notification channel and background loads. It then either opens the only
 * course directly, with no list, or builds the list, which onResume reloads every time. The
 * helpers share two preference stores, the default one and "APP_PREF", plus flags on the
 * VelvaVelApplication instance such as isFreeVersion, isPremium and isFirstRun.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvavel.billing.BillingHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.analytics.ExceptionReporter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
{

  static public int workbookRuleId = 0;
  public static String defaultLangCode = "ru";
  public static Locale englishLocale = Locale.ENGLISH;
  /**
   * The pattern keeps minute precision. handleFirstRun uses it to store "firstRunTime" as text, so
   * the stored value shares this layout.
   */
  static final public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  public static boolean dbOpened = false;
  /**
   * Course ids fall into ranges that openCourse relies on. Ids from 1 to 998 are lessons, exactly
   * 999 is the promo entry, and anything above 999 opens a list of books.
   */
  static public int promoCourseId = 999;
  /**
   * onCreate creates a channel under this id on API 26 and later, so notifications posted under it
   * stay silent.
   */
  static String notificationChannelId = "Example Apps";
  /** The course opened last (set in openCourse). */
  static public long currentClassId = 0;
  /** Suffix of a versioned themes table ("themes_<suffix>"); empty uses "themes". */
  static public String themesSuffix = "";
  /** Non-zero gives every task the full number of answer choices. */
  static public int expertMode = 0;

  /**
   * The adapter is built over the courses list below, so loadCourses fills that same list in place
   * and the adapter is then notified.
   */
  CoursesAdapter courseAdapter;
  ArrayList<CoursesAdapter.CourseItem> courses = new ArrayList<>();
  BillingHelper billingHelper;
  VelvaVelApplication app;
  /**
   * This is true only when onCreate built the list, and false when it opened a single course
   * directly. It decides whether onResume reloads and whether closing a course shows the rate
   * dialog.
   */
  private boolean coursesListInitialized = false;
  /**
   * This is set in onCreate from the presence of the "isPromoCall" extra and passed on to the
   * database queries that choose which courses appear.
   */
  private boolean isPromoCall = false;
  private boolean isSecondRun = false;
  /**
   * This holds this same activity, set in onCreate. The anonymous listeners and the static-style
   * calls use it as their context.
   */
  MainActivity mainActivity;
  protected Random random = new Random();
  ConsentForm consentForm = null;

  /**
   * The setting may be stored as an int or as a string. getInt throws ClassCastException on a
   * string, so the catch parses the string form instead, defaulting to "7".
   */
  static public float getSpeechRate(Activity activity, String prefName)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    int rate;
    try
    {
      rate = preferences.getInt(prefName, 8);
    }
    catch (Exception ex)
    {
      rate = Integer.parseInt(preferences.getString(prefName, "7"));
    }
    // Values above 10 are reduced by integer division. A stored 80 becomes 8 and returns 0.8f, and
    // the default 8 also returns 0.8f.
    if (rate > 10) rate /= 10;
    return ((float) rate) / 10;
  }

  /**
   * The result is the market link resource, then the package, then a referrer whose "%3D" is a
   * URL-encoded "=". With campaign "share" the tail reads "&referrer=utm_source%3Dshare".
   */
  static public String getMarketLink(Activity activity, String packageName, String campaignName)
  {
    return activity.getString(R.string.market_full_link)
      + packageName
      + "&referrer=utm_source%3D"
      + campaignName;
  }

  /**
   * This opens a system chooser for a plain-text share whose body ends with the market link tagged
   * with the "share" campaign.
   */
  static public void shareApp(Activity activity)
  {
    String MARKET_FULL_LINK = getMarketLink(activity, activity.getApplicationContext().getPackageName(), "share");
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.i_share_subject));
    sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.i_share_text) + ": " + MARKET_FULL_LINK);
    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.i_share)));
  }
  /**
   * The check runs only from the 12th launch on, outside the first run and without premium. With
   * no active network, it shows a toast, opens BuyActivity and finishes the calling activity.
   */
  static public void checkInternetAccess(Activity activity, int launchCount)
  {
    // Принудительно проверяем доступ в инет, если это не первый раз приложение запускается
    // и ещё нет активной платежной подписки
    try
    {
      VelvaVelApplication app = (VelvaVelApplication) activity.getApplicationContext();
      if (launchCount >= 12 && !app.isFirstRun && !app.isPremium)
      {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null)
        {
          Toast.makeText(activity, R.string.i_internet_access_required, Toast.LENGTH_LONG).show();
          Intent intent = new Intent(activity, BuyActivity.class);
          activity.startActivity(intent);
          activity.finish();
        }
      }
    } catch (Exception ex){}
  }

  /**
   * This recomputes two flags in "APP_PREF" from count * weight and overwrites them on every call,
   * so a flag set earlier can become false again.
   */
  protected static void updateRateFlags(Activity activity, int count, int weight)
  {
    SharedPreferences sharedPrefs = activity.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    int answersToProposeRate = sharedPrefs.getInt("propose_rate_answers", 55);
    boolean isDiscountProposed = sharedPrefs.getBoolean("isDiscountProposed", false);
    // Читаем число вопросов, после которых предлагается скидка из настроечного файла
    SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // The discount threshold is stored as a string in the default preferences. A value that cannot
    // be parsed falls back to 300, the same as the default.
    String strOperationsForDiscount = settingsPrefs.getString("answersForDiscount", "300");
    int nOperationsForDiscount;
    try
    {
      nOperationsForDiscount = Integer.parseInt(strOperationsForDiscount);
    }
    catch (Exception ex)
    {
      nOperationsForDiscount = 300;
    }
    boolean timeToRateFlag = false;
    // Both thresholds compare the product count * weight. For example, 5 * 11 =
    // 55 reaches the default rate threshold of 55.
    if (count*weight >= answersToProposeRate) timeToRateFlag = true;
    boolean timeForDiscount = false;
    // The discount is offered only if it has not been proposed before and the product reaches the
    // threshold. For example, 30 * 10 = 300 meets the default.
    if (isDiscountProposed || count*weight < nOperationsForDiscount)
    {
      timeForDiscount = false;
    }
    else
    {
      timeForDiscount = true;
    }
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean("time_to_rate_flag", timeToRateFlag);
    editor.putBoolean("timeForDiscount", timeForDiscount);
    editor.commit();
  }

  /**
   * This opens BuyActivity in mode 2 with the caller's name and the application's product code.
   * isDiscount tells that screen whether a discount was chosen.
   */
  static void openBuy(Activity curActivity, boolean isDiscount)
  {
    Intent intent = new Intent(curActivity, BuyActivity.class);
    intent.putExtra("CallingActivity", curActivity.getLocalClassName());
    intent.putExtra("productCode", ((VelvaVelApplication) curActivity.getApplicationContext()).productCode);
    intent.putExtra("mode", 2);
    intent.putExtra("isDiscount", isDiscount);
    curActivity.startActivity(intent);
  }

  /** Call this from Activity.onCreate. If needed, it will schedule the alarm. */
  static public void scheduleBonusNotification(Context context)
  {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

    Intent testIntent = new Intent(context, BonusNotification.class);
    // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests whether
    // a broadcast for the same intent and request code 0 is already registered.
    boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
      testIntent,
      PendingIntent.FLAG_NO_CREATE) != null);

    if (!alarmUp)
    {
      PendingIntent pending = PendingIntent.getBroadcast(context, 0,
        testIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);
      // The alarm first fires about one day from now and then repeats daily. Inexact repeating
      // lets the system batch the wake-ups.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
        AlarmManager.INTERVAL_DAY,
        pending);
    }
  }

  /**
   * This returns true only when focus is granted. The result stays at -1 if any call throws, so
   * any failure counts as a refusal.
   */
  static boolean requestAudioFocus(Activity activity, AudioManager.OnAudioFocusChangeListener afChangeListener)
  {
    int result = -1; // -1 означает неудача
    try
    {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      // Для Oreo (ApiLevel 26) нужно использовать новое api с AudioFocusRequest.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build();
        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(audioAttributes)
          .setOnAudioFocusChangeListener(afChangeListener)
          .build();
        result = am.requestAudioFocus(focusRequest);
      }
      else
      {
        result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      }
    } catch(Exception e) {}
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }
  /**
   * Проверяет, что пользователь не превысил лимит операций
   * для бесплатных версий, т.е. определяет, куплена ли версия PREMIUM
   * и если версия бесплатная, проверяет, не превысил ли пользователь лимит.
   * @return TRUE, если лимит превышен, FALSE - в противном случае
   * @param message    сообщение для лога, если лимит превышен
   * @param showBuyWindow показывать или нет окно с предложением оплатить платную версию
   */
  public static boolean checkOperationLimit(String message, Activity activity, boolean showBuyWindow)
  {
    boolean result = false;
    VelvaVelApplication app = (VelvaVelApplication)activity.getApplicationContext();
    // The limit applies only to a free build with neither premium nor unlimited, and only while
    // the "trialLimitations" setting is not exactly "FALSE".
    if (app.isFreeVersion
      && !app.isPremium
      && !app.isUnlimited
      && !PreferenceManager.getDefaultSharedPreferences(activity).getString("trialLimitations", "").equals("FALSE"))
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
      int selectedOperationsQnt;
      String operationsQntTag = "selectOperationsQnt";
      try
      {
        // The counter may be stored as an int or a string, and is read the same way as in
        // getSpeechRate.
        selectedOperationsQnt = preferences.getInt(operationsQntTag, 0);
      }
      catch (Exception ex)
      {
        selectedOperationsQnt = Integer.parseInt(preferences.getString(operationsQntTag, String.valueOf(0)));
      }
      int premiumLimit = 45; // Устанавливаем предел по умолчанию
      try
      {
        // The limit is stored as a string. If it is missing or cannot be parsed, it stays at 45.
        premiumLimit = Integer.parseInt(preferences.getString("premiumLimit", Integer.toString(premiumLimit)));
      }
      catch (Exception ex) {}
      // Each passing call adds one to the counter, which stops growing at the limit. With limit
      // 45, counts 0 to 44 pass, so 45 operations succeed and the 46th returns true.
      if (selectedOperationsQnt < premiumLimit)
      {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt(operationsQntTag, selectedOperationsQnt + 1);
        prefEditor.commit();
      }
      else
      {
        result = true;
        if (showBuyWindow)
        {
          DebugLog.log(activity, "Limit reached", message);
          Intent intent = new Intent(activity, BuyActivity.class);
          intent.putExtra("CallingActivity", activity.getLocalClassName());
          intent.putExtra("productCode", ((VelvaVelApplication) activity.getApplicationContext()).productCode);
          intent.putExtra("mode", 3);
          // Request code 2 goes to the calling activity's onActivityResult. The one in this class
          // handles only 153.
          activity.startActivityForResult(intent, 2);
        }
      }
    }
    else if (!app.isFreeVersion)
    {
      // В платной версии (PREMIUM)
      app.getBillingHelper();
    }
    return result;
  }
  /**
   * Values that match no case keep the small size. getDimension gives pixels, and dividing by
   * density turns them into dp units. For example, 24 px at density 1.5 gives 16.
   */
  static float getTextSize(Activity activity, String prefName)
  {
    String prefValue = PreferenceManager.getDefaultSharedPreferences(activity).getString(prefName, "SMALL");
    Resources resources = activity.getResources();
    int resource = R.dimen.small_text_size;
    if (prefValue.equals("LITTLE")) resource = R.dimen.little_text_size;
    if (prefValue.equals("SMALLER")) resource = R.dimen.smaller_text_size;
    if (prefValue.equals("SMALL")) resource = R.dimen.small_text_size;
    if (prefValue.equals("MEDIUM")) resource = R.dimen.medium_text_size;
    if (prefValue.equals("LARGE")) resource = R.dimen.large_text_size;

    return resources
      .getDimension(resource)
      / resources.getDisplayMetrics().density;
  }

  public static void lockOrientation(Activity activity)
  {
    try
    {
      // Before API 18 NOSENSOR is used. From API 18 on, LOCKED keeps whatever orientation is
      // current.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
      else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
    catch (Exception ex)
    {
    }
  }
  static void abandonAudioFocus(Activity activity, AudioManager.OnAudioFocusChangeListener afChangeListener)
  {
    try
    {
      AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      am.abandonAudioFocus(afChangeListener);
    }
    catch (Exception e)
    {}
  }

  /**
   * forceLoad first resets "isReadParamsDone" to "FALSE", so the loader runs. Without it, the
   * loader runs only when the flag is anything but exactly "TRUE".
   */
  static void loadRemoteParams(final Activity activity, boolean forceLoad)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    if (forceLoad)
    {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("isReadParamsDone", "FALSE");
      editor.commit();
    }
    String isReadParamsDone = preferences.getString("isReadParamsDone", "FALSE");
    if (!isReadParamsDone.equals("TRUE"))
    {
      // Параметры читаются в отдельном потоке
      Thread thread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          new RemoteParamsLoader().startLoading(activity, getMainServerUrl(), getAltServerUrl());
        }
      });
      thread.start();
    }
  }
  static boolean isRussianLocale(Context context)
  {
    // This returns true when the locale resource is "default", or when the dictionary language
    // setting is "ru". That setting falls back to the system language.
    return context.getString(R.string.locale).equals("default")
      || PreferenceManager.getDefaultSharedPreferences(context).getString("dictionaryLangCode", Locale.getDefault().getLanguage()).equals("ru")
      ;
  }

  public static void unlockOrientation(Activity activity) {
    try
    {
      // UNSPECIFIED hands the choice back to the system, which undoes lockOrientation.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    catch (Exception ex) {}
  }
  public static String getMainServerUrl()
  {
    return getServerUrl("mainServerUrl", "https://params-main.example");
  }
  public static String getAltServerUrl()
  {
    return getServerUrl("altServerUrl", "https://params-backup.example");
  }
  public static String getParallelBooksUrl()
  {
    return getServerUrl("parallelBooksUrl", "http://downloads.example");
  }
  /** A setting (default preferences) may point a server at another machine. */
  static String getServerUrl(String prefName, String defaultUrl)
  {
    // Before the application instance exists, the built-in default is returned without reading
    // preferences.
    if (VelvaVelApplication.instance == null) return defaultUrl;
    return PreferenceManager.getDefaultSharedPreferences(VelvaVelApplication.instance).getString(prefName, defaultUrl);
  }

  static boolean isFullVersion(Context context)
  {
    VelvaVelApplication app = (VelvaVelApplication) context.getApplicationContext();
    // The result is true for a paid build, or for a free build where premium has been bought.
    return !app.isFreeVersion || app.isPremium;
  }
  /** True when the extended version was bought. */
  static boolean hasPaidKey(Context context)
  {
    return ((VelvaVelApplication) context.getApplicationContext()).payed;
  }
  /** Purchases and the promo entry need the store app on the device. */
  static boolean isStoreAvailable(Context context)
  {
    try
    {
      // A lookup for the store app's package succeeds only if it is installed.
      // NameNotFoundException becomes false, and other exceptions are not caught.
      context.getPackageManager().getPackageInfo("com.android.vending", 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }
  /** Without the paid key the words list shows "Words" in place of theme titles. */
  static boolean showThemeTitles(Context context)
  {
    return hasPaidKey(context);
  }
  /** Forces the overflow menu (as onCreate does) and, if asked, locks the orientation. */
  static void setupActivity(Activity activity, boolean lockOrientation)
  {
    try
    {
      // Through reflection this clears the platform's hardware-menu-key flag, so the action bar
      // shows the overflow button. Any reflection failure is ignored.
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      menuKeyField.setAccessible(true);
      menuKeyField.setBoolean(ViewConfiguration.get(activity), false);
    }
    catch (Exception ex) {}
    if (lockOrientation) lockOrientation(activity);
  }
  /** A long operation (book import) keeps the screen on and the orientation fixed until it ends. */
  static void beginLongOperation(final Activity activity)
  {
    // The work is posted to the UI thread, so a worker thread may call this. Each call should be
    // paired with endLongOperation, which undoes both steps.
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        lockOrientation(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }
  static void endLongOperation(final Activity activity)
  {
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        unlockOrientation(activity);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  private void checkBonus()
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // handleFirstRun, called earlier in onCreate, stores true here on the first run.
    boolean isBonus = preferences.getBoolean("isBonus", false);
    if(!isBonus)
    {
      long prevNotificationTime = preferences.getLong("prevNotificationMillis", 0);
    }
    VelvaVelApplication velvaVelApplication = (VelvaVelApplication)getApplicationContext();
    // The branch runs only for a non-premium user whose "isBonus" is true. Because it writes true
    // back, it repeats on every creation until premium is bought.
    if (!velvaVelApplication.isPremium && isBonus)
    {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("operationsForBonus", 20);
      editor.putLong("prevNotificationMillis", new Date().getTime());
      editor.putBoolean("isBonus", true);
      editor.commit();
      // открываем бонусное окно
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      boolean bonusNotificationCheckBox = pref.getBoolean("bonusNotificationCheckBox", true);
      // BonusActivity opens only while the user setting allows it, which it does by default.
      if (bonusNotificationCheckBox)
      {
        startActivity(new Intent(this, BonusActivity.class));
      }
    }
  }
  private void requestConsent()
  {
    ConsentInformation consentInformation = ConsentInformation.getInstance(this);
    String[] publisherIds = {"pub-0000000000000000"};
    // The update runs asynchronously, and the listener fires later on. A failed update is ignored,
    // so the ads menu item keeps its last visibility.
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // User's consent status successfully updated.
        if (consentStatus == ConsentStatus.UNKNOWN) {
          // The form is shown only when the status is still UNKNOWN and the request comes from the
          // EEA or an unknown region.
          boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(mainActivity).isRequestLocationInEeaOrUnknown();
          if (isRequestLocationInEeaOrUnknown)
          {
            DebugLog.log(mainActivity, "Consent", "isRequestLocationInEeaOrUnknown");
            // Invalidating the menu makes onCreateOptionsMenu run again, so the ads-mode item is
            // re-checked against the same location test.
            mainActivity.invalidateOptionsMenu();
            // открываем экран с формой запроса рекламы во весь экран
            startActivity(new Intent(mainActivity, ConsentActivity.class));
          }
        }
      }
      @Override
      public void onFailedToUpdateConsentInfo(String s) {
        // User's consent status failed to update.
      }
    });
  }

  void openCourse(long courseId)
  {
    // The title is read first because every range below needs it. Ids of 0 or less fall into no
    // range and do nothing.
    MainDatabase db = MainDatabase.getInstance(mainActivity);
    String title = db.getValueById(db.tableName, "title", courseId);
    if (courseId > 0 && courseId < promoCourseId)
    {
      String dbName = db.getValueById(db.tableName, "db_name", courseId);
      PhraseDatabase lessonDb = PhraseDatabase.openNamed(this, dbName);
      // A lesson opens only if its phrase database has at least 3 rows in "alts"; with fewer,
      // EmptyWordsActivity is shown instead.
      int count = lessonDb.countRows("alts", "");
      if (count >= 3)
      {
        Intent intent = new Intent(this, CourseActivity.class);
        if (!dbName.equals(""))
        {
          intent.putExtra("dbName", dbName);
          intent.putExtra("title", title);
        }
        intent.putExtra("coursesListInitialized", coursesListInitialized);
        intent.putExtra("courseId", courseId);
        // The id is stored in the static field before the start, so the course screen can read it.
        currentClassId = courseId;
        // Request code 153 brings control back to onActivityResult when CourseActivity closes.
        startActivityForResult(intent, 153);
      }
      else
      {
        startActivity(new Intent(this, EmptyWordsActivity.class));
      }
    }
    if (courseId == promoCourseId)
    {
      // With no promo package set, PromoActivity shows the promo course title. Otherwise the promo
      // URL for that package opens directly.
      String promoPackage = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("promoButtonPackageName", "");
      if (promoPackage.equals(""))
      {
        Intent intent = new Intent(this, PromoActivity.class);
        intent.putExtra("title", db.getValueById(db.tableName, "title", courseId));
        startActivity(intent);
      }
      else
      {
        PromoActivity.openPromoUrl(this, promoPackage, "promo");
      }
    }
    if (courseId > promoCourseId)
    {
      // Ids above 999 open BooksActivity on the book list database named in the course row's
      // "db_name" column.
      Intent intent = new Intent(this, BooksActivity.class);
      intent.putExtra("coursesListInitialized", coursesListInitialized);
      intent.putExtra("booksListDbName", db.getValueById(db.tableName, "db_name", courseId));
      intent.putExtra("title", title);
      startActivity(intent);
    }
  }

  void loadCourses(ArrayList<CoursesAdapter.CourseItem> courses, Cursor cursor)
  {
    // The shared list is cleared, so an empty cursor leaves an empty list. getColumnIndexOrThrow
    // throws if the cursor lacks any of the four columns it reads.
    courses.clear();
    if (cursor.moveToFirst())
    {
      do
      {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // The promo row (id 999) is kept only when a promo button title is set. All other rows are
        // always added.
        if (id != promoCourseId
          || !PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("promoButtonTitle", "").equals("")
          )
          courses.add(courseAdapter.new CourseItem(id
            , cursor.getString(cursor.getColumnIndexOrThrow("title"))
            , cursor.getString(cursor.getColumnIndexOrThrow("subtitle"))
            , 0
            , cursor.getString(cursor.getColumnIndexOrThrow("product_code"))));
      } while (cursor.moveToNext());
    }
    // The cursor is closed here, so callers must not use it afterwards.
    cursor.close();
  }

  /**
   * Загружает курсы из базы данных
   */
  void reloadCourses()
  {
    // баннер с кнопкой Buy
    updateBannerViews();
    // Так же обновляем флаги показа рекламы в pref файле
    PromoActivity.updatePromoPrefs(this);
    // И загружаем список курсов
    MainDatabase db = MainDatabase.getInstance(mainActivity);
    // The query is handed isPromoCall, so a promo launch may get a different set of courses.
    Cursor cursor = db.getClassesCursor(this, isPromoCall);
    loadCourses(courses, cursor);
    // Without this notify, the ListView would keep drawing the old rows after the list changed.
    courseAdapter.notifyDataSetChanged();
  }

  void updateBannerViews()
  {
    SharedPreferences preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    TextView textView = null;
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);

    // Чтобы открыть расширенный режим
    textView = (TextView) findViewById(R.id.tvBuy);
    // The link text is wrapped in <u> for an underline. Newlines become <br> because Html.fromHtml
    // ignores plain line breaks.
    textView.setText(Html.fromHtml( "<u>" + getString(R.string.i_premium_mode_link).replace("\n", "<br>") + "</u>"));

    // Послать отзыв об интерфейсе и работе
    String textUnderline =  getString(R.string.i_feedback_link);
    textUnderline = textUnderline.replace("\n", "<br>");
    String textToSet = "<u>"+ textUnderline +"</u>";
    textView = (TextView) findViewById(R.id.tvFeedback);
    textView.setOnClickListener(this);
    textView.setText(Html.fromHtml(textToSet));

    LinearLayout llDiscount = (LinearLayout) findViewById(R.id.discountLayout);
    llDiscount.setVisibility(View.GONE);
    // Проверим, активирована ли премиум версия, и в зависимости от этого поступим
    VelvaVelApplication velvaVelApplication = (VelvaVelApplication)getApplicationContext();
    // Without premium the Buy link shows and takes clicks. With premium the link hides and the
    // "activated" label shows instead.
    if (!velvaVelApplication.isPremium)
    {
      findViewById(R.id.tvPremiumActivated).setVisibility(View.GONE);
      findViewById(R.id.tvBuy).setVisibility(View.VISIBLE);
      findViewById(R.id.tvBuy).setOnClickListener(this);
      llDiscount.setVisibility(View.GONE);
    }
    else
    {
      findViewById(R.id.tvBuy).setVisibility(View.GONE);
      llDiscount.setVisibility(View.GONE);
      findViewById(R.id.tvPremiumActivated).setVisibility(View.VISIBLE);
    }

    // Layout с новостями
    LinearLayout llNews = (LinearLayout)findViewById(R.id.newsLayout);
    // Получаем число показов новостей из preferences
    int localNewsRepeats = preferences.getInt("newsRepeats", 0);
    // Получаем ID показанных новостей из preferences
    int localNewsId = preferences.getInt("newsId", 0);
    // Получаем и парсим значение числа повторений полученное с remote сервера
    int remoteNewsRepeats = 0;
    try
    {
      remoteNewsRepeats = Integer.parseInt(pref.getString("newsRepeats", "0"));
    }
    catch (Exception ex){};
    // Получаем и парсим последнюю версию, к которой относятся новости
    int newsMaxRelease = 0;
    try
    {
      newsMaxRelease = Integer.parseInt(pref.getString("newsMaxRelease", "0"));
    }
    catch (Exception ex){};
    // Получаем и парсим ID новостей
    int remoteNewsId = 0;
    try
    {
      remoteNewsId = Integer.parseInt(pref.getString("newsId", "0"));
    }
    catch (Exception ex){}

    int currentVersionCode = 0;
    try
    {
      // If the package lookup fails, the version stays 0, which passes any non-negative
      // newsMaxRelease test below.
      currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // пусть это остаётся 0
    }
    boolean needToShowNews = false;
    // News shows only while this build's version code is at most newsMaxRelease. Because a parse
    // failure leaves it at 0, a real build then shows nothing.
    if (currentVersionCode <= newsMaxRelease)
    {
      if (localNewsId == remoteNewsId)
      {
        // Under one news id, each screen refresh uses up one showing. With 3 remote repeats and 1
        // already shown, this call shows it and stores 2. After that it stops at 3.
        if (localNewsRepeats < remoteNewsRepeats)
        {
          needToShowNews = true;
          localNewsRepeats++;
        }
        else
        {
          needToShowNews = false;
        }
      }
      else if (localNewsId < remoteNewsId)
      {
        // Если пришли новости с новым ID, значит показ надо начинать опять
        // с нулевого счётчика, который мы увеличим на 1
        needToShowNews = true;
        // A higher news id restarts the count, and this showing counts as the first.
        localNewsRepeats = 1;
      }
      else
      {
        // Это в случае, если с сервера начали присылать новости с
        // меньшим ID
        needToShowNews = false;
      }
    }
    if (needToShowNews)
    {
      // Only a showing writes the id and count back, so a skipped showing leaves the stored
      // counters as they were.
      SharedPreferences.Editor localPrefsEditor = preferences.edit();
      // Сохраняем новое значение счётчика показа новостей в локальных настройках
      localPrefsEditor.putInt("newsId", remoteNewsId);
      localPrefsEditor.putInt("newsRepeats", localNewsRepeats);
      localPrefsEditor.commit();
      TextView tv = (TextView)findViewById(R.id.newsTitleTextView);
      tv.setText(pref.getString("newsTitle", ""));
      tv = (TextView)findViewById(R.id.newsDescriptionTextView);
      tv.setText(pref.getString("newsDescription", ""));
      // Tapping the news block goes to onClick, which opens "newsLink" when it is set.
      llNews.setOnClickListener(this);
      llNews.setVisibility(View.VISIBLE);
    }
    else llNews.setVisibility(View.GONE);

  }

  /**
   * This always finishes the activity: at once if no dialog is due, or after any of its three
   * buttons. Since the dialog can't be cancelled, a button must be chosen.
   */
  protected void showRateDialog()
  {
    SharedPreferences sharedPrefs = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    boolean isItTimeToRate = sharedPrefs.getBoolean("time_to_rate_flag", false);
    // The dialog appears only when updateRateFlags has raised "time_to_rate_flag" and the user has
    // never answered it with rate or decline.
    if (!sharedPrefs.getBoolean("rated_flag", false) && isItTimeToRate)
    {
      AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, VelvaVelApplication.getDialogTheme(this)))
        .setCancelable(false)
        .setMessage(R.string.i_rate_proposition)
        .setPositiveButton(R.string.i_to_rate, new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            SharedPreferences.Editor editor = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit();
            // Both rate and decline set "rated_flag", which keeps this dialog from ever showing
            // again.
            editor.putBoolean("rated_flag", true);
            editor.commit();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.market_link)+getApplicationContext().getPackageName()));
            startActivity(i);
            mainActivity.finish();
          }
        })
        .setNegativeButton(R.string.i_not_to_rate, new android.content.DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            SharedPreferences.Editor editor = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit();
            editor.putBoolean("rated_flag", true);
            editor.commit();
            mainActivity.finish();
          }
        })
        .setNeutralButton(R.string.i_remind_later, new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            int numberToRate = 55;
            SharedPreferences sharedPrefs = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
            // Remind-later raises the threshold by 55 and clears the flag. A stored 55 becomes
            // 110, so the prompt waits for a larger count * weight.
            numberToRate = 55 + sharedPrefs.getInt("propose_rate_answers", numberToRate);
            SharedPreferences.Editor editor = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit();
            editor.putInt("propose_rate_answers", numberToRate);
            editor.putBoolean("time_to_rate_flag", false);
            editor.commit();
            mainActivity.finish();
          }
        })
        .create()
        ;
      dialog.show();
    }
    else mainActivity.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 153:
        // При закрытии CourseActivity показываем окно с напоминанием
        // оценить работу приложения
        if (!coursesListInitialized) showRateDialog();
        break;
    }
  }

  /**
   * The field is static, so it survives across instances of this activity and starts at 0.
   */
  private static long lastBackPressMillis;
  @Override
  public void onBackPressed()
  {
    // A second press within 2000 ms leads to showRateDialog, which finishes the activity. A first
    // press only shows the toast and starts the 2-second window.
    if (lastBackPressMillis + 2000 > System.currentTimeMillis())
    {
      showRateDialog();
    }
    else
    {
      Toast.makeText(this, R.string.i_press_once_again_to_exit, Toast.LENGTH_SHORT).show();
    }
    lastBackPressMillis = System.currentTimeMillis();
  }


  @Override
  public void onClick(View v)
  {
    // Clicks are routed by view id. The Buy, feedback and news views register this listener in
    // updateBannerViews.
    switch (v.getId())
    {
      case R.id.tvBuy:
        // Открываем окно покупки расширенной версии
        openBuy(this, false);
        break;
      case R.id.tvFeedback:
        Intent intentMsg = new Intent(mainActivity, FeedbackActivity.class);
        startActivity(intentMsg);
        break;
      case R.id.newsLayout:
      {
        // The news link comes from the default preferences, and an empty link makes the tap do
        // nothing.
        String url = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("newsLink", "");
        if (!url.isEmpty())
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          startActivity(intent);
          // Логируем открытие линка на новости
          DebugLog.log(this, "News", "NewsClicked");
        }
        break;
      }
      case R.id.discountLayout:
        // Открываем окно покупки расширенной версии
        openBuy(this, true);
        // Логируем нажатие на скидку
        DebugLog.log(this, "Discount", "DiscountClicked");
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is applied before super.onCreate, so it takes effect for every view built
    // afterwards.
    VelvaVelApplication.applyTheme(this);
    super.onCreate(savedInstanceState);

    // If this activity is not the root of its task, it closes itself. A relaunch then brings back
    // the existing task instead of stacking a second main screen.
    if (!isTaskRoot())
    {
      finish();
      return;
    }

    //Инициализируем обработчик глобальных исключений
    try
    {
      // The new reporter wraps the previous default handler and is given it, so uncaught
      // exceptions still reach that handler after reporting. Setup failures are ignored.
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
        ((VelvaVelApplication) getApplicationContext()).getTracker(),
        Thread.getDefaultUncaughtExceptionHandler(),
        this // Activity
      ));
    }
    catch (Exception ex) {}

    app = (VelvaVelApplication)getApplicationContext();
    mainActivity = this;

    requestConsent();

    // Создаём канал для оповещений
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(notificationChannelId,
        getString(R.string.notification_channel_name_info),
        NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(getString(R.string.notification_channel_description_info));
      // Погасить лампочку
      channel.enableLights(false);
      // Не вызывать вибрацию
      channel.enableVibration(false);
      // Отключаем звук оповещения
      channel.setSound(null, null);
      notificationManager.createNotificationChannel(channel);
    }

    // Passing false fills in XML defaults only for keys not set yet, so user choices are never
    // overwritten.
    PreferenceManager.setDefaultValues(this, R.xml.pref, false);

    MainDatabase db = MainDatabase.getInstance(mainActivity);

    billingHelper = ((VelvaVelApplication)getApplicationContext()).getBillingHelper();
    ((VelvaVelApplication)getApplicationContext()).updatePayedFlag();

    // Читаем из удалённого источника настройки приложения
    loadRemoteParams(this, true);

    // Если надо, то скачиваем файл для определения названий книг
    if (getApplicationContext().getPackageName().equals("com.velvavel.ienglish"))
    {
      // The book name list is loaded only when the package name matches exactly. It is cleared
      // first and then filled on a background thread.
      Thread thread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          BookListLoader.books = null;
          BookListLoader.loadBooks(mainActivity);
        }
      });
      thread.start();
    }

    ((VelvaVelApplication)getApplicationContext()).getMainTts();
    ((VelvaVelApplication)getApplicationContext()).getLocaleTts(true);

    isPromoCall = getIntent().hasExtra("isPromoCall");

    // A result above -1 names the only course to open. In that case no content view is set, and
    // the list and adapter stay uncreated, so onResume must skip reloadCourses.
    long classId = db.getSingleId(isPromoCall);
    if (classId > -1)
    {
      coursesListInitialized = false;
      openCourse(classId);
    }
    else
    {
      // The tables are seeded before the list view is built, so the first reloadCourses in
      // onResume has rows to show.
      db.seedTables();

      setTitle(R.string.app_name);
      setContentView(R.layout.activity_main);
      DebugLog.log(this, getApplicationContext().getPackageName() + ".MainActivity", "Locale." + Locale.getDefault().getLanguage());
      coursesListInitialized = true;
      courseAdapter = new CoursesAdapter(this, courses);
      ListView listView = (ListView) findViewById(R.id.lvCourses);
      listView.setAdapter(courseAdapter);
      listView.setOnItemClickListener(this);

      try
      {
        // This repeats setupActivity's reflection step so that the list screen also shows the
        // overflow menu button.
        ViewConfiguration config = ViewConfiguration.get(this);
        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        if (menuKeyField != null)
        {
          menuKeyField.setAccessible(true);
          menuKeyField.setBoolean(config, false);
        }
      }
      catch (Exception ex) {}
    }
    // handleFirstRun must run before checkBonus, because checkBonus reads the "isBonus" value the
    // first run stores.
    handleFirstRun();
    scheduleBonusNotification(this);
    checkBonus();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    // The item is looked up defensively, so menu resources that lack it are handled.
    MenuItem miAdsMenu = menu.findItem(R.id.miAdsMode);
    if (miAdsMenu != null)
    {
      // miAdsMode is visible only when isRequestLocationInEeaOrUnknown() returns true.
      boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(mainActivity).isRequestLocationInEeaOrUnknown();
      if (isRequestLocationInEeaOrUnknown) miAdsMenu.setVisible(true);
      else miAdsMenu.setVisible(false);
    }
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> av, View view, int position, long itemId)
  {
    // The adapter's item id is taken to be the course id, so the id ranges in openCourse decide
    // which screen opens.
    openCourse(itemId);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    switch(id)
    {
      case R.id.miSettings:
        Intent intent = new Intent (this, PrefActivity.class);
        startActivity(intent);
        break;
      case R.id.miShare:
        shareApp(this);
        break;
      case R.id.miQuestionOrProblem:
        Intent intentFeedbackActivity = new Intent (this, FeedbackActivity.class);
        startActivity(intentFeedbackActivity);
        break;
      case R.id.miPrivacyPolicy:
        Intent intentPrivacyPolicy = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://policy.example/"));
        startActivity(intentPrivacyPolicy);
        break;
      case R.id.miAdsMode:
        startActivity(new Intent(mainActivity, ConsentActivity.class));
        break;
      case R.id.miExtendedMode:
        // Unlike openBuy, this path sends no product code or discount flag to BuyActivity.
        Intent intentExtended = new Intent(this, BuyActivity.class);
        intentExtended.putExtra("CallingActivity", getLocalClassName());
        intentExtended.putExtra("mode", 2);
        startActivity(intentExtended);
        break;
    }
    // The super call runs for every item, handled or not, and its return value is passed back.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The list is reloaded on each resume, so purchase state, promo settings and news pick up
    // changes made on other screens.
    if (coursesListInitialized)
    {
      reloadCourses();
    }
  }

  void handleFirstRun()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String firstRunTime = prefs.getString("firstRunTime", null);

    // A missing "firstRunTime" is what marks a first run. The flag on the application object is
    // what checkInternetAccess tests.
    if (firstRunTime == null)
    {
      String now = dateFormat.format(new Date());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("firstRunTime", now);
      editor.putBoolean("firstRunFlag", true);
      editor.commit();
      ((VelvaVelApplication)getApplicationContext()).isFirstRun = true;
      SharedPreferences.Editor bonusEditor = prefs.edit();
      bonusEditor.putBoolean("isBonus", true);
      editor.commit();
      bonusEditor.commit();
    }
    else
    {
      ((VelvaVelApplication)getApplicationContext()).isFirstRun = false;
      // isSecondRun holds the stored value from before this launch, so it is false on the second
      // launch and true on later ones.
      isSecondRun = prefs.getBoolean("secondRunFlag", false);
      if(!isSecondRun)
      {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("secondRunFlag", true);
        editor.commit();
      }
    }
  }

}

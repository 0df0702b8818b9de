/*
 * Shows one text of a bilingual book for reading and read-aloud. A book has one of two layouts:
 * plain texts, shown in two linked scroll views with the current sentence highlighted as HTML, or
 * books with foreign texts, shown in two RecyclerViews filled by ReadAdapter. Text comes from the
 * book's WordIndex and is split into parallel foreign and native sentence lists, and sentenceIndex
 * marks the current entry. During playback the utterance listener moves sentenceIndex forward and,
 * depending on ttsMode, speaks the native sentence between foreign ones. Taps find the word or
 * sentence at the touch offset and open the dictionary, downloading its database first when it is
 * missing. The reading position is written to the book database on pause and read back in
 * onCreate.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvavel.tools.SyncScrollView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own listener for audio focus, gestures and clicks, so every button goes
 * through onClick and every gesture goes through the GestureDetectorCompat created at the end of
 * onCreate.
 */
public class ReadActivity extends android.support.v7.app.AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener {

    /**
     * Byte count taken as 100% of the dictionary download progress; doInBackground sets it before
     * any progress is published.
     */
    long downloadSize;
    /**
     * Sentence around the last single-tapped word; it is passed to DictionaryActivity together
     * with the word, also when a download finishes later.
     */
    private String selectedPhrase;
    /**
     * True when the book has foreign texts. It selects the RecyclerView layout and changes how
     * navigation, position saving, playback rewind and the Copy menu behave.
     */
    boolean isExtBook = false;
    /**
     * Passed unchanged to DictionaryActivity.showTranslation; a single tap resets it to false
     * before the lookup.
     */
    boolean dictionaryFlag;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    /**
     * Static so the static speakEnglish can reach it. Every onCreate replaces it, and onDestroy
     * stops it and shuts it down.
     */
    private static TextToSpeech ttsEnglish;
    private static TextToSpeech ttsRussian;
    /**
     * Fraction of the foreign text scrolled, read from texts_pos in onCreate and applied after
     * layout.
     */
    float scrollPercent;
    public static int savedScrollY = 0;
    public static float savedDeltaY = 0.0f;
    /**
     * Native list position and pixel offset remembered when switching to the alternate
     * translation. They are restored when switching back and are saved in place of the live native
     * position while the alternate is shown.
     */
    int savedScrollPos;
    int savedScrollOffset;
    private ReadAdapter nativeAdapter;
    private ReadAdapter foreignAdapter;
    LinearLayoutManager foreignLayoutManager;
    LinearLayoutManager nativeLayoutManager;
    private RecyclerView foreignRecycleView;
    private RecyclerView nativeRecycleView;
    /**
     * Foreign page text without HTML, rebuilt by updateTextViews in plain mode and copied by the
     * Copy menu item.
     */
    String copyText;
    /**
     * Native page text with ¤ markers removed. It is set from the aligned sentences when they
     * exist, or from the whole native text in loadChapter when alignment fails.
     */
    String nativePageText;
    /**
     * One-based page of the current text within its chapter, counted in batches of
     * booksDb.batchSize texts.
     */
    public int pageNumber;
    /**
     * Number of text switches between interstitials. It is stored as a string preference, and a
     * missing or non-numeric value falls back to 5.
     */
    int adsPagesCount;
    /**
     * Loaded in onCreate from the booksAdsDictionaryCount string preference, with 5 when the value
     * is absent or cannot be parsed.
     */
    public static int dictionaryAdsCount;
    // dictionary closes since the last interstitial (DictionaryActivity)
    public static int dictionaryCloseCount;

    /**
     * Its pending callbacks and messages are all removed in onDestroy.
     */
    Handler handler;

    /**
     * The order of setup matters: the theme before super.onCreate, the ids before the layout
     * choice because isExtBook selects the layout, the layout before any findViewById, and the
     * layout before the scroll position is restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views inflated by setContentView
        // use it.
        VelvaVelApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Keep-screen-on is enabled by default when the preference has never been set.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isDisableAutoScreenOff", true))
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Inner classes, callbacks and the download task reach the activity through this field.
        activity = this;

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When orientation changes are turned off, the current orientation is locked but may still
        // flip by sensor; for example, landscape stays landscape and can turn 180 degrees.
        // onDestroy releases the lock.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isOrientationChange", true)) {
            Configuration configuration = this.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // Ads counts are kept as strings in preferences, so parsing can fail; any exception gives
        // the default of 5.
        try {
            adsPagesCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("booksAdsPagesCount", Integer.toString(5)));
        } catch (Exception exception) {
            adsPagesCount = 5;
        }

        try {
            dictionaryAdsCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("booksAdsDictionaryCount", Integer.toString(5)));
        } catch (Exception exception) {
            dictionaryAdsCount = 5;
        }

        // ttsMode is ENG, ENG-RUS or ENG-RUS-ENG as read by utteranceListener; any other value
        // plays foreign sentences only.
        ttsMode = PreferenceManager.getDefaultSharedPreferences(this).getString("bookTtsMode", "ENG");

        // The native engine is created first. Both engines share utteranceListener, so completions
        // from either one drive the same sequence.
        initNativeTts();

        // Engine setup finishes asynchronously in onInit. ttsReady becomes true only after the
        // language and the speech rate are both set, and togglePlayback refuses to play until
        // then.
        try {
            ttsEnglish = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Locale loc = MainActivity.englishLocale;
                        int errCode;
                        try {
                            errCode = ttsEnglish.setLanguage(loc);
                            ttsEnglish.setSpeechRate(MainActivity.getSpeechRate(activity, "ttsSpeed"));
                            ttsReady = true;
                            // pendingPlay is set by a Play tap before the engine was ready. Here
                            // it only shows a toast, and the user has to press Play again.
                            if (pendingPlay) {
                                Toast.makeText(activity, R.string.i_speech_engine_initialized, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            // If setLanguage or setSpeechRate throws, ttsReady stays false and the
                            // error is reported like missing language data.
                            errCode = TextToSpeech.LANG_MISSING_DATA;
                        }
                        if (errCode == TextToSpeech.LANG_MISSING_DATA || errCode == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(activity, R.string.i_speech_unavailable, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.e("TTS", "Error");
                    }
                }
            });

            // Exceptions while the engine is built are swallowed, which can leave ttsEnglish null;
            // speech calls check for null.
            ttsEnglish.setOnUtteranceProgressListener(utteranceListener);
        } catch (Exception ex) {
        }

        // A restored bundle takes precedence over the intent extras. Only these four values are
        // read back, although onSaveInstanceState writes more.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getLong("bookId");
            chapId = savedInstanceState.getLong("chapId");
            textId = savedInstanceState.getLong("textId");
            sentenceIndex = savedInstanceState.getInt("sentenceIndex");
        } else {
            Intent intent = getIntent();
            bookId = intent.getLongExtra("bookId", 0);
            chapId = intent.getLongExtra("chapId", 0);
            // A fresh open resumes at the text the book database marks as current in the chapter,
            // and at that text's stored sentence index.
            WordIndex booksDb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
            textId = booksDb.getCurrentTextId(chapId);
            sentenceIndex = booksDb.getAbsOpenFlag(textId);
        }

        // Whether the book has foreign texts decides the mode for the whole life of the activity.
        isExtBook = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId).hasForeignTexts();
        // Rebuilds the options menu so the Copy item follows isExtBook.
        this.activity.invalidateOptionsMenu();

        // The swap layouts are looked up with the same view ids as the normal ones, so the code
        // below works with either.
        boolean swapFlag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("textsSwapCheckBox", false);

        if (!isExtBook) {
            if (swapFlag == false) {
                setContentView(R.layout.read_activity);
            } else {
                setContentView(R.layout.read_activity_swap);
            }
            foreignTextView = (TextView) findViewById(R.id.foreignText);
            nativeTextView = (TextView) findViewById(R.id.nativeText);
            foreignScroll = (SyncScrollView) findViewById(R.id.scrollView1);
            nativeScroll = (SyncScrollView) findViewById(R.id.scrollView2);
            // SyncScrollView's static fields link the two scroll views and this activity, and the
            // offset between the views is reset before a saved one is applied.
            SyncScrollView.scrollOffset = 0.0f;
            SyncScrollView.readActivity = this;
            SyncScrollView.foreignScrollView = foreignScroll;
            SyncScrollView.nativeScrollView = nativeScroll;
            // The alternate translation exists only in the foreign-texts mode.
            findViewById(R.id.changeTranslationButton).setVisibility(View.GONE);
        } else {
            if (swapFlag == false) {
                setContentView(R.layout.read_ext_activity);
            } else {
                setContentView(R.layout.read_ext_activity_swap);
            }
            WordIndex booksDb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
            nativeRecycleView = (RecyclerView) findViewById(R.id.nativeRecycleView);
            nativeLayoutManager = new LinearLayoutManager(this);
            nativeLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            nativeRecycleView.setLayoutManager(nativeLayoutManager);
            nativeRecycleView.setHasFixedSize(true);

            foreignRecycleView = (RecyclerView) findViewById(R.id.foreignRecycleView);
            foreignLayoutManager = new LinearLayoutManager(this);
            foreignLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            foreignRecycleView.setLayoutManager(foreignLayoutManager);
            foreignRecycleView.setHasFixedSize(true);

            // The translation switch is offered only when the book has a texts_native_alt table
            // and the device locale is Russian.
            if (booksDb.tableExists("texts_native_alt") && MainActivity.isRussianLocale(getApplicationContext())) {
                findViewById(R.id.changeTranslationButton).setVisibility(View.VISIBLE);
                findViewById(R.id.changeTranslationButton).setOnClickListener(this);
            } else {
                findViewById(R.id.changeTranslationButton).setVisibility(View.GONE);
            }
            if (!booksDb.hasNativeTexts()) {// no native texts at all
                findViewById(R.id.nativeCardView).setVisibility(View.GONE);
            }
        }

        MainActivity.loadRemoteParams(this, false);
        // updateInfoText looks up infoTextView, so it must run after setContentView.
        updateInfoText();

        // Outside a Russian locale the native pane and its toggle button are hidden in both modes.
        if (!MainActivity.isRussianLocale(getApplicationContext())) {
            findViewById(R.id.switchNativeTextButton).setVisibility(View.GONE);
            findViewById(R.id.nativeCardView).setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.playButton);
        forwardButton = (ImageButton) findViewById(R.id.forwardButton);
        rewButton = (ImageButton) findViewById(R.id.rewButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        prevButton = (ImageButton) findViewById(R.id.prevButton);

        playButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        rewButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.switchNativeTextButton)).setOnClickListener(this);

        WordIndex booksDb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);

        if (!isExtBook) {

            // Touches on the plain foreign text go to onTextTouch, which records the touched
            // character and forwards the event to the gesture detector.
            foreignTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent ev) {
                    return onTextTouch(view, ev);
                }
            });

            // -1 means there is no previous text to mark as read. Called on the UI thread,
            // runOnUiThread runs the loader at once, so the sentences exist before
            // updateTextViews.
            loadChapter(-1);

            updateTextViews();

            // Plain texts keep their position per textId; the foreign-texts branch below keeps it
            // per chapId.
            scrollPercent = booksDb.readFloat("texts_pos", textId, "foreign_scroll_percent");
            SyncScrollView.scrollOffset = booksDb.readFloat("texts_pos", textId, "delta_y");

            // Scrolling is posted so it runs after layout, when the scroll range is known.
            foreignScroll.post(new Runnable() {
                public void run() {
                    foreignScroll.scrollToFraction(scrollPercent);
                }
            });
        } else {
            scrollPercent = booksDb.readFloat("texts_pos", chapId, "foreign_scroll_percent");
            savedDeltaY = booksDb.readFloat("texts_pos", chapId, "delta_y");
            // Positions are stored as floats, so the first visible item and the pixel offset of
            // each list are rounded back to int before the lists are built.
            setupReadingViews(Math.round(booksDb.readFloat("texts_pos2", chapId, "foreign_first_pos")),
                    Math.round(booksDb.readFloat("texts_pos2", chapId, "native_first_pos")),
                    Math.round(booksDb.readFloat("texts_pos2", chapId, "foreign_offset")),
                    Math.round(booksDb.readFloat("texts_pos2", chapId, "native_offset")));
        }

        // enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BonusActivity.onActivityCreated(this);

        AdsManager.preloadInterstitial(activity);

        // This activity serves as both gesture and double-tap listener, but only onSingleTapUp and
        // onLongPress do any work.
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Copy is hidden in the foreign-texts mode because copyText is built only for plain texts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_reading, menu);
        MenuItem copyItem = menu.findItem(R.id.miCopy);
        if (copyItem != null) {
            copyItem.setVisible(!isExtBook);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.miCopy:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                String pageText = copyText;
                // In a Russian locale the clipboard gets the foreign page, a blank line, then the
                // native page; elsewhere it gets the foreign page alone.
                clipboard.setPrimaryClip(ClipData.newPlainText("",
                        MainActivity.isRussianLocale(getApplicationContext()) ? pageText + "\r\n\r\n" + nativePageText : pageText));
                Toast.makeText(activity, R.string.i_copy_to_clipboard, Toast.LENGTH_SHORT).show();
                break;
            case R.id.miHelp:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                helpIntent.putExtra("mode", "TEXT");
                // HelpActivity receives the current visibility constant of the translation switch
                // button.
                helpIntent.putExtra("change_translation_visibility", findViewById(R.id.changeTranslationButton).getVisibility());
                startActivity(helpIntent);
                break;
            default:
                break;
        }
        // Copy and Help break out of the switch and still reach the superclass, which decides the
        // return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used only in plain mode; both text views get the same size, taken from the bookTextSize
     * preference.
     */
    void applyTextSize() {
        float chapTextSize = MainActivity.getTextSize(this, "bookTextSize");
        foreignTextView.setTextSize(chapTextSize);
        nativeTextView.setTextSize(chapTextSize);
    }

    /**
     * Fills foreignSentences and nativeSentences so that index i in both lists is the same
     * sentence. Foreign text breaks at ¤ markers and, where a piece has none, at punctuation.
     * Native text breaks only at ¤ markers, and only when it contains at least one. If the counts
     * differ, nativeSentences becomes null and callers show the native text whole and
     * unhighlighted.
     */
    void splitSentences(String foreignText, String nativeText) {
        foreignSentences = new ReadLines();
        String rest;
        int k;
        // Each pass cuts the text through the break index, inclusive, and continues with the
        // remainder. findSentenceBreak returns a negative value only for an empty string, which
        // the loop condition already stops.
        for (String p = foreignText; !p.equals(""); p = rest) {
            k = findSentenceBreak(p, false);
            if (k < 0) {
                break;
            }

            String s = p.substring(0, k + 1);
            rest = p.substring(k + 1);
            // Whitespace-only pieces are dropped and markers removed. For example, "Hi.¤ Bye."
            // splits at the marker at index 3 into "Hi." and then " Bye.".
            if (s.trim().length() > 0) foreignSentences.add(s.replace("\u00a4", ""));
        }

        nativeSentences = new ReadLines();
        // check if native translation is available
        if (nativeText.contains("\u00a4")) {
            // With ignoreSplitMarker set, a piece ends only at a ¤ after index 0. Text after the
            // last marker, or a piece whose marker sits at index 0, runs to the end as one piece.
            for (String p = nativeText; !p.equals(""); p = rest) {
                k = findSentenceBreak(p, true);
                if (k < 0) {
                    break;
                }

                String s = p.substring(0, k + 1);
                rest = p.substring(k + 1);
                if (s.trim().length() > 0) nativeSentences.add(s.replace("\u00a4", ""));
            }
        }

        // both sizes have to match
        if (nativeSentences.size() != foreignSentences.size()) {
            // Example: three foreign pieces against two native pieces leaves nativeSentences null,
            // which switches updateTextViews and the ENG-RUS modes to their no-translation paths.
            nativeSentences = null;
            nativeText.replace("\u00a4", "");
        }
    }

    /**
     * Returns the index of the last character of the first piece. That is the first ¤ after index
     * 0 when there is one. Otherwise, unless ignoreSplitMarker is set, it is the earliest
     * terminator, moved one step right to include a closing quote. Failing both, it is the last
     * index. The abbreviation replacements keep the string length, so indexes found in t also hold
     * for text.
     */
    int findSentenceBreak(String text, boolean ignoreSplitMarker) {
        int k = text.length() - 1;
        // Removing dots from frequent abbreviations
        String t = text
                .replace("Mr.", "Mr ")
                .replace("Mrs.", "Mrs ")
                .replace("Ms.", "Ms ")
                .replace("St.", "St ");
        int p = t.indexOf("\u00a4");
        // A marker at index 0 is not taken as a break; the search falls through to punctuation, or
        // to the whole text when markers are the only allowed breaks.
        if (p > 0) k = p;
        else if (!ignoreSplitMarker) {
            p = t.indexOf(".");
            // k starts at the last index, so each earlier terminator pulls it down, and a
            // terminator in the last position leaves it unchanged.
            if (p >= 0 && p < k) k = p;

            p = t.indexOf("!");
            if (p >= 0 && p < k) k = p;

            p = t.indexOf("?");
            if (p >= 0 && p < k) k = p;

            p = t.indexOf(";");
            if (p >= 0 && p < k) k = p;


            // Tabs and newlines count as breaks and stay with the piece before them, so line
            // structure survives when the pieces are joined again.
            p = t.indexOf("\t");
            if (p >= 0 && p < k) k = p;

            p = t.indexOf("\n");
            if (p >= 0 && p < k) k = p;

            // Quote pairs are compared with k + 1, so a pair that starts at the current break
            // moves the end onto the quote. For example, in "Go.” No" the period sets k = 2 and
            // the pair at 2 moves k to 3, so the piece is "Go.”".
            p = t.indexOf(".\"");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(".\'");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(".\u201d");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(".\u201c");
            if (p >= 0 && p < k + 1) k = p + 1;


            p = t.indexOf("?\"");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("?\'");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("?\u201d");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("?\u201c");
            if (p >= 0 && p < k + 1) k = p + 1;


            p = t.indexOf("!\"");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("!\'");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("!\u201d");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf("!\u201c");
            if (p >= 0 && p < k + 1) k = p + 1;


            // A comma followed by a closing quote also ends a piece even though a lone comma does
            // not; in "“Yes,” she said." the pair at index 4 gives the piece "“Yes,”".
            p = t.indexOf(",\"");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(",\'");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(",\u201d");
            if (p >= 0 && p < k + 1) k = p + 1;

            p = t.indexOf(",\u201c");
            if (p >= 0 && p < k + 1) k = p + 1;
        }

        return k;
    }

    /**
     * Marks the previous text read when prevTextId is positive. It then works out the chapter,
     * page count, page number and title for textId and splits the text. Callers on the UI thread
     * get this done synchronously, because runOnUiThread runs the block immediately there.
     */
    void loadChapter(long prevTextId) {
        WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
        if (prevTextId > 0) booksDb.markTextRead(this, bookId, chapId, prevTextId, textId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // chapId follows the text, so moving past the end of a chapter switches the
                // chapter here; -1 is the lookup default.
                chapId = booksDb.getLongValue("texts", "chap_id", textId, -1);
                textsInChapter = Integer.parseInt(booksDb.getStringById("chapters", "total_texts_qnt", chapId));
                // Ceiling division: 23 texts with a batchSize of 10 give 3 pages.
                pageCount = (textsInChapter + booksDb.batchSize - 1) / booksDb.batchSize;

                // minimal text ord in the chapter
                chapterFirstOrd = booksDb.getChapterMinOrd(chapId);
                // Worked example: chapterFirstOrd 100, ord 115, batchSize 10 gives (15 + 9) / 10 +
                // 1 = 3.
                pageNumber = (Integer.parseInt(booksDb.getStringById("texts", "ord", textId)) - chapterFirstOrd + booksDb.batchSize - 1) / booksDb.batchSize + 1;
                String countStr = String.valueOf(pageCount);
                String numberStr = String.valueOf(pageNumber);

                String subtitle = booksDb.getStringById("chapters", "foreign_title", chapId);
                // The fallback applies when the foreign title is empty, and the native title may
                // be empty as well.
                if (subtitle.equals("")) { // fall back to the native title
                    subtitle = booksDb.getStringById("chapters", "native_title", chapId);
                }

                // A one-page chapter shows only the subtitle; otherwise the title reads like "2/3
                // - Title", or "2/3" when there is no subtitle.
                if (countStr.equals("1")) {
                    setTitle(subtitle);
                } else {
                    if (!subtitle.equals("")) subtitle = " - " + subtitle;
                    setTitle(numberStr + "/" + countStr + subtitle);
                }

                String foreignText = booksDb.readTextsFrom(textId, "foreign_text");
                String nativeText = booksDb.readTextsFrom(textId, "native_text");

                splitSentences(foreignText, nativeText);

                // When alignment fails, the native text is read again and shown whole with its
                // markers removed.
                if (nativeSentences == null) {
                    nativePageText = booksDb.readTextsFrom(textId, "native_text").replace("\u00a4", "");
                }
            }
        });
    }

    /**
     * Sets isTouching, which enables scroll mirroring in the foreign-texts mode. While playing,
     * the event is not consumed and no tap reaches the dictionary. Otherwise ACTION_DOWN records
     * the character offset and the text under the finger for the later gesture callbacks, and the
     * detector's result is returned.
     */
    private boolean onTextTouch(View v, MotionEvent event) {
        isTouching = true;
        if (activity.playState == 1) {
            return false;
        } else {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                TextView textView = (TextView) v;
                Layout layout = textView.getLayout();
                int x1 = (int)event.getX();
                int y1 = (int)event.getY();
                // Before the first layout getLayout is null; the previous touchedText and
                // touchOffset then stay in place.
                if (layout != null) {
                    int line = layout.getLineForVertical(y1);
                    touchOffset = layout.getOffsetForHorizontal(line, x1);
                    touchedText = textView.getText().toString();
                }
            }
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Every button first checks hasInternetAccess with version 16; when it returns false the only
     * effect is a toast, and that includes Play.
     */
    @Override
    public void onClick(View v) {
        if (!hasInternetAccess(activity, 16)) {
            Toast.makeText(activity, R.string.i_internet_access_required, Toast.LENGTH_LONG).show();
        } else {
            switch (v.getId()) {
                case R.id.playButton:
                    stopRequested = false;
                    togglePlayback();
                    break;
                case R.id.forwardButton:
                    // While playing, speech is stopped with stopRequested set so that the pending
                    // onDone does not also advance; then exactly one sentence is played or shown.
                    if (forwardButton.isEnabled()) {
                        if (playState == 1) {
                            stopRequested = true;
                            if (ttsEnglish != null) ttsEnglish.stop();
                            if (ttsRussian != null) ttsRussian.stop();
                            playState = 2;
                        }
                        playNextSentence();
                    }
                    break;
                case R.id.rewButton:
                    // The rewind button goes through pauseSpeech, which stops playback and then
                    // steps one sentence back.
                    pauseSpeech();
                    break;
                case R.id.nextButton:
                    skipToNext();
                    break;
                case R.id.prevButton:
                    if (playState == 1) {
                        stopRequested = true;
                        if (ttsEnglish != null) ttsEnglish.stop();
                        if (ttsRussian != null) ttsRussian.stop();
                        playState = 2;
                    }
                    selectNewText(-1);
                    break;
                case R.id.changeTranslationButton:
                    int scrollPos;
                    int scrollOffset;
                    // Switching to the alternate translation remembers the literary list's
                    // position and lines the native list up with the foreign list's first visible
                    // item. Switching back restores the remembered position.
                    if (translationMode.equals("texts_native")) {
                        Toast.makeText(activity, R.string.i_machine_translation, Toast.LENGTH_SHORT).show();
                        savedScrollPos = nativeLayoutManager.findFirstVisibleItemPosition();
                        savedScrollOffset = nativeLayoutManager.findViewByPosition(savedScrollPos).getTop();
                        scrollPos = foreignLayoutManager.findFirstVisibleItemPosition();
                        scrollOffset = foreignLayoutManager.findViewByPosition(scrollPos).getTop();
                        translationMode = "texts_native_alt";
                    } else {
                        Toast.makeText(activity, R.string.i_literary_translation, Toast.LENGTH_SHORT).show();
                        scrollPos = savedScrollPos;
                        scrollOffset = savedScrollOffset;
                        translationMode = "texts_native";
                    }
                    // The adapter table changes first, and the sentences are reloaded so that
                    // read-aloud uses the chosen translation.
                    nativeAdapter.setTableName(translationMode);

                    // Need to reload sentences
                    loadSentences();

                    // The position is applied before notifyDataSetChanged so the rebuilt list
                    // appears at that item and offset.
                    nativeLayoutManager.scrollToPositionWithOffset(scrollPos, scrollOffset);
                    nativeAdapter.notifyDataSetChanged();
                    break;
                case R.id.switchNativeTextButton:
                    View nativeCardView = findViewById(R.id.nativeCardView);
                    View foreignCardView = findViewById(R.id.foreignCardView);
                    View infoTextView = findViewById(R.id.infoTextView);
                    // Each tap cycles through both panes, then foreign only, then native only,
                    // then both again; the hint text follows the foreign pane.
                    if (nativeCardView.getVisibility() == View.VISIBLE && foreignCardView.getVisibility() == View.VISIBLE)
                        nativeCardView.setVisibility(View.GONE);
                    else if (nativeCardView.getVisibility() != View.VISIBLE && foreignCardView.getVisibility() == View.VISIBLE) {
                        foreignCardView.setVisibility(View.GONE);
                        nativeCardView.setVisibility(View.VISIBLE);
                    } else {
                        foreignCardView.setVisibility(View.VISIBLE);
                        nativeCardView.setVisibility(View.VISIBLE);
                    }
                    infoTextView.setVisibility(foreignCardView.getVisibility());
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate reads back only bookId, chapId, textId and sentenceIndex; the other two values
        // are written but not read in this class.
        bundle.putLong("bookId", bookId);
        bundle.putLong("chapId", chapId);
        bundle.putLong("textId", textId);
        bundle.putInt("chapTextsQnt", textsInChapter);
        bundle.putInt("firstChapOrd", chapterFirstOrd);
        bundle.putInt("sentenceIndex", sentenceIndex);
    }

    /**
     * Moves to the adjacent text in direction, +1 or -1. In plain mode the chapter is reloaded,
     * the first sentence selected and both views scrolled to the top. In the foreign-texts mode
     * the text's sentences are reloaded and the list may scroll. When there is no adjacent text,
     * playback stops and the activity finishes.
     */
    void goToText(int direction) {
        WordIndex booksDb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
        long currentTextId = textId;
        if (!isExtBook) {
            // Going forward from the last page of the highest chapter marks the text read and
            // finishes the activity.
            if (direction > 0 && pageNumber == pageCount && chapId == booksDb.getMaxChapterId()) {// last chapter
                booksDb.markTextRead(this, bookId, chapId, currentTextId, textId);
                finish();
            }

            textId = booksDb.findAdjacentTextId(textId, direction);

            // A non-positive id from findAdjacentTextId means there is no text in that direction.
            if (textId > 0) {
                // The old id is passed so that loadChapter marks the text being left as read.
                loadChapter(currentTextId);
                sentenceIndex = 0;
                updateTextViews();
                // Both views return to the top and the offset between them is reset, so the new
                // text starts aligned.
                nativeScroll.scrollTo(nativeScroll.getScrollX(),0);
                SyncScrollView.scrollOffset = 0;
                foreignScroll.scrollTo(foreignScroll.getScrollX(),0);
            } else {
                playState = 2;
                // return to the current text
                textId = currentTextId;
                finish();
            }
        } else {
            // The last foreign text of the highest chapter is the end of the book in this mode.
            if (direction > 0 && chapId == booksDb.getMaxChapterId() && textId == booksDb.getMaxForeignTextId()) {// last chapter
                booksDb.markTextRead(this, bookId, chapId, currentTextId, textId);
                finish();
            }

            textId = booksDb.findAdjacentForeignTextId(textId, direction);
            if (textId > 0) {
                loadSentences();
                sentenceIndex = 0;
                // The position is saved right after the switch, so sentence index 0 of the new
                // text is stored at once.
                saveReadingPosition();

                // Going forward, if the new text's item, at its stored position minus one, is
                // below the last visible row, the list jumps to put it at the top; going back
                // never scrolls.
                if (direction > 0) {
                    int nextPos = booksDb.getForeignTextPos(textId) - 1;
                    if (nextPos > ((LinearLayoutManager)foreignRecycleView.getLayoutManager()).findLastVisibleItemPosition()) {
                        ((LinearLayoutManager)foreignRecycleView.getLayoutManager()).scrollToPositionWithOffset(nextPos, 0);
                    }
                }
                updateTextViews();
            } else {
                playState = 2;
                // Going forward with no next text puts back the current text's last sentence
                // before finishing; going back keeps the id findAdjacentForeignTextId returned.
                if (direction == 1) {
                    // return to the current text
                    textId = currentTextId;
                    sentenceIndex = foreignSentences.size() - 1;
                }
                finish();
            }
        }
    }

    /**
     * The activity finishes only when the interstitial flow reports it is done.
     */
    @Override
    public void onBackPressed() {
        AdsManager.requestInterstitial("ReadActivity.onBackPressed", this, new AdsManager.AdFinishedListener() {
            @Override
            public void onFinished() {
                finish();
            }
        });
    }

    /**
     * Stops speech in the same way as the forward and previous buttons, so the pending onDone does
     * not advance, and then moves one text forward.
     */
    public void skipToNext() {
        if (playState == 1) {
            stopRequested = true;
            if (ttsEnglish != null) ttsEnglish.stop();
            if (ttsRussian != null) ttsRussian.stop();
            playState = 2;
        }
        selectNewText(1);
    }

    /**
     * Counts text switches. In plain mode, on the switch that reaches adsPagesCount, navigation
     * waits for the interstitial and the counter resets. Every other switch preloads an ad and
     * moves at once. With 5, switches one to four move directly and the fifth goes through the ad.
     * A count of zero or less never matches, so no interstitial is requested here.
     */
    void selectNewText(final int direction) {
        textSwitchCount++;
        if (textSwitchCount == adsPagesCount && !isExtBook) {
            AdsManager.requestInterstitial("ReadActivity.selectNewText", this, new AdsManager.AdFinishedListener() {
                 @Override
                 public void onFinished() {
                     goToText(direction);
                 }
             });
            textSwitchCount = 0;
        }
        else {
            AdsManager.preloadInterstitial(this);
            goToText(direction);
        }
    }

    void setupReadingViews(int foreignFirstPos, int nativeFirstPos, int foreignOffset, int nativeOffset) {
        WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
        // The foreign-texts mode has no pages, so the count and number are fixed at 1 and the
        // title is just the chapter title.
        pageCount = 1;
        pageNumber = 1;
        String countStr = String.valueOf(pageCount);
        String numberStr = String.valueOf(pageNumber);

        String subtitle = booksDb.getStringById("chapters", "foreign_title", chapId);
        if (subtitle.equals("")) { // fall back to the native title
            subtitle = booksDb.getStringById("chapters", "native_title", chapId);
        }

        if (countStr.equals("1")) {
            setTitle(subtitle);
        } else {
            if (!subtitle.equals("")) subtitle = " - " + subtitle;
            setTitle(numberStr + "/" + countStr + subtitle);
        }

        float chapTextSize = MainActivity.getTextSize(this, "bookTextSize");

        // The foreign adapter always reads texts_foreign. The native adapter reads the table named
        // by translationMode, which the translation switch changes later.
        foreignAdapter = new ReadAdapter(this, true, booksDb, chapId, "texts_foreign", chapTextSize);
        foreignRecycleView.setAdapter(foreignAdapter);
        foreignAdapter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return onTextTouch(v, ev);
            }
        });

        nativeAdapter = new ReadAdapter(this, false, booksDb, chapId, translationMode, chapTextSize);
        nativeRecycleView.setAdapter(nativeAdapter);
        // A chapter without native rows hides the native pane.
        if (nativeAdapter.getItemCount() == 0) findViewById(R.id.nativeCardView).setVisibility(View.GONE);

        // isTouching stays false until the user touches, so the programmatic positioning below is
        // not mirrored onto the native list.
        isTouching = false;

        foreignLayoutManager.scrollToPositionWithOffset(foreignFirstPos, foreignOffset);
        nativeLayoutManager.scrollToPositionWithOffset(nativeFirstPos, nativeOffset);

        // Once the user has touched, every foreign scroll by dy pixels moves the native list by
        // the same dy, which keeps the pixel gap between the two lists that saveReadingPosition
        // stores as deltaY.
        foreignRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isTouching) {
                    nativeRecycleView.scrollBy(0, dy);
                }
            }
        });

        // Loads the current text's sentences so that read-aloud and highlighting have data.
        loadSentences();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 comes from WebDictionariesActivity in lookUpWord; result code 1 shows the
        // dictionary again for the word tapped before.
        if (requestCode == 1 && resultCode == 1) {
            updateInfoText();
            showDictionary(selectedWord);
        }
        // Request 2 comes from the warning in togglePlayback; playback starts whatever the result
        // code is.
        if (requestCode == 2) {
            startPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause covers leaving the screen and also rotation.
        saveReadingPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playState 2 makes any late onDone skip advancing.
        playState = 2;
        if (ttsEnglish != null) {
            ttsEnglish.stop();
            ttsEnglish.shutdown();
        }
        if (ttsRussian != null) {
            ttsRussian.stop();
            ttsRussian.shutdown();
        }
        // Releases the orientation lock that onCreate may have set.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Works out the position to restore and writes it with saveTextPosition, keyed by textId for
     * plain texts and by chapId for the foreign-texts mode. Any exception skips the save, for
     * example when no list item is laid out.
     */
    private void saveReadingPosition() {
        try {
            WordIndex booksDb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
            float deltaY;
            float foreignScrollPercent;
            int foreignFirstPos;
            int nativeFirstPos;
            int foreignOffset;
            int nativeOffset;
            long objectId;
            if (!isExtBook) {
                foreignScrollPercent = foreignScroll.scrollFraction;
                deltaY = SyncScrollView.scrollOffset;
                // A plain text scrolled to its end counts as read.
                if (foreignScrollPercent == 1.0) booksDb.markTextRead(this, bookId, chapId, textId, textId);
                objectId = textId;
                foreignFirstPos = 0;
                nativeFirstPos = 0;
                foreignOffset = 0;
                nativeOffset = 0;
            } else {
                int foreignScrollPos = foreignRecycleView.computeVerticalScrollOffset();
                int recycleHeight = foreignRecycleView.computeVerticalScrollExtent();
                // The fraction is offset divided by scrollable range: an offset of 500 with range
                // 3000 and extent 1000 gives 500 / 2000 = 0.25.
                foreignScrollPercent = (float) foreignScrollPos / (foreignRecycleView.computeVerticalScrollRange() - recycleHeight);
                // deltaY is the native list's scroll offset minus the foreign one, and 0 when the
                // native pane is hidden.
                if (findViewById(R.id.nativeCardView).getVisibility() == View.VISIBLE)
                    deltaY = (float) (nativeRecycleView.computeVerticalScrollOffset() - foreignRecycleView.computeVerticalScrollOffset());
                else deltaY = 0.0f;

                // A chapter scrolled fully to its end has its progress reset in the book database.
                if (foreignScrollPercent == 1.0) booksDb.resetChapterProgress(this, chapId);
                objectId = chapId;
                // The current sentence index and the read mark of the current text are stored on
                // every save in this mode.
                booksDb.setSentenceIndex(textId, sentenceIndex);
                booksDb.markTextRead(this, bookId, chapId, textId, textId);
                foreignFirstPos = foreignLayoutManager.findFirstVisibleItemPosition();
                // With the native pane hidden, the foreign position is stored for both lists so
                // they reopen aligned.
                if (findViewById(R.id.nativeCardView).getVisibility() == View.VISIBLE) nativeFirstPos = nativeLayoutManager.findFirstVisibleItemPosition();
                else nativeFirstPos = foreignFirstPos;
                foreignOffset = foreignLayoutManager.findViewByPosition(foreignFirstPos).getTop();
                if (findViewById(R.id.nativeCardView).getVisibility() == View.VISIBLE) nativeOffset = nativeLayoutManager.findViewByPosition(nativeFirstPos).getTop();
                else nativeOffset = foreignOffset;
            }
            // here are scroll positions as seen by user
            if (translationMode.equals("texts_native_alt")) {
                // While the alternate translation is shown, the literary position remembered at
                // the switch is saved instead of the live native position.
                nativeFirstPos = savedScrollPos;
                nativeOffset = savedScrollOffset;
            }
            booksDb.saveTextPosition(objectId, foreignScrollPercent, deltaY, foreignFirstPos, nativeFirstPos, foreignOffset, nativeOffset);
        } catch (Exception ex) {
        }
    }

    /**
     * Posted to the UI thread because the utterance listener calls it from the speech engine's
     * thread. In plain mode rewind is disabled at the first sentence. The icon shows pause while
     * playState is 1 and play otherwise.
     */
    void updatePlayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isExtBook) rewButton.setEnabled(sentenceIndex > 0);
                if (playState == 1) {
                    ((ImageButton) findViewById(R.id.playButton)).setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    ((ImageButton) findViewById(R.id.playButton)).setImageResource(android.R.drawable.ic_media_play);
                }
            }
        });
    }

    void updateInfoText() {
        DictionaryDatabase.getDictionaryName(activity);
        int sampleTextId = R.string.i_call_dictionary;
        // The hint shown depends on whether the sentence-lookup flag is exactly "TRUE".
        if (DictionaryDatabase.getSentenceFlag(this).equals("TRUE")) sampleTextId = R.string.i_call_dictionary2;

        ((TextView) findViewById(R.id.infoTextView)).setText(sampleTextId);
    }

    /**
     * Returns the word around position, or "" when sentence is null or no span is found. The start
     * is one past the delimiter before it, except at index 0, and the end is the next delimiter,
     * exclusive. Example: "Hello, big world" at position 8 finds the space at 6, so i = 7, and the
     * space at 10, so j = 10, giving "big".
     */
    static String wordAt(String sentence, int position) {
        if (sentence != null) {
            int i = findWordStart(sentence, position);
            if (i > 0) i = i + 1;
            int j = findWordEnd(sentence, position);
            if (j > i) {
                try {
                    return sentence.substring(i, j);
                } catch (Exception ex) {}
            }
        }
        return "";
    }

    static void speakEnglish(String text) {
        // Utterance id "1" and volume "1" go to the engine as parameters; the id reaches
        // utteranceListener.onDone.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
        map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
        // Quote marks next to spaces are removed, titles are spelled out, and dashes and line
        // breaks become spaces before lowercasing; "Mr. Smith's" is spoken as "mister smith's".
        String t = text
                .replace(" '", "")
                .replace("' ", "")
                .replace("Mr.", "mister")
                .replace("Ms.", "miss")
                .replace("Mrs.", "missis")
                .replace("-", " ")
                .replace("*", "")
                .replace("<br>", " ")
                .replace("\n", " ")
                .replace("\u2014", " ")
                .toLowerCase(MainActivity.englishLocale);

        // QUEUE_FLUSH drops anything queued, unlike speakWith, which appends.
        if (ttsEnglish != null) ttsEnglish.speak(t, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Foreign-texts mode: reads the first text for textId from texts_foreign and from the current
     * translation table, then aligns them with splitSentences.
     */
    void loadSentences() {
        WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
        String foreignSentence = booksDb.readFirstText(textId, "texts_foreign");
        String nativeSentence = booksDb.readFirstText(textId, translationMode);

        splitSentences(foreignSentence, nativeSentence);
    }

    /**
     * Returns false only when dataVersion is at least minDataVersion, the user is neither premium
     * nor paid, and no network is active. Any exception returns true. For example, dataVersion 15
     * with minDataVersion 16 returns true without checking the network.
     */
    public static boolean hasInternetAccess(Activity activity, int minDataVersion) {
        try {
            VelvaVelApplication app = (VelvaVelApplication) activity.getApplicationContext();
            boolean versionReached = MainDatabase.dataVersion >= minDataVersion;
            if (versionReached && !app.premiumFlag && !app.payed) {
                ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
                if (conMgr.getActiveNetworkInfo() == null) {
                    return false;
                }
            }
        } catch (Exception ex) {}

        return true;
    }

    /** Wraps non-empty html text into a font tag of the given color. */
    public static String colorize(String string, String color) {

        if(!string.equals("")) string = "<font color=" + color + ">" + string + "</font>";
        return string;
    }

    /**
     * Returns the index of the last terminator, including the ellipsis character, at or before
     * position, or 0 when there is none; a terminator at index 0 and no terminator look the same
     * to callers. The replacements keep the length, so indexes match text.
     */
    int findPrevBreak(String text, int position) {
        String t = text
                .replace("Mr.", "Mr ")
                .replace("Mrs.", "Mrs ")
                .replace("Ms.", "Ms ")
                .replace("St.", "St ");
        int k = t.lastIndexOf(".", position);
        if (k < 0) k = 0;

        int p = t.lastIndexOf("\n", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("!", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("?", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf(";", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u2026", position);
        if (p >= 0 && p > k) k = p;

        return k;
    }

    /**
     * Returns the index of the first terminator at or after position, or the last index when there
     * is none.
     */
    int findNextBreak(String text, int position) {
        String t = text
                .replace("Mr.", "Mr ")
                .replace("Mrs.", "Mrs ")
                .replace("Ms.", "Ms ")
                .replace("St.", "St ");
        int k = t.length() - 1;
        int p = t.indexOf(".", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\n", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("!", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("?", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf(";", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u2026", position);
        if (p >= 0 && p < k) k = p;

        return k;
    }

    /**
     * The sentence runs from one past the previous break to the next break, inclusive, and is
     * trimmed. At the start of the text the +1 is skipped so the first character stays. Example:
     * "Hi. How are you? Fine." at position 6 gives bounds 3 and 15 and returns "How are you?". A
     * tap exactly on a terminator makes both bounds that index and returns "".
     */
    String extractSentence(String text, int position) {
        if (text != null) {
            int boundMin = findPrevBreak(text, position);
            if (boundMin > 0) boundMin = boundMin + 1;
            int boundMax = findNextBreak(text, position);
            if (boundMax > boundMin) {
                try {
                    return text.substring(boundMin, boundMax + 1).trim();
                } catch (Exception ex) {}
            }
        }
        return "";
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown lets the detector go on to report taps and long presses for
        // this gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    /**
     * Works only when the sentence-lookup flag is "TRUE" and the touched text has more than 3
     * characters. It opens SentenceActivity with the sentence, its length, the book id and key500,
     * which keeps the whole sentence up to 500 characters and cuts a longer one to its first 499.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (DictionaryDatabase.getSentenceFlag(this).equals("TRUE") && touchedText != null && touchedText.length() > 3) {
            String sentence = extractSentence(touchedText, touchOffset);
            if (sentence.length() > 3) {
                Intent intent = new Intent(activity, SentenceActivity.class);
                intent.putExtra("booksListDbName", getIntent().getStringExtra("booksListDbName"));
                intent.putExtra("sentence", sentence);
                String key500 = sentence;
                try {
                    if (key500.length() > 500)
                        key500 = key500.substring(0, 499);
                } catch (Exception ex) {}
                intent.putExtra("key500", key500);
                int i = sentence.length();
                intent.putExtra("text_length", i);
                intent.putExtra("book_id", bookId);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Takes the word and the sentence at the touch offset recorded on ACTION_DOWN, removes line
     * breaks from the sentence and opens the dictionary. Nothing happens when no text has been
     * touched yet.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (touchedText != null && !touchedText.isEmpty()) {
            selectedWord = wordAt(touchedText, touchOffset);
            selectedPhrase = extractSentence(touchedText, touchOffset).replace("\n", "").replace("\r","").trim();
            dictionaryFlag = false;
            showDictionary(selectedWord);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    /**
     * When no dictionary has been chosen ("0"), the picker opens with request 1 and
     * onActivityResult shows the word later. Otherwise dictionary_<lang>.db is downloaded from the
     * loadDictionariesLink preference or the default base URL. The task fills the builders and
     * shows the result.
     */
    void lookUpWord(String word, StringBuilder translation, StringBuilder transcription, StringBuilder mainForm) {
        activity.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        String dictionaryName = DictionaryDatabase.getDictionaryName(activity);
        if (dictionaryName.equals("0")) {
            // no dictionary chosen yet: let the user pick one
            Intent intent = new Intent(this, WebDictionariesActivity.class);
            startActivityForResult(intent, 1);
        } else {
            String dbFileName = "dictionary_" + DictionaryDatabase.getLangCode(activity) + ".db";

            // Orientation stays locked until onPostExecute unlocks it, so a rotation does not
            // recreate the activity that owns progressDialog while the download runs.
            MainActivity.lockOrientation(this);

            progressDialog = new ProgressDialog(this, VelvaVelApplication.getProgressDialogTheme(this));
            progressDialog.setMessage(getString(R.string.i_dictionary_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // The dialog cannot be cancelled; only onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            String downloadURL = PreferenceManager.getDefaultSharedPreferences(this).getString("loadDictionariesLink", MainActivity.getParallelBooksUrl() + "/dictionaries/");
            new DictionaryDownloadTask(dbFileName, word, translation, transcription, mainForm, downloadURL).execute();
            DebugLog.log(this, "Dictonary download", "Dictonary download: " + dbFileName);
        }
    }

    /**
     * A new dialog is created by each lookUpWord; the download task updates and dismisses
     * whichever one is current.
     */
    public ProgressDialog progressDialog;

    /**
     * Returns the index of the first delimiter at or after position: spaces, punctuation, straight
     * and curly quotes, brackets, dashes, the ellipsis character and the ampersand. With no space
     * it starts from the last index. wordAt uses the result as an exclusive end.
     */
    static int findWordEnd(String text, int position) {
        String t = text;
        int k = t.length() - 1;
        int p = t.indexOf(" ", position);
        if (p < 0) p = k;
        k = p;

        p = t.indexOf(".", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf(",", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\"", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("'", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u2019", position);
        if (p >= 0 && p < k) k = p;


        p = t.indexOf("\t", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\n", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("!", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("?", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf(";", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("(", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf(")", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf(":", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u2014", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("[", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("]", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u201d", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u201c", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u2018", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("`", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("\u2026", position);
        if (p >= 0 && p < k) k = p;

        p = t.indexOf("&", position);
        if (p >= 0 && p < k) k = p;

        return k;
    }

    /**
     * Returns the index of the last delimiter at or before position, from the same set as
     * findWordEnd, or 0 when there is none; wordAt starts the word one character later unless the
     * result is 0.
     */
    static int findWordStart(String text, int position) {
        String t = text;
        int k = t.lastIndexOf(" ", position);
        if (k < 0) k = 0;

        int p = t.lastIndexOf(".", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf(",", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\"", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("'", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u2019", position);
        if (p >= 0 && p > k) k = p;


        p = t.lastIndexOf("\t", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\n", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("!", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("?", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf(";", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("(", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf(")", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf(":", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u2014", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("[", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("]", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u201d", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u201c", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u2018", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("`", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("\u2026", position);
        if (p >= 0 && p > k) k = p;

        p = t.lastIndexOf("&", position);
        if (p >= 0 && p > k) k = p;

        return k;
    }

    /**
     * The last tapped word, shown again when the dictionary picker returns.
     */
    private String selectedWord;

    /**
     * Has three outcomes. Without network access it shows a message with empty data. When a
     * non-"ru" dictionary fails a probe lookup of "test", it starts a download, and the task shows
     * the word later. Otherwise it looks the word up, first in the book's database and then in the
     * general one, and does the same for its main form.
     */
    void showDictionary(String word) {
        boolean noDictionary;
        boolean downloading;
        String wordTitle;

        StringBuilder translationBuilder;
        StringBuilder transcriptionBuilder;
        StringBuilder mainFormBuilder;
        StringBuilder mainFormTranslationBuilder = new StringBuilder("");

        if (!hasInternetAccess(activity, 15)) {
            noDictionary = true;
            downloading = false;
            wordTitle = getString(R.string.i_no_internet_access) + "\n\n" + getString(R.string.i_internet_access_required);
            translationBuilder = new StringBuilder("");
            transcriptionBuilder = new StringBuilder("");
            mainFormBuilder = new StringBuilder("");
        } else {

            // Dummy operation to check if the dictionary exists
            translationBuilder = new StringBuilder("");
            transcriptionBuilder = new StringBuilder("");
            mainFormBuilder = new StringBuilder("");

            // For the "ru" language code the probe is skipped and the lookup runs directly.
            if (!DictionaryDatabase.getLangCode(this).equals("ru") && !DictionaryDatabase.lookupWord(null, this, "test", translationBuilder, transcriptionBuilder, mainFormBuilder)) {
                translationBuilder = new StringBuilder("");
                transcriptionBuilder = new StringBuilder("");
                mainFormBuilder = new StringBuilder("");
                mainFormTranslationBuilder = new StringBuilder("");

                // the dictionary has to be downloaded first, it is shown when the download finishes
                lookUpWord(word, translationBuilder, transcriptionBuilder, mainFormBuilder);
                downloading = true;
                noDictionary = false;
                wordTitle = word;
            } else {
                translationBuilder = new StringBuilder("");
                transcriptionBuilder = new StringBuilder("");
                mainFormBuilder = new StringBuilder("");
                StringBuilder mainFormTranscriptionBuilder = new StringBuilder("");
                mainFormTranslationBuilder = new StringBuilder("");
                WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
                // A miss in the book's database falls back to the general dictionary, written into
                // the same builders.
                if (!DictionaryDatabase.lookupWord(booksDb, activity, word, translationBuilder, transcriptionBuilder, mainFormBuilder)) {
                    DictionaryDatabase.lookupWord(null, activity, word, translationBuilder, transcriptionBuilder, mainFormBuilder);
                }

                StringBuilder extraBuilder = new StringBuilder("");
                if (!mainFormBuilder.toString().equals("")) {
                    // The main form is looked up in the same two stages, into its own translation
                    // and transcription builders.
                    if (!DictionaryDatabase.lookupWord(booksDb, activity, mainFormBuilder.toString(), mainFormTranslationBuilder, mainFormTranscriptionBuilder, extraBuilder))
                        DictionaryDatabase.lookupWord(null, activity, mainFormBuilder.toString(), mainFormTranslationBuilder, mainFormTranscriptionBuilder, extraBuilder);

                    // Below data version 18 the main form is merged into the word's own fields.
                    // For example, "went" with main form "go" gets the title "went (go)", both
                    // transcriptions, and both translations joined by ", ".
                    if(MainDatabase.dataVersion < 18) {
                        if (!word.equals("") && !mainFormBuilder.toString().equals("")) {
                            word = word + " (" + mainFormBuilder.toString() + ")";
                            mainFormBuilder = new StringBuilder("");
                        }
                        if (!transcriptionBuilder.toString().equals("") && !mainFormTranscriptionBuilder.toString().equals("")) {
                            transcriptionBuilder.append(" " + mainFormTranscriptionBuilder);
                        }
                        if (!mainFormTranslationBuilder.toString().equals("")) {
                            if (!translationBuilder.toString().equals("")) {
                                translationBuilder.append(", ");
                            }
                            translationBuilder.append(mainFormTranslationBuilder);
                        }
                        mainFormTranslationBuilder = new StringBuilder("");
                    }
                }
                noDictionary = false;
                wordTitle = word;
                downloading = false;
            }
        }

        // In the download case nothing is shown here; onPostExecute shows the translation.
        if (!downloading) {
            // show dictionary
            DictionaryActivity.showTranslation(activity,
                    wordTitle,
                    translationBuilder.toString(),
                    transcriptionBuilder.toString(),
                    mainFormBuilder.toString(),
                    mainFormTranslationBuilder.toString(),
                    noDictionary,
                    bookId, selectedPhrase, dictionaryFlag, false);
        }
    }

    /**
     * Downloads a dictionary database file into the folder of the main database while publishing
     * progress. Afterwards, on the UI thread, it closes open dictionaries, dismisses the dialog,
     * looks up the word into the builders it was given and shows the translation.
     */
    public class DictionaryDownloadTask extends AsyncTask<Void, Long, Void> {

        String dbFileName;

        String searchWord;

        StringBuilder translationBuilder;
        StringBuilder transcriptionBuilder;
        StringBuilder mainFormBuilder;
        String baseUrl;

        public DictionaryDownloadTask(String dbFileName,
                                      String word,
                                      StringBuilder translation,
                                      StringBuilder transcription,
                                      StringBuilder mainForm,
                                      String baseUrl) {
            super();
            this.dbFileName = dbFileName;
            this.searchWord = word;
            this.translationBuilder = translation;
            this.transcriptionBuilder = transcription;
            this.mainFormBuilder = mainForm;
            this.baseUrl = baseUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String urlStr = baseUrl + dbFileName;
                URL url = new URL(urlStr);
                url.openConnection().connect();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // The target path is the main database path with "main.db" replaced by the
                // dictionary file name.
                String path = PhraseDatabase.mainDatabasePath(activity).replace("main.db", dbFileName);
                OutputStream output = new FileOutputStream(path);

                // the real size is unknown, an average dictionary size is used for the progress
                downloadSize = 3500000;

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Copies in 1 KB chunks and publishes the running byte total after each chunk.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // publishing the progress....
                    if (downloadSize > 0) publishProgress(total);
                }

                output.flush();
                output.close();
                input.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.i_load_finished, Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception ex) {
                // On any failure the dictionaryLangCode preference is cleared and a toast is
                // shown; onPostExecute still runs and tries the lookup.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putString("dictionaryLangCode", "");
                editor.commit();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.i_web_exception, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // Example: 1,750,000 bytes of 3,500,000 shows 50; files larger than the estimate stop
            // at 100.
            int value = (int)(100 * progress[0] / downloadSize);
            if (value > 100) value = 100;
            progressDialog.setProgress(value);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Open dictionaries are closed before the lookup, so the lookup reads the dictionaries
            // again; exceptions here skip showing the translation.
            try {
                ((VelvaVelApplication) activity.getApplicationContext()).closeDictionaries();

                progressDialog.dismiss();

                DictionaryDatabase.lookupWord(null, activity, searchWord, translationBuilder, transcriptionBuilder, mainFormBuilder);

                DictionaryActivity.showTranslation(activity,
                        searchWord,
                        translationBuilder.toString(),
                        transcriptionBuilder.toString(),
                        mainFormBuilder.toString(),
                        "",
                        false,
                        bookId, selectedPhrase, dictionaryFlag, false);
            } catch (Exception ex) {

            }
            // Runs even when showing the translation failed, so the orientation lock from
            // lookUpWord is always released.
            MainActivity.unlockOrientation(activity);
        }
    }

    /**
     * Set only by the foreign engine's onInit; togglePlayback waits for it.
     */
    boolean ttsReady = false;
    /**
     * Set when speech is stopped on purpose so the next onDone does not advance. Each onDone
     * clears it at the end, so one stop suppresses one completion, and Play clears it as well.
     */
    boolean stopRequested = false;
    boolean pendingPlay = false;
    /**
     * 1 while playing and 2 when stopped, as updatePlayButton shows with the pause and play icons.
     */
    int playState = 2;
    /**
     * Set by loadChapter and used for the page count and the page number.
     */
    int textsInChapter;
    int chapterFirstOrd;
    public int pageCount;
    ReadActivity activity;
    long bookId;
    long chapId;
    long textId;
    int sentenceIndex;
    /**
     * Table for native text in the foreign-texts mode: texts_native, or texts_native_alt after the
     * translation switch.
     */
    String translationMode = "texts_native";
    TextView foreignTextView;
    TextView nativeTextView;

    /**
     * Parallel sentence lists; nativeSentences is null when the native pieces do not line up with
     * the foreign ones.
     */
    ReadLines foreignSentences;
    ReadLines nativeSentences;

    int textSwitchCount = 0;

    private String ttsMode = "ENG";

    /**
     * Set on the first touch and cleared in setupReadingViews; while it is false, foreign
     * scrolling is not mirrored.
     */
    boolean isTouching = false;

    SyncScrollView foreignScroll;
    SyncScrollView nativeScroll;
    ImageButton prevButton;
    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton rewButton;
    ImageButton nextButton;
    /**
     * Text and character offset captured on ACTION_DOWN, read later by the tap and long-press
     * callbacks.
     */
    private String touchedText;
    private int touchOffset = 0;

    /**
     * Runs continuous playback. ttsStep 1 means the foreign sentence was spoken, 2 the native one,
     * 3 the foreign repeat. In ENG-RUS-ENG a sentence is spoken as foreign, native, foreign, and
     * then playback advances; in ENG-RUS it is foreign then native. Advancing is posted to the UI
     * thread because this runs on the engine's thread.
     */
    private UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {

        @Override
        public void onDone(String utteranceId) {
            // A step above 3 goes back to 1, so the sequence restarts from the foreign sentence.
            if (ttsStep > 3) ttsStep = 1;
            // Nothing advances once playback is stopped or a stop was requested.
            if (activity.playState == 1 && !stopRequested) {
                if (ttsMode.equals("ENG-RUS") || ttsMode.equals("ENG-RUS-ENG")) {
                    // With no aligned or no non-empty native sentence, the native step is skipped
                    // and playback goes on to the next sentence.
                    if (ttsStep == 1 && nativeSentences != null) {
                        String s = nativeSentences.getSentence(sentenceIndex);
                        if (!s.equals("")) {
                            speakWith(s, ttsRussian);
                            ttsStep++;
                            return;
                        }
                    }
                    // In ENG-RUS the native utterance ends the sentence, so the step returns to 1
                    // and playback falls through to advance.
                    if (ttsMode.equals("ENG-RUS") && ttsStep == 2) ttsStep = 1;
                }
                if (ttsMode.equals("ENG-RUS-ENG") && ttsStep == 2) {
                    String s = foreignSentences.getSentence(sentenceIndex);
                    if (!s.equals("")) {
                        speakWith(s, ttsEnglish);
                        ttsStep++;
                        return;
                    }
                }
                if (ttsStep == 3) ttsStep = 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An enabled forward button means there is more to play; when it is
                        // disabled, playback ends and audio focus is released.
                        if(forwardButton.isEnabled()) {
                            playNextSentence();
                        } else {
                            playState = 2;
                            updatePlayButton();
                            MainActivity.abandonAudioFocus(activity, activity);
                        }
                    }
                });
            }
            // Cleared whether or not this completion advanced playback.
            stopRequested = false;
        }

        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onStart(String utteranceId) {
        }
    };

    /**
     * Plain mode rebuilds both texts as HTML in three colored parts: sentences before the current
     * one, the current one, and the rest. Index -1 shows the whole text in the "after" color with
     * no highlight. It then stores the open position. The foreign-texts mode only refreshes both
     * adapters and stores the sentence index.
     */
    void updateTextViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isExtBook) {
                    String nativeBefore = "";
                    String nativeCurrent = "";
                    String nativeAfter = "";
                    String before = "";
                    String current = "";
                    String after = "";

                    copyText = "";
                    if (sentenceIndex == -1) {
                        // All text
                        for (int i = 0; i < foreignSentences.size(); i++) {
                            after = after + foreignSentences.getSentence(i);
                            if (nativeSentences != null) nativeAfter = nativeAfter + nativeSentences.getSentence(i);
                        }
                    } else {
                        for (int i = 0; i < sentenceIndex; i++) {
                            before = before + foreignSentences.getSentence(i);
                            if (nativeSentences != null) nativeBefore = nativeBefore + nativeSentences.getSentence(i);
                        }
                        current = foreignSentences.getSentence(sentenceIndex);
                        if (nativeSentences != null) nativeCurrent = nativeSentences.getSentence(sentenceIndex);

                        for (int j = sentenceIndex + 1; j < foreignSentences.size(); j++) {
                            after = after + foreignSentences.getSentence(j);
                            if (nativeSentences != null) nativeAfter = nativeAfter + nativeSentences.getSentence(j);
                        }
                    }
                    // copyText is the plain foreign page without HTML, built before colorize wraps
                    // the parts.
                    copyText = before + current + after;


                    String beforeColor;
                    String currentColor;
                    String afterColor;

                    // Any interfaceMode other than DAY uses the dark set of colors.
                    if (!PreferenceManager.getDefaultSharedPreferences(activity).getString("interfaceMode", "DAY").equals("DAY")) {
                        beforeColor = activity.getString(R.string.black_text_color);
                        currentColor = activity.getString(R.string.white_text_color);
                        afterColor = activity.getString(R.string.gray_text_color);
                    } else {
                        beforeColor = activity.getString(R.string.gray_text_color);
                        currentColor = activity.getString(R.string.blue_text_color);
                        afterColor = activity.getString(R.string.black_text_color);
                    }

                    before = colorize(before, beforeColor);
                    current = colorize(current, currentColor);
                    after = colorize(after, afterColor);

                    if (nativeSentences != null) {
                        nativePageText = nativeBefore + nativeCurrent + nativeAfter;
                        nativeBefore = colorize(nativeBefore, beforeColor);
                        nativeCurrent = colorize(nativeCurrent, currentColor);
                        nativeAfter = colorize(nativeAfter, afterColor);
                    } else {
                        // Without aligned sentences the whole native page is shown in the "after"
                        // color with nothing highlighted.
                        nativeBefore = "";
                        nativeCurrent = "";
                        nativeAfter = colorize(nativePageText, afterColor);
                    }

                    String ft = before + current + after;
                    String nt = nativeBefore + nativeCurrent + nativeAfter;

                    // Newlines become <br> after colorizing, because Html.fromHtml treats raw
                    // newlines as spaces.
                    ft = ft.replace("\n", "<br>");
                    nt = nt.replace("\n", "<br>");


                    // A small hint to go on to the next page is added to both texts unless this is
                    // the chapter's last page.
                    if(pageNumber < pageCount) {
                        ft += "<br><br>" + colorize("<small>" + getString(R.string.i_to_next_page_eng) + "</small>", beforeColor);
                        nt += "<br><br>" + colorize("<small>" + getString(R.string.i_to_next_page_rus) + "</small>", beforeColor);
                    }

                    foreignTextView.setText(Html.fromHtml(ft));
                    nativeTextView.setText(Html.fromHtml(nt));

                    applyTextSize();

                    WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
                    // Stores book, chapter, text and sentence as the position to open next time.
                    booksDb.setOpenFlag(bookId, chapId, textId, sentenceIndex);
                    updatePlayButton();
                } else {
                    foreignAdapter.notifyDataSetChanged();
                    nativeAdapter.notifyDataSetChanged();
                    WordIndex booksDb = WordIndex.openBook(activity, getIntent().getStringExtra("booksListDbName"), bookId);
                    booksDb.setSentenceIndex(textId, sentenceIndex);
                    updatePlayButton();
                }
            }
        });
    }

    /**
     * An ArrayList whose reads never throw: any index outside 0 to size() - 1 returns "".
     * getSentence has to use super.get, because get itself calls getSentence.
     */
    public class ReadLines extends ArrayList {
        public String getSentence(int index) {
            if (index < 0 || index >= size()) return "";
            else return (String) super.get(index);
        }

        @Override
        public Object get(int i) {
            return getSentence(i);
        }
    }

    /**
     * Steps back one sentence and, if the index is still 0 or more, redraws and speaks it again
     * while playing. In plain mode, stepping back from sentence 0 reaches -1, the whole-text view,
     * and nothing is redrawn.
     */
    void rewindSentence() {
        moveToPrevSentence(false);
        if (sentenceIndex >= 0) {
            updateTextViews();
            if (playState == 1) speakCurrentSentence();
        }
    }

    void moveToPrevSentence(boolean playSelected) {
        // Plain mode, or any start of playback, steps back over pieces shorter than 2 non-space
        // characters, stopping at 0, and goes from 0 to -1. The foreign-texts mode steps back one
        // piece, or at 0 moves to the previous text and its last sentence.
        if (!isExtBook || playSelected) {
            if (sentenceIndex > 0) {
                do {
                    sentenceIndex--;
                } while (sentenceIndex > 0 && foreignSentences.getSentence(sentenceIndex).trim().length() < 2);
            } else {
                sentenceIndex = -1;
            }
        } else {
            if (sentenceIndex > 0) sentenceIndex--;
            else {
                selectNewText(-1);
                // foreignSentences has been reloaded by the text switch, so its size is the size
                // of the previous text.
                if (textId > 0) sentenceIndex = foreignSentences.size() - 1;
                else sentenceIndex = 0;
            }
        }
    }

    /**
     * Creates the native engine with the ttsSpeedNative rate. A failure only shows a toast and
     * does not change ttsReady.
     */
    private void initNativeTts() {
        try {
            ttsRussian = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Locale loc = new Locale("ru");
                        int errCode;
                        try {
                            errCode = ttsRussian.setLanguage(loc);
                            ttsRussian.setSpeechRate(MainActivity.getSpeechRate(activity, "ttsSpeedNative"));
                        } catch (Exception ex) {
                            errCode = TextToSpeech.LANG_MISSING_DATA;
                        }
                        if (errCode == TextToSpeech.LANG_MISSING_DATA || errCode == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(activity, R.string.i_rus_speech_unavailable, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.e("TTS", "Error");
                    }
                }
            });
            ttsRussian.setOnUtteranceProgressListener(utteranceListener);
        } catch (Exception ex) {}
    }

    void speakWith(String text, TextToSpeech tts) {
        // Pieces with at most one non-space character are not spoken; playback moves straight to
        // the next sentence.
        if (text.trim().length() > 1) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The text is its own utterance id, which reaches onDone.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            String t = text
                    .replace(" '", "")
                    .replace("' ", "")
                    .replace("Mr.", "mister")
                    .replace("Ms.", "miss")
                    .replace("Mrs.", "missis")
                    .replace("-", " ")
                    .replace("*", "")
                    .replace("<br>", " ")
                    .replace("\n", " ")
                    .replace("\u2014", " ")
                    .toLowerCase(MainActivity.englishLocale);

            // Speaks only when audio focus is granted. QUEUE_ADD appends to whatever that engine
            // is already saying.
            if (tts != null && MainActivity.requestAudioFocus(this, this))
                tts.speak(t, TextToSpeech.QUEUE_ADD, map);
        } else {
            playNextSentence();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent loss of focus is handled: speech stops and the sentence steps back one.
        // Exceptions are swallowed.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            try {
                pauseSpeech();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Advances to the next non-trivial sentence. It marks the text read on reaching the last
     * sentence and handles running past the end. Then it redraws and, while playing, speaks the
     * new sentence.
     */
    void playNextSentence() {
        advanceSentence();
        if (sentenceIndex == foreignSentences.size() - 1)
            WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId).markTextRead(this, bookId, chapId, textId, textId);
        if (sentenceIndex >= foreignSentences.size()) {

            // The topics and dialogs collections loop their text from sentence 0 after pausing the
            // calling thread for one second; other books move to the next text.
            if ((getIntent().getStringExtra("booksListDbName")).equals("topics.db") || (getIntent().getStringExtra("booksListDbName")).equals("dialogs.db")) {
                sentenceIndex = 0;
                SystemClock.sleep(1000);
                // Do not switch to another text, just repeat
            } else {
                selectNewText(1);
            }
        }
        updateTextViews();
        if (playState == 1) speakCurrentSentence();
    }

    /**
     * Skips pieces shorter than 2 non-space characters. The result can equal
     * foreignSentences.size(), which playNextSentence treats as past the end.
     */
    void advanceSentence() {
        do {
            sentenceIndex++;
        } while (sentenceIndex < foreignSentences.size() && foreignSentences.getSentence(sentenceIndex).trim().length() < 2);
    }

    void speakCurrentSentence() {
        // Resetting the step makes utteranceListener start the sequence again from the foreign
        // sentence.
        ttsStep = 1;
        String s = foreignSentences.getSentence(sentenceIndex);
        if (!s.equals("")) {
            speakWith(s, ttsEnglish);
        }
    }

    /**
     * Stops both engines with stopRequested set, so no completion advances, marks playback
     * stopped, and then rewinds one sentence even when nothing was playing.
     */
    private void pauseSpeech() {
        if (playState == 1) {
            stopRequested = true;

            if (ttsEnglish != null) ttsEnglish.stop();
            if (ttsRussian != null) ttsRussian.stop();

            playState = 2;
        }
        rewindSentence();
    }

    /**
     * Before the engine is ready this only records pendingPlay. From stopped, the first play ever
     * sets the do-not-show flag and, when isTtsWarning is "TRUE", opens the warning with request
     * 2; every other time it starts at once. From playing it stops both engines; playState 2 keeps
     * onDone from advancing.
     */
    void togglePlayback() {
        if (ttsReady) {
            if (playState == 2) {// was not started yet
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("ttsWarningDoNotShowAgain", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ttsWarningDoNotShowAgain", true);
                    editor.commit();
                    if (prefs.getString("isTtsWarning", "FALSE").equals("TRUE")) {
                        Intent intent = new Intent(this, TtsWarningActivity.class);
                        startActivityForResult(intent, 2);
                    } else startPlayback();
                } else startPlayback();
            } else {
                playState = 2;
                if (ttsEnglish != null) ttsEnglish.stop();
                if (ttsRussian != null) ttsRussian.stop();
            }

            updatePlayButton();
        } else {
            Toast.makeText(activity, R.string.i_initializing, Toast.LENGTH_SHORT).show();
            pendingPlay = true;
        }
    }

    /**
     * The step back followed by playNextSentence's step forward starts playback at the current
     * sentence: index 3 goes to 2 and back to 3, and -1 stays -1 and then goes to 0.
     */
    void startPlayback() {
        moveToPrevSentence(true);
        playState = 1;
        playNextSentence();
    }

    /**
     * Position in the per-sentence speech sequence read by utteranceListener: 1 foreign, 2 native,
     * 3 foreign repeat.
     */
    private int ttsStep = 1;

}

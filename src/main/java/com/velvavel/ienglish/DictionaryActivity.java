/*
 * Shows a dictionary entry for one word passed in the launching Intent and lets the user save a
 * translation of it to the user_words.db phrase list. The static showTranslation is the entry
 * point: it opens this screen when there is a translation, a main form or warning mode, and
 * otherwise hands the word to TranslationLookupTask. That task downloads a page from the
 * configured dictionary URL, scrapes translations and a main form out of it, caches any
 * translation it finds and calls showTranslation again with online lookup turned off. In onCreate,
 * the comma-separated translation extra becomes a list of Translation items; for a new word the
 * first two are pre-ticked, and the ticked ones are joined into the editable field. Every child
 * screen is started with request code 1, and a child returning result code 1 makes this screen
 * return 1 and finish as well, so a chain of opened entries closes together.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the extras that showTranslation puts: word, translation, transcription, mainForm,
 * mainFormTranslation, isWarningMode, bookId and sampleSentence. A null translation or
 * mainFormTranslation extra makes loadTranslationItems throw inside its try block, so the list
 * simply stays empty.
 */
public class DictionaryActivity extends AppCompatActivity {

    /*
    Show translation and allow to add words to learn
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply theme
        VelvaVelApplication.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);

        MainActivity.loadRemoteParams(this, false);
        AdsManager.showBanner(this); // Show ad

        setTitle(R.string.i_dictionary_title);
        // Keeps the soft keyboard closed when the screen opens, even though translationEditText
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DebugLog.flush(this);


        // Get data from intent

        Intent intent = getIntent();

        // The click listeners below capture word, so it must stay unassigned after this line.
        String word = intent.getStringExtra("word");
        final String transcription = intent.getStringExtra("transcription");
        final String sampleSentence = intent.getStringExtra("sampleSentence");

        ((TextView)findViewById(R.id.wordTextView)).setText(word);

        if (transcription != null && !transcription.isEmpty()) {
            ((TextView)findViewById(R.id.transcriptionTextView)).setText(transcription);
        }
        else {
            findViewById(R.id.transcriptionTextView).setVisibility(View.GONE);
        }


        final TextView mainFormTextView = (TextView)findViewById(R.id.mainFormTextView);
        final String mainForm = intent.getStringExtra("mainForm");
        // A non-empty main form is shown as an underlined link; tapping it looks that form up and
        // opens a new entry on top of this one.
        if (mainForm != null && !mainForm.isEmpty()) {
            SpannableString spanString = new SpannableString(getString(R.string.i_see_ref) + mainForm);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            mainFormTextView.setText(spanString);

            mainFormTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These locals shadow the outer word, transcription and mainForm. The three
                    // StringBuilders are handed to lookupWord and read back with toString
                    // afterwards, so they serve as output buffers.
                    final String word = mainForm;
                    StringBuilder translation = new StringBuilder("");
                    StringBuilder transcription = new StringBuilder("");
                    StringBuilder mainForm = new StringBuilder("");
                    // Falls back to 0 when the launching Intent carries no bookId extra.
                    final long bookId = getIntent().getLongExtra("bookId", 0);


                    // First check book dictionary
                    String bookPath = getIntent().getStringExtra("booksListDbName");
                    boolean found = DictionaryDatabase.lookupWord(
                            WordIndex.openBook(DictionaryActivity.this, bookPath, bookId),
                            DictionaryActivity.this, word, translation, transcription, mainForm);
                    // Only when the book lookup reports nothing found is lookupWord run again with
                    // null in place of the book.
                    if (!found) {
                        DictionaryDatabase.lookupWord(null, DictionaryActivity.this,
                                word, translation, transcription, mainForm);
                    }

                    // Passes skipOnlineLookup false, so a main form with no local translation and
                    // no further main form starts an online lookup. A hit opens a new
                    // DictionaryActivity with request code 1.
                    showTranslation(DictionaryActivity.this, word, translation.toString(),
                            transcription.toString(), mainForm.toString(), "", false,
                            bookId, sampleSentence, false, false);
                }
            });
        }
        else {
            mainFormTextView.setVisibility(View.GONE);
        }

        ImageButton speakButton = (ImageButton)findViewById(R.id.speakButton);



        // Read once here and applied through updateViewState, which hides the speak, edit and add
        // controls in this mode.
        final boolean isWarningMode = intent.getBooleanExtra("isWarningMode", false);

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadActivity.speakEnglish((word.equals("live") ? "liv" : word));
            }
        });

        final Button buttonAdd = (Button)findViewById(R.id.translationDialogAddButton);
        final TextView isWordExistsTextView = (TextView)findViewById(R.id.isWordExistsTextView);

        // Translations

        adapter = new TranslationAdapter(DictionaryActivity.this,
                translations);

        translationsListView = (ListView)findViewById(R.id.translationsListView);
        translationsListView.setAdapter(adapter);

        translationInput = (EditText)findViewById(R.id.translationEditText);

        // The save-sample checkbox remembers its last state under the key "saveSampleCheckBox",
        // defaulting to ticked, and the add handler writes it back after each successful save.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ((CheckBox)findViewById(R.id.saveSampleCheckBox)).setChecked(sharedPreferences.
                getBoolean("saveSampleCheckBox", true));


        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A true result from the limit check stops the add before anything is written.
                if (MainActivity.checkOperationLimit("ReadActivity.addToLearnButton", DictionaryActivity.this,
                        true)) {
                    return;
                }

                if (word.isEmpty()) {
                    return;
                }

                // Saving requires non-empty text in translationInput; otherwise only a toast is
                // shown.
                if (word != null && !word.isEmpty() && !translationInput.getText().toString().isEmpty()) {
                    PhraseDatabase wordsDatabaseHelper =
                            PhraseDatabase.openNamed(DictionaryActivity.this, "user_words.db");

                    // The word is lowercased with Locale.ENGLISH so stored keys do not change with
                    // the device locale; for example, "I" stays "i" rather than becoming a dotless
                    // i under a Turkish locale. The id that is returned is used below to attach
                    // the sample sentence.
                    long idOfAddedTask = wordsDatabaseHelper.addPhrase(1,
                            word.toLowerCase(Locale.ENGLISH),
                            translationInput.getText().toString(),
                            transcription);

                    boolean isSaveInExtendedDictionaryChk = ((CheckBox)findViewById(R.id.saveSampleCheckBox)).isChecked();
                    // The sample is stored in the default PhraseDatabase under the id just
                    // returned by addPhrase in user_words.db, so the two databases are linked only
                    // by that id.
                    if (isSaveInExtendedDictionaryChk) {
                        PhraseDatabase extendedDb = PhraseDatabase.openDefault(DictionaryActivity.this);
                        extendedDb.saveSample(idOfAddedTask, sampleSentence);
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.
                            getDefaultSharedPreferences(DictionaryActivity.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("saveSampleCheckBox",
                            ((CheckBox)findViewById(R.id.saveSampleCheckBox)).isChecked());
                    // commit writes synchronously on the UI thread, so the setting is on disk
                    // before the toast appears.
                    editor.commit();

                    Toast.makeText(DictionaryActivity.this, R.string.i_word_books_added,
                            Toast.LENGTH_SHORT).show();
                    // Once saved, the word counts as existing: passing isNewWord false relabels
                    // the add button to the replace text.
                    updateViewState(false, false);
                }
                else{
                    Toast.makeText(DictionaryActivity.this, R.string.i_translation_need,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Close button

        ((Button)findViewById(R.id.translationDialogCloseButton)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );

        // Open purchases

        ((Button)findViewById(R.id.premiumButton)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.openBuy(DictionaryActivity.this, false);
                    }
                }
        );

        // Dictionaries

        String dictionaryName = DictionaryDatabase.getDictionaryName(this);
        // A name of "0" is treated as no dictionary chosen, and the button shows a prompt instead.
        if (dictionaryName.equals("0")) {
            dictionaryName = "Press to select dictionary";
        }
        ((Button)findViewById(R.id.dictionariesButton)).setText(dictionaryName);

        ((Button)findViewById(R.id.dictionariesButton)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(DictionaryActivity.this, WebDictionariesActivity.class);
                        // Uses request code 1 as well, so a result code 1 from the dictionaries
                        // screen also closes this screen through onActivityResult.
                        startActivityForResult(i, 1);
                    }
                }
        );

        PhraseDatabase wordsDatabaseHelper = PhraseDatabase.openNamed(this, "user_words.db");
        // An id above 0 means the word is already saved, and its stored task_text is loaded;
        // exactly 0 counts as a new word.
        long idOfExisting = wordsDatabaseHelper.findAltId(word);

        String oldLearnTranslation = "";
        if (idOfExisting > 0) {
            oldLearnTranslation = wordsDatabaseHelper.getStringById("phrases", "task_text", idOfExisting);
        }

        // Must run before refreshTranslations, because loadTranslationItems checks whether
        // isWordExistsTextView is GONE to decide which items start ticked.
        updateViewState(idOfExisting == 0, isWarningMode);

        // Texts

        refreshTranslations();

        // Runs after refreshTranslations so that an already saved translation replaces the text
        // built from the ticked items.
        if (!oldLearnTranslation.equals("")) {
            ((EditText)findViewById(R.id.translationEditText)).setText(oldLearnTranslation);
        }
    }

    /**
     * Example: with isWarningMode true, everything for editing and adding is hidden and the
     * premium button is shown; with a new word, only the "already exists" notice is hidden; with
     * an existing word, the add button is relabelled as replace. Warning mode takes precedence
     * over isNewWord.
     */
    void updateViewState(boolean isNewWord, boolean isWarningMode) {
        if (isWarningMode) {
            findViewById(R.id.isWordExistsTextView).setVisibility(View.GONE);
            findViewById(R.id.speakButton).setVisibility(View.GONE);
            findViewById(R.id.langChangeInfoTextView).setVisibility(View.GONE);
            findViewById(R.id.dictionariesButton).setVisibility(View.GONE);
            findViewById(R.id.premiumButton).setVisibility(View.VISIBLE);
            findViewById(R.id.translationDialogAddButton).setVisibility(View.GONE);
            findViewById(R.id.translationEditText).setVisibility(View.GONE);
            findViewById(R.id.hintTextView).setVisibility(View.GONE);
            findViewById(R.id.saveSampleCheckBox).setVisibility(View.GONE);
        }
        else if (isNewWord) {
            findViewById(R.id.isWordExistsTextView).setVisibility(View.GONE);
        }
        else {
            ((Button)findViewById(R.id.translationDialogAddButton)).setText(R.string.i_replace_translation);
        }
    }

    static void translateOnline(Activity activity, String word,
                                long bookId, String sampleSentence) {
        // An empty URL means no online dictionary is configured, and the user gets the not-found
        // toast instead of a download.
        String baseUrl = DictionaryDatabase.getDictionaryUrl(activity);

        if (!baseUrl.equals("")) {
            // The constructor already shows the wait dialog, so execute follows straight after
            // construction.
            new TranslationLookupTask(activity, word, baseUrl, bookId, sampleSentence).execute(new Void[0]);
        } else {
            Toast.makeText(activity, R.string.i_translation_not_found_ex,
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns without doing anything for a null or empty word. Example: translation "" and
     * mainForm "" with isWarningMode false lead to an online lookup, or to the not-found toast
     * when skipOnlineLookup is true. Any non-empty translation or main form opens the screen. The
     * lookup task passes true for skipOnlineLookup, so its callback never starts another download.
     */
    public static void showTranslation(Activity activity, String word, String translation,
                                       String transcription, String mainForm, String mainFormTranslation,
                                       boolean isWarningMode, long bookId, String sampleSentence,
                                       boolean isFastTranslation, boolean skipOnlineLookup) {

        if (word == null || word.isEmpty()) {
            return;
        }

        if (isWarningMode || (translation != null && !translation.isEmpty()) ||
                (mainForm != null && !mainForm.isEmpty()) ) {

            DebugLog.log(activity, "Dictionary", "Show translation");

            Intent intent = new Intent(activity, DictionaryActivity.class);
            intent.putExtra("word", word);
            intent.putExtra("translation", translation);
            intent.putExtra("transcription", transcription);
            intent.putExtra("mainForm", mainForm);
            intent.putExtra("mainFormTranslation", mainFormTranslation);
            intent.putExtra("isWarningMode", isWarningMode);
            intent.putExtra("bookId", bookId);
            intent.putExtra("sampleSentence", sampleSentence);
            intent.putExtra("isFastTranslation", isFastTranslation);

            // Request code 1 is matched by onActivityResult when the caller is itself a
            // DictionaryActivity.
            activity.startActivityForResult(intent, 1);
        }
        else {
            if (!skipOnlineLookup) {
                translateOnline(activity, word, bookId, sampleSentence);
            }
            else {
                Toast.makeText(activity, R.string.i_translation_not_found_ex, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the scraped translations, joined with ", ", and the main form; either one may be "".
     */
    public static class SearchResult {
        String translation;
        String mainForm;
        public SearchResult(String translation, String mainForm) {
            this.translation = translation;
            this.mainForm = mainForm;
        }
    }

    /**
     * Uses a raw AsyncTask: doInBackground delegates to fetchPage and onPostExecute delegates to
     * showResult. Cancelling only sets the cancelled flag, which the read loop and showResult both
     * check.
     */
    static class TranslationLookupTask extends AsyncTask {
        String word = null;
        String baseUrl = null;
        public ProgressDialog progressDialog;
        public boolean cancelled = false;
        Activity activity;
        SearchResult result;
        /**
         * resultMarker opens each scraped result block, and englishMarker ends both the reading
         * and the parsed region.
         */
        static String resultMarker = "class=\"babQuickResult\">";
        static String englishMarker = "in English</h2>";
        long bookId;
        String sampleSentence;

        TranslationLookupTask(Activity activity, String word, String baseUrl,
                              long bookId, String sampleSentence) {
            this.activity = activity;
            // Lowercased so it can be compared directly with the scraped link text in
            // parseSearchPage.
            this.word = word.toLowerCase(Locale.ENGLISH);
            this.baseUrl = baseUrl;
            this.bookId = bookId;
            this.sampleSentence = sampleSentence;
            cancelled = false;

            // Show wait dialog

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Paired with unlockOrientation in showResult, which runs once the background
                    // work finishes.
                    MainActivity.lockOrientation(TranslationLookupTask.this.activity);

                    TranslationLookupTask.this.progressDialog = new ProgressDialog(TranslationLookupTask.this.activity,
                            VelvaVelApplication.getProgressDialogTheme(TranslationLookupTask.this.activity) );

                    TranslationLookupTask.this.progressDialog.setMessage(TranslationLookupTask.this.activity.getString(R.string.i_wait) + "...");
                    TranslationLookupTask.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    TranslationLookupTask.this.progressDialog.setIndeterminate(true);
                    // Back and outside taps cannot close the dialog; only the Cancel button below
                    // can, and it also raises the cancelled flag.
                    TranslationLookupTask.this.progressDialog.setCancelable(false);
                    TranslationLookupTask.this.progressDialog.setCanceledOnTouchOutside(false);
                    TranslationLookupTask.this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            TranslationLookupTask.this.activity.getString(R.string.i_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TranslationLookupTask.this.cancelled = true;
                                }});

                    TranslationLookupTask.this.progressDialog.show();
                }
            });


        }

        /**
         * Runs off the UI thread. Lines are skipped until one contains resultMarker; from then on
         * every line is appended without newlines, up to and including the first line that
         * contains englishMarker. Example: lines "x", "…babQuickResult\">go</a>…", "y", "…in
         * English</h2>" capture the last three lines. Any exception is printed and leaves result
         * null, which shows up as not found.
         */
        protected Void fetchPage(Void... arg) {

            try {
                URL url = new URL(baseUrl + word);
                URLConnection uc = url.openConnection();
                uc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.80 Safari/537.36");
                uc.setDoInput(true);

                BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuilder buf = new StringBuilder();
                String line = "";
                boolean isResult = false;
                boolean isEnd = false;

                // Reading stops at the end of the stream, when englishMarker is seen, or when
                // Cancel sets the flag between two lines.
                while (!cancelled && !isEnd) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (!isResult) {
                        isResult = line.indexOf(resultMarker) >= 0;
                    }

                    if (isResult) {
                        buf.append(line);
                    }

                    if (line.indexOf(englishMarker) >= 0) {
                        isEnd = true;
                    }
                }

                reader.close();

                String resultString = buf.toString();

                // An empty buffer means resultMarker never appeared, so result stays null.
                if (resultString != null && !resultString.isEmpty()) {
                    result = parseSearchPage(word, resultString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread. The dialog is dismissed and the orientation unlocked even after a
         * cancel.
         */
        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {}

            MainActivity.unlockOrientation(activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A cancelled lookup shows nothing.
                    if (TranslationLookupTask.this.cancelled) return;
                    // Counts as not found when nothing was parsed, or when both the translation
                    // and the main form are null or empty.
                    if (TranslationLookupTask.this.result == null ||
                            ((TranslationLookupTask.this.result.translation == null ||
                                    TranslationLookupTask.this.result.translation.isEmpty()) &&
                                    (TranslationLookupTask.this.result.mainForm == null ||
                                            TranslationLookupTask.this.result.mainForm.isEmpty()) )) {
                        Toast.makeText(TranslationLookupTask.this.activity, R.string.i_translation_not_found_ex,
                                Toast.LENGTH_SHORT).show();
                        DebugLog.log(TranslationLookupTask.this.activity, "Dictionary", "Online translation not found");
                    }
                    else {
                        // Transcription is passed as "" because the scraped page supplies none,
                        // and skipOnlineLookup true keeps this from starting another download.
                        showTranslation(TranslationLookupTask.this.activity, TranslationLookupTask.this.word,
                                TranslationLookupTask.this.result.translation, "", TranslationLookupTask.this.result.mainForm, "",
                                false, TranslationLookupTask.this.bookId, TranslationLookupTask.this.sampleSentence, false, true);


                        // Cache

                        if (TranslationLookupTask.this.result != null && TranslationLookupTask.this.result.translation != null &&
                                !TranslationLookupTask.this.result.translation.isEmpty()) {
                            // Only a non-empty translation is cached; a result that has only a
                            // main form is not stored.
                            DictionaryDatabase.insertWord(TranslationLookupTask.this.activity,
                                    TranslationLookupTask.this.word,
                                    TranslationLookupTask.this.result.translation,
                                    TranslationLookupTask.this.result.mainForm);
                        }

                        DebugLog.log(TranslationLookupTask.this.activity, "Dictionary", "Online translation found");
                    }
                }
            });
        }

        /**
         * Cuts the HTML off at englishMarker, then takes up to three blocks, each starting at a
         * successive resultMarker. The first link text that is non-empty and differs from the word
         * becomes the main form; for example, word "went" with link text "go" gives main form
         * "go".
         */
        static SearchResult parseSearchPage(String word, String html) {
            String mainForm = "";

            int enMarkerIndex = html.indexOf(englishMarker);
            if (enMarkerIndex > 0) {
                html = html.substring(1, enMarkerIndex);
            }

            int index1 = html.indexOf(resultMarker);
            // Each search starts just past the previous marker, so it finds the next occurrence; a
            // block is only used when it and all earlier markers were found.
            int index2 = html.indexOf(resultMarker, index1+ resultMarker.length()-1);
            int index3 = html.indexOf(resultMarker, index2+ resultMarker.length()-1);

            String block1 = "";
            String block2 = "";
            String block3 = "";

            if (index1 > 0) {
                block1 = html.substring(index1);
            }

            if (index2 > 0 && index1 > 0) {
                block2 = html.substring(index2);
            }

            if (index3 > 0 && index2 > 0 && index1 > 0) {
                block3 = html.substring(index3);
            }

            // Each block string runs to the end of the HTML, so block1 also contains the later
            // blocks. extractLinkText reads only the first marker in it, and extractQuotedItem
            // stops at the first "</ul>".
            String linkText1 = extractLinkText(block1);

            if (mainForm.equals("") && !linkText1.equals("") && !linkText1.equals(word)) {
                mainForm = linkText1;
            }

            String linkText2 = extractLinkText(block2);

            if (mainForm.equals("") && !linkText2.equals("") && !linkText2.equals(word)) {
                mainForm = linkText2;
            }

            String linkText3 = extractLinkText(block3);

            if (mainForm.equals("") && !linkText3.equals("") && !linkText3.equals(word)) {
                mainForm = linkText3;
            }

            String result = "";

            // Gathers up to four quoted items from each block whose link text is the word itself,
            // interleaved by position: block1 item 0, block2 item 0, then block1 item 1 and so on.
            // Example: block1 holding "run" and "dash" and block2 holding "sprint" give "run,
            // sprint, dash".
            for (int n = 0; n < 4; n++) {
                if (word.equals(linkText1) || ("to " + word).equals(linkText1)) {
                    String newWord = extractQuotedItem(block1, n);

                    if (!result.equals("") && !newWord.equals("")) {
                        result += ", ";
                    }
                    result += newWord;
                }

                if (word.equals(linkText2) || ("to " + word).equals(linkText2)) {
                    String newWord = extractQuotedItem(block2, n);

                    if (!result.equals("") && !newWord.equals("")) {
                        result += ", ";
                    }
                    result += newWord;
                }

                if (word.equals(linkText3) || ("to " + word).equals(linkText3)) {
                    String newWord = extractQuotedItem(block3, n);

                    if (!result.equals("") && !newWord.equals("")) {
                        result += ", ";
                    }
                    result += newWord;
                }
            }

            return new SearchResult(result, mainForm);
        }

        /**
         * Returns the text after the first resultMarker up to the next "</a>", with every "to "
         * removed, or "" when the block has no marker. Example: "babQuickResult\">to go</a>" gives
         * "go". A marker with no "</a>" after it throws, and fetchPage catches that.
         */
        static String extractLinkText(String block) {
            String linkText = "";

            int start = block.indexOf(resultMarker);
            if (start >= 0) {
                linkText = block.substring(start+ resultMarker.length());
                linkText = linkText.substring(0, linkText.indexOf("</a>"));
                linkText = linkText.replace("to ", "");
            }

            return linkText;
        }

        /**
         * Returns the n-th (0-based) text between pairs of "&quot;", but only if its opening mark
         * lies before the first "</ul>". Example: "&quot;run&quot; &quot;dash&quot;</ul>" with n=1
         * gives "dash". If there is no "</ul>", the result is "".
         */
        static String extractQuotedItem(String block, int n) {
            if (block.equals("")) {
                return "";
            }

            String item = "";
            int start = 0;
            int end = 0;
            // Each pass moves end one past the previous closing mark, so the next "&quot;" it
            // finds is the next opening mark and items are taken pair by pair.
            for (int i = 0; i < n + 1; i++) {
                end++;

                start = block.indexOf("&quot;", end);
                end = block.indexOf("&quot;", start + "&quot;".length());
                int finish = block.indexOf("</ul>");
                if (start < 0 || end < 0 || start > finish) {
                    start = -1;
                    break;
                }
            }

            if (start >= 0 && end >= 0) {
                item = block.substring(start + "&quot;".length(), end);
            }

            // Commas inside an item become spaces, so the ", " joining in parseSearchPage remains
            // the only comma split that loadTranslationItems sees.
            item = item.replace(",", " ");
            return item;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // The cast holds because translateOnline calls execute with a Void array.
            return fetchPage((Void[]) arg0);
        }

        @Override
        protected void onPostExecute(Object o) {
            // fetchPage always returns null, so the cast only passes null on.
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Translations

    TranslationAdapter adapter;

    ListView translationsListView;

    EditText translationInput;

    /**
     * This list is handed to the adapter and refilled in place by loadTranslationItems rather than
     * replaced.
     */
    ArrayList<Translation> translations = new ArrayList<>();

    // Marks that the ticked translations were changed
    ChangeTracker changeTracker = new ChangeTracker();

    static class ChangeTracker {
        boolean changed = false;

        void markChanged() {
            changed = true;
        }
    }

    /**
     * Example: translation "run, dash, run, go" with mainFormTranslation "go" gives run and dash,
     * both ticked for a new word. The second "run" is dropped as a duplicate and "go" is dropped
     * because it also appears in the main form's translation. The list is cleared first, so
     * repeated calls do not pile up items.
     */
    void loadTranslationItems(final ArrayList<Translation> titems) {

        titems.clear();
        try {
            Intent intent = getIntent();

            String translation = intent.getStringExtra("translation");

            String mainFormTranslation = intent.getStringExtra("mainFormTranslation");
            // Example: "go, walk" becomes "#go#walk#". The match below is a whole item between '#'.
            mainFormTranslation = "#" + mainFormTranslation.replace(", ", "#") + "#";

            // A null translation throws here and is swallowed by the catch below, leaving the list
            // empty.
            if (!translation.isEmpty()) {
                int commaIndex = 0;
                int keptCount = 0;

                // The trailing comma ensures every pass finds a comma. Example: "a, b" becomes "a,
                // b," and yields "a" and "b". An empty item is dropped.
                translation += ",";

                while (!translation.isEmpty()) {
                    commaIndex = translation.indexOf(",");
                    String tr = translation.substring(0, commaIndex).trim();

                    // Filter doubles
                    boolean isContains = false;

                    for (int k = 0; k < titems.size(); k++) {
                        isContains = isContains || titems.get(k).text.equals(tr);
                    }

                    // Filter words from main form translation

                    if (!isContains) {
                        isContains = tr.isEmpty() || mainFormTranslation.indexOf("#" + tr + "#") >= 0;
                    }

                    if (!isContains) {
                        // Only the first two items that are kept start ticked, and only while
                        // isWordExistsTextView is GONE, which is the case in warning mode or for a
                        // new word.
                        Translation titem = new Translation(tr,
                                keptCount < 2 && findViewById(R.id.isWordExistsTextView).getVisibility() == View.GONE);

                        titems.add(titem);

                        keptCount++;
                    }

                    translation = translation.substring(commaIndex + 1);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * The order matters: the items are built first, then the ticked ones are written to the text
     * field, then the list view redraws.
     */
    void refreshTranslations() {
        loadTranslationItems(translations);
        updateTranslationText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Joins the ticked items with "; ". Example: ticked run and dash give "run; dash". The result
     * replaces whatever the user had typed in translationInput.
     */
    public void updateTranslationText() {
        ArrayList<Translation> items = adapter.getItems();
        String result = "";

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {

                if (!result.isEmpty()) {
                    result += "; ";
                }

                result += items.get(i).text;
            }
        }
        translationInput.setText(result);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Result code 1 from a child started with request code 1 is passed on as result 1 to this
        // screen's own caller, which closes the whole chain of entries.
        if (requestCode == 1) {
            if(resultCode == 1) {

                Intent resultIntent = new Intent();
                setResult(1, resultIntent);
                finish();
            }
        }
    }

    /**
     * Each close increments the shared ReadActivity counter. When MainDatabase.dataVersion is at
     * least 16 and the counter reaches dictionaryAdsCount, an interstitial is requested and
     * finishing waits for its callback; otherwise the next ad is preloaded and the screen finishes
     * at once.
     */
    @Override
    public void onBackPressed() {
        ReadActivity.dictionaryCloseCount += 1;

        if (MainDatabase.dataVersion >= 16) {
            if (ReadActivity.dictionaryCloseCount >= ReadActivity.dictionaryAdsCount) {
                AdsManager.requestInterstitial("ReadActivity.DictionaryDialogShow",
                        this, new AdsManager.AdFinishedListener() {
                            @Override
                            public void onFinished() {
                                DictionaryActivity.this.finish();
                            }
                        });
                // The counter is reset as soon as the ad is requested, not in the callback.
                ReadActivity.dictionaryCloseCount = 0;
            } else {
                AdsManager.preloadInterstitial(this);
                finish();
            }
        }
        else {
            AdsManager.preloadInterstitial(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow takes the same ad and counter path as the back button.
                onBackPressed();
                break;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Runs a lesson of language exercises on one screen and keeps the score. It offers answer buttons,
 * a letter keyboard for typing, and a hands-free mode in which text-to-speech reads each item and
 * the lesson moves on by itself. onCreate fills a TaskState from the intent extras, or takes back
 * the state retained across a configuration change. It then either preloads a list of task ids in
 * LoadTask or picks each task when it is needed. nextTask chooses the ids, loadTask builds a
 * TaskBuilder, and buildQuestion and showTask render it. Clicks go through onClick to the answer
 * checks, and showAnswerResult posts to messageHandler, which calls nextTask again. The static
 * flags finished, paused, suppressSpeech and restartHandsFree are shared with the background
 * HandsFreeTask and the static speech-wait helpers.
 */
package com.velvavel.ienglish;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TaskActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener, AudioManager.OnAudioFocusChangeListener, View.OnClickListener {

    /**
     * Time in milliseconds before the next task after a correct answer. A wrong answer that does
     * not open the rule screen waits three times as long, which is 1500 ms.
     */
    private static int feedbackDelay = 500;
    private static int correctColor = Color.rgb(0, 153, 0);
    private static int errorColor = Color.rgb(255, 0, 0);
    /**
     * Vibration length in milliseconds, used when the vibrateMode preference matches the kind of
     * result.
     */
    private static int vibrateDuration = 50;

    /**
     * These flags are static so that waitForSpeech, sleepSeconds and the background HandsFreeTask
     * can poll them. onCreate resets finished, paused and suppressSpeech at startup but leaves
     * restartHandsFree as it is.
     */
    static boolean finished = false;
    static boolean paused = false;
    /**
     * One-shot flag. The next call to speakQuestion, speakAnswer or speakSample clears it and says
     * nothing instead of speaking.
     */
    static boolean suppressSpeech = false;
    /**
     * Set by the Play button. TaskMessageHandler then calls nextTask with wasAnswered false and
     * clears the flag, so the current rule and exercise are shown again instead of a newly picked
     * one.
     */
    static boolean restartHandsFree = false;
    /**
     * The button for the fragment whose sign is 1. After a wrong single-answer choice,
     * showAnswerResult colours it green.
     */
    AnswerButton correctButton;
    ImageButton selectButton;
    ImageButton unselectButton;
    ImageButton doneButton;
    VelvaVelApplication app;
    String dbName;
    Cursor cursor;
    /**
     * Guards against a second tap being checked while the result of an answer is showing. showTask
     * clears it for each new task.
     */
    private boolean answering = false;
    TextView questionView;
    /**
     * Request mode last sent to RuleActivity: 101 when opened as a hint, 102 after a wrong answer.
     */
    int ruleMode = 0;
    boolean selectedMode = false;
    boolean mistakesMode = false;
    boolean doneMode = false;
    boolean intervalMode = false;
    boolean journalMode = false;
    /**
     * -1 means no journal was passed, and journalMode is derived from this value in onCreate.
     */
    long jrnId = -1;
    String correctAnswerText;
    /**
     * Every message to this handler calls nextTask, so sending one, with or without a delay, is
     * how the lesson advances.
     */
    Handler messageHandler;
    SharedPreferences prefs;
    String topicText;
    String questionText;
    /**
     * Snapshot of the question before any letter is typed. The delete key and the hint key in
     * handleAnswer use it to find the original blanks.
     */
    String questionTextPlain;
    String answerHtml;
    String answerPlain;
    /**
     * Completed read-aloud repetitions of the current task in hands-free mode. Taps set it to
     * 1000000 to end the loop in HandsFreeTask, and the next HandsFreeTask run then resets it.
     */
    int speechRepeatCount = 0;
    int translationRepeatCount = 0;
    /**
     * Position inside one hands-free repetition: 0 before the first utterance, 1 before the
     * second, reset to 0 once the repetition ends.
     */
    int speakStep = 0;
    /**
     * Self-reference used by the inner classes and by the database calls that take an activity.
     */
    TaskActivity activity;
    /**
     * Replaced by the retained instance after a rotation, so every lesson counter must live in
     * this object rather than in activity fields.
     */
    TaskState state;
    private boolean speechEnabled;
    /**
     * Created by startLoading and dismissed in LoadTask.onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Bumps the progress bar once for each preloaded task.
     */
    Handler progressHandler;
    /**
     * A clickable answer on screen. Fragment buttons leave the text field null, while keyboard
     * keys store their key in it, and onAnswerViewClicked uses that difference to choose how a tap
     * is handled.
     */
    private class AnswerButton extends AppCompatButton {
        private TaskBuilder.Fragment item;
        boolean hidden;
        String text;
        boolean marked;
        int slot;

        /**
         * Builds the label from the fragment text. The first span marked with asterisks is
         * removed, for example "go *went*" becomes "go " and is shown as " go  ". A hidden button
         * shows " ? " instead.
         */
        public AnswerButton(Context context, TaskBuilder.Fragment fragment, boolean hidden,
                            boolean needLowerCase, int minWidth, boolean needReplaceArrow, float textSize) {
            super(context);
            this.item = fragment;
            this.hidden = hidden;
            if (!hidden) {
                String btText = item.text;
                int start = btText.indexOf('*');
                if (start >= 0) {
                    int finish = btText.indexOf('*', start + 1);
                    String textToDelete = btText.substring(start + 1, finish);
                    btText = btText
                            .replace('*' + textToDelete + '*', "");
                }
                // Multi-blank tasks show their words in lower case unless the database reports the
                // word as needing a capital.
                if (needLowerCase &&
                        !PhraseDatabase.openNamed(activity, dbName).isCapital(btText)) {
                    btText = btText.toLowerCase(Locale.UK);
                }
                // In the word modes, during the first stage of an answers-first round, each button
                // shows only an arrow and its minimum width is cleared.
                if (needReplaceArrow && (state.mode == 4 || state.mode == 5) && state.answersFirstNow && state.stage == 1) {
                    btText = " → ";
                    minWidth = 0;
                }
                setText(" " + btText + " ");
            } else {
                setText(" ? ");
            }
            // Hands-free mode enlarges the text by half, so a size of 18 becomes 27.
            if (state.handsFree) textSize = (float) (textSize * 1.5);
            // Clearing the transformation method turns off the button's default upper-casing, so
            // the label appears exactly as built.
            setTransformationMethod(null);
            styleButton(context, textSize, minWidth);
        }

        /**
         * Keyboard key. The key text goes into text so handleAnswer can fill it into the next
         * blank.
         */
        public AnswerButton(Context context, String keyboardKey) {
            super(context);
            text = keyboardKey;
            setText(text);
            setTransformationMethod(null);
            styleButton(context, MainActivity.getTextSize(activity, "tasksTextSize"), 0);
        }

        /**
         * Applies size, colour and background. In hands-free mode buttons are disabled, so they
         * only display the choices.
         */
        public void styleButton(Context context, float textSize, int ems) {
            Resources res = getResources();
            setTextSize(textSize);
            setTextColor(res.getColor(R.color.material_primary_shade));
            if (!state.handsFree) {
                setBackgroundResource(VelvaVelApplication.getButtonBackground(activity));
            } else {
                setBackgroundResource(VelvaVelApplication.getFlatButtonBackground(activity));
            }
            // ems is a width in ems, and 0 leaves the width to the content.
            if (ems != 0) {
                setEms(ems);
            }
            if (state.handsFree) {
                setEnabled(false);
            } else {
                // The context is cast to View.OnClickListener, so the context passed in must be
                // this activity.
                setOnClickListener((View.OnClickListener) context);
            }
        }
    }

    /**
     * Hands the current TaskState to the new activity instance only when the configuration is
     * changing. When the activity is finishing it returns null, so a later launch starts a fresh
     * lesson.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        if (isChangingConfigurations()) {
            return state;
        }
        return null;
    }

    /**
     * All lesson progress lives here rather than on the activity, because the retained instance hands this object
     * over during a configuration change. Cursors and views stay with the activity.
     */
    private class TaskState {
        /**
         * Lesson kind from the intent. Modes 1 and 4 pick tasks at random, 2 and 5 walk the
         * unfinished-lessons cursor, and 3 stays on one rule. Modes 4 and 5 are the word-game
         * counterparts of 1 and 2.
         */
        int mode;
        long thmId;                                 //topic id
        long rulId;                                 //rule id
        long phrId;                                 //phrase id
        TaskBuilder exercise;                     //current question exercise
        int taskCount;                              //tasks per lesson count
        int shownIndex;                             //index of the displayed task
        /**
         * Preloaded task ids, filled by LoadTask and shuffled. nextTask reads them in order by
         * taskIndex.
         */
        TaskItem[] items;                  //loaded items
        boolean answersFirstOption;                 //"answers first" setting
        boolean answersFirstPhase;                  //true while answers are asked first in the current round
        boolean answersFirstNow;                    //true if answers are asked first now
        boolean handsFree;                          //hands free mode
        int tasksPerRound;                          //tasks in round
        int wordsMode = 0;                          //auxiliary mode for words: 1 or 2
        int taskIndex = 0;                          //order number of current task
        int roundStart = 0;                         //index of first task in round
        int hintsQnt = 0;
        int lastHintIndex = 0;
        int correctQnt = 0;
        int errorsQnt = 0;
        /**
         * Set when RuleActivity returns 103 in mode 3. onResume then finishes the activity.
         */
        boolean finishRequested = false;
        boolean scorable = true;                    //whether the answer is counted in the score; false after a hint
        boolean itemsLoaded = false;                //items are loaded
        boolean loadingNow = false;                 //items are being loaded
        boolean firstRoundDone = false;             //first round has started
        int stage = 1;                       //stage of task for word game
        /**
         * Multiplies the exercise seed in loadTask. It stays 1.0 except in modes 4 and 5, where
         * onCreate randomises it so the answer order differs from lesson to lesson.
         */
        float seed = 1.0f;                   //seed for answers order in word game
    }

    /**
     * The ids of one preloaded task, enough for nextTask to rebuild the exercise.
     */
    private class TaskItem {
        long thmId;
        long rulId;
        long phrId;
    }

    /**
     * Sets up listeners and speech rates, reads the intent, and then either restores the retained
     * state or starts a new lesson according to mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VelvaVelApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the screen on during the lesson unless the isDisableAutoScreenOff preference is
        // turned off. The default is on.
        if (prefs.getBoolean("isDisableAutoScreenOff", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        finished = false;
        paused = false;
        suppressSpeech = false;
        setContentView(R.layout.activity_task);
        app = (VelvaVelApplication) getApplicationContext();
        activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes the hardware volume keys to the music stream while this screen is open.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Audio focus is requested here and given up in onDestroy. Losing it pauses hands-free
        // playback through onAudioFocusChange.
        MainActivity.requestAudioFocus(this, this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        TextToSpeech ttsMain = app.getMainTts();
        TextToSpeech ttsLocale = app.getLocaleTts(false);
        if (ttsMain != null) {
            ttsMain.setSpeechRate(MainActivity.getSpeechRate(activity, "ttsSpeed"));
        }
        if (ttsLocale != null) {
            ttsLocale.setSpeechRate(MainActivity.getSpeechRate(activity, "ttsSpeedNative"));
        }
        ImageButton speechOnButton = (ImageButton) findViewById(R.id.btSpeechOn);
        speechOnButton.setOnClickListener(this);
        ImageButton speechOffButton = (ImageButton) findViewById(R.id.btSpeechOff);
        speechOffButton.setOnClickListener(this);
        // The speech on/off choice is stored in the private APP_PREF file, separate from the
        // default preferences.
        SharedPreferences preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        speechEnabled = preferences.getBoolean("speech_enabled", true);

        selectButton = (ImageButton) findViewById(R.id.btSelect);
        unselectButton = (ImageButton) findViewById(R.id.btUnselect);
        doneButton = (ImageButton) findViewById(R.id.btDone);
        selectButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btPlay)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btPause)).setOnClickListener(this);

        // The list modes restrict phrase and rule picking to the selected, mistakes, done or
        // interval lists. They are passed to every database query that chooses tasks.
        selectedMode = getIntent().getBooleanExtra("selected_mode", false);
        mistakesMode = getIntent().getBooleanExtra("mistakes_mode", false);
        doneMode = getIntent().getBooleanExtra("done_mode", false);
        intervalMode = getIntent().getBooleanExtra("interval_mode", false);
        // Assigns jrnId and derives journalMode from it in one expression.
        journalMode = (jrnId = getIntent().getLongExtra("jrn_id", -1)) != -1;
        dbName = getIntent().getStringExtra("dbName");
        PhraseDatabase database = PhraseDatabase.openNamed(activity, dbName);

        messageHandler = new TaskMessageHandler(this);

        ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setTextColor(correctColor);
        ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setTextColor(errorColor);

        // Restore path after a configuration change. Views and cursors were lost with the old
        // instance, but the exercise in state survives.
        state = (TaskState) getLastCustomNonConfigurationInstance();
        Intent intent = getIntent();
        if(state != null && state.exercise != null) {
            // Typed answers in multi-blank tasks are wiped because the new buttons all start
            // unmarked, so the blanks must match them.
            if (state.mode != 3) {
                if (state.exercise.multi == 1) {
                    for (int i = 0; i < state.exercise.chunks.length; i++) {
                        if (state.exercise.chunks[i].selected == 1) state.exercise.chunks[i].typed = "";
                    }
                }
            }
            // The cursor is reopened and placed back at its first row. In workbook mode the task
            // index is also reset to 0.
            if (state.mode == 2 || state.mode == 5) {
                cursor = database.getUnfinishedLessons(intent.getBooleanExtra("repeat_lesson", false));
                cursor.moveToFirst();
            } else if (MainActivity.workbookRuleId != 0) {
                cursor = database.getRulePhrases(MainActivity.workbookRuleId);
                state.taskCount = cursor.getCount();
                cursor.moveToFirst();
                state.taskIndex = 0;
                state.shownIndex = state.taskIndex;
            }
            // Re-renders the retained exercise without building a new one, so the same question
            // reappears.
            loadTask(false, false);
        } else {
            state = new TaskState();
            state.mode = intent.getIntExtra("mode", 0);
            // Gives the word modes a per-lesson random seed for the answer order.
            if (state.mode == 4 || state.mode == 5) {
                state.seed = new Random().nextFloat();
            }
            state.answersFirstOption = intent.getBooleanExtra("answers_first", false);
            state.answersFirstPhase = state.answersFirstOption;
            state.handsFree = intent.getBooleanExtra("hands_free", false);
            SharedPreferences p = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
            state.wordsMode = p.getInt("words_mode", 1);
            // getInt throws if the preference was saved as a string, so the catch parses the
            // string form instead. The default is 5.
            try {
                state.tasksPerRound = prefs.getInt("learningTasksQnt", 5);
            } catch (Exception e) {
                state.tasksPerRound = Integer.parseInt(prefs.getString("learningTasksQnt", String.valueOf(5)));
            }
            switch (state.mode) {
                case 1:
                case 4:
                    // Modes 1 and 4 start a fresh last_lesson table, which LoadTask refills so
                    // that nextPhraseId can rank repeats lower.
                    database.clearTable("last_lesson");
                    if (!state.handsFree) {
                        // Outside workbook mode the whole lesson is preloaded in the background.
                        // In workbook mode the tasks are the rows of the rule's phrase cursor,
                        // which nextPhraseId reads one at a time.
                        if (MainActivity.workbookRuleId == 0) {
                            try {
                                state.taskCount = prefs.getInt("lessonTasksQnt", 20);
                            } catch (Exception e) {
                                state.taskCount = Integer.parseInt(prefs.getString("lessonTasksQnt", String.valueOf(20)));
                            }
                            startLoading();
                        } else {
                            cursor = database.getRulePhrases(MainActivity.workbookRuleId);
                            state.taskCount = cursor.getCount();
                            cursor.moveToFirst();
                        }
                    } else {
                        // Hands-free lessons are not preloaded. Each task is picked by nextTask
                        // when it is needed, up to hands_free_tasks tasks (default 50), and a
                        // progress notification is shown.
                        MainActivity.lockOrientation(activity);
                        SharedPreferences preferences1 = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                        state.taskCount = preferences1.getInt("hands_free_tasks", 50);
                        showNotification();
                        nextTask(true);
                    }
                    break;
                case 2:
                case 5:
                    // One task per unfinished-lesson row. nextPhraseId marks each row done as it
                    // is consumed.
                    database.resetLastLesson();
                    cursor = database.getUnfinishedLessons(intent.getBooleanExtra("repeat_lesson", false));
                    state.taskCount = cursor.getCount();
                    cursor.moveToFirst();
                    startLoading();
                    break;
                // Mode 3 only records the rule id at this point.
                case 3:
                    state.rulId = intent.getLongExtra("rulId", 0);
                    break;
            }
        }

        // Only mode 4 offers the switch between the two word directions.
        if (state.mode == 4) {
            ImageButton btWordsMode = (ImageButton) findViewById(R.id.btWordsMode);
            btWordsMode.setVisibility(View.VISIBLE);
            btWordsMode.setOnClickListener(this);
        } else {
            ((ImageButton) findViewById(R.id.btWordsMode)).setVisibility(View.GONE);
        }

        //Hint button
        ImageButton btHint = (ImageButton) findViewById(R.id.btHint);
        // The hint button appears only outside mode 3, when the preference allows it, for
        // databases without suffixed tables, and outside hands-free mode.
        if (state.mode != 3 && prefs.getBoolean("showHintButton", true) && !database.usesSuffixedTables && !state.handsFree) {
            btHint.setVisibility(View.VISIBLE);
            btHint.setOnClickListener(this);
        } else {
            btHint.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_task, menu);
        return true;
    }

    /**
     * Releases what onCreate acquired. Posted nextTask messages are dropped, and setting finished
     * ends any waiting background loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.abandonAudioFocus(this, this);
        // The activity-owned cursor exists only in workbook mode and in modes 2 and 5, so it is
        // closed only then.
        if (MainActivity.workbookRuleId != 0 || state.mode == 2 || state.mode == 5) {
            cursor.close();
        }
        if (messageHandler != null) messageHandler.removeCallbacksAndMessages(null);
        if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
        stopSpeech();
        finished = true;
        cancelNotification();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Posts an ongoing notification, id 2, showing hands-free progress, for example ": 3/50" after
     * the message text. Tapping it opens MainActivity. Nothing is posted once the lesson has
     * finished.
     */
    private void showNotification() {
        if (!finished) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            Resources res = getResources();
            int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            // Scales the launcher icon to the system's large-icon size.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.handsfree_active_icon)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getText(R.string.i_hands_free_notif_message) + ": " + state.taskIndex +
                            "/" + state.taskCount)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setChannelId(MainActivity.notificationChannelId);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(2, builder.build());
        }
    }

    /**
     * Removes the notification posted under the same id 2.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(2);
    }

    /**
     * Handles every click on this screen. Ids not matched below belong to answer buttons and
     * keyboard keys, which fall to the default branch.
     */
    @Override
    public void onClick(View v) {
        TextToSpeech ttsMain = app.getMainTts();
        TextToSpeech ttsLocale = app.getLocaleTts(false);
        switch (v.getId()) {
            case R.id.btSpeechOn:
            case R.id.btSpeechOff:
                // The toggle changes only when the main engine is ready. Otherwise a toast is
                // shown, and the unchanged value is still saved and the buttons refreshed.
                if (app.mainTtsReady) speechEnabled = !speechEnabled;
                else Toast.makeText(this, R.string.i_speech_unavailable,
                        Toast.LENGTH_LONG).show();
                SharedPreferences prefs = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("speech_enabled", speechEnabled);
                editor.commit();
                updateSpeechButtons();
                break;
            case R.id.btUnselect:
                // The dialog title is chosen by priority: done list first, then selected, then
                // mistakes. The done wording is also the default.
                int mesId = R.string.i_unselect_from_done_q;
                if (isDone()) mesId = R.string.i_unselect_from_done_q;
                else if (isSelected()) mesId = R.string.i_unselect_q;
                else if (mistakesMode)  mesId = R.string.i_unselect_from_mistakes_q;
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        VelvaVelApplication.getDialogTheme(this)))
                        .setTitle(mesId)
                        .setPositiveButton(R.string.i_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeFromSelection();
                            }
                        }).setNegativeButton(R.string.i_no, null).create().show();
                break;
            case R.id.btSelect:
                // Modes 1 and 2 store picks in SELECTED, and all other modes use WORDS-SELECTED.
                String tableName = "SELECTED";
                if (state.mode == 1 || state.mode == 2) {
                    tableName = "SELECTED";
                } else {
                    tableName = "WORDS-SELECTED";
                }
                PhraseDatabase.openNamed(activity, dbName).addSelectedTheme(this, state.rulId, state.phrId, tableName);
                Toast.makeText(activity, R.string.i_selected, Toast.LENGTH_SHORT).show();
                updateMarkers();
                break;
            case R.id.btDone:
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        VelvaVelApplication.getDialogTheme(this)))
                        .setTitle(R.string.i_mark_done_q)
                        .setPositiveButton(R.string.i_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                markDone();
                            }
                        }).setNegativeButton(R.string.i_no, null).create().show();
                break;
            // A tap on the sample stops any speech in progress. Otherwise it speaks the sample
            // text, with dashes turned into sentence breaks.
            case R.id.sampleLayoutOuter:
                try {
                    if (ttsMain != null && ttsMain.isSpeaking() ||
                            (ttsLocale != null && ttsLocale.isSpeaking())) {
                        suppressSpeech = true;
                        stopSpeech();
                        flushSpeech();
                        // A huge count makes HandsFreeTask leave its repeat loop at its next
                        // check.
                        speechRepeatCount = 1000000;
                    } else {
                        if (app.mainTtsReady) {
                            String sampleText = ((TextView) findViewById(R.id.sampleTextTextView))
                                    .getText().toString();
                            sampleText = sampleText.replace(" - ", ". ");
                            sampleText = sampleText.replace(" – ", ". ");
                            if (ttsMain != null) {
                                HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));
                                ttsMain.speak(sampleText, TextToSpeech.QUEUE_ADD, myHashAlarm);
                            }
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            // Resumes hands-free playback. The posted message replays the current task, and its
            // new HandsFreeTask continues from the saved speakStep and repeat counters.
            case R.id.btPlay:
                paused = false;
                restartHandsFree = true;
                updatePlayPauseButtons();
                messageHandler.sendEmptyMessage(0);
                break;
            case R.id.btPause:
                pauseHandsFree();
                break;
            // In hands-free mode a tap on the choices area stops speech only. The lesson is not
            // advanced here.
            case R.id.altsLayoutOuter:
                if (ttsMain != null && ttsMain.isSpeaking() ||
                        (ttsLocale != null && ttsLocale.isSpeaking())) {
                    suppressSpeech = true;
                    stopSpeech();
                    flushSpeech();
                    speechRepeatCount = 1000000;
                }
                break;
            // The positive button is handled by this activity's DialogInterface onClick, which
            // switches the word direction.
            case R.id.btWordsMode:
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        VelvaVelApplication.getDialogTheme(this)))
                        .setTitle(R.string.i_words_mode_change)
                        .setPositiveButton(R.string.i_yes, this)
                        .setNegativeButton(R.string.i_no, null).create().show();
                break;
            case R.id.btHint:
                showHint();
                break;
            // Cuts off speech and ends any repeat loop. suppressSpeech is cleared again so the
            // result of the answer can still be spoken.
            default:
                suppressSpeech = true;
                stopSpeech();
                flushSpeech();
                speechRepeatCount = 1000000;
                suppressSpeech = false;
                onAnswerViewClicked(v);
                break;
        }
    }

    /**
     * Stops both engines right away. Either engine may be absent.
     */
    private void stopSpeech() {
        TextToSpeech ttsMain = app.getMainTts();
        TextToSpeech ttsLocale = app.getLocaleTts(false);
        if (ttsMain != null) {
            ttsMain.stop();
        }
        if (ttsLocale != null) {
            ttsLocale.stop();
        }
    }

    /**
     * Speaking a single space with QUEUE_FLUSH drops any utterances still queued on each engine.
     */
    private void flushSpeech() {
        TextToSpeech ttsMain = app.getMainTts();
        TextToSpeech ttsLocale = app.getLocaleTts(false);
        if (ttsMain != null) {
            ttsMain.speak(" ", TextToSpeech.QUEUE_FLUSH, null);
        }
        if (ttsLocale != null) {
            ttsLocale.speak(" ", TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Only a permanent loss of focus pauses hands-free playback. Short losses are ignored, and so
     * is any exception from pausing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    pauseHandsFree();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Deletes the current phrase from its list. In the list modes, every preloaded slot that held
     * that phrase gets a freshly picked one.
     */
    private void removeFromSelection() {
        PhraseDatabase.openNamed(activity, dbName)
                .removeFromList(state.rulId, state.phrId, isSelected(), mistakesMode, isDone());
        updateMarkers();
        if (selectedMode || mistakesMode || doneMode) {
            if (state.itemsLoaded) {
                // While loadingNow is set, nextTask only chooses ids and does not render or
                // advance, so each call here just produces a replacement for the slot.
                state.loadingNow = true;
                long thisPhrId = state.phrId;
                for (int i = 0; i < state.taskCount; i++) {
                    if (state.items[i].phrId == thisPhrId) {
                        nextTask(true);
                        // If no replacement phrase exists, the method stops there and loadingNow
                        // is left set.
                        if (state.phrId == 0) return;
                        state.items[i].thmId = state.thmId;
                        state.items[i].rulId = state.rulId;
                        state.items[i].phrId = state.phrId;
                    }
                }
                state.loadingNow = false;
            }
            // Moves on so the removed phrase is no longer shown.
            messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Marks the phrase as done and moves on unless hands-free mode is on, where HandsFreeTask
     * advances.
     */
    private void markDone() {
        // The result is negated, so the action goes ahead only when checkOperationLimit returns
        // false.
        if (!MainActivity.checkOperationLimit("TaskActivity.donePressed", activity, true)) {
            PhraseDatabase.openNamed(activity, dbName).markDone(this, state.rulId, state.phrId);
            if (!state.handsFree) messageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Fragment buttons have no key text and go to choice checking. Keyboard keys go to letter
     * typing.
     */
    private void onAnswerViewClicked(View v) {
        if (((AnswerButton) v).text == null) {
            onButtonPressed((AnswerButton) v);
        } else {
            handleAnswer((AnswerButton) v);
        }
    }

    /**
     * Letter typing for keyboard tasks. Each key fills the first underscore of questionText, and
     * the answer is checked once no underscore remains. For example "c__" becomes "ca_" and then
     * "cat", which is compared with answerPlain.
     */
    private void handleAnswer(AnswerButton v) {
        if (!v.text.equals(" ? ")) {
            if (answering) return;
            // Delete key. The first remaining underscore marks the end of what was typed. The code
            // then walks back through the unfilled snapshot to the nearest original blank and
            // resets it.
            if (v.text.equals("⇐")) {
                // Delete: blank the last letter typed into a blank
                char[] baseLetters = questionText.toCharArray();
                char[] variableLetters = questionTextPlain.toCharArray();
                int rightPointer = 0;
                int leftPointer;
                // Example: with the snapshot "c___" and the current text "ca__", the first
                // underscore is at 2, so the search starts at 1. The snapshot has a blank there,
                // and the text returns to "c___".
                while (rightPointer < baseLetters.length && baseLetters[rightPointer] != '_') {
                    rightPointer = rightPointer + 1;
                }
                // When everything is filled, the scan stops at the string length, and this step
                // moves it back to the last character.
                rightPointer = rightPointer - 1;
                leftPointer = rightPointer;
                // If nothing was typed, the walk runs past the start and leaves the text
                // unchanged.
                while (leftPointer >= 0 && variableLetters[leftPointer] != '_') {
                    leftPointer = leftPointer - 1;
                }
                if (leftPointer >= 0) {
                    baseLetters[leftPointer] = '_';
                    questionText = new String(baseLetters);
                }
            } else {
                // The key is a literal string, so replaceFirst treats a letter as a regex of
                // itself.
                questionText = questionText.replaceFirst(String.valueOf('_'), v.text);
                if (!questionText.contains(String.valueOf('_'))) {
                    // Setting answering after the check blocks further keys until showTask resets
                    // it for the next task.
                    showAnswerResult(questionText.equals(answerPlain), v);
                    answering = true;
                }
            }
        } else { // Hint
            // A " ? " key restores the unfilled question, shows and speaks the answer, and may
            // void the score for this task.
            questionText = questionTextPlain;
            Context context = activity;
            CharSequence text = answerPlain;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            speakQuestion();
            // After a hint, the answer counts only if rateAfterHint is on. Once false, it stays
            // false until showAnswerResult resets it.
            if (state.scorable) {
                state.scorable = prefs.getBoolean("rateAfterHint", false);
            }
        }
        //display question again
        questionView.setText(Html.fromHtml(questionText));
    }

    /**
     * Reveals the full answer and records the outcome. Counters and feedback are updated, and the
     * next step is scheduled: a timed next task, or the rule screen after an error.
     */
    private void showAnswerResult(boolean isCorrect, AnswerButton v) {
        PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
        speakQuestion();
        questionView.setText(Html.fromHtml(answerHtml));
        // A wrong answer goes into the mistakes list even when it is not scored.
        if (!isCorrect) {
            db.addMistake(state.rulId, state.phrId);
        }
        // Statistics are updated only for scored, non-demo tasks outside answers-first, mistakes,
        // done and journal modes, and outside modes 2, 3 and 5.
        if (!db.isDemoTheme(state.thmId) && state.scorable &&
                !state.answersFirstNow && !mistakesMode && !doneMode) {
            if (!journalMode && state.mode != 3 && state.mode != 2 && state.mode != 5) {
                int correct = 0;
                if (isCorrect) correct = 1;
                // The same 1 or 0 is added at four levels: overall with all ids 0, then theme,
                // then theme and rule, then the single phrase.
                db.updateStats(0, 0, 0, correct);
                db.updateStats(state.thmId, 0, 0, correct);
                db.updateStats(state.thmId, state.rulId, 0, correct);
                db.updateStats(state.thmId, state.rulId, state.phrId, correct);
                // Word tasks also keep a per-word tally: a correct answer adds (1, 0) and a wrong
                // one (0, 1).
                if (state.mode == 4) {
                    db.updateWordStat(state.phrId, correct, 1 - correct);
                }
            }
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        String vibrateCondition = prefs.getString("vibrateMode", "");
        // Correct answers vibrate only when vibrateMode is CORRECT, and errors only when it is
        // ERROR.
        if (isCorrect) {
            if (vibrateCondition.equals("CORRECT")) vibrator.vibrate(vibrateDuration);
            if (state.scorable && !state.answersFirstNow && !doneMode) {
                state.correctQnt++;
            }
            // The label is refreshed even when the count did not change, for example in
            // answers-first mode.
            String v1Text = "+" + String.valueOf(state.correctQnt);
            ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setText(v1Text);
            v.setTextColor(correctColor);
            messageHandler.sendEmptyMessageDelayed(0, feedbackDelay);
        } else {
            if (vibrateCondition.equals("ERROR")) vibrator.vibrate(vibrateDuration);
            // Only scored errors add to the error count and the errors table.
            if (state.scorable && !state.answersFirstNow && !doneMode) {
                state.errorsQnt++;
                db.addError(state.rulId, state.phrId);
            }
            String s = "-" + String.valueOf(state.errorsQnt);
            ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setText(s);
            // Multi-blank tasks have no single wrong or right button to colour.
            if (state.exercise.multi != 1) {
                v.setTextColor(errorColor);
                correctButton.setTextColor(correctColor);
            }
            // The rule screen opens with request mode 102. Its 102 result calls nextTask from
            // onActivityResult, so no delayed message is posted in that case.
            if (state.mode != 3 && prefs.getBoolean("showRule", true)) {
                startRuleActivity(102, getString(R.string.i_correct_variant));
            } else {
                messageHandler.sendEmptyMessageDelayed(0, 3 * feedbackDelay);
            }
        }
        // Each new task starts scored again, whatever a hint did to this one.
        state.scorable = true;
    }

    /**
     * Holds the activity only weakly, so a delayed message does not keep a destroyed screen alive.
     * A message that arrives after collection does nothing.
     */
    static class TaskMessageHandler extends Handler {

        WeakReference<TaskActivity> activityRef;

        public TaskMessageHandler(TaskActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TaskActivity activity = activityRef.get();
            if (activity != null) {
                // Passes wasAnswered false only on the message sent after Play, so the current
                // exercise is reused.
                activity.nextTask(!restartHandsFree);
                if (restartHandsFree) restartHandsFree = false;
            }

        }
    }

    /**
     * The two rule ids the code treats as letter tasks. They switch the question to underscores
     * per letter and the answer area to the keyboard.
     */
    static boolean isSpecialId(long id) {
        return (id == 9999 || id == 9998);
    }

    /**
     * Checks a tap on a fragment button. In single-answer tasks the tapped fragment is right
     * exactly when its sign is 1. In multi-blank tasks each tap fills or clears a blank, and the
     * result is shown only once every blank is filled.
     */
    private void onButtonPressed(AnswerButton v) {
        if (!v.hidden) {
            if (!answering) {
                answering = true;
                boolean isCorrect = false;
                boolean isWritten = false;
                // multi 0 means one choice decides the task.
                if (state.exercise.multi == 0) { //single-answer task
                    isCorrect = (v.item.sign == 1);
                } else if (!v.marked) {  //just marked
                    // Places this word in the first empty blank and remembers the slot so that a
                    // second tap can clear it.
                    v.slot = findBlankIndex(v.getText().toString().trim());
                    int notFilled = 0;
                    int incorrect = 0;
                    for (int i = 0; i < state.exercise.chunks.length; i++) {
                        if (state.exercise.chunks[i].selected != 1) continue;
                        // Example: for blanks expecting "is" and "going", tapping "going" then
                        // "is" fills both. notFilled is 0 and incorrect is 2, so the answer is
                        // wrong.
                        if (state.exercise.chunks[i].typed.equals("")) {
                            notFilled = notFilled + 1;
                        } else {
                            if (!state.exercise.chunks[i].typed.trim().equals(state.exercise.chunks[i].display
                                    .trim())) {
                                incorrect = incorrect + 1;
                            }
                        }
                    }
                    // Blanks still empty do not count as wrong. They only postpone the check.
                    isCorrect = (incorrect == 0);
                    if (notFilled == 0) isWritten = true;
                }
                // A tap on a marked button never gets here with isWritten set, so it always takes
                // the unmark branch.
                if (state.exercise.multi == 0 || (state.exercise.multi == 1 && isWritten)) {
                    showAnswerResult(isCorrect, v);
                } else {
                    // The task continues, so further taps must be accepted.
                    answering = false;
                    if (!v.marked) {
                        v.setBackgroundResource(R.drawable.material_frame_multi_button_pressed);
                        v.setTextColor(Color.GRAY);
                    } else {
                        v.setBackgroundResource(VelvaVelApplication.getButtonBackground(activity));
                        v.setTextColor(getResources().getColor(R.color.material_primary_shade));
                        // Unmarking frees the slot this button filled, and the next tapped word
                        // can take it.
                        state.exercise.chunks[v.slot].typed = "";
                    }
                    buildAnswerDisplay();
                    questionView.setText(Html.fromHtml(questionText));
                    v.marked = !v.marked;
                }
            }
        } else {
            // A hidden button works as a hint.
            showHint();
        }
    }

    /**
     * Outside hands-free mode neither control is shown. Inside it, exactly one of Play and Pause
     * is visible.
     */
    private void updatePlayPauseButtons() {
        ImageButton btPlay = (ImageButton) findViewById(R.id.btPlay);
        ImageButton btPause = (ImageButton) findViewById(R.id.btPause);

        if (state.handsFree) {
            if (paused) {
                btPlay.setVisibility(View.VISIBLE);
                btPause.setVisibility(View.GONE);
            } else {
                btPlay.setVisibility(View.GONE);
                btPause.setVisibility(View.VISIBLE);
            }
        } else {
            btPlay.setVisibility(View.GONE);
            btPause.setVisibility(View.GONE);
        }

    }


    /**
     * Setting paused makes HandsFreeTask and waitForSpeech stop at their next check, and the
     * current speech is cut now.
     */
    private void pauseHandsFree() {
        paused = true;
        stopSpeech();
        updatePlayPauseButtons();
    }

    /**
     * Writes the text into the first selected chunk that is still empty and returns that chunk's
     * index, or -1 when none is empty.
     */
    int findBlankIndex(String text) {
        for (int i = 0; i < state.exercise.chunks.length; i++) {
            if (state.exercise.chunks[i].selected == 1 && state.exercise.chunks[i].typed.equals("")) {
                String textToPut = state.exercise.chunks[i].display.trim();
                String capitalizedText = VelvaVelApplication
                        .capitalize(textToPut, Locale.UK);
                // When capitalize leaves the expected text unchanged, the tapped word is
                // capitalised to match. For example, for the expected "He", a tapped "he" is
                // stored as "He".
                if (capitalizedText.equals(textToPut)) {
                    text = VelvaVelApplication.capitalize(text, Locale.UK);
                }
                state.exercise.chunks[i].typed = text;
                return i;
            }
        }
        return -1;
    }

    /**
     * Chooses the next phrase id for the current mode. Modes 1, 3 and 4 make a random weighted
     * pick, workbook mode reads the next cursor row, and modes 2 and 5 read the next
     * unfinished-lesson row. It returns 0 when nothing is available.
     */
    long nextPhraseId(long thmId, long rulId, long currentPhraseId, boolean selectedMode, boolean mistakesMode, boolean doneMode, boolean intervalMode) {
        long phrId = 0;
        PhraseDatabase database = PhraseDatabase.openNamed(activity, dbName);
        switch (state.mode) {
            case 1:
            case 4:
            case 3:
                // Random pick among the phrases that match the current list filters.
                if (MainActivity.workbookRuleId == 0) {
                    Cursor cursor = database.queryRandomPhrases(rulId, selectedMode, mistakesMode, doneMode, intervalMode);
                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            // Mode 3 does not widen the search. It returns 0, and nextTask treats
                            // that as having no task.
                            if (state.mode == 3) {
                                cursor.close();
                                return 0;
                            }
                            // If no phrases found, show all theme
                            cursor.close();
                            // Other modes fall back to every phrase of the theme.
                            cursor = database.getDistinctPhrases(thmId);
                        }
                        if (cursor.moveToFirst()) {
                            long currentId;
                            long thatId;
                            long currNum;
                            long maxNum;
                            int found = 0;
                            thatId = 0;
                            maxNum = -100;
                            // Each candidate gets a score from 0 to 100. A phrase already in this
                            // lesson's last_lesson table has a positive score divided by ten, and
                            // the current phrase gets -1, so it is chosen only if nothing else
                            // scores higher. The highest score wins.
                            do {
                                currentId = cursor.getInt(cursor.getColumnIndexOrThrow("phr_id"));
                                if (currentId != currentPhraseId) {
                                    // The scan stops early once a winner exists and five positive
                                    // scores have been seen. For example, scores of 40, 7, 91, 12
                                    // and 55 stop after the fifth row with 91 as the winner.
                                    currNum = Math.round(Math.random() * 100);
                                    if (database.isInLastLesson(currentId) && currNum > 0) {
                                        currNum /= 10;
                                    }
                                } else {
                                    currNum = -1;
                                }
                                if (currNum > 0) found++;
                                if (currNum > maxNum) {
                                    maxNum = currNum;
                                    thatId = currentId;
                                }
                            } while (!(thatId > 0 && found >= 5) && cursor.moveToNext());
                            phrId = thatId;
                        }
                        cursor.close();
                    } else {
                        phrId = 0;
                    }
                } else {
                    // Workbook mode consumes the next row and returns 0 once the rows run out.
                    if (!cursor.isAfterLast()) {
                        phrId = cursor.getLong(cursor.getColumnIndexOrThrow("phr_id"));
                        cursor.moveToNext();
                    }
                }
                break;
            case 2:
            case 5:
                // Reading a row also marks that lesson done before the cursor moves on.
                if (!cursor.isAfterLast()) {
                    phrId = cursor.getLong(cursor.getColumnIndexOrThrow("phr_id"));
                    //also mark the lesson as done
                    database.markLessonDone(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), getIntent()
                            .getBooleanExtra("repeat_lesson", false));
                    // Advancing here keeps nextRuleId and nextThemeId reading the row of the next
                    // task.
                    cursor.moveToNext();
                }
                break;
        }
        return phrId;
    }

    /**
     * Chooses the next rule id with the same weighted scan as nextPhraseId, but the scores come
     * from the database's rollRandomScore. Mode 3 returns its fixed rule, and modes 2 and 5 return
     * the rule of the current cursor row.
     */
    long nextRuleId(long thiRulId, boolean selectedMode, boolean mistakesMode, boolean doneMode, boolean intervalMode, long themeId) {
        long rulId = 0;
        switch (state.mode) {
            case 1:
            case 4:
                // themeId 0 leaves the query unrestricted. nextTask passes a theme only in free
                // practice in mode 4.
                if (MainActivity.workbookRuleId == 0) {
                    Cursor cursor = PhraseDatabase.openNamed(activity, dbName).queryRandomRules(state.mode, selectedMode, mistakesMode, doneMode, intervalMode, themeId);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int found = 0;
                            long currentId;
                            long thatId;
                            long currNum;
                            long maxNum;
                            long thmId;
                            thatId = 0;
                            maxNum = -100;
                            do {
                                // The current rule scores -1, so the pick moves away from it when
                                // another rule scores higher.
                                currentId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                thmId = cursor.getInt(cursor.getColumnIndexOrThrow("thm_id"));
                                if (currentId != thiRulId) {
                                    currNum = PhraseDatabase.openNamed(activity, dbName)
                                            .rollRandomScore(thmId, currentId, 0, doneMode);
                                } else {
                                    currNum = -1;
                                }
                                if (currNum > 0) found++;
                                if (currNum > maxNum) {
                                    maxNum = currNum;
                                    thatId = currentId;
                                }
                            } while (!(thatId > 0 && found >= 5) && cursor.moveToNext());
                            rulId = thatId;
                        } else {
                            rulId = 0;
                        }
                        cursor.close();
                    } else {
                        rulId = 0;
                    }
                } else {
                    // Workbook mode fixes the rule to workbookRuleId while the cursor still has rows.
                    // After that it returns 0, which ends the run in nextTask.
                    if (!cursor.isAfterLast()) {
                        rulId = MainActivity.workbookRuleId;
                    }
                }
                break;
            case 2:
            case 5:
                // This reads the current row without advancing, so nextPhraseId then reads the
                // same row.
                if (!cursor.isAfterLast()) {
                    rulId = cursor.getLong(cursor.getColumnIndexOrThrow("rul_id"));
                }
                break;
            case 3:
                rulId = state.rulId;
                break;
        }
        return rulId;
    }

    /**
     * Looks up the current rule and phrase in the selected table. A result of "0" or any exception
     * counts as not selected.
     */
    boolean isSelected() {
        String result = "0";
        try {
            result = PhraseDatabase.openNamed(activity, dbName).getStringWhere("selected", "phr_id",
                    "rul_id = " + state.rulId + " AND phr_id = " + state.phrId);
        } catch (Exception e) {}
        return !result.equals("0");
    }

    /**
     * Same lookup against the done table.
     */
    boolean isDone() {
        String result = "0";
        try {
            result = PhraseDatabase.openNamed(activity, dbName).getStringWhere("done", "phr_id",
                    "rul_id = " + state.rulId + " AND phr_id = " + state.phrId);
        } catch (Exception e) {}
        return !result.equals("0");
    }

    /**
     * Shows the list marker for the current phrase and chooses which list buttons are offered.
     */
    void updateMarkers() {
        TextView markersView = (TextView) findViewById(R.id.markerTextView);
        String markers = "";
        // A phrase in both lists shows only the done marker.
        if (isDone()) {
            markers = getString(R.string.i_in_done);
        } else if (isSelected()) {
            markers = getString(R.string.i_in_selected);
        }
        if (markers.isEmpty()) {
            markersView.setVisibility(View.GONE);
        } else {
            markersView.setText(markers);
            markersView.setVisibility(View.VISIBLE);
        }

        // In mistakes mode every phrase is on the mistakes list, so only removal is offered.
        if (mistakesMode || !markers.isEmpty()) {
            unselectButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setVisibility(View.VISIBLE);
            unselectButton.setVisibility(View.GONE);
        }

        // Phrases in the done list cannot be marked done again from done mode.
        if (doneMode) {
            doneButton.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocks the calling thread, polling every 100 ms until neither engine is speaking or the
     * lesson is paused or finished.
     */
    private static void waitForSpeech(VelvaVelApplication app) {
        boolean speaking = true;
        TextToSpeech ttsMain = app.getMainTts();
        TextToSpeech ttsLocale = app.getLocaleTts(false);
        // ttsMain and ttsLocale are read once, so engines created later are not watched here.
        while (!finished && !paused) {
            speaking = (ttsMain != null && ttsMain.isSpeaking()) ||
                    (ttsLocale != null && ttsLocale.isSpeaking());
            if (speaking) sleepSeconds(0.1f);
            if (!speaking) break;
        }
    }

    /**
     * Sleeps for whole or fractional seconds. A value of 0 is raised to 0.2 s, so a pause
     * preference of 0 still gives a short gap. A value of 1 sleeps 1000 ms.
     */
    private static void sleepSeconds(float seconds) {
        try {
            // Preference pauses are integers, so apart from this case they are whole seconds.
            if (seconds == 0) seconds = 0.2f;
            Thread.sleep(Math.round(1000 * seconds));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens RuleActivity with request code 1 and passes the answer, transcription, sample and rule
     * text. Its result codes 101, 102 and 103 are handled in onActivityResult.
     */
    void startRuleActivity(int requestMode, String title) {
        ruleMode = requestMode;
        Intent ruleIntent = new Intent(this, RuleActivity.class);
        ruleIntent.putExtra("mode", requestMode);
        ruleIntent.putExtra("answer", answerHtml);
        // Transcription and rule text come from the named database, while the sample fields come
        // from the default one.
        ruleIntent.putExtra("transcription", PhraseDatabase
                .openNamed(activity, dbName).getTranscription(state.phrId));
        ruleIntent.putExtra("sampleText", PhraseDatabase
                .openDefault(activity).getSampleText(state.phrId));
        ruleIntent.putExtra("sampleTranslation", PhraseDatabase
                .openDefault(activity).getSampleTranslation(state.phrId));
        // For letter tasks, the text as typed is passed as the error.
        if (isSpecialId(state.rulId)) {
            ruleIntent.putExtra("error", questionText);
        } else {
            ruleIntent.putExtra("error", "");
        }
        ruleIntent.putExtra("title", title);
        // The rule text is left empty for databases with suffixed tables and in extended mode.
        if (PhraseDatabase.openNamed(activity, dbName).usesSuffixedTables || ((VelvaVelApplication)
                getApplicationContext()).extendedMode) {
            ruleIntent.putExtra("rulText", "");
        } else {
            ruleIntent.putExtra("rulText", PhraseDatabase
                    .openNamed(activity, dbName).getRuleText(state.rulId));
        }
        ruleIntent.putExtra("rulId", state.rulId);
        startActivityForResult(ruleIntent, 1);
    }

    /**
     * Renders the current exercise: title, counters, transcription, sample, the answer buttons or
     * keyboard, and the question line. In hands-free mode it then starts the speech cycle.
     */
    void showTask(TaskBuilder task, boolean answersFirst) {
        float textSize = MainActivity.getTextSize(this, "tasksTextSize");
        PhraseDatabase database = PhraseDatabase.openNamed(activity, dbName);
        // Preloads an interstitial so one is ready later.
        AdsManager.preloadInterstitial(this);
        // Lets the previous task's speech finish before the new task appears.
        waitForSpeech(app);
        updateTitle();
        updatePlayPauseButtons();
        updateSpeechButtons();
        // The counters are hidden in mode 3, in answers-first rounds and in done mode.
        if (state.mode == 3 || state.answersFirstNow || doneMode) {
            ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setVisibility(View.VISIBLE);
        }

        TextView taskDescTextView = (TextView) findViewById(R.id.tvTaskDesc);
        taskDescTextView.setTextSize(textSize);
        questionView = (TextView) findViewById(R.id.tvQuestion);
        questionView.setTextSize(textSize);

        boolean isSampleVisible = false;
        boolean isSampleClickable = false;
        boolean isSampleNoteVisible = false;
        boolean isTransriptionVisible = false;

        TextView transriptionView1 = (TextView) findViewById(R.id.transription1TextView);
        TextView transriptionView2 = (TextView) findViewById(R.id.transription2TextView);

        // Transcription and sample are shown only for word tasks, and only when the answer comes
        // first or in hands-free mode.
        if (state.mode == 4 || state.mode == 5) {
            if (answersFirst || state.handsFree) {
                String transcription = database.getTranscription(state.phrId);
                if (transcription != null && !transcription.equals("0") && !transcription.equals("")) {
                    transriptionView1.setText(transcription);
                    isTransriptionVisible = true;
                    // Word direction 2 shows the transcription in the first slot and any other
                    // direction in the second. The unused slot is hidden.
                    if (state.wordsMode == 2) {
                        transriptionView1.setText(transcription);
                        transriptionView1.setVisibility(View.VISIBLE);
                        transriptionView2.setVisibility(View.GONE);
                        isTransriptionVisible = true;
                    } else {
                        transriptionView2.setText(transcription);
                        transriptionView1.setVisibility(View.GONE);
                        transriptionView2.setVisibility(View.VISIBLE);
                    }
                }
                // The phrasesMode extra suppresses the sample block.
                boolean phrasesMode = getIntent().getBooleanExtra("phrasesMode", false);
                if (!phrasesMode) {
                    String sampleText = PhraseDatabase.openDefault(activity)
                            .getSampleText(state.phrId);
                    String sampleTranslation = PhraseDatabase.openDefault(activity)
                            .getSampleTranslation(state.phrId);
                    if (sampleText != null && !sampleText.equals("")) {
                        ((TextView) findViewById(R.id.sampleTextTextView)).setText(sampleText);
                        ((TextView) findViewById(R.id.sampleTextTextView)).setTextSize(textSize);
                        ((TextView) findViewById(R.id.sampleTranslationTextView)).setText(sampleTranslation);
                        ((TextView) findViewById(R.id.sampleTranslationTextView)).setTextSize(textSize);
                        findViewById(R.id.sampleScrollView).setVisibility(View.VISIBLE);
                        if (!sampleText.equals("")) {
                            if (!state.handsFree) {
                                isSampleNoteVisible = true;
                                ((TextView) findViewById(R.id.sampleNoteTextView))
                                        .setText(R.string.i_press_to_speak);
                                isSampleClickable = true;
                            }
                        } else {
                            ((TextView) findViewById(R.id.sampleNoteTextView))
                                    .setText(R.string.i_sample_not_exists);
                            isSampleNoteVisible = true;
                        }
                        isSampleVisible = true;
                    }
                }
            }
        }

        // Hides both transcription slots whenever no transcription was set above.
        if (!isTransriptionVisible) {
            transriptionView1.setVisibility(View.GONE);
            transriptionView2.setVisibility(View.GONE);
        }

        // The sample speaks on tap only outside hands-free mode. There the listener is removed,
        // and HandsFreeTask reads the sample instead.
        if (isSampleVisible) {
            (findViewById(R.id.sampleScrollView)).setVisibility(View.VISIBLE);
            if (isSampleClickable) {
                LinearLayout outerLayout = (LinearLayout) findViewById(R.id.sampleLayoutOuter);
                outerLayout.setOnClickListener(this);
            } else {
                LinearLayout outerLayout = (LinearLayout) findViewById(R.id.sampleLayoutOuter);
                outerLayout.setOnClickListener(null);
            }
            if (isSampleNoteVisible)
                ((TextView) findViewById(R.id.sampleNoteTextView)).setVisibility(View.VISIBLE);
            else
                ((TextView) findViewById(R.id.sampleNoteTextView)).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sampleScrollView).setVisibility(View.GONE);
        }

        // In hands-free mode a tap on the choices area stops speech, and the note about pressing
        // to continue is shown.
        if (state.handsFree) {
            (findViewById(R.id.pressToNextTextView)).setVisibility(View.VISIBLE);
            LinearLayout altsLayoutOuter = (LinearLayout) findViewById(R.id.altsLayoutOuter);
            altsLayoutOuter.setOnClickListener(this);
        } else {
            (findViewById(R.id.pressToNextTextView)).setVisibility(View.GONE);
        }

        // Workbook mode shows the phrase and rule ids in place of the score.
        if (MainActivity.workbookRuleId == 0) {
            String s = "+" + String.valueOf(state.correctQnt);
            ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setText(s);
            s = "-" + String.valueOf(state.errorsQnt);
            ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setText(s);
        } else {
            ((TextView) findViewById(R.id.tvTaskCorrectQnt)).setText("phrId=" + String.valueOf(state.phrId));
            ((TextView) findViewById(R.id.tvTaskErrorsQnt)).setText("rulId=" + String.valueOf(state.rulId));
        }

        // The answer area is cleared so that buttons from the previous task do not remain.
        int fragmentCount = task.fragments.length;

        LinearLayout answerButtonsLayout = (LinearLayout) findViewById(R.id.altsLayout);
        if (answerButtonsLayout != null)
            answerButtonsLayout.removeAllViews();

        // Choice tasks get one button per fragment. Letter tasks get a keyboard instead.
        if (!isSpecialId(state.rulId)) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            findViewById(R.id.keyboardScrollView).setVisibility(View.GONE);
            findViewById(R.id.altsScrollView).setVisibility(View.VISIBLE);
            // Every button is given the width in ems of the longest fragment, so the buttons line
            // up. For example, "go", "went" and "gone" give 4.
            int minWidth = 0;
            for (int i = 0; i < fragmentCount; i++) {
                int len = task.fragments[i].text.length();
                if (len > minWidth) minWidth = len;
            }
            for (int i = 0; i < fragmentCount; i++) {
                String s = task.fragments[i].text;
                // An empty fragment is recorded as three spaces when it is the correct answer.
                if (s.equals("")) s = "   ";
                TextView view;
                // Hands-free mode shows plain text views instead of buttons, so correctButton is
                // not updated there.
                if (!state.handsFree) {
                    view = new AnswerButton(this, task.fragments[i],
                            false, (task.multi == 1), minWidth, answersFirst, textSize);
                } else {
                    TextView textView = new TextView(this);
                    textView.setText(task.fragments[i].text);
                    Resources res = getResources();
                    textView.setTextSize(textSize);
                    textView.setTextColor(res.getColor(R.color.material_primary_shade));
                    textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    view = textView;
                }
                if (task.fragments[i].sign == 1) {
                    correctAnswerText = s;
                    if (!state.handsFree) correctButton = (AnswerButton) view;
                }
                // Margins shrink as choices are added: up to 4 use the normal margin, 5 use the
                // small margin, and more use the smallest.
                int margin = R.dimen.alt_margin;
                if (task.fragments.length <= 4) margin = R.dimen.alt_margin;
                else if (fragmentCount == 5) margin = R.dimen.alt_small_margin;
                else margin = R.dimen.alt_smallest_margin;
                int dim = getResources().getDimensionPixelSize(margin);
                try {
                    LinearLayout layout = ((LinearLayout) findViewById(R.id.altsLayout));
                    // If the layout is missing, the task cannot be shown, so the user is told to
                    // restart and the activity finishes.
                    if (layout != null)
                        params.setMargins(0, dim, 0, dim);
                    if (layout != null)
                        layout.addView(view, params);
                    else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.i_lesson_restart_need, Toast.LENGTH_LONG).show();
                            }
                        });
                        DebugLog.log(this, "CaughtException", "CaughtException1.1");
                        finish();
                        return;
                    }
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.i_lesson_restart_need, Toast.LENGTH_LONG).show();
                        }
                    });
                    DebugLog.log(this, "CaughtException", "CaughtException1");
                    finish();
                    return;
                }
            }

        } else {
            // Builds a letter keyboard. It has 4 columns when the screen is wider than it is tall
            // and 2 otherwise.
            ScrollView kbrdLayoutScroll = (ScrollView) findViewById(R.id.keyboardScrollView);
            GridLayout kbrdLayoutGrid = (GridLayout) findViewById(R.id.keyboardGrid);
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            if (size.x > size.y) {
                kbrdLayoutGrid.setColumnCount(4);
            } else {
                kbrdLayoutGrid.setColumnCount(2);
            }
            kbrdLayoutScroll.setVisibility(View.VISIBLE);
            findViewById(R.id.altsScrollView).setVisibility(View.GONE);
            String existingLetters = "";
            // Takes each distinct character of the fragments, in order of first appearance.
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < fragmentCount; i++) {
                String chunk = task.fragments[i].text.trim();
                for (int j = 0; j < chunk.length(); j++) {
                    String c = chunk.substring(j, j + 1);
                    if (!(existingLetters.indexOf(c) < 0)) continue;
                    existingLetters = existingLetters + c;
                    keys.add(c);
                }
            }
            //adding some popular letters
            final char[] randomLetters = new char[]{'a', 't', 'o', 'r', 'e', 'b', 'i', 'u', 'd', 'l', 'm'};
            // Pads up to 7 keys with common letters not already present. For "cat" the keys c, a
            // and t are followed by o, r, e and b. Sorting gives a, b, c, e, o, r, t, and the
            // delete key goes last.
            final int lettersToAdd = 7 - keys.size();
            int addedCount = 0;
            for (int i = 0; i < randomLetters.length && addedCount < lettersToAdd; i++) {
                if (existingLetters.indexOf(String.valueOf(randomLetters[i])) < 0) {
                    keys.add(String.valueOf(randomLetters[i]));
                    addedCount++;
                }
            }
            // Sorting leaves no hint of letter order. The delete key is added afterwards so it
            // stays last.
            Collections.sort(keys);
            String restoreKey = "⇐";
            keys.add(restoreKey);
            if (kbrdLayoutGrid != null)
                kbrdLayoutGrid.removeAllViews();
            for (int i = 0; i < keys.size(); i++) {
                AnswerButton button = new AnswerButton(this, keys.get(i));
                kbrdLayoutGrid.addView(button);
            }
        }

        // For example, shownIndex 2 of 20 gives "№3/20: ". Mode 3 shows no position.
        String displayPosition = "";
        if (state.mode != 3)
            displayPosition = "№" + (state.shownIndex + 1) + "/" + state.taskCount + ": ";
        // With suffixed tables, outside modes 2 and 5, the description line is hidden and the
        // position goes before the question itself.
        if (database.usesSuffixedTables && state.mode != 2 && state.mode != 5) {
            taskDescTextView.setVisibility(View.GONE);
            // The answer is shown instead of the question in the first stage of answers-first, and
            // for mode 4 in hands-free mode.
            if ((state.answersFirstNow && state.stage == 1) || (state.mode == 4 && state.handsFree))
                questionView.setText(Html.fromHtml(displayPosition + answerHtml));
            else
                questionView.setText(Html.fromHtml(displayPosition + questionText));
        } else {
            taskDescTextView.setVisibility(View.VISIBLE);
            taskDescTextView.setText(displayPosition + topicText);
            // Here hands-free mode in any mode shows the answer.
            if ((state.answersFirstNow && state.stage == 1) || state.handsFree)
                questionView.setText(Html.fromHtml(answerHtml));
            else
                questionView.setText(Html.fromHtml(questionText));
        }

        // Markers are refreshed for the new rule and phrase.
        updateMarkers();

        // New answers are accepted from here on.
        answering = false;
        if (state.handsFree) {
            findViewById(R.id.tvTaskCorrectQnt).setVisibility(View.GONE);
            findViewById(R.id.btHint).setVisibility(View.GONE);
            findViewById(R.id.tvTaskErrorsQnt).setVisibility(View.GONE);
            // Hands-free mode picks tasks on demand, so the shown position follows taskIndex
            // directly.
            state.shownIndex = state.taskIndex;
            showNotification();
            // Runs the speech cycle off the UI thread. When it completes without a pause, it posts
            // the message that advances.
            new HandsFreeTask().execute();
        }
    }

    /**
     * Hands-free mode takes priority over answers-first for the title.
     */
    void updateTitle() {
        String title = getString(R.string.i_testing_title);
        if (state.handsFree) title = getString(R.string.i_handsfree_title);
        else if (state.answersFirstNow)
            title = getString(R.string.i_answers_first_title);
        setTitle(title);
    }

    /**
     * Rebuilds the multi-blank question. Empty blanks show ___ and filled ones show the tapped
     * text in blue. For example, chunks "I ", a blank, and " here" with "am" typed give "I <font
     * color=#0000FF>am</font> here".
     */
    void buildAnswerDisplay() {
        questionText = "";
        for (int i = 0; i < state.exercise.chunks.length; i++) {
            String chunk = state.exercise.chunks[i].display;
            if (state.exercise.chunks[i].selected == 1) {
                if (state.exercise.chunks[i].typed.equals("")) {
                    questionText = questionText + " ___ ";
                } else {
                    questionText = questionText + " <font color=#0000FF>" +
                            state.exercise.chunks[i].typed + "</font>" + " ";
                }
            } else questionText = questionText + chunk;
        }
        // Each blank adds spaces on both sides, so double spaces are collapsed into one.
        questionText = questionText.replace("  ", " ").trim(); //replace double-spaces
    }

    /**
     * Speaks the target text on the main engine: answerPlain, or in word direction 2 the exercise
     * text. It is queued behind any speech already in progress.
     */
    void speakQuestion() {
        // A pending suppression is used up instead of speaking.
        if (suppressSpeech) suppressSpeech = false;
        else {
            try {
                if (speechEnabled && app.mainTtsReady) {
                    String sampleText = answerPlain;
                    if (state.mode == 4 || state.mode == 5) {
                        if (state.wordsMode == 2) sampleText = state.exercise.text;
                    }
                    sampleText = sampleText.replace(" - ", ". ");
                    sampleText = sampleText.replace(" – ", ". ");
                    // The single word "live" is sent to the engine spelled "liv".
                    if (sampleText.equals("live")) sampleText = "liv";
                    TextToSpeech ttsMain = app.getMainTts();
                    if (ttsMain != null) {
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));
                        ttsMain.speak(sampleText, TextToSpeech.QUEUE_ADD, myHashAlarm);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Speaks on the locale engine: the exercise text, or in word direction 2 answerPlain. The
     * roles are swapped relative to speakQuestion.
     */
    void speakAnswer() {
        if (suppressSpeech) suppressSpeech = false;
        else {
            try {
                // Depends on the locale engine being ready, not the main one.
                if (speechEnabled && app.localeTtsReady) {
                    String answerText = state.exercise.text;
                    if (state.mode == 4 || state.mode == 5) {
                        if (state.wordsMode == 2) answerText = answerPlain;
                    }
                    answerText = answerText.replace(" - ", ". ");
                    answerText = answerText.replace(" – ", ". ");
                    TextToSpeech ttsLocale = app.getLocaleTts(false);
                    if (ttsLocale != null) {
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));
                        ttsLocale.speak(answerText, TextToSpeech.QUEUE_ADD, myHashAlarm);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the visible sample in hands-free mode. If asked, the translation follows after a
     * pause, and then a further pause comes before the next step.
     */
    void speakSample(boolean showTranslation) {
        // Nothing is spoken when the sample block is hidden.
        if (suppressSpeech) suppressSpeech = false;
        else if (findViewById(R.id.sampleScrollView).getVisibility() == View.VISIBLE)
            try {
                if (speechEnabled && app.mainTtsReady) {
                    String sampleText = (((TextView) findViewById(R.id.sampleTextTextView)).getText()).toString();
                    String sampleTranslation = (((TextView) findViewById(R.id.sampleTranslationTextView)).getText()).toString();
                    sampleText = sampleText.replace(" - ", ". ");
                    sampleText = sampleText.replace(" – ", ". ");
                    sampleTranslation = sampleTranslation.replace(" - ", ". ");
                    sampleTranslation = sampleTranslation.replace(" – ", ". ");
                    if (!sampleText.equals("")) {
                        TextToSpeech ttsMain = app.getMainTts();
                        if (ttsMain != null) {
                            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));
                            ttsMain.speak(sampleText, TextToSpeech.QUEUE_ADD, myHashAlarm);
                        }
                        // The translation and the closing pause are skipped once the lesson is
                        // paused or finished, or when speech has been cut.
                        if (!finished && !paused && !suppressSpeech) {
                            if (showTranslation && !TextUtils.isEmpty(sampleTranslation)) {
                                TextToSpeech ttsLocale = app.getLocaleTts(false);
                                if (ttsLocale != null) {
                                    // The translation is queued only after the sample has finished
                                    // and the hands_free_sample_pause has passed.
                                    waitForSpeech(app);
                                    sleepSeconds(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                            .getInt("hands_free_sample_pause", 1));
                                    // Checks again after sleeping, because the user may have
                                    // paused or tapped meanwhile.
                                    if (finished || paused || suppressSpeech) return;
                                    HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
                                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));
                                    ttsLocale.speak(sampleTranslation, TextToSpeech.QUEUE_ADD, myHashAlarm);
                                }
                            }
                            // Holds the background task for hands_free_next_pause seconds before
                            // HandsFreeTask moves on.
                            waitForSpeech(app);
                            sleepSeconds(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                    .getInt("hands_free_next_pause", 1));
                        }
                    }
                }
            } catch (Exception e) {
            }
    }

    /**
     * Preloads the lesson's task ids in the background, reporting progress for each one, and shows
     * the first task on the UI thread when it is done.
     */
    class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PhraseDatabase database = PhraseDatabase.openNamed(activity, dbName);
            // All counters start fresh, so a reload restarts the score.
            state.taskIndex = 0;
            state.shownIndex = state.taskIndex;
            state.roundStart = 0;
            state.correctQnt = 0;
            state.errorsQnt = 0;
            state.hintsQnt = 0;
            state.lastHintIndex = 0;
            state.answersFirstPhase = state.answersFirstOption;
            state.itemsLoaded = false;
            // loadingNow makes each nextTask call below pick ids without rendering or advancing
            // taskIndex.
            state.loadingNow = true;
            if (!journalMode) {
                // Random and lesson modes fill taskCount slots by calling the picker repeatedly.
                state.items = new TaskItem[state.taskCount];
                for (int i = 0; i < state.taskCount; i++) {
                    nextTask(true);
                    // A pick with phrase id 0 ends the background work at once, before the items
                    // are marked loaded.
                    if (state.phrId == 0) return null;
                    state.items[i] = new TaskItem();
                    state.items[i].thmId = state.thmId;
                    state.items[i].rulId = state.rulId;
                    state.items[i].phrId = state.phrId;
                    // Recording each pick in last_lesson lowers its score in nextPhraseId, which
                    // makes repeats within the lesson less likely.
                    if (state.mode == 1 || state.mode == 4) {
                        ContentValues addedRule = new ContentValues();
                        addedRule.put("rul_id", state.rulId);
                        addedRule.put("phr_id", state.phrId);
                        addedRule.put("done", 0);
                        database.insertRow("last_lesson", addedRule);
                    }
                    // Advances the progress bar by one through ProgressHandler.
                    progressHandler.sendEmptyMessage(0);
                }
            } else {
                // Journal lessons read their saved tasks directly, up to 100.
                Cursor cursor = null;
                if (doneMode) cursor = database.getDoneList();
                if (journalMode) cursor = database.getSavedByJournal(jrnId);
                if (cursor != null) {
                    int i = 0;
                    // Capped at 100 entries. taskCount is then set to the number actually read.
                    state.items = new TaskItem[Math.min(cursor.getCount(), 100)];
                    if (cursor.moveToFirst()) {
                        do {
                            state.items[i] = new TaskItem();
                            // Done-mode items get theme 96, which loadTask treats like
                            // answers-first when building.
                            if (doneMode) state.items[i].thmId = 96;
                            if (journalMode) state.items[i].thmId =
                                    cursor.getInt(cursor.getColumnIndexOrThrow("thm_id"));
                            state.items[i].rulId = cursor.getInt(cursor.getColumnIndexOrThrow("rul_id"));
                            state.items[i].phrId = cursor.getInt(cursor.getColumnIndexOrThrow("phr_id"));
                            i++;
                        } while (cursor.moveToNext() && i < 100);
                    }
                    cursor.close();
                    // The loop stops at 100 rows, so taskCount never exceeds the array length.
                    state.taskCount = i;
                }
            }
            // From here on, nextTask serves the preloaded items in order.
            state.itemsLoaded = true;
            state.loadingNow = false;
            // The errors table is emptied for each new lesson.
            database.clearTable("errors");
            // Arrays.asList is backed by the array, so shuffling the list reorders state.items in
            // place.
            List<TaskItem> itemList = Arrays.asList(state.items);
            Collections.shuffle(itemList, new Random());
            // The first task is shown on the UI thread because it creates views.
            runOnUiThread(new Runnable() {
                public void run() {
                    nextTask(true);
                }
            });
            return null;
        }

        /**
         * Closes the loading dialog and, if the isOrientationChange preference allows, releases
         * the orientation lock taken in startLoading.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            if (prefs.getBoolean("isOrientationChange", true)) {
                MainActivity.unlockOrientation(activity);
            }
        }
    }

    /**
     * Weakly held like TaskMessageHandler. Each message advances the dialog bar by one.
     */
    static class ProgressHandler extends Handler {

        WeakReference<TaskActivity> activityRef;

        public ProgressHandler(TaskActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskActivity activity = activityRef.get();
            // Assumes the dialog still exists while loading runs.
            activity.progressDialog.incrementProgressBy(1);
        }
    }


    /**
     * Shows a non-cancellable progress dialog with taskCount steps and starts LoadTask.
     */
    void startLoading() {
        // Orientation is locked during loading and released in onPostExecute.
        MainActivity.lockOrientation(activity);
        progressDialog = new ProgressDialog(this, VelvaVelApplication.getProgressDialogTheme(this));
        progressDialog.setMessage(getString(R.string.i_lesson_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(state.taskCount);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The handler must exist before LoadTask starts, because loading posts to it.
        progressHandler = new ProgressHandler(this);
        new LoadTask().execute();
    }

    /**
     * Shows the answer and transcription as a hint, opening the rule screen where one applies.
     * Hints are counted at most once for each task index, so two hints on the same task add 1 to
     * hintsQnt.
     */
    void showHint() {
        // Because lastHintIndex starts at 0, a hint while taskIndex is still 0 is not counted.
        if (state.lastHintIndex != state.taskIndex) {
            state.hintsQnt++;
            state.lastHintIndex = state.taskIndex;
        }
        // Word modes, letter tasks and extended mode get only the toast. Other tasks also open
        // RuleActivity with request mode 101.
        if (state.mode != 4 && state.mode != 5 && !isSpecialId(state.rulId) &&
                !((VelvaVelApplication) getApplicationContext()).extendedMode) {
            startRuleActivity(101, PhraseDatabase.openNamed(activity, dbName)
                    .getRuleTitle(state.rulId, state.thmId));
        }
        String transcription = PhraseDatabase.openNamed(activity, dbName).getTranscription(state.phrId);
        String hint = answerPlain;
        // A transcription of "0" counts as none.
        if (transcription != null && !transcription.equals("0")) {
            hint = hint + "\n" + transcription;
        }
        Context context = activity;
        CharSequence text = hint;
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
        speakQuestion();
        // After a hint the task counts only if rateAfterHint is on.
        if (state.scorable) {
            state.scorable = prefs.getBoolean("rateAfterHint", false);
        }
    }

    /**
     * Speech cycle for one hands-free task, run in the background. The answer and the translation
     * alternate for a set number of repetitions, the sample may follow, and then the next task is
     * requested.
     */
    class HandsFreeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (!finished) {
                suppressSpeech = false;
                SharedPreferences prefs = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                // All counts and pauses come from the APP_PREF file, with defaults of 2
                // repetitions and 2 translations.
                int repeatQnt = prefs.getInt("hands_free_repeat", 2);
                int translationQnt = prefs.getInt("hands_free_repeat_translation", 2);
                // A repeat count of 0 still plays once.
                if (repeatQnt == 0) repeatQnt = 1;
                // Counts left at the limit by a finished task or by a tap, for example 1000000,
                // are reset here. Counts left mid-cycle by a pause are kept, so Play resumes where
                // the cycle stopped.
                if (speechRepeatCount >= repeatQnt) {
                    speechRepeatCount = 0;
                    translationRepeatCount = 0;
                    speakStep = 0;
                }
                // Step 0 speaks the translation, or in word direction 2 the question. Step 1
                // speaks the other after hands_free_answer_pause. The translation is spoken at
                // most translationQnt times in total, not per repetition.
                while (speechRepeatCount < repeatQnt && !paused) {
                    // speakStep lets a resumed cycle skip the utterances already given.
                    if (speakStep < 1) {
                        if (state.wordsMode != 2) {
                            if (translationRepeatCount < translationQnt) {
                                speakAnswer();
                                translationRepeatCount++;
                            }
                        } else {
                            speakQuestion();
                        }
                        speakStep++;
                    }
                    if (finished || paused) return null;
                    waitForSpeech(app);
                    if (finished || paused) return null;
                    // Each utterance is followed by a wait, and a pause or finish is checked
                    // before the next one.
                    if (speakStep < 2) {
                        if (state.wordsMode != 2) {
                            sleepSeconds(prefs.getInt("hands_free_answer_pause", 1));
                            speakQuestion();
                        } else {
                            if (translationRepeatCount < translationQnt) {
                                sleepSeconds(prefs.getInt("hands_free_answer_pause", 1));
                                speakAnswer();
                                translationRepeatCount++;
                            }
                        }
                        speakStep++;
                        if (finished || paused) return null;
                    }
                    if (finished || paused) return null;
                    waitForSpeech(app);
                    if (finished || paused) return null;
                    // One repetition is done. Its counters are updated before the next pause so a
                    // resume starts cleanly.
                    speakStep = 0;
                    speechRepeatCount++;
                    sleepSeconds(prefs.getInt("hands_free_next_pause", 1));
                    if (finished || paused) return null;
                }
                // The sample is read hands_free_sample_repeat times, with its translation only on
                // the first hands_free_sample_translation_repeat readings.
                if (prefs.getBoolean("hands_free_speak_sample", true)) {
                    int sampleRepeatQnt = prefs.getInt("hands_free_sample_repeat", 1);
                    for (int i = 0; i < sampleRepeatQnt && !paused; i++) {
                        if (finished || paused) return null;
                        // For example, 3 readings with a translation count of 1 give a translation
                        // only after the first reading.
                        boolean speakTranslation = (i < prefs.getInt("hands_free_sample_translation_repeat", 1));
                        speakSample(speakTranslation);
                        waitForSpeech(app);
                        if (finished || paused) return null;
                    }
                }
                // A pause stops the lesson here. Play later sends the message instead.
                if (!paused) messageHandler.sendEmptyMessage(0);
            }
            return null;
        }
    }

    /**
     * Renders the current ids. When build is set, a new TaskBuilder is made first. changeOrder
     * forces question-first display whatever the round's phase.
     */
    void loadTask(boolean build, boolean changeOrder) {
        boolean answersFirst;
        // resetAndShowTask passes true here, which is how the second showing of a word task asks
        // the question normally.
        if (changeOrder) {
            answersFirst = false;
        } else {
            answersFirst = state.answersFirstPhase;
        }
        if (build) {
            // The seed is derived from the ids, so rebuilding the same task at the same stage
            // repeats the choice order unless seed changes it. For example, rule 3, phrase 7,
            // index 1 and stage 1 give sin(1011) times 1000000 times seed.
            state.exercise = new TaskBuilder(
                    PhraseDatabase.openNamed(activity, dbName),
                    state.thmId,
                    state.rulId,
                    state.phrId,
                    getResources().getString(R.string.i_choose_variant),
                    (state.mode == 4 || state.mode == 5),
                    state.wordsMode,
                    answersFirst || state.thmId == 96,
                    MainActivity.dbOpened && (state.mode == 1 || state.mode == 2),
                    Math.abs(Math.round(Math.sin(state.rulId + state.phrId + state.taskIndex * 1000 + state.stage) * 1000000 * state.seed)));
        }
        // Without an exercise, nothing is rendered.
        if (state.exercise != null) {
            buildQuestion(isSpecialId(state.rulId));
            showTask(state.exercise, answersFirst);
            // Marks the first round as started at the start of a lesson, except in modes 2 and 5
            // when the lesson is not being repeated.
            if (state.taskIndex == 0 && !state.firstRoundDone
                    && (getIntent().getBooleanExtra("repeat_lesson", false) ||
                    (state.mode != 2 && state.mode != 5)))
                state.firstRoundDone = true;
        }
    }

    /**
     * Builds three strings from the exercise chunks. questionText has the blanks, answerHtml has
     * the blanks filled in green, and answerPlain has that answer without markup.
     */
    void buildQuestion(boolean isTest) {
        questionText = "";
        answerHtml = "";
        answerPlain = "";
        for (int i = 0; i < state.exercise.chunks.length; i++) {
            String chunk = state.exercise.chunks[i].text;
            String placeholder = chunk;
            // Selected chunks become blanks: one ___ in choice tasks, or in letter tasks one
            // underscore per character with spaces kept, so "ice cream" becomes "___ _____".
            if (state.exercise.chunks[i].selected == 1) {
                if (!isTest) {
                    questionText = questionText + " ___ ";
                } else {
                    // Every character except a space becomes an underscore.
                    placeholder = placeholder.replaceAll("[^ ]", String.valueOf('_'));
                    questionText = questionText + " " + placeholder + " ";
                }
                // The answer shows the chunk in green, trimmed and padded with spaces.
                answerHtml = answerHtml + " " + "<font color=#009900>" + chunk.trim() + "</font>" + " ";
            } else {
                questionText = questionText + placeholder;
                answerHtml = answerHtml + placeholder;
            }
            // Word tasks never show a question line, and this clears it on each pass.
            if (state.mode == 4 || state.mode == 5) {
                questionText = "";
            }
        }
        // The description is usually the exercise text. Only extended mode, with the database not
        // opened and outside the word modes, shows the theme title instead.
        if (MainActivity.dbOpened || !((VelvaVelApplication)
                getApplicationContext()).extendedMode || state.mode == 4 || state.mode == 5) {
            topicText = state.exercise.text;
        } else topicText = PhraseDatabase.openNamed(activity, dbName)
                .getStringById(PhraseDatabase.openNamed(activity, dbName).themesTable, "title", state.thmId);
        questionText = questionText.replace("  ", " ").trim(); //replace double-spaces
        answerHtml = answerHtml.replace("  ", " ").replace(" .", ".").replace(" ,", ",").replace(" !", "!").replace(" ?", "?")
                .trim();

        //HINT FRAGMENT REPLACEMENT ROUTINES
        int begin;
        // Each span marked with asterisks is removed from the question and the answer, and its
        // content replaces the first % in the description. For example, "I *be* am" with the
        // description "Use % form" gives "Use be form".
        do {
            begin = answerHtml.indexOf('*');
            if (begin >= 0) {
                int end = answerHtml.indexOf('*', begin + 1);
                String hint = answerHtml.substring(begin + 1, end);

                questionText = questionText.replace("*" + hint + "*", "");
                answerHtml = answerHtml.replace("*" + hint + "*", "");
                // replaceFirst reads the hint as a regex replacement string, so a "$" or "\" in it
                // is treated as a special character.
                topicText = topicText.replaceFirst("%", hint) ;
            }
        } while (begin != -1);
        //END OF HINT FRAGMENT ROUTINES

        answerPlain = answerHtml.replace("<font color=#009900>", "").replace("</font>", "");
        // The unfilled snapshot used by the delete and hint keys.
        questionTextPlain = questionText;
    }

    /**
     * Shows the current exercise again question-first and sets whether it will be scored. Any
     * failure tells the user to restart and closes the screen.
     */
    void resetAndShowTask(boolean build, boolean scorable) {
        try {
            // Multi-blank answers are cleared so the redisplay starts with empty blanks.
            if (state.exercise.multi == 1) {
                for (int i = 0; i < state.exercise.chunks.length; i++) {
                    if (state.exercise.chunks[i].selected == 1)
                        state.exercise.chunks[i].typed = "";
                }
            }
            loadTask(build, true);
            // Applied after the redisplay, so the new value holds for the next answer.
            state.scorable = scorable;
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, R.string.i_lesson_restart_need, Toast.LENGTH_LONG).show();
                }
            });
            DebugLog.log(this, "CaughtException", "CaughtException2");
            finish();
        }
    }

    /**
     * Advances the lesson. With preloaded items it reads the next slot, shows it, and moves
     * taskIndex according to the answers-first rounds. Otherwise it increments taskIndex and picks
     * a new rule and phrase from the database, with a fallback through the parts table, and ends
     * the lesson once the count is passed.
     */
    void nextTask(boolean wasAnswered) {
        PhraseDatabase database = PhraseDatabase.openNamed(activity, dbName);
        // Preloaded path. LoadTask sets itemsLoaded and clears loadingNow.
        if (state.itemsLoaded && !state.loadingNow) {
            MainActivity.checkInternetAccess(this, database.dataVersion);
            // Once taskIndex reaches taskCount, the next call ends the lesson.
            if (state.taskIndex < state.taskCount) {
                try {
                    state.thmId = state.items[state.taskIndex].thmId;
                    state.rulId = state.items[state.taskIndex].rulId;
                    state.phrId = state.items[state.taskIndex].phrId;
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.i_lesson_restart_need, Toast.LENGTH_LONG).show();
                        }
                    });
                    DebugLog.log(this, "CaughtException", "nextTask");
                    finish();
                    return;
                }
                // The phase is copied before any advance, so the displayed task uses the phase it
                // belongs to.
                state.answersFirstNow = state.answersFirstPhase;
                state.shownIndex = state.taskIndex;
                // In word modes with answers-first, a task left at stage 2 is shown again
                // question-first and returned to stage 1 before the index moves.
                if (state.answersFirstOption && state.stage != 1) {
                    resetAndShowTask(true, true);
                    state.stage = 1;
                } else {
                    // Word tasks move to stage 2 after their first showing.
                    loadTask(true, false);
                    if (state.mode == 4 || state.mode == 5) {
                        state.stage = 2;
                    }
                }
                // In word modes during an answers-first phase, each item is thus shown twice,
                // answer first and then question first, before taskIndex advances.
                if (!state.answersFirstPhase || state.stage == 1) {
                    if (!(state.answersFirstOption && (state.taskIndex >= state.roundStart + state.tasksPerRound - 1 ||
                            state.taskIndex == state.taskCount - 1))) {
                        state.taskIndex++;
                    } else { //round end
                        // Round example: with 5 tasks per round, tasks 0 to 4 are shown
                        // answers-first, then the index returns to 0 and they are shown again as
                        // questions. After 4 the index goes to 5, the next round starts there, and
                        // the phase flips back.
                        if (state.answersFirstPhase) {
                            state.taskIndex = state.roundStart;
                        } else {
                            state.taskIndex++;
                            state.roundStart = state.taskIndex;
                            state.stage = 1;
                        }
                        state.answersFirstPhase = !state.answersFirstPhase;
                    }
                }
            } else { //lesson end
                // The end of the preloaded list ends the lesson.
                finishLesson();
            }
        } else {
            // During preloading the index is left alone, because LoadTask numbers the slots
            // itself.
            if (!state.loadingNow) {
                state.taskIndex++;
            }
            // For example, with taskCount 50 the 51st call finds taskIndex 51 and finishes. Mode 3
            // has no end here.
            if (state.mode != 3 && state.taskIndex > state.taskCount) {//lesson end
                finishLesson();
            } else {
                // Each pass through this loop ends in a break or a return.
                boolean taskNotCreated = true;
                while (taskNotCreated) {
                    try {
                        long thiThmId = 0;
                        long thiRulId = 0;
                        // A fresh rule is chosen only after an answer. Otherwise the current rule
                        // is kept.
                        if (MainActivity.workbookRuleId == 0) {              //lesson mode
                            if (wasAnswered) {
                                thiThmId = 0;
                                // Free practice in mode 4 first picks a theme, so the rule comes
                                // from that theme.
                                if ((state.mode == 4 && !selectedMode && !mistakesMode &&
                                        !doneMode && MainActivity.workbookRuleId == 0)) {
                                    thiThmId = nextThemeId();
                                }
                                thiRulId = nextRuleId(state.rulId, selectedMode, mistakesMode, doneMode, intervalMode, thiThmId);
                                // Clearing the exercise outside preloading makes loadTask build a
                                // new one.
                                if (!state.loadingNow) state.exercise = null;
                            } else {
                                // Reuses the current rule and phrase, for example after Play.
                                thiRulId = state.rulId;
                            }
                        } else {                                          //workbook mode
                            thiRulId = MainActivity.workbookRuleId;
                        }
                        // No rule available, for example an empty selection list. The user is told
                        // and the screen closes.
                        if (thiRulId == 0) { // handle empty selection table
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, R.string.i_no_selected_themes, Toast.LENGTH_LONG).show();
                                }
                            });
                            state.rulId = 0;
                            state.thmId = 0;
                            state.phrId = 0;
                            finish();
                            return;
                        }
                        // The theme is read from the rules table, then a phrase is picked within
                        // it.
                        if (wasAnswered) {
                            state.thmId = Long.valueOf(database.getStringWhereEquals("rules", "thm_id", "_id", Long
                                    .toString(thiRulId))); // fetch thmId
                            state.phrId = nextPhraseId(state.thmId, thiRulId, state.phrId, selectedMode, mistakesMode, doneMode, intervalMode);
                        }
                        // If the phrase is not part of the chosen rule, its own rule in that theme
                        // is used.
                        if (state.mode != 3) {
                            if (MainActivity.workbookRuleId == 0) {
                                // hasPart checks that the rule and phrase belong together in the
                                // parts data.
                                if (database.hasPart(thiRulId, state.phrId)) {
                                    state.rulId = thiRulId;
                                } else {
                                    state.rulId = database.getRuleId(state.thmId, state.phrId);
                                }
                            } else {
                                state.rulId = MainActivity.workbookRuleId;
                            }
                        } else {
                            state.rulId = thiRulId;
                        }
                        // Success needs both ids positive. During preloading the ids are only
                        // recorded, not rendered.
                        if (state.phrId > 0 && state.rulId > 0) {
                            if (!state.loadingNow) loadTask(wasAnswered, false);
                            taskNotCreated = false;
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("CATALYST", e.toString());
                    }
                    // Second attempt, also reached after an exception: the theme and rule are
                    // taken from the parts table for the current phrase.
                    if (taskNotCreated) {
                        // Outside the word modes the row with the lowest part id for the phrase is
                        // used. Word modes match on the phrase id directly.
                        if (state.mode != 4 && state.mode != 5) {
                            long minPartId = database.getMinPartId(state.phrId);
                            state.thmId = Long.parseLong(database.getStringById("parts", "thm_id", minPartId));
                            state.rulId = Long.parseLong(database.getStringById("parts", "rul_id", minPartId));
                        } else {
                            state.thmId = Long.parseLong(database
                                    .getStringWhereEquals("parts", "thm_id", "phr_id", String.valueOf(state.phrId)));
                            state.rulId = Long.parseLong(database
                                    .getStringWhereEquals("parts", "rul_id", "phr_id", String.valueOf(state.phrId)));
                        }
                        if (state.phrId > 0 && state.rulId > 0) {
                            if (!state.loadingNow) loadTask(wasAnswered, false);
                            DebugLog.log(this, "Error", "Second attempt successful");
                            taskNotCreated = false;
                            break;
                        }
                    }
                    // Both attempts failed, so the ids are logged, the user is told, and the
                    // screen closes.
                    if (taskNotCreated) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, R.string.i_no_selected_themes, Toast.LENGTH_LONG).show();
                            }
                        });
                        DebugLog.log(this, "Error", "Second attempt taskNotCreated" +
                                "_thmId=" + state.thmId + "rulId=" + state.rulId + "phrId=" + state.phrId);
                        Log.e("CATALYST", "thmId = " + state.thmId);
                        Log.e("CATALYST", "rulId = " + state.rulId);
                        Log.e("CATALYST", "phrId = " + state.phrId);
                        finish();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Picks a theme for word practice by the highest rollRandomScore over all themes returned by
     * the query, with no early stop. In modes 2 and 5 it returns the theme of the current cursor
     * row, and it returns 0 when there is none.
     */
    long nextThemeId() {
        long thmId = 0;
        switch (state.mode) {
            case 1:
            case 4: {
                Cursor cursor = PhraseDatabase.openNamed(activity, dbName).getWordsThemeIds(intervalMode);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        thmId = 0;
                    } else {
                        long currentId;
                        long thatId;
                        long currNum;
                        long maxNum;
                        thatId = 0;
                        maxNum = -100;
                        do {
                            // Every theme is scored. The highest wins, and the first row seen wins
                            // a tie.
                            currentId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            currNum = PhraseDatabase.openNamed(activity, dbName)
                                    .rollRandomScore(currentId, 0, 0, false);
                            if (currNum > maxNum) {
                                maxNum = currNum;
                                thatId = currentId;
                            }
                        } while (cursor.moveToNext());
                        thmId = thatId;
                    }
                    cursor.close();
                }
                break;
            }
            // These modes read the current row without advancing.
            case 2:
            case 5:
                //lesson mode: theme of the current cursor row
                if (!cursor.isAfterLast()) {
                    thmId = cursor.getLong(cursor.getColumnIndexOrThrow("thm_id"));
                }
                break;
        }
        return thmId;
    }

    /**
     * Exactly one of the two speech buttons is visible, the one matching speechEnabled.
     */
    void updateSpeechButtons() {
        if (speechEnabled) {
            ((ImageButton) findViewById(R.id.btSpeechOn)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btSpeechOff)).setVisibility(View.GONE);
        } else {
            ((ImageButton) findViewById(R.id.btSpeechOn)).setVisibility(View.GONE);
            ((ImageButton) findViewById(R.id.btSpeechOff)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request 1 is the rule window, whose result code decides the next step. Request 2 is handled
     * only when a particular stored preference value is present.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // rule window
                switch (resultCode) {
                    // Returned after a hint: the same task is shown again and will not be scored.
                    case 101:
                        resetAndShowTask(false, false);
                        break;
                    // Returned after a wrong answer: moves on to the next task.
                    case 102:
                        activity.nextTask(true);
                        break;
                    // Finishing is deferred to onResume through finishRequested.
                    case 103:
                        if (state.mode == 3) state.finishRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            // When the default preference "mode" holds "153", the default themes are selected and
            // speech is switched on.
            case 2:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                if (sp.getString("mode", "").equals("153")) {
                    PhraseDatabase.openNamed(activity, dbName).selectDefaultThemes();
                    SharedPreferences prefs = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("speech_enabled", true);
                    editor.commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaving a lesson asks for confirmation only after more than one task. Mode 3 closes without
     * asking.
     */
    @Override
    public void onBackPressed() {
        if (state.mode != 3) {
            // taskIndex is already past the task on screen, so a value above 1 means at least the
            // second task is showing.
            if (state.taskIndex > 1) {
                // Hands-free speech is paused while the dialog is open.
                pauseHandsFree();
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        VelvaVelApplication.getDialogTheme(this)))
                        .setTitle(R.string.i_cancel_lesson_q)
                        .setPositiveButton(R.string.i_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishLesson();
                            }
                        })
                        .setNegativeButton(R.string.i_no, null).create().show();
            } else {
                finishLesson();
            }
        } else {
            finish();
        }
    }

    /**
     * Positive button of the word-direction dialog. It swaps the direction, saves it, and moves on
     * unless hands-free mode is on.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any value other than 1 becomes 1.
        if (state.wordsMode == 1) state.wordsMode = 2;
        else state.wordsMode = 1;
        SharedPreferences p = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("words_mode", state.wordsMode);
        editor.commit();
        // Hands-free mode applies the new direction when its cycle advances.
        if (!state.handsFree) messageHandler.sendEmptyMessage(0);
    }

    /**
     * Ends the lesson. A normal lesson returns its counts and mode to the caller. A hands-free
     * lesson stops its background loop and removes the notification.
     */
    void finishLesson() {
        if (!state.handsFree) {
            // Blocks until speech ends so the last utterance is not cut off.
            waitForSpeech(app);
            Intent result = new Intent();
            result.putExtra("correctQnt", state.correctQnt);
            result.putExtra("errorsQnt", state.errorsQnt);
            result.putExtra("hintsQnt", state.hintsQnt);
            result.putExtra("mode", state.mode);
            setResult(RESULT_OK, result);
        } else {
            // Setting finished makes HandsFreeTask and waitForSpeech return.
            finished = true;
            cancelNotification();
        }
        finish();
    }

    /**
     * Home and Help are handled here. Everything else goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            default:
                result = super.onOptionsItemSelected(item);
                break;
            // The up arrow goes through the same confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.miHelp:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("mode", "TASK");
                startActivity(intent);
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Checks the finish request set when RuleActivity returned 103 in mode 3.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Finishing here happens after the rule screen has closed.
        if (state.finishRequested) finish();
    }
}

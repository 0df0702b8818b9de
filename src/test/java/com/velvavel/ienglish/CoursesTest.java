/*
 * Drives the app's screens under Robolectric the way a user would: it starts the launcher
 * activity, clicks a course, ticks themes, runs lessons by answering their tasks, and checks what
 * lands in the screens, the preferences and the course databases. Robolectric does not pass
 * results between activities, so every finished screen's result code and data are handed back to
 * its caller with receiveResult. The helpers chain openCourse, then startLesson, then runLesson,
 * which calls answer. Meanwhile started and open pop intents off the shadow's queue and build the
 * next screen from the very intent that was started. Shared state is the default preferences set
 * in setUp, the database helpers reached through db and count, and ruleIntent, which answer
 * overwrites on every wrong answer.
 */
package com.velvavel.ienglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Courses, lessons and the dictionary screen, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
	/**
	 * The Robolectric application, cast to VelvaVelApplication wherever its database helpers or
	 * its speech flag are needed; it is fetched again before each test.
	 */
	private Application app;
	/**
	 * Default shared preferences; tests also write dictionary settings here, while lesson and
	 * hands-free settings are read from the separate "APP_PREF" file.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before every test; commit writes synchronously, so the values are stored before any
	 * activity built afterwards reads them. A lessonTasksQnt of 3 is why lessons below show "№1/3"
	 * and report errors plus correct answers that add up to three.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// No server is needed here: the settings point the app at a closed local port.
		prefs.edit().putString("mainServerUrl", "http://127.0.0.1:9/main").putString("altServerUrl", "http://127.0.0.1:9/alt")
			.putString("parallelBooksUrl", "http://127.0.0.1:9/books").putString("lessonTasksQnt", "3").commit();
	}

	// ---- the user's way through the screens

	private MainActivity startMain() {
		// The launcher intent copies a home-screen start; setup() then takes the activity through
		// create, start and resume.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Drops whatever MainActivity starts by itself while being set up, so that later lookups
		// see only screens started by the test's own clicks.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** The latest started intent of this screen, or null; intents started after it are dropped. */
	private Intent started(Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the newest intent on each call, so the loop walks from
		// newest to oldest. It returns the first match, which leaves older intents queued. If
		// nothing matches, the whole queue is emptied and null comes back.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
		return null;
	}

	/**
	 * Fails with the screen's simple name when no intent for it was started. Otherwise it builds
	 * the screen from that same intent, so the extras the caller set reach it.
	 */
	private <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = started(from, screen);
		assertNotNull(screen.getSimpleName() + " not started", intent);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks the course in the main list (1 grammar, 2 words, 3 my words). */
	private CourseActivity openCourse(long courseId) {
		// A fresh MainActivity is built on every call, so the course list reflects database
		// changes a test made just before, such as an added selected theme.
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.lvCourses);
		// Rows are matched by adapter item id, not by position, and every row with that id is
		// clicked. If none matches, the open call below fails with "CourseActivity not started".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == courseId) shadowOf(list).performItemClick(i);
		return open(main, CourseActivity.class);
	}

	/**
	 * Polls up to 300 times with a 20 ms sleep, about six seconds in all, and runs queued
	 * main-looper tasks on each round so that work posted back from other threads can land. A last
	 * idle runs before the final check, and the assertion fails the test if the condition never
	 * held.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Moves the paused main looper's clock forward by the given milliseconds so delayed posts due
	 * within that time run now.
	 */
	private void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The theme row's checkbox as the list draws it. */
	private CheckBox themeBox(CourseActivity course, int listId, String code) {
		// getView is given no view to reuse, so each call inflates a new row; the returned box is
		// not the one on screen, but clicking it still runs the listener the adapter set on it.
		// Every adapter item must be a Theme, or the cast throws.
		ListView list = (ListView) course.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((Theme) adapter.getItem(i)).type.equals(code))
				return (CheckBox) adapter.getView(i, null, list).findViewById(R.id.cbTheme);
		throw new AssertionError("no theme " + code);
	}

	private int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * The lesson counts as ready once questionText is no longer null. Until then the task has
	 * nothing to answer, so the wait keeps later helpers from reading an empty task.
	 */
	private TaskActivity startLesson(CourseActivity course, int buttonId) throws InterruptedException {
		course.findViewById(buttonId).performClick();
		TaskActivity task = open(course, TaskActivity.class);
		waitFor(() -> task.questionText != null);
		return task;
	}

	private boolean isKeyboardTask(TaskActivity task) {
		// Keyboard tasks are told apart from choice tasks only by whether the keyboard's scroll
		// view is visible.
		return visibility(task, R.id.keyboardScrollView) == View.VISIBLE;
	}

	/** Types the missing letters of a keyboard task on its keys, or a wrong letter in each. */
	private void typeAnswer(TaskActivity task, boolean right) {
		// Each '_' in the plain question marks a missing letter, and the letter at the same index
		// of answerPlain is typed, so both strings must line up character for character. For "They
		// ___ friends." against "They are friends." the keys a, r and e are pressed.
		for (int i = 0; i < task.questionTextPlain.length(); i++) {
			if (task.questionTextPlain.charAt(i) != '_') continue;
			String letter = task.answerPlain.substring(i, i + 1);
			// For a wrong answer it types the first key's letter, unless that letter is the right
			// one, in which case it types the second key's. With key 0 showing "a" and "a"
			// expected, key 1 is pressed instead.
			if (!right) letter = key(task, key(task, 0).equals(letter) ? 1 : 0);
			pressKey(task, letter);
		}
	}

	private String key(TaskActivity task, int index) {
		// Keys are the grid's children in order and each must be a TextView, or the casts fail.
		return ((TextView) ((GridLayout) task.findViewById(R.id.keyboardGrid)).getChildAt(index)).getText().toString();
	}

	private void pressKey(TaskActivity task, String letter) {
		// Clicks the first key whose text equals the letter exactly, so case matters; a letter
		// missing from the keyboard fails the test.
		GridLayout keys = (GridLayout) task.findViewById(R.id.keyboardGrid);
		for (int k = 0; k < keys.getChildCount(); k++)
			if (((TextView) keys.getChildAt(k)).getText().toString().equals(letter)) {
				keys.getChildAt(k).performClick();
				return;
			}
		throw new AssertionError("no key " + letter);
	}

	/** A wrong choice of a choice task. */
	private View wrongButton(TaskActivity task) {
		// Any child of the choice layout except correctButton will do; the comparison is by
		// identity, not by text.
		LinearLayout alts = (LinearLayout) task.findViewById(R.id.altsLayout);
		for (int i = 0; i < alts.getChildCount(); i++)
			if (alts.getChildAt(i) != task.correctButton) return alts.getChildAt(i);
		throw new AssertionError("no wrong choice");
	}

	/** The rule screen's intent of the last wrong answer. */
	private Intent ruleIntent;

	/** Answers the shown task; a wrong answer opens the rule screen, whose "next" is pressed. */
	private void answer(TaskActivity task, boolean right) {
		// Both kinds of task go through the same path, and only the way the answer is entered
		// differs.
		if (isKeyboardTask(task)) typeAnswer(task, right);
		else {
			View choice = task.correctButton;
			(right ? choice : wrongButton(task)).performClick();
		}
		if (!right) {
			// A wrong answer must start the rule screen at once; the newest started intent is
			// popped and must name RuleActivity. It is kept in ruleIntent for the test to read
			// afterwards.
			ruleIntent = shadowOf(task).getNextStartedActivity();
			assertEquals(RuleActivity.class.getName(), ruleIntent.getComponent().getClassName());
			// The rule screen is built from the popped intent and its "next" button is pressed.
			// Its result code is then handed back to the task as the answer to ruleIntent, because
			// the task learns what the user chose only through that result.
			RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, ruleIntent).setup().get();
			rule.findViewById(R.id.ruleNextButton).performClick();
			shadowOf(task).receiveResult(ruleIntent, shadowOf(rule).getResultCode(), null);
		} else {
			// After a right answer, the clock moves on 600 ms so that work the task posted with a
			// delay of up to that long runs before the next answer.
			later(600);
		}
	}

	/** Runs a whole lesson (the first answer wrong when asked) and hands its result to the course. */
	private void runLesson(CourseActivity course, TaskActivity task, boolean firstWrong) {
		// The course's intent started for result is read first, because receiveResult later uses
		// it to find the request the result belongs to.
		Intent taskIntent = shadowOf(course).getNextStartedActivityForResult().intent;
		// Only the first answer is wrong when firstWrong is set, and all the others are right. The
		// cap of 30 answers stops a lesson that never ends; the assertion after it catches that
		// case.
		for (int i = 0; i < 30 && !task.isFinishing(); i++) answer(task, !(firstWrong && i == 0));
		assertTrue(task.isFinishing());
		// Hands the task's result code and data to the course as if the task had returned
		// normally, which makes the course start the results screen.
		shadowOf(course).receiveResult(taskIntent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
	}

	private PhraseDatabase db(String name) {
		// Gets the named database's helper through the application, so tests read and write the
		// same files the screens use.
		return ((VelvaVelApplication) app).getHelperByName(app, name);
	}

	private int count(String dbName, String table, String where) {
		// Counts the rows of one table in the named database, passing the where clause on
		// unchanged.
		return db(dbName).countRows(table, where);
	}

	private void clickDialogButton(int which) {
		// The latest dialog must be an AlertDialog. The looper is idled after the click so that
		// work the button posts has run before the test checks its effects.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Opening a course picks its database and its tabs from what the course holds, and an almost
	 * empty course goes to its own screen instead.
	 */
	@Test
	public void openCourseShowsItsThemesOrTheEmptyWordsScreen() {
		CourseActivity grammar = openCourse(1);
		assertEquals("grammar.db", grammar.dbName);
		assertTrue(grammar.hasGramma && !grammar.hasWords);
		ListAdapter themes = ((ListView) grammar.findViewById(R.id.lvGrammatics)).getAdapter();
		// three grammar themes plus the MISTAKES and DONE themes the screen adds
		assertEquals(5, themes.getCount());
		assertEquals(View.VISIBLE, visibility(grammar, R.id.startLearningButton));

		// The words course has only word themes; with its own themes plus any special ones, the
		// list holds at least five rows.
		CourseActivity words = openCourse(2);
		assertTrue(words.hasWords && !words.hasGramma);
		assertTrue(((ListView) words.findViewById(R.id.lvWords)).getAdapter().getCount() >= 5);

		// "my words" ships empty: fewer than 3 words
		MainActivity main = startMain();
		// The click loop is written out here instead of calling openCourse, because open would
		// require CourseActivity and this course starts EmptyWordsActivity instead.
		ListView list = (ListView) main.findViewById(R.id.lvCourses);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == 3) shadowOf(list).performItemClick(i);
		assertNotNull(started(main, EmptyWordsActivity.class));

		// with grammar and words themes both tabs show; the testing button names the tab's exercises
		db("grammar.db").addSelectedTheme(app, 11, 1, "WORDS-SELECTED");
		// The selected-words theme just added to grammar.db gives the grammar course word themes
		// too, so both tabs are built.
		CourseActivity both = openCourse(1);
		TextView testing = (TextView) both.findViewById(R.id.startTestingButton);
		android.widget.TabHost tabs = (android.widget.TabHost) both.findViewById(android.R.id.tabhost);
		// Switching tabs rewrites the text of the same testing button. The checks require the
		// exercises label for each tab and rule out the plain tab title.
		tabs.setCurrentTabByTag("WORDS");
		assertEquals(both.getString(R.string.i_words_exercises), testing.getText().toString());
		assertFalse(testing.getText().toString().equals(both.getString(R.string.i_words)));
		tabs.setCurrentTabByTag("GRAMMA");
		assertEquals(both.getString(R.string.i_gramma_exercises), testing.getText().toString());
		assertFalse(testing.getText().toString().equals(both.getString(R.string.i_grammatics)));
	}

	/**
	 * Each special theme box switches the course into one mode, clearing the mode before it and
	 * setting which buttons show. A closed theme's row starts the purchase screen.
	 */
	@Test
	public void specialModesSwitchTheButtonsAndAClosedThemeOpensBuy() throws Exception {
		// a word marked in a lesson makes the WORDS-SELECTED theme; its mode adds the list
		db("words.db").addSelectedTheme(app, 101, 2, "WORDS-SELECTED");
		CourseActivity course = openCourse(2);
		themeBox(course, R.id.lvWords, "WORDS-SELECTED").performClick();
		// As the checks that follow show, ticking one mode's box turns off the mode that was on
		// before.
		assertTrue(course.selectedMode);
		assertEquals(View.VISIBLE, visibility(course, R.id.listButton));
		assertEquals(View.VISIBLE, visibility(course, R.id.startLearningButton));
		themeBox(course, R.id.lvWords, "MISTAKES").performClick();
		assertTrue(course.mistakesMode && !course.selectedMode);
		assertEquals(View.GONE, visibility(course, R.id.listButton));
		// the interval mode shows its range fields in the row
		themeBox(course, R.id.lvWords, "WORDS-INTERVAL").performClick();
		assertTrue(course.intervalMode && !course.mistakesMode);
		// The row returned by getView is not attached to a window, so getRootView of its box is
		// the row itself, and the range fields can be found in it.
		View row = themeBox(course, R.id.lvWords, "WORDS-INTERVAL").getRootView();
		assertEquals(View.VISIBLE, row.findViewById(R.id.intervalFromEditText).getVisibility());
		// the interval row's view, recycled for another row, hides the range fields
		ListView themes = (ListView) course.findViewById(R.id.lvWords);
		// Stays 0 if no MISTAKES row exists; when several exist, the last one wins.
		int mistakesPos = 0;
		for (int i = 0; i < themes.getAdapter().getCount(); i++)
			if (((Theme) themes.getAdapter().getItem(i)).type.equals("MISTAKES")) mistakesPos = i;
		// Handing the interval row to getView as the view to reuse makes the adapter redraw it as
		// the MISTAKES row. The range fields must then be hidden again.
		View recycled = themes.getAdapter().getView(mistakesPos, themeBox(course, R.id.lvWords, "WORDS-INTERVAL").getRootView(), themes);
		assertEquals(View.GONE, recycled.findViewById(R.id.intervalFromEditText).getVisibility());
		// an interval lesson asks only the words numbered in the range
		((EditText) row.findViewById(R.id.intervalFromEditText)).setText("5");
		((EditText) row.findViewById(R.id.intervalToEditText)).setText("8");
		// The range 5 to 8 typed into the row's fields is read when the lesson starts.
		TaskActivity interval = startLesson(course, R.id.startLearningButton);
		java.util.Set<String> asked = new java.util.TreeSet<>();
		// Collects the trimmed answer of every task shown, up to 30 tasks or until the lesson
		// finishes.
		for (int i = 0; i < 30 && !interval.isFinishing(); i++) {
			asked.add(interval.answerPlain.trim());
			answer(interval, true);
		}
		assertFalse(asked.isEmpty());
		// Uses containsAll, so each asked word must be one of the four expected for numbers 5 to
		// 8, but not all four need to be asked.
		assertTrue(asked.toString(), java.util.Arrays.asList("cat", "dog", "horse", "bird").containsAll(asked));

		// The word-list mode leaves only the list button, because learning, testing and hands-free
		// are all hidden.
		themeBox(course, R.id.lvWords, "WORDS-LIST").performClick();
		assertTrue(course.wordsListMode && !course.intervalMode);
		assertEquals(View.VISIBLE, visibility(course, R.id.listButton));
		assertEquals(View.GONE, visibility(course, R.id.startLearningButton));
		assertEquals(View.GONE, visibility(course, R.id.startTestingButton));
		assertEquals(View.GONE, visibility(course, R.id.handsFreeButton));

		// DONE replaces WORDS-LIST: data version 21 offers only "repeat done" and the list
		themeBox(course, R.id.lvWords, "DONE").performClick();
		// prevWordsListMode records that list mode was on before DONE replaced it.
		assertTrue(course.doneMode && !course.wordsListMode && course.prevWordsListMode);
		assertEquals(View.VISIBLE, visibility(course, R.id.startTestingButton));
		assertEquals(course.getString(R.string.i_repeat_done),
			((TextView) course.findViewById(R.id.startTestingButton)).getText().toString());
		assertEquals(View.GONE, visibility(course, R.id.handsFreeButton));

		// A second click unticks DONE. The lesson buttons come back and list mode is not restored,
		// as the hidden list button shows.
		themeBox(course, R.id.lvWords, "DONE").performClick();
		assertFalse(course.doneMode);
		assertEquals(View.VISIBLE, visibility(course, R.id.startLearningButton));
		assertEquals(View.VISIBLE, visibility(course, R.id.handsFreeButton));
		assertEquals(View.GONE, visibility(course, R.id.listButton));

		// the closed theme WORDS3 (_id 103) shows a button that offers it for purchase
		ListView list = (ListView) course.findViewById(R.id.lvWords);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Theme) list.getAdapter().getItem(i)).type.equals("WORDS3"))
				list.getAdapter().getView(i, null, list).findViewById(R.id.btCallLoading).performClick();
		Intent buy = started(course, BuyActivity.class);
		// Both extras default to values that fail the checks, so a missing extra fails the test.
		assertEquals(103L, buy.getLongExtra("thmId", 0));
		assertEquals("words.db", buy.getStringExtra("dbName"));
	}

	/**
	 * A lesson started from the testing button with the first answer wrong records one mistake and
	 * ends in results. The task builder gives each part of a phrase its own choices.
	 */
	@Test
	public void grammarLessonAnswersRightAndWrongAndEndsInResults() throws Exception {
		CourseActivity course = openCourse(1);
		TaskActivity task = startLesson(course, R.id.startTestingButton);
		// substring(0, 6) takes the six-character counter prefix: task 1 of 3, where three is
		// lessonTasksQnt from setUp.
		assertEquals("№1/3: ", ((TextView) task.findViewById(R.id.tvTaskDesc)).getText().toString().substring(0, 6));
		runLesson(course, task, true);
		// One wrong answer and two right ones make up the three tasks.
		assertEquals(1, shadowOf(task).getResultIntent().getIntExtra("errorsQnt", 0));
		assertEquals(2, shadowOf(task).getResultIntent().getIntExtra("correctQnt", 0));
		// The single wrong answer left exactly one row in the mistakes table.
		assertEquals(1, count("grammar.db", "mistakes", ""));
		// a grammar phrase has no word sample
		assertEquals("", ruleIntent.getStringExtra("sampleText"));
		// in learning mode a phrase with three parts of the asked rule gets three distractors for each
		PhraseDatabase grammar = db("grammar.db");
		// Phrase 901 is written straight into the grammar tables with three gaps. Parts 9011 to
		// 9013 each get four alternatives, and only the "are" alternative is marked with sign 1.
		grammar.db.execSQL("insert into phrases values (901, ?, 0)", new Object[] {"Мы ... дома, вы ... тут, они ... там"});
		for (int part = 1; part <= 3; part++) {
			grammar.db.execSQL("insert into parts values (?, 901, 1, 11, ?)", new Object[] {9010 + part, part});
			for (String alt : new String[] {"are", "am", "is", "be"})
				grammar.db.execSQL("insert into alts (prt_id, sign, text) values (?, ?, ?)", new Object[] {9010 + part, alt.equals("are") ? 1 : 0, alt});
		}
		// Traced: 3 parts, each with 1 right and 3 wrong alternatives, give 3 × 4 = 12 fragments.
		assertEquals(12, new TaskBuilder(grammar, 1, 11, 901, "", true, 1, false, false, 0).fragments.length);

		// The course started the results screen when it received the lesson's result; the intent
		// carries the lesson's error count and mode.
		Intent results = started(course, ResultsActivity.class);
		assertEquals(1, results.getIntExtra("errorsQnt", 0));
		// A lesson started from the testing button reports mode 1, while the learning lesson in
		// the words course below reports mode 4.
		assertEquals(1, results.getIntExtra("mode", 0));

		// learning in the words course: each word is shown with its answer first, then asked
		CourseActivity words = openCourse(2);
		TaskActivity learning = startLesson(words, R.id.startLearningButton);
		// In learning mode the first task shows the answer with a single choice.
		assertEquals(1, ((LinearLayout) learning.findViewById(R.id.altsLayout)).getChildCount());
		assertEquals(View.VISIBLE, visibility(learning, R.id.btWordsMode));
		runLesson(words, learning, false);
		// Mode 4 marks a learning lesson in the words course, and its results screen gets
		// isLearning set.
		assertEquals(4, shadowOf(learning).getResultIntent().getIntExtra("mode", 0));
		assertTrue(started(words, ResultsActivity.class).getBooleanExtra("isLearning", false));
	}

	/**
	 * Results show the error count, and their two review buttons make the course start a new
	 * lesson in the matching review mode.
	 */
	@Test
	public void resultsCountAndErrorsReviewStartsTheNextLesson() throws Exception {
		CourseActivity course = openCourse(1);
		runLesson(course, startLesson(course, R.id.startTestingButton), true);
		// One finished lesson writes one journal row.
		assertEquals(1, count("grammar.db", "journal", ""));

		ResultsActivity results = open(course, ResultsActivity.class);
		assertTrue(((TextView) results.findViewById(R.id.tvErrorsQnt)).getText().toString().endsWith("1"));
		assertEquals(View.VISIBLE, visibility(results, R.id.btErrorsReview));
		// The review button finishes the results screen. Its result is passed back to the course,
		// which then starts the review lesson.
		results.findViewById(R.id.btErrorsReview).performClick();
		assertTrue(results.isFinishing());
		shadowOf(course).receiveResult(shadowOf(course).getNextStartedActivityForResult().intent,
			shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());

		Intent review = started(course, TaskActivity.class);
		// Mode 2 is the errors review, and it holds only the one task answered wrong.
		assertEquals(2, review.getIntExtra("mode", 0));
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class, review).setup().get();
		waitFor(() -> task.questionText != null);
		// the review asks the one task answered wrong
		assertEquals("№1/1: ", ((TextView) task.findViewById(R.id.tvTaskDesc)).getText().toString().substring(0, 6));

		// words: repeating in the other mode gives the words review (mode 5) of the whole lesson, learning
		CourseActivity words = openCourse(2);
		// Same flow in the words course: one wrong answer, then the results screen, then the
		// other-mode repeat button.
		runLesson(words, startLesson(words, R.id.startTestingButton), true);
		results = open(words, ResultsActivity.class);
		results.findViewById(R.id.repeatLessonInOtherModeButton).performClick();
		shadowOf(words).receiveResult(shadowOf(words).getNextStartedActivityForResult().intent,
			shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		Intent repeat = started(words, TaskActivity.class);
		assertEquals(5, repeat.getIntExtra("mode", 0));
		// The repeat reruns the whole lesson with answers shown first, as both extras being true
		// show.
		assertTrue(repeat.getBooleanExtra("repeat_lesson", false) && repeat.getBooleanExtra("answers_first", false));
		TaskActivity again = Robolectric.buildActivity(TaskActivity.class, repeat).setup().get();
		waitFor(() -> again.questionText != null);
		// All three tasks come back, not only the one answered wrong.
		assertEquals("№1/3: ", ((TextView) again.findViewById(R.id.tvTaskDesc)).getText().toString().substring(0, 6));
	}

	/**
	 * Hands-free mode stores its five number fields and the samples box in "APP_PREF", then runs
	 * the tasks and removes its notification when done.
	 */
	@Test
	public void handsFreeStoresItsSettingsAndRunsTheTasks() throws Exception {
		CourseActivity course = openCourse(2);
		course.findViewById(R.id.handsFreeButton).performClick();
		HandsfreeActivity handsfree = open(course, HandsfreeActivity.class);
		// Fields and values pair up by index: 2 tasks, 1 repeat, 0 answer pause, 1 translation
		// repeat and 0 next pause.
		int[] fields = {R.id.handsfreeTasksEditText, R.id.handsfreeRepeatEditText, R.id.handsfreeAnswerPauseEditText,
			R.id.handsfreeRepeatTranslationEditText, R.id.handsfreeNextPauseEditText};
		String[] values = {"2", "1", "0", "1", "0"};
		for (int i = 0; i < fields.length; i++) ((EditText) handsfree.findViewById(fields[i])).setText(values[i]);
		((CheckBox) handsfree.findViewById(R.id.samplesCheckBox)).setChecked(false);
		handsfree.findViewById(R.id.startHandsfreeButton).performClick();
		// The hands-free settings live in "APP_PREF", not in the default preferences.
		SharedPreferences appPrefs = app.getSharedPreferences("APP_PREF", 0);
		assertEquals(2, appPrefs.getInt("hands_free_tasks", 0));
		assertFalse(appPrefs.getBoolean("hands_free_speak_sample", true));

		TaskActivity task = open(handsfree, TaskActivity.class);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While tasks run, a notification with id 2 is posted; after the run ends, none is left.
		assertNotNull(shadowOf(notifications).getNotification(2));
		assertEquals(View.VISIBLE, visibility(task, R.id.btPause));
		// Pause and play swap places: pressing pause shows play, and pressing play resumes the run
		// until the task finishes.
		task.findViewById(R.id.btPause).performClick();
		assertEquals(View.VISIBLE, visibility(task, R.id.btPlay));
		task.findViewById(R.id.btPlay).performClick();
		waitFor(task::isFinishing);
		assertEquals(0, shadowOf(notifications).size());
	}

	/**
	 * The word list filters, adds words through a dialog, marks rows through a popup and deletes
	 * them.
	 */
	@Test
	public void wordsListFiltersAddsMarksAndDeletes() throws Exception {
		// Three words are inserted directly; with fewer than three the course would open the
		// empty-words screen instead.
		for (String w : new String[] {"sun", "moon", "star"}) db("user_words.db").addPhrase(1, w, "небо " + w, "");
		CourseActivity course = openCourse(3);
		themeBox(course, R.id.lvWords, "WORDS-LIST").performClick();
		course.findViewById(R.id.listButton).performClick();
		ListActivity list = open(course, ListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.wordsListView);
		// Rows load in the background, so the count is polled rather than read once.
		waitFor(() -> rows.getAdapter().getCount() == 3);

		// the add dialog needs both fields
		list.findViewById(R.id.addWordButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.wordEditText)).setText("comet");
		dialog.findViewById(R.id.addBookWordDialogOkButton).performClick();
		// With only the word filled, a toast asks for both fields and the dialog stays open.
		assertEquals(list.getString(R.string.i_word_and_translation_need), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.translationEditText)).setText("комета");
		dialog.findViewById(R.id.addBookWordDialogOkButton).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 4);

		((EditText) list.findViewById(R.id.filterEditText)).setText("oo");
		list.findViewById(R.id.filterButton).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 1);

		// popup: to done, reset marks, to selected; the last mark hides it from the list without selected words
		popup(rows, "В выученные");
		// The popup item marks the row done, and the done table gains one row.
		assertEquals(1, count("user_words.db", "done", ""));
		// A new row view is inflated on every poll, so the done mark is read from freshly bound
		// data.
		waitFor(() -> !((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.doneMarkTextView)).getText().toString().isEmpty());
		popup(rows, "Снять отметки");
		assertEquals(0, count("user_words.db", "done", ""));
		popup(rows, "В избранное");
		assertEquals(1, count("user_words.db", "selected", ""));
		((CheckBox) list.findViewById(R.id.isExcludeSelected)).setChecked(true);
		// With the only filtered word now selected, excluding selected words empties the list.
		waitFor(() -> rows.getAdapter().getCount() == 0);
		// a list opened again shows every row: its boxes start unticked
		course.findViewById(R.id.listButton).performClick();
		// The reopened list is a second activity; the rest of the test goes back to the first one.
		ListView reopened = (ListView) open(course, ListActivity.class).findViewById(R.id.wordsListView);
		waitFor(() -> reopened.getAdapter().getCount() == 4);

		// popup: delete the manual word
		list.findViewById(R.id.clearFilterButton).performClick();
		((CheckBox) list.findViewById(R.id.isExcludeSelected)).setChecked(false);
		// With the filter cleared and the box unticked, all four words show again before the
		// delete.
		waitFor(() -> rows.getAdapter().getCount() == 4);
		popup(rows, "Удалить слово");
		waitFor(() -> rows.getAdapter().getCount() == 3);
	}

	/** Opens the first row's popup and picks the item. */
	private void popup(ListView rows, String title) {
		// Clicks row 0 on a newly inflated view, then finds the popup the click opened through the
		// application's shadow.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView items = findList(popup.getContentView());
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
				return;
			}
		throw new AssertionError("no popup item " + title);
	}

	/**
	 * Searches depth first and returns the first ListView found, or null when the tree has none.
	 */
	private ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * A finished lesson shows up in the journal, and clearing the journal after confirming empties
	 * both the journal and the stats tables.
	 */
	@Test
	public void journalListsLessonsAndClearingResetsTheCourse() throws Exception {
		CourseActivity course = openCourse(1);
		runLesson(course, startLesson(course, R.id.startTestingButton), false);
		// Pops the results intent so that the next intent started for result is the journal's.
		started(course, ResultsActivity.class);
		assertTrue(count("grammar.db", "stats", "") > 0);

		// The journal is opened from the menu for result; its intent is read so the result can be
		// handed back later.
		shadowOf(course).clickMenuItem(R.id.miJournal);
		Intent journalIntent = shadowOf(course).getNextStartedActivityForResult().intent;
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, journalIntent).setup().get();
		// One finished lesson gives one journal entry.
		assertEquals(1, ((ListView) journal.findViewById(R.id.lvJournal)).getAdapter().getCount());
		journal.findViewById(R.id.btClearJournal).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The journal's result is handed back to the course; both tables are then expected to be
		// empty.
		shadowOf(course).receiveResult(journalIntent, shadowOf(journal).getResultCode(), shadowOf(journal).getResultIntent());
		assertEquals(0, count("grammar.db", "journal", ""));
		assertEquals(0, count("grammar.db", "stats", ""));
	}

	/**
	 * Export writes the user's words to a file in Downloads, and import reads that file back,
	 * restoring the words and their done marks.
	 */
	@Test
	public void wordsExportToAFileAndImportBack() throws Exception {
		PhraseDatabase words = db("user_words.db");
		for (String w : new String[] {"sun", "moon", "star"}) words.addPhrase(1, w, "небо " + w, "");
		// Marking "moon" done puts the check mark into its exported line.
		words.markDone(app, 1, words.findAltId("moon"));
		CourseActivity course = openCourse(3);
		// Export writes into the public Downloads folder, which is created here; the test then
		// expects exactly one file in it.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();

		shadowOf(course).clickMenuItem(R.id.miImportExport);
		ImportExportActivity exporter = open(course, ImportExportActivity.class);
		exporter.findViewById(R.id.exportButton).performClick();
		// Grants both requested permissions by calling the result method directly, with the
		// request code and permission array taken from the activity so they match what export
		// asked for.
		exporter.onRequestPermissionsResult(exporter.exportRequestCode, exporter.storagePermissions,
			new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
		File[] files = downloads.listFiles();
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		// Three words give four lines in the file.
		assertEquals(4, lines.size());
		// Each line holds six quoted fields separated by a comma and a space; the done mark is the
		// fifth field.
		assertTrue(lines.contains("\"moon\", \"небо moon\", \"0\", \"\", \"✓\", \"\""));
		// an empty line in the file is skipped
		lines.add(2, "");
		Files.write(files[0].toPath(), lines);

		// Deleting the words and clearing the done table first means import is the only source of
		// the rows counted afterwards.
		for (String w : new String[] {"sun", "moon", "star"}) words.deletePhrase(words.findAltId(w));
		words.clearTable("done");
		shadowOf(course).clickMenuItem(R.id.miImportExport);
		ImportExportActivity importer = open(course, ImportExportActivity.class);
		importer.findViewById(R.id.importButton).performClick();
		importer.onRequestPermissionsResult(importer.importRequestCode, importer.storagePermissions,
			new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// The file chooser is a list inside the latest dialog; its first row leads up a folder.
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filesListView);
		shadowOf(chooser).performItemClick(1); // 0 is ".."
		assertEquals(importer.getString(R.string.i_import_finished), ShadowToast.getTextOfLatestToast());
		// All three words come back, and so does the one done mark.
		assertEquals(3, count("user_words.db", "alts", ""));
		assertEquals(1, count("user_words.db", "done", ""));
	}

	/**
	 * The dictionary screen builds its translation text from ticked boxes, adds a new word with
	 * its transcription and sample, and replaces the translation of a word it already holds.
	 */
	@Test
	public void dictionaryScreenAddsAWordWithItsSampleAndReplacesItsTranslation() {
		MainActivity main = startMain();
		DictionaryActivity.showTranslation(main, "cat", "кошка, кот, котёнок", "kæt", "", "", false, 0,
			"The cat sleeps.", false, true);
		DictionaryActivity dictionary = open(main, DictionaryActivity.class);
		EditText translation = (EditText) dictionary.findViewById(R.id.translationEditText);
		// a new word: the first two translations are ticked
		assertEquals("кошка; кот", translation.getText().toString());
		ListView boxes = (ListView) dictionary.findViewById(R.id.translationsListView);
		((CheckBox) boxes.getAdapter().getView(1, null, boxes).findViewById(R.id.translationCheckBox)).setChecked(false);
		assertEquals("кошка", translation.getText().toString());
		assertTrue(dictionary.changeTracker.changed);

		dictionary.findViewById(R.id.translationDialogAddButton).performClick();
		PhraseDatabase words = db("user_words.db");
		long id = words.findAltId("cat");
		// The word added from the dictionary got an id above 1000.
		assertTrue(id > 1000);
		assertEquals("кошка", words.getStringById("phrases", "task_text", id));
		assertEquals("kæt", words.getTranscription(id));
		// The sample goes into samples2.db under the same id as the word.
		assertEquals("The cat sleeps.", db("samples2.db").getSampleText(id));

		// the word exists now: the button replaces its translation
		DictionaryActivity.showTranslation(main, "cat", "кошка, кот", "", "", "", false, 0, "", false, true);
		DictionaryActivity again = open(main, DictionaryActivity.class);
		// Because the word now exists, the same button replaces its translation instead of adding
		// the word again.
		assertEquals(again.getString(R.string.i_replace_translation),
			((TextView) again.findViewById(R.id.translationDialogAddButton)).getText().toString());
		((EditText) again.findViewById(R.id.translationEditText)).setText("кот");
		again.findViewById(R.id.translationDialogAddButton).performClick();
		assertEquals("кот", words.getStringById("phrases", "task_text", id));

		// the main form opens its own entry from the general dictionary
		prefs.edit().putString("dictionaryLangCode", "ru").commit();
		// With "ru" chosen, "lives" arrives with the main form "live".
		DictionaryActivity.showTranslation(main, "lives", "живёт", "", "live", "", false, 0, "", false, true);
		DictionaryActivity lives = open(main, DictionaryActivity.class);
		lives.findViewById(R.id.mainFormTextView).performClick();
		// Tapping the main form starts another DictionaryActivity whose translation extra comes
		// from the general dictionary.
		assertEquals("жить", started(lives, DictionaryActivity.class).getStringExtra("translation"));

		// the dictionary language is chosen on its own screen
		again.findViewById(R.id.dictionariesButton).performClick();
		WebDictionariesActivity languages = open(again, WebDictionariesActivity.class);
		ListView list = (ListView) languages.findViewById(R.id.dictionariesListView);
		// Clicking the first language row stores "ar" as the dictionary language.
		shadowOf(list).performItemClick(0);
		assertEquals("ar", prefs.getString("dictionaryLangCode", ""));
	}

	// ---- rules and branches

	@Test
	public void unknownWordIsLookedUpOnlineAndCached() throws Exception {
		// A real HTTP server on a port the system picks (0 asks for any free port) serves one
		// fixed page under /dict/.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
			new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dict/", exchange -> {
			// The expected translation joins the page's quoted entries with ", ".
			byte[] page = ("<div class=\"babQuickResult\">run</a><ul>&quot;бежать&quot; &quot;бегать&quot;</ul>\n"
				+ "<h2>run in English</h2>\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// Points the dictionary at the local server and picks "ru".
			prefs.edit().putString("dictionaryUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/dict/")
				.putString("dictionaryLangCode", "ru").commit();
			MainActivity main = startMain();
			DictionaryActivity.showTranslation(main, "run", "", "", "", "", false, 0, "", false, false);
			// Peeks instead of popping, so the started intent stays queued for the next line to
			// read.
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent dictionary = started(main, DictionaryActivity.class);
			assertEquals("бежать, бегать", dictionary.getStringExtra("translation"));
			StringBuilder translation = new StringBuilder(), transcription = new StringBuilder(), mainForm = new StringBuilder();
			// Calling the lookup directly afterwards also returns true and fills the translation
			// builder with the same text.
			assertTrue(DictionaryDatabase.lookupWord(null, main, "run", translation, transcription, mainForm));
			assertEquals("бежать, бегать", translation.toString());
		} finally {
			// Stops the server with no delay, even when a check above fails.
			server.stop(0);
		}
	}

	/**
	 * The rule screen shows the answer and rule as plain text. Its mode chooses which buttons
	 * show, and each button, like back, returns its own result code.
	 */
	@Test
	public void ruleScreenShowsTheRuleAndAnswersTryAgainNextOrFinish() {
		// The answer and the rule text carry HTML tags, which the screen shows stripped.
		Intent intent = new Intent(app, RuleActivity.class).putExtra("mode", 102).putExtra("answer", "I <font color=#009900>am</font>")
			.putExtra("transcription", "0").putExtra("sampleText", "").putExtra("error", "").putExtra("title", "t")
			.putExtra("rulText", "<b>am</b> after I").putExtra("rulId", 11L);
		RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
		assertEquals("I am", ((TextView) rule.findViewById(R.id.ruleAnswerTextView)).getText().toString());
		assertEquals("am after I", ((TextView) rule.findViewById(R.id.ruleTextTextView)).getText().toString());
		// An empty sample hides the sample view.
		assertEquals(View.GONE, visibility(rule, R.id.ruleSampleTextView));
		assertEquals(View.GONE, visibility(rule, R.id.ruleFinishButton));
		// In mode 102, back returns 102 as the result code.
		rule.onBackPressed();
		assertEquals(102, shadowOf(rule).getResultCode());

		// putExtra changes the shared intent, so this screen and the next one are both built with
		// mode 101.
		rule = Robolectric.buildActivity(RuleActivity.class, intent.putExtra("mode", 101)).setup().get();
		assertEquals(View.GONE, visibility(rule, R.id.ruleNextButton));
		rule.findViewById(R.id.ruleTryAgainButton).performClick();
		assertEquals(101, shadowOf(rule).getResultCode());
		// The finish button returns 103.
		rule = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
		rule.findViewById(R.id.ruleFinishButton).performClick();
		assertEquals(103, shadowOf(rule).getResultCode());
	}

	/**
	 * A hint opens the rule screen in mode 101, and trying again redraws the task so that the next
	 * right answer is not counted.
	 */
	@Test
	public void hintOpensTheRuleAndTryAgainRedrawsTheTaskUnscored() throws Exception {
		// only "to be": its two rules (a choice and a typed one) alternate
		CourseActivity course = openCourse(1);
		themeBox(course, R.id.lvGrammatics, "PRESENT").performClick();
		TaskActivity task = startLesson(course, R.id.startTestingButton);
		while (isKeyboardTask(task)) answer(task, true);
		task.findViewById(R.id.btHint).performClick();
		Intent ruleIntent = shadowOf(task).getNextStartedActivity();
		// The hint opens the rule screen in the try-again mode 101, titled with the theme's three
		// forms.
		assertEquals(101, ruleIntent.getIntExtra("mode", 0));
		assertEquals("am, is, are", ruleIntent.getStringExtra("title"));
		TextView correct = (TextView) task.findViewById(R.id.tvTaskCorrectQnt);
		String before = correct.getText().toString();
		// Returning 101 redraws the task with its gap.
		shadowOf(task).receiveResult(ruleIntent, 101, null);
		assertTrue(task.questionText.contains("___"));
		View right = task.correctButton;
		right.performClick();
		// right after a hint: not counted
		assertEquals(before, correct.getText().toString());
	}

	/**
	 * The lesson's buttons store selected and done marks, switch the words mode and turn speech
	 * off and on.
	 */
	@Test
	public void lessonButtonsMarkSelectedAndDoneAndSwitchModes() throws Exception {
		CourseActivity course = openCourse(2);
		TaskActivity task = startLesson(course, R.id.startTestingButton);
		task.findViewById(R.id.btSelect).performClick();
		assertEquals(1, count("words.db", "selected", ""));
		assertEquals(task.getString(R.string.i_in_selected), ((TextView) task.findViewById(R.id.markerTextView)).getText().toString());
		assertEquals(View.VISIBLE, visibility(task, R.id.btUnselect));
		task.findViewById(R.id.btUnselect).performClick();
		// Unselecting and marking done each ask for confirmation, and the positive button is
		// pressed.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("words.db", "selected", ""));
		task.findViewById(R.id.btDone).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("words.db", "done", ""));
		// words mode: the translation is asked instead of the word
		task.findViewById(R.id.btWordsMode).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Switching the words mode stores 2; the default of 1 passed here makes a missing value
		// fail.
		assertEquals(2, app.getSharedPreferences("APP_PREF", 0).getInt("words_mode", 1));
		// speech off and on again, once the speech engine is ready
		((VelvaVelApplication) app).mainTtsReady = true;
		task.findViewById(R.id.btSpeechOn).performClick();
		// Pressing the speech-on button turns speech off in "APP_PREF" and shows the speech-off
		// button.
		assertFalse(app.getSharedPreferences("APP_PREF", 0).getBoolean("speech_enabled", true));
		assertEquals(View.VISIBLE, visibility(task, R.id.btSpeechOff));
		task.findViewById(R.id.btSpeechOff).performClick();
		assertEquals(View.VISIBLE, visibility(task, R.id.btSpeechOn));
	}

	/**
	 * A typed answer is checked only once every gap is filled, and the backspace key takes back a
	 * typed letter.
	 */
	@Test
	public void typedAnswerIsCheckedWhenEveryLetterIsIn() throws Exception {
		CourseActivity course = openCourse(1);
		themeBox(course, R.id.lvGrammatics, "PRESENT").performClick();
		TaskActivity task = startLesson(course, R.id.startTestingButton);
		while (!isKeyboardTask(task)) answer(task, true);
		assertTrue(isKeyboardTask(task));
		assertEquals("They ___ friends.", task.questionText);
		TextView correct = (TextView) task.findViewById(R.id.tvTaskCorrectQnt);
		// The counter reads like "+N"; substring(1) drops the plus before parsing.
		int before = Integer.parseInt(correct.getText().toString().substring(1));
		pressKey(task, "a");
		// Backspace removes the typed "a", so the question shows its gap again.
		pressKey(task, "⇐");
		assertEquals("They ___ friends.", task.questionText);
		pressKey(task, "a");
		pressKey(task, "r");
		pressKey(task, "e");
		assertEquals("They are friends.", task.questionText);
		// Only after the third letter is the answer checked and counted, raising N by one.
		assertEquals("+" + (before + 1), correct.getText().toString());
	}

	/**
	 * A words lesson with one right and one wrong answer writes one mistake row and word
	 * statistics that add up to one each, and the rule screen gets the asked word's own sample.
	 */
	@Test
	public void wordsLessonCountsTheWordStatAndTheMistake() throws Exception {
		CourseActivity course = openCourse(2);
		TaskActivity task = startLesson(course, R.id.startTestingButton);
		// A words test task offers four choices.
		assertEquals(4, ((LinearLayout) task.findViewById(R.id.altsLayout)).getChildCount());
		answer(task, true);
		answer(task, false);
		assertEquals(1, count("words.db", "mistakes", ""));
		// the rule screen shows the asked word's own sample
		String word = android.text.Html.fromHtml(ruleIntent.getStringExtra("answer")).toString().trim();
		assertTrue(word + ": " + ruleIntent.getStringExtra("sampleText"), ruleIntent.getStringExtra("sampleText").contains(word));
		// Correct and mistake counts are summed over every row of words_stat.
		Cursor stat = db("words.db").queryTable("words_stat");
		int right = 0, wrong = 0;
		while (stat.moveToNext()) {
			right += stat.getInt(stat.getColumnIndexOrThrow("correct_qnt"));
			wrong += stat.getInt(stat.getColumnIndexOrThrow("mistakes_qnt"));
		}
		stat.close();
		assertEquals(1, right);
		assertEquals(1, wrong);
	}
}

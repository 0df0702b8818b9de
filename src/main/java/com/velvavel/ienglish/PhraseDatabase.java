/*
 * Stores and queries the lesson data of an English-phrase trainer in SQLite: themes, rules,
 * phrases, parts, alternative texts, and the progress lists done, selected, mistakes, stats,
 * words_stat and journal. openDatabase must run first, because it fills db and themesTable, which
 * almost every other method reads. A phrase, its part and its alt all share one _id; addPhrase
 * creates them that way, and deletePhrase and getPhraseOverview look them up by it. Practice
 * queries pick rules and phrases that are not yet in done, shuffle them with "order by random()",
 * and can limit part ids to a range taken from shared preferences.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.library.sqlite.BaseDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PhraseDatabase extends BaseDatabaseHelper {

	/**
	 * Stays null until openDatabase succeeds. Only countRows, ensureMistakesTheme and
	 * ensureDoneTheme check it; every other method dereferences it directly.
	 */
	protected SQLiteDatabase db;
	/**
	 * Parsed from the title column of the DATA_VERSION row. It is 0 when that row is missing (the
	 * lookup returns "0") or when the title is not a number.
	 */
	protected int dataVersion; // data version stored in the themes table
	/**
	 * resolveTable sets this to true when it picks a suffixed table. Nothing in this class sets it
	 * back to false.
	 */
	public boolean usesSuffixedTables = false;
	/**
	 * Holds "themes" or "themes_<suffix>", as chosen by resolveTable in openDatabase. It is null
	 * before that. searchPhrases and the random branch of queryRandomRules name "themes" directly
	 * instead of using this field.
	 */
	public String
		themesTable;
	private String dbName;

	private Context context;

	public PhraseDatabase(Context context, String dbName) {
		// 003 is an octal int literal whose value is 3. onUpgrade is empty, so raising this
		// version runs no migration code in this class.
		super(context, dbName, null, 003);
		this.dbName = dbName;
		this.context = context;
	}

	public static PhraseDatabase openDefault(Activity activity) {
		// The application context must be a VelvaVelApplication, or the cast throws
		// ClassCastException. The helper is looked up by database name, so callers that ask for
		// the same name go through getHelperByName each time.
		return ((VelvaVelApplication) activity.getApplicationContext()).getHelperByName(activity.getApplicationContext(), "samples2.db");
	}
	
	public static String mainDatabasePath(Context context) {
		// Only builds the file path through Context.getDatabasePath; it does not open or create
		// the database.
		return context.getDatabasePath("main.db").getPath();
	}
	
	public static PhraseDatabase openNamed(Activity activity, String name) {
		return ((VelvaVelApplication) activity.getApplicationContext()).getHelperByName(activity.getApplicationContext(), name);
	}
	
	/**
	 * Adds the WORDS-LIST theme row only when no row has that code, so calling this again does
	 * nothing. count(*) always returns exactly one row, and any count other than "0" counts as
	 * present.
	 */
	public void ensureWordsList() {
		String q = "SELECT count(*) as flag " +
				"FROM " + themesTable + " " +
				"WHERE code = 'WORDS-LIST'";
		Cursor cur = db.rawQuery(q, null);
		boolean exists = false;
		if(cur.moveToFirst()) {
			String s = cur.getString(cur
					.getColumnIndexOrThrow("flag"));
			exists = !s.equals("0");
		}
		cur.close();
		if(!exists) {
			ContentValues values = new ContentValues();
			// The fixed _id 0 and ord -10 put this theme before any theme with a higher ord in
			// queries sorted by "ord".
			values.put("_id", 0);
			values.put("code", "WORDS-LIST");
			values.put("title", context.getString(R.string.i_list_theme));
			values.put("task_text", "");
			values.put("selected", 1);
			values.put("open", 1);
			values.put("ord", -10);
			insertRow(themesTable, values);
		}
	}

	/**
	 * Example: base "themes" with version "v2" checks for "themes_v2". If that table exists its
	 * name is returned and usesSuffixedTables becomes true; otherwise "themes" is returned
	 * unchanged. A null version makes the name "themes_null", because Java concatenation turns
	 * null into "null".
	 */
	private String resolveTable(String baseTableName, String dbVersion) {
		String table = baseTableName + "_" + dbVersion;
		if(tableExists(table)){
			baseTableName = table;
			usesSuffixedTables = true;
		}
		return baseTableName;
	}
	/**
	 * Counts the sqlite_master rows of type table with this exact name. Only the string "1" counts
	 * as present. The name is placed inside a quoted SQL literal.
	 */
	private boolean tableExists(String baseTableName){
		String q = "SELECT count(*) as flag " +
				"FROM sqlite_master WHERE  type='table' " +
				"AND name='" + baseTableName + "'";
		boolean exists = false;
		Cursor cur = db.rawQuery(q, null);
		if(cur.moveToFirst()) {
			String s = cur.getString(cur
					.getColumnIndexOrThrow("flag"));
			exists = s.equals("1");
		}
		cur.close();
		return exists;
	}
	/**
	 * Returns 0 when no stats row matches, because getStringWhereArgs returns "0" then. A NULL
	 * rating makes getString return null, and Integer.parseInt then throws NumberFormatException.
	 */
	public int getRating(long thmId, long rulId, long phrId) {
		return Integer.parseInt(getStringWhereArgs(
						"stats", "rating",
						"thm_id = ? AND rul_id = ? AND phr_id = ?",
						new String[] { Long.toString(thmId),
							Long.toString(rulId), Long.toString(phrId) }));
	}

	/**
	 * Shows a toast and returns 0 when the database is not open. A null where counts every row.
	 * The count comes from Cursor.getCount, so every matching row is loaded.
	 */
	public int countRows(String tableName, String where) {
		int cnt = 0;
		if(db == null) {
			Toast.makeText(context, R.string.i_error_db_opening, Toast.LENGTH_LONG).show();
		}
		else {
			Cursor cur = db.query(tableName, null, where, null, null, null,
					null);
			if (cur.moveToFirst()) {
				cnt = cur.getCount();
			}
			cur.close();
		}
		return cnt;
	}

	/**
	 * Returns -10 for a phrase already in done, unless the theme is a word theme. Otherwise it
	 * returns a random score whose upper bound is cut by ten when the phrase is in last_lesson.
	 * Example: Math.random() = 0.537 gives 54, or 5 in the last lesson.
	 */
	public long rollRandomScore(long themeId, long rulId, long phrId,
			boolean isWordTheme) {
		long res;
		String doneId = getStringWhereArgs("done", "_id",
				"rul_id =  ? AND phr_id = ?",
				new String[] { Long.toString(rulId), Long.toString(phrId) });
		// The done lookup returns the sentinel "0" when no done row exists for this rule and
		// phrase.
		if (!isWordTheme && !doneId.equals("0")) {
			res = -10;
		} else {
			String s = getStringWhereArgs("stats", "dtl_qnt",
					"thm_id = ? AND rul_id = ? AND phr_id = ?", new String[] {
							Long.toString(themeId), Long.toString(rulId),
							Long.toString(phrId) });
			Integer.parseInt(s); // throws if the stored value is not a number
			double maxScore = 100;
			boolean lastLesson = isInLastLesson(phrId);
			if (lastLesson && maxScore > 0)
				maxScore /= 10;
			// Math.round over [0, maxScore) gives 0..100 inclusive, or 0..10 when the phrase is in the
			// last lesson.
			res = Math.round(Math.random() * maxScore);
		}
		return res;
	}

	/**
	 * Reuses an existing phrase when an alt with exactly this text exists. In that case only
	 * task_text is updated, and the alt's _id is taken as the phrase id, which relies on the
	 * shared-id scheme. Otherwise it inserts a phrase, then an alt and a part with the same _id,
	 * under rule 1 and word position 1. transcription must not be null, because isEmpty is called
	 * on it.
	 */
	public long addPhrase(long themeId, String phrase, String taskText, String transcription) {
		ContentValues values = new ContentValues();
		long prtId = 0;

		long phrId = findAltId(phrase);
		if(phrId == 0) {
			values.put("task_text", taskText);
			values.put("multi", 0);
			insertRow("phrases", values);
			
			// part
			phrId = getLastInsertId("phrases");
			prtId = phrId;
			values = new ContentValues();
			values.put("_id", prtId);
			values.put("prt_id", phrId);
			values.put("sign", 1);
			values.put("text", phrase);
			insertRow("alts", values);

			values = new ContentValues();
			values.put("_id", phrId);
			values.put("phr_id", phrId);
			values.put("thm_id", themeId);
			values.put("rul_id", 1);
			values.put("wrd_no", 1);
			insertRow("parts", values);
			
			if(!transcription.isEmpty()) {
				values = new ContentValues();
				values.put("phr_id", phrId);
				values.put("transcription", transcription);
				insertRow("transcriptions", values);
			}
		}
		else {
			values.put("task_text", taskText);
			// Updates the phrase whose _id equals the id of the matching alt.
			db.update("phrases", values, "_id = " + phrId, null);
		}

		return phrId;
	}

	/**
	 * phraseTypes 4 selects word themes, narrowed to that one theme when themeId is positive. List flags
	 * take priority selected, mistakes, done; random overrides them all.
	 */
	public Cursor queryRandomRules(int phraseTypes, boolean selected,
			boolean mistakes, boolean done, boolean random, long themeId) {
		String themeWhere;
		// Any phraseTypes value other than 4 keeps only non-word themes.
		if (phraseTypes == 4) {
			if (themeId > 0)
				themeWhere = "thm._id = " + themeId;
			else
				themeWhere = "thm.code LIKE 'WORDS%'";
		} else {
			themeWhere = "thm.code NOT LIKE 'WORDS%'";
		}
		String q = "";
		String selectList = "SELECT rul._id, rul.thm_id, rul.title ";
		if ((selected || mistakes || done || random)) {
			// The random mode reads the rules and themes tables by literal name and does not apply
			// themeWhere. It keeps rules that have at least one part whose _id lies in the
			// preference range and that is not in done. With unset preferences the range is 1 to
			// 100.
			if (random) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				String from = pref.getString("intervalFrom", "1");
				String to = pref.getString("intervalTo", "100");
				q = "select rul._id, rul.thm_id, rul.title from rules rul, themes thm where "
						+ "  thm._id = rul.thm_id and "
						+ "  exists ( \t  select 1 from parts p \t  where \t    p.rul_id = rul._id and \t\tp._id between "
						+ from + " and " + to
						+ " and \t\tnot exists ( \t\t  select 1 from done d where d.rul_id = p.rul_id and d.phr_id = p.phr_id  ))";
			} else {
				// A rule qualifies when the chosen list table holds any row with its rul_id. The
				// table is picked by priority: selected, then mistakes, then done.
				String listTable = "";
				if (selected) {
					listTable = "selected";
				} else if (mistakes) {
					listTable = "mistakes";
				} else if (done) {
					listTable = "done";
				}
				q = selectList + "FROM rules rul, " + themesTable
						+ " thm " + "WHERE thm._id = rul.thm_id AND "
						+ themeWhere + " " + "AND EXISTS (" + "SELECT 1 "
						+ "FROM " + listTable + " "
						+ "WHERE rul_id = rul._id" + ")";
			}
		} else {
			// With no flag set, only rules of themes whose selected column is '1' are returned,
			// and only if they still have a part that is not in done.
			q = selectList + "FROM rules rul, " + themesTable
					+ " thm "
					+ "WHERE thm._id = rul.thm_id AND thm.selected = '1' AND "
					+ themeWhere
					+ " "
					+ "AND EXISTS (SELECT 1 FROM parts p WHERE rul_id = rul._id and not exists (select 1 from done d where d.rul_id = p.rul_id and d.phr_id = p.phr_id))";
		}
		// Every call returns a new shuffle, so two calls with the same arguments can list rows in
		// a different order.
		q += " order by random()";
		return db.rawQuery(q, null);
	}

	public Cursor getPartsForPhrase(long phrId) {
		// Parts are sorted by wrd_no, which is their word position.
		return db.query("parts", null, "phr_id = ?",
				new String[] { Long.toString(phrId), }, null, null, "wrd_no");
	}

	/**
	 * Uses the same list-table priority as queryRandomRules. The random interval applies only when
	 * no list flag is set, and only the unfiltered branch excludes done phrases. The single "?" is
	 * bound to rulId in both query forms.
	 */
	public Cursor queryRandomPhrases(long rulId, boolean selected,
			boolean mistakes, boolean done, boolean random) {
		String q = "";
		String selectList = " SELECT p.phr_id  "
				+ "FROM parts p  " + "WHERE p.rul_id = ? "
				+ "AND NOT EXISTS (select 1 from done d where d.rul_id = p.rul_id and d.phr_id = p.phr_id)";
		if ((selected || mistakes || done)) {
			String listTable = "";
			if (selected) {
				listTable = "selected";
			} else if (mistakes) {
				listTable = "mistakes";
			} else if (done) {
				listTable = "done";
			}
			// The list row is joined on phr_id alone, so a list entry saved under another rule
			// still returns the phrase if it has a part in rulId.
			q = " SELECT p.phr_id "
					+ "FROM parts p, " + listTable + " s "
					+ "WHERE p.phr_id = s.phr_id AND p.rul_id = ?";
		} else {
			q = selectList;
			if(random){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				String from = pref.getString("intervalFrom", "1");
				String to = pref.getString("intervalTo", "100");
				q += " and p._id between " + from + " and " + to;  
			}
		}
		q += " order by random()";
		return db.rawQuery(q, new String[] { Long.toString(rulId) });
	}

	/**
	 * Returns rows with done = 0 in _id order, from last_lesson or from errors. markLessonDone
	 * sets done and resetLastLesson clears it.
	 */
	public Cursor getUnfinishedLessons(boolean lastLesson) {
		if (lastLesson)
			return db.query("last_lesson", null, "done = 0", null, null, null,
					"_id");
		else
			return db.query("errors", null, "done = 0", null, null, null, "_id");
	}

	/**
	 * Returns "" when the part has no alt with sign 1. Seeding Random with thmId makes the same
	 * theme pick the same index whenever the alt count is the same. Example: 3 alts and nextFloat
	 * 0.7 give floor(2.1) = 2, so the cursor moves twice and reads the third row.
	 */
	public String getRandomAlternative(long phrId, long thmId) {
		Cursor alts = db.query("alts", null, "prt_id = ? AND sign = 1",
				new String[] { Long.toString(phrId) }, null, null, null);
		String s = "";
		if (alts.moveToFirst()) {
			int len = alts.getCount();
			if (len > 1) {
				Random rnd = new Random(thmId);
				int ri = (int) Math.floor(len * rnd.nextFloat());
				for (int a = 0; a < ri; a++) {
					alts.moveToNext();
				}
			}
			s = alts.getString(alts.getColumnIndexOrThrow("text"));
		}
		alts.close();
		return s;
	}

	public String getStringById(String table, String field, long id) {
		return getStringWhere(table, field, "_id = " + id);
	}

	/**
	 * Returns the first matching row's field. It returns "0" when nothing matches, and callers
	 * such as markDone, addSelectedTheme and getSampleText treat that as "absent". A stored "0"
	 * therefore looks the same as a missing row, and a NULL column comes back as null.
	 */
	public String getStringWhere(String table, String field, String where) {
		Cursor cur = db.query(table, null, where, null, null, null, null);
		String r = "0";
		if (cur.moveToFirst()) {
			r = cur.getString(cur.getColumnIndexOrThrow(field));
		}
		cur.close();
		return r;
	}

	/**
	 * Builds the clause as field = 'value', with the value placed inside single quotes as it is
	 * given.
	 */
	public String getStringWhereEquals(String table, String field,
			String fieldWhere, String value) {
		return getStringWhere(table, field, fieldWhere + " = '" + value + "'");
	}

	/**
	 * Works like getStringWhere, including the "0" sentinel, but binds the arguments to the "?"
	 * placeholders.
	 */
	public String getStringWhereArgs(String table, String field,
			String whereClause, String[] whereArgs) {
		Cursor cur = db.query(table, null, whereClause, whereArgs, null, null,
				null);
		String r = "0";
		if (cur.moveToFirst()) {
			r = cur.getString(cur.getColumnIndexOrThrow(field));
		}
		cur.close();
		return r;
	}

	/**
	 * On failure db keeps its previous value and themesTable stays unresolved.
	 */
	public void openDatabase() {

		try {
			// getWritableDatabase opens the file, or creates it, through the base helper.
			db = getWritableDatabase();
		} catch (Exception e) {
			Toast.makeText(context, R.string.i_error_db_opening, Toast.LENGTH_LONG).show();
			return;
		}
		// MainActivity.themesSuffix must be set before this call, because it picks which themes
		// table every later query uses.
		themesTable = resolveTable("themes", MainActivity.themesSuffix);

		try{
			dataVersion = Integer.valueOf(getStringWhere(themesTable, "title", "code = 'DATA_VERSION'"));
		}
		catch(Exception e) {
			dataVersion = 0;
		}
	}

	/**
	 * Runs only for one named database file, and only while dataVersion is below 19. The version
	 * row is written first, so once that update succeeds a later exception, which the outer catch
	 * swallows, still leaves dataVersion at 19. The early return then skips the method on every
	 * later call.
	 */
	public void migrateToV19(){
		try{
			if(dbName.equals("catalyst3.db")){
				if(dataVersion >= 19)
					return;
				ContentValues values = new ContentValues();
				values.put("title", 19);
				db.update(themesTable, values, "code = 'DATA_VERSION'", null);
				dataVersion = 19;

				// add Present Perfect theme
				try {
					values = new ContentValues();
					values.put("_id", 315);
					values.put("code", "presentperfect");
					values.put("title", "Present Perfect");
					values.put("task_text", "");
					values.put("selected", 1);
					values.put("open", 1);
					values.put("ord", 7);
					insertRow(themesTable, values);
				} catch (Exception e) {

				}

				// Adds three rules with ids 3151 to 3153 and rul_no 1 to 3, all under theme 315,
				// which was inserted above.
				values = new ContentValues();
				values.put("_id", 3151);
				values.put("thm_id", 315);
				values.put("rul_no", 1);
				values.put("title",
						"Утвердительные предложения");
				values.put(
						"text",
						"Для обозначения действия, которое <b>началось в прошлом</b> и еще не закончилось, или же закончилось, но его <b>результат важен в настоящем</b>, употребляется время <b>Present Perfect</b>.\n"
								+ "<br><br>В <b>утвердительном</b> предложении используется вспомогательный глагол <b>have</b> или <b>has</b> и смысловой глагол в <b>третьей форме</b>.\n"
								+ "<br><br><font color=\"#008000\"><b>\n"
								+ "(I | You | We | They) + have + V3\n"
								+ "<br>\n"
								+ "(He | She | It) + has + V3\n" + "</b></font>\n");
				insertRow("rules", values);

				values = new ContentValues();
				values.put("_id", 3152);
				values.put("thm_id", 315);
				values.put("rul_no", 2);
				values.put("title",
						"Вопросительные предложения");
				values.put(
						"text",
						"Для обозначения действия, которое <b>началось в прошлом</b> и еще не закончилось, или же закончилось, но его <b>результат важен в настоящем</b>, употребляется время <b>Present Perfect</b>.\n"
								+ "<br><br>\nВ <b>вопросительном</b> предложении перед подлежащим ставится вспомогательный глагол <b>have</b> или <b>has</b>, а после подлежащего - смысловой глагол в <b>третьей форме</b>.\n"
								+ "<br><br><font color=\"#008000\"><b>\n"
								+ "Have + (I | you | we | they) + V3 + ?\n"
								+ "<br>\n"
								+ "Has + (he | she | it) + V3 + ?\n" + "</b></font>\n");
				insertRow("rules", values);

				values = new ContentValues();
				values.put("_id", 3153);
				values.put("thm_id", 315);
				values.put("rul_no", 3);
				values.put("title",
						"Отрицательные предложения");
				values.put(
						"text",
						"Для обозначения действия, которое <b>началось в прошлом</b> и еще не закончилось, или же закончилось, но его <b>результат важен в настоящем</b>, употребляется время <b>Present Perfect</b>.\n"
								+ "<br><br>\nВ <b>отрицательном</b> предложении перед подлежащим и смысловым глаголом в <b>третьей форме</b> ставится вспомогательный глагол в отрицательной форме <b>have not</b> или <b>has not</b>.\n"
								+ "<br><br><font color=\"#008000\"><b>\n"
								+ "(I | You | We | They) + have not + V3\n"
								+ "<br>\n"
								+ "(He | She | It) + has not + V3\n" + "</b></font>\n");
				insertRow("rules", values);

				// copy alts, parts and phrases from catalyst3#19.db
				PhraseDatabase newVersionHelper = new PhraseDatabase(context, "catalyst3#19.db");
				newVersionHelper.openDatabase();
				Cursor crs = newVersionHelper.queryTable("alts");
				if (crs.moveToFirst()) {
					do {
						values = new ContentValues();
						values.put("_id", crs.getString(crs.getColumnIndexOrThrow("_id")));
						values.put("prt_id", crs.getString(crs.getColumnIndexOrThrow("prt_id")));
						values.put("sign", crs.getString(crs.getColumnIndexOrThrow("sign")));
						values.put("text", crs.getString(crs.getColumnIndexOrThrow("text")));
						insertRow("alts", values);
					} while (crs.moveToNext());
				}
				crs.close();

				crs = newVersionHelper.queryTable("parts");
				if (crs.moveToFirst()) {
					do {
						values = new ContentValues();
						values.put("_id", crs.getString(crs.getColumnIndexOrThrow("_id")));
						values.put("phr_id", crs.getString(crs.getColumnIndexOrThrow("phr_id")));
						values.put("thm_id", crs.getString(crs.getColumnIndexOrThrow("thm_id")));
						values.put("rul_id", crs.getString(crs.getColumnIndexOrThrow("rul_id")));
						values.put("wrd_no", crs.getString(crs.getColumnIndexOrThrow("wrd_no")));
						insertRow("parts", values);
					} while (crs.moveToNext());
				}
				crs.close();

				crs = newVersionHelper.queryTable("phrases");
				if (crs.moveToFirst()) {
					do {
						values = new ContentValues();
						values.put("_id", crs.getString(crs.getColumnIndexOrThrow("_id")));
						values.put("task_text", crs.getString(crs.getColumnIndexOrThrow("task_text")));
						values.put("multi", crs.getString(crs.getColumnIndexOrThrow("multi")));
						insertRow("phrases", values);
					} while (crs.moveToNext());
				}
				crs.close();
				// Closed only after all three cursors are closed. An exception before this line
				// skips the close.
				newVersionHelper.close();

				// The toast appears only when every step above ran without an exception.
				Toast.makeText(context, R.string.i_presentperfect_loaded, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e){

		}
	}

	/**
	 * The date is stored as text in the form dd.MM.yy HH:mm using Locale.US, so the digits are
	 * ASCII. Text in that form does not sort by time, and getJournal orders by _id instead.
	 */
	public void addJournalEntry(int correct, int mistakes, int hints, int rating) {
		ContentValues values = new ContentValues();
		String dtm = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US)
				.format(new Date());
		values.put("lsn_date", dtm);
		values.put("correct_qnt", correct);
		values.put("errors_qnt", mistakes);
		values.put("hints_qnt", hints);
		values.put("rating", rating);
		insertRow("journal", values);
	}

	/**
	 * Adds to the running counters, or creates the row when it is missing. Example: a stored 3/1
	 * with correct=1 and errors=0 becomes 4/1.
	 */
	public void updateWordStat(long phrId, int correct, int errors) {
		Cursor cur = db.query("words_stat", null, "phr_id = ?",
				new String[] { Long.toString(phrId) }, null, null, null);
		ContentValues values = new ContentValues();
		if (cur.moveToFirst()) {
			int q = cur.getInt(cur.getColumnIndexOrThrow("correct_qnt"));
			values.put("correct_qnt", q + correct);

			int r = cur.getInt(cur.getColumnIndexOrThrow("mistakes_qnt"));
			values.put("mistakes_qnt", r + errors);
			db.update("words_stat", values, "phr_id = ?",
					new String[] { Long.toString(phrId) });
		} else {
			values.put("phr_id", phrId);
			values.put("correct_qnt", correct);
			values.put("mistakes_qnt", errors);
			insertRow("words_stat", values);
		}
		cur.close();
	}

	/**
	 * Keeps one stats row per theme, rule and phrase, created with zeros on first use. count and
	 * dtl_sum grow on every call, so rating is 100 times the mean of all ratings ever given, using
	 * integer division. Example: ratings 1, 0, 1 give a sum of 2 and a count of 3, so 200 / 3 =
	 * 66.
	 */
	public void updateStats(long thmId, long rulId, long phrId, int rating) {
		// get record
		Cursor cur = db.query("stats", null,
				"thm_id = ? AND rul_id = ? AND phr_id = ?", new String[] {
						Long.toString(thmId), Long.toString(rulId),
						Long.toString(phrId) }, null, null, null);
		ContentValues values;
		int cnt, sttId, dtlNo, dtlQnt, dtlSum, rtg;

		if (cur.moveToFirst()) {
			sttId = cur.getInt(cur.getColumnIndexOrThrow("_id"));
			cnt = cur.getInt(cur.getColumnIndexOrThrow("count"));
			dtlNo = cur.getInt(cur.getColumnIndexOrThrow("dtl_no"));
			dtlQnt = cur.getInt(cur.getColumnIndexOrThrow("dtl_qnt"));
			dtlSum = cur.getInt(cur.getColumnIndexOrThrow("dtl_sum"));
		} else {
			values = new ContentValues();
			values.put("thm_id", thmId);
			values.put("rul_id", rulId);
			values.put("phr_id", phrId);
			values.put("count", 0);
			values.put("dtl_no", 0);
			values.put("dtl_qnt", 0);
			values.put("dtl_sum", 0);
			values.put("rating", 0);
			insertRow("stats", values);
			// Reads the new row's _id right after the insert, while last_insert_rowid() still
			// points at it.
			sttId = getLastInsertId("stats");
			cnt = 0;
			dtlNo = 0;
			dtlQnt = 0;
			dtlSum = 0;
		}
		cur.close();

		// dtl_qnt rises to 100 and stays there, and dtl_no then cycles from 1 to 100. Example: at
		// qnt 100, a dtl_no of 100 wraps to 1 and a dtl_no of 37 becomes 38.
		if (dtlQnt < 100) {
			dtlQnt++;
			dtlNo++;
			values = new ContentValues();
			values.put("no", dtlNo);
			values.put("stt_id", sttId);
			values.put("val", rating);
		} else {
			if (dtlNo == 100)
				dtlNo = 1;
			else
				dtlNo++;
		}

		// update stats
		values = new ContentValues();
		values.put("count", ++cnt);
		values.put("dtl_no", dtlNo);
		values.put("dtl_qnt", dtlQnt);
		dtlSum += rating;
		values.put("dtl_sum", dtlSum);

		rtg = dtlSum * 100 / cnt;
		values.put("rating", rtg);

		db.update("stats", values, "_id = " + sttId, null);
	}

	/**
	 * Priority here is done, then selected, then mistakes. That differs from the query methods,
	 * which put done last. With every flag false it deletes from selected.
	 */
	public void removeFromList(long ruleId, long phraseId,
			boolean selectionMode, boolean mistakesMode, boolean doneMode) {
		String listTable = "selected";
		if (doneMode)
			listTable = "done";
		else if (selectionMode)
			listTable = "selected";
		else if (mistakesMode)
			listTable = "mistakes";

		db.delete(listTable, "rul_id = ? AND phr_id = ?", new String[] {
				Long.toString(ruleId), Long.toString(phraseId) });
	}

	/**
	 * Sets open to "1" and then shows a toast with the theme title. The title is "0" when the id
	 * is not found.
	 */
	public void openTheme(long themeId, Activity target) {
		ContentValues values = new ContentValues();
		values.put("open", "1");
		db.update(themesTable, values, "_id = " + themeId, null);

		String title = getStringById(themesTable, "title", themeId);
		Toast.makeText(target, target.getString(R.string.i_theme_opened) + "'" + title + "'", Toast.LENGTH_LONG).show();

	}

	/**
	 * A new row gets an empty translation. An existing row only has its text replaced, so its
	 * translation is kept.
	 */
	public void saveSample(long phrId, String sample) {
		ContentValues values = new ContentValues();
		if (!hasSample(phrId)) {
			values.put("phr_id", phrId);
			values.put("sample_text", sample);
			values.put("sample_translation", "");
			insertRow("samples", values);
		} else {
			values.put("sample_text", sample);
			db.update("samples", values, "phr_id = " + phrId, null);
		}
	}

	/**
	 * Stores "1" or "0" as text, which queries such as queryRandomRules compare with '1'.
	 */
	public void setThemeSelected(long id, boolean selected) {
		ContentValues cv = new ContentValues();
		if (selected)
			cv.put("selected", "1");
		else
			cv.put("selected", "0");
		db.update(themesTable, cv, "_id = " + id, null);
	}

	/**
	 * Adds the rule and phrase pair to done once, using the "0" sentinel of getStringWhere as the
	 * absence test. It then removes the pair from both selected and mistakes.
	 */
	public void markDone(Context context, long ruleId, long phrId) {
		String q = "rul_id = " + ruleId + " and phr_id = " + phrId;
		String donePhrId = getStringWhere("done", "phr_id", q);
		if (donePhrId.equals("0")) {
			ContentValues v = new ContentValues();
			v.put("rul_id", ruleId);
			v.put("phr_id", phrId);
			insertRow("done", v);
		}
		db.delete("selected", "rul_id = ? and phr_id = ?", new String[] {
				Long.toString(ruleId), Long.toString(phrId) });
		db.delete("mistakes", "rul_id = ? and phr_id = ?", new String[] {
				Long.toString(ruleId), Long.toString(phrId) });
	}

	/**
	 * When no theme has this code, creates one with _id 99 together with the selected table.
	 * CREATE TABLE fails when the table already exists, and that error is ignored. The pair is
	 * then added to selected unless it is already there.
	 */
	public void addSelectedTheme(Context context, long ruleId, long phrId,
			String selectedThemeCode) {
		String found = getStringWhereEquals(themesTable, "_id", "code",
				selectedThemeCode);
		if (found.equals("0")) {
			ContentValues v = new ContentValues();
			v.put("_id", 99);
			v.put("code", selectedThemeCode);
			v.put("title", context.getString(R.string.i_selected_title));
			v.put("selected", 0);
			v.put("open", 1);
			v.put("ord", 0);
			insertRow(themesTable, v);
			try {
				db.execSQL("create table selected(rul_id integer, phr_id integer  );");
			} catch (Exception f) {

			}
		}
		String q = "rul_id = " + ruleId + " and phr_id = " + phrId;
		found = getStringWhere("selected", "phr_id", q);
		if (found.equals("0")) {
			ContentValues v = new ContentValues();
			v.put("rul_id", ruleId);
			v.put("phr_id", phrId);
			insertRow("selected", v);
		}
	}

	public void clearTable(String tb) {
		// Deletes every row but keeps the table and its schema.
		db.delete(tb, null, null);
	}

	public void insertRow(String tb, ContentValues values) {
		// SQLiteDatabase.insert reports a failed insert, such as a duplicate _id, by returning -1
		// instead of throwing. Callers of insertRow therefore see no error.
		db.insert(tb, null, values);
	}

	/**
	 * Reads the _id of the row whose rowid equals last_insert_rowid() on db; returns 0 when no row
	 * in tb matches.
	 */
	public int getLastInsertId(String tb) {
		Cursor cur = db.query(tb, null, "rowid = last_insert_rowid()", null,
				null, null, null);
		int r = 0;
		if (cur.moveToFirst()) {
			r = cur.getInt(cur.getColumnIndexOrThrow("_id"));
		}
		cur.close();
		return r;
	}

	public Cursor getAlts(long phrId) {
		return db.query("alts", null, "prt_id = ?",
				new String[] { Long.toString(phrId) }, null, null, null);
	}

	/**
	 * Matches searchText with LIKE against both the alt text and task_text, so the caller supplies
	 * any wildcards. knowledge is "correct/mistakes", or NULL when no words_stat row exists,
	 * because || with NULL yields NULL. wherePart is appended as given and must be empty or end
	 * with a space, because "order by" follows it directly.
	 */
	public Cursor searchPhrases(String listTable, String searchText,
			String wherePart) {

		String q = "select phr._id, prt.thm_id, prt.rul_id, thm.code, thm.title, alt.text, phr.task_text, "
				+ "s.correct_qnt || '/' || s.mistakes_qnt as knowledge, "
				+ "(select '!' where exists (select 1 from selected s where s.phr_id = phr._id)) as selected_mark, "
				+ "(select '✓' where exists (select 1 from done d where d.phr_id = phr._id)) as done_mark"
				+ " from phrases phr, parts prt, alts alt, " + "themes"
				+ " thm left outer join words_stat s on s.phr_id = phr._id"
				+ " where prt.phr_id = phr._id and alt.prt_id = prt._id "
				+ "and thm._id = prt.thm_id and (alt.text like ? or phr.task_text like ?) ";
		// When the setting hides theme titles, the same query is built with the constant 'Words'
		// in the title column.
		if (!MainActivity.showThemeTitles(context.getApplicationContext())) {
			q = "select phr._id, prt.thm_id, prt.rul_id, thm.code, 'Words' as title, alt.text, phr.task_text, "
					+ "s.correct_qnt || '/' || s.mistakes_qnt as knowledge, "
					+ "(select '!' where exists (select 1 from selected s where s.phr_id = phr._id)) as selected_mark, "
					+ "(select '✓' where exists (select 1 from done d where d.phr_id = phr._id)) as done_mark" + " from phrases phr, parts prt, alts alt, "
					+ "themes" + " thm left outer join words_stat s on s.phr_id = phr._id "
					+ "where prt.phr_id = phr._id and alt.prt_id = prt._id "
					+ "and thm._id = prt.thm_id and (alt.text like ? or phr.task_text like ?) ";
		}

		// An optional list table limits results to phrases that table holds for the same rule.
		if (!listTable.isEmpty()) {
			q += "and exists (select 1 from " + listTable
					+ " t where t.rul_id = prt.rul_id and t.phr_id = phr._id) ";
		}
		q += wherePart;
		q += "order by thm.ord, thm._id, lower(alt.text), phr._id";
		return db.rawQuery(q, new String[] { searchText, searchText });
	}

	/**
	 * Returns word themes other than WORDS-LIST and codes ending in SELECTED that still have a
	 * part not in done. The random mode limits part ids to the preference range and ignores the
	 * selected flag. Otherwise only themes selected with '1' are returned.
	 */
	public Cursor getWordsThemeIds(boolean random) {
		String interval = "";
		String part = "";
		if (random) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			String from = pref.getString("intervalFrom", "1");
			String to = pref.getString("intervalTo", "100");
			interval = "and p._id between " + from + " and " + to;
		} else {
			part = " thm.selected = '1' and ";
		}
		String q = "SELECT thm._id FROM " + themesTable + " thm "
				+ "WHERE thm.code LIKE 'WORDS%' " + "AND " + part
				+ "code NOT LIKE '%SELECTED' " + "AND code not like 'WORDS-LIST' "
				+ "and exists (" + "SELECT 1 " + "FROM rules r, parts p "
				+ "WHERE r.thm_id = thm._id and p.rul_id = r._id "
				+ "and not exists (select 1 from done d where d.rul_id = p.rul_id and d.phr_id = p.phr_id) "
				+ interval + " " + ")";
		return db.rawQuery(q, null);
	}

	/**
	 * Opens and selects every closed theme, marking it with open = 2 so that closeAllThemes can
	 * later undo exactly those. DEMO themes are then deselected.
	 */
	public void selectDefaultThemes() {
		ContentValues values = new ContentValues();
		values.put("open", 2);
		values.put("selected", 1);
		db.update(themesTable, values,
				"code <> 'DATA_VERSION' AND " + "open = 0", null);
		values = new ContentValues();
		values.put("selected", 0);
		db.update(themesTable, values, "code LIKE 'DEMO%'", null);
	}

	/**
	 * Sets done = 1 on a row of last_lesson or of errors, matching getUnfinishedLessons.
	 */
	public void markLessonDone(long id, boolean isLastLesson) {
		ContentValues values = new ContentValues();
		values.put("done", 1);
		if (isLastLesson)
			db.update("last_lesson", values, "_id = " + id, null);
		else
			db.update("errors", values, "_id = " + id, null);
	}

	public boolean hasPart(long ruleId, long phraseId) {
		boolean found = false;
		Cursor cur = db.query("parts", null, "phr_id = ? AND rul_id = ?",
				new String[] { Long.toString(phraseId),
						Long.toString(ruleId) }, null, null, null);
		if (cur.moveToFirst())
			found = true;
		cur.close();
		return found;
	}

	/**
	 * Returns the rul_id of the first matching part, or 0 when none matches.
	 */
	public long getRuleId(long themeId, long phraseId) {
		long rulId = 0;
		Cursor cur = db.query("parts", null, "thm_id = " + themeId
				+ " AND phr_id = " + phraseId, null, null, null, null);
		if (cur.moveToFirst()) {
			rulId = cur.getLong(cur.getColumnIndexOrThrow("rul_id"));
		}
		cur.close();
		return rulId;
	}

	/**
	 * Returns the open theme of the requested kind with the highest ord, then the highest _id, or
	 * 0 when there is none. If the ord query throws, the fallback orders by _id, with 102 ranked
	 * as 100 and 155 as 150; 102 then ranks below 101.
	 */
	public long getFirstOpenThemeId(boolean isWordTheme) {
		String q = (isWordTheme) ? " LIKE 'WORDS%'" : " NOT LIKE 'WORDS%'";
		Cursor cur;
		try{
			cur = db.query(themesTable, null, "open > 0 AND code" + q + " AND code <> 'DATA_VERSION'",
				null, null, null, "ord desc, _id desc");
		}
		catch(Exception e){
			cur = db.query(themesTable, null, "open > 0 AND code" + q + " AND code <> 'DATA_VERSION'",
					null, null, null, "case when _id = 102 then 100 when _id = 155 then 150 else _id end desc");
		}
		long r = 0;
		if (cur.moveToFirst())
			r = cur.getLong(cur.getColumnIndexOrThrow("_id"));
		cur.close();
		return r;
	}

	/**
	 * For part partId, lists the alts of every part in the same rule, with sign 1 for the part's
	 * own alts. Other alts are dropped when their text equals a0's, when the phrase has the same
	 * task_text, or when the texts differ only by an "ed" or "s" ending. Example: for "walk", both
	 * "walked" and "walks" are dropped.
	 */
	public Cursor queryPhraseVariants(long partId) {
		return db.rawQuery("select a._id, a.text, "
				+ "case when p0._id = p._id then 1 else 0 end as sign "
				+ "from parts p0, parts p, alts a0, alts a, "
				+ "phrases phr0, phrases phr where " + "  p0._id = ? and "
				+ "  p.rul_id = p0.rul_id and " + "  a.prt_id = p._id and "
				+ "  a0.prt_id = p0._id and " + "  (a0.text <> a.text or "
				+ "a0._id = a._id) and " + "  phr._id = p.phr_id and "
				+ "  phr0._id = p0.phr_id and "
				+ "  (phr0.task_text <> phr.task_text or a0._id = a._id) and "
				+ "  a0.text || 'ed' <> a.text and " + "a0.text <> a.text || 'ed' and "
				+ "a0.text || 's' <> a.text and " + "a0.text <> a.text || 's'",
				new String[] { Long.toString(partId) });
	}

	/**
	 * Reverts only the themes that selectDefaultThemes opened, those with open = 2. It leaves
	 * themes with open = 1 alone.
	 */
	public void closeAllThemes() {
		ContentValues values = new ContentValues();
		values.put("open", 0);
		values.put("selected", 0);
		db.update(themesTable, values, "open = 2", null);
	}

	/**
	 * Trims the text and turns apostrophes into '-' before looking it up, so the capital table
	 * must store entries in that form. Example: "Don't " is looked up as "Don-t".
	 */
	public boolean isCapital(String altText) {
		String s = getStringWhere("capital", "text", "text = '"
				+ altText.trim().replace("'", "-") + "'");
		return !s.equals("0");
	}

	/**
	 * The reverse of getFirstOpenThemeId: among closed themes it takes the lowest ord, then the
	 * lowest _id, and falls back to the same remapped _id order.
	 */
	public long getFirstClosedThemeId(boolean isWordTheme) {
		String q = (isWordTheme) ? " LIKE 'WORDS%'" : " NOT LIKE 'WORDS%'";
		Cursor cur;
		try{
			cur = db.query(themesTable, null, "open = 0 AND code" + q + " AND code <> 'DATA_VERSION'", null, null,
				null, "ord, _id");
		}
		catch(Exception e){
			cur = db.query(themesTable, null, "open = 0 AND code" + q + " AND code <> 'DATA_VERSION'", null, null,
					null, "case when _id = 102 then 100 when _id = 155 then 150 else _id end");
		}

		long r = 0;
		if (cur.moveToFirst())
			r = cur.getLong(cur.getColumnIndexOrThrow("_id"));
		cur.close();
		return r;
	}

	public Cursor getThemes() {
		Cursor result;
		try{
			// A NULL ord sorts as 5.
			result = db.query(themesTable, null, "code <> 'DATA_VERSION' AND code NOT LIKE 'WORDS%'"
					, null, null, null,
					"ifnull(ord, 5), _id");
		}
		catch(Exception e){
			result = db.query(themesTable, null, "code <> 'DATA_VERSION' AND code NOT LIKE 'WORDS%'"
					, null, null, null,
					"case when _id = 102 then 100 when _id = 155 then 150 else _id end");
		}
		return result;
	}

	public Cursor queryTable(String tb) {
		return db.query(tb, null, null, null, null, null, null);
	}

	/**
	 * Follows alt to part to phrase. It returns "" when any link is missing.
	 */
	public String getTaskTextByAlt(long altId) {
		Cursor crs = db.rawQuery("select phr.task_text from alts a, parts p, phrases phr where "
				+ "  a._id = ? and " + "  p._id = a.prt_id and "
				+ "  phr._id = p.phr_id", new String[] { Long.toString(altId) });
		String taskText = "";
		if (crs.moveToFirst()) {
			taskText = crs.getString(crs.getColumnIndexOrThrow("task_text"));
		}
		crs.close();
		return taskText;
	}

	/**
	 * A rule title that is empty or null is replaced by the theme title. An unknown rule yields
	 * the "0" sentinel, which does not trigger that fallback.
	 */
	public String getRuleTitle(long rulId, long thmId) {
		String ruleTitle = getStringById("rules", "title", rulId);
		if (ruleTitle == null || ruleTitle.equals(""))
			ruleTitle = getStringById(themesTable, "title", thmId);
		return ruleTitle;
	}

	/**
	 * Returns the _id of the first alt whose text matches exactly and case-sensitively, or 0 when
	 * none does.
	 */
	public long findAltId(String text) {
		long r = 0;
		Cursor c = db.query("alts", null, "text = ?", new String[] { text },
				null, null, null);
		if (c.moveToFirst()) {
			r = c.getInt(c.getColumnIndexOrThrow("_id"));
		}
		c.close();
		return r;
	}

	public Cursor getSpecialThemes() {
		Cursor result;
		try {
			result = db.query(themesTable, null, "code LIKE 'WORDS%' OR code = 'MISTAKES' OR code = 'DONE' OR code= 'SELECTED'",
					null, null, null, "ord, _id");
		}
		catch (Exception e){
			result = db.query(themesTable, null, "code LIKE 'WORDS%' OR code = 'MISTAKES' OR code = 'DONE' OR code= 'SELECTED'",
					null, null, null, "case when _id = 102 then 100 when _id = 155 then 150 else _id end");
		}
		return result;
	}

	/**
	 * Returns the text of the first alt among the phrase's parts, or "" when there is none.
	 */
	public String getAltText(long phrId) {
		String altText = "";
		Cursor cur = db.rawQuery("select a.text from alts a, parts p, phrases phr where "
				+ "  phr._id = ? and " + "  p._id = a.prt_id and "
				+ "  phr._id = p.phr_id", new String[] { Long.toString(phrId) });
		if (cur.moveToFirst()) {
			altText = cur.getString(cur.getColumnIndexOrThrow("text"));
		}
		cur.close();
		return altText;
	}

	/**
	 * Inserts a new row on every call, even for the same pair. getUnfinishedLessons reads these
	 * rows.
	 */
	public void addError(long ruleId, long phrId) {
		ContentValues cv = new ContentValues();
		cv.put("rul_id", ruleId);
		cv.put("phr_id", phrId);
		cv.put("done", 0);
		insertRow("errors", cv);
	}

	public Cursor getJournal() {
		return db.query("journal", null, null, null, null, null, "_id DESC");
	}

	/**
	 * Returns each phrase of the theme once, in random order.
	 */
	public Cursor getDistinctPhrases(long themeId) {
		return db.query(true, "parts", new String[] { "phr_id" },
				"thm_id = " + themeId, null, null, null, "random()", null);
	}

	/**
	 * Adds the pair once, then keeps the table near 50 rows. If it holds more than 50, the row
	 * with the lowest _id is deleted. Example: 51 rows drop to 50, and only one row is removed per
	 * call.
	 */
	public void addMistake(long ruleId, long phrId) {
		Cursor cur = db.query("mistakes", null, "rul_id = ? AND phr_id = ?",
				new String[] { Long.toString(ruleId), Long.toString(phrId) },
				null, null, null);
		if (cur.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("rul_id", ruleId);
			cv.put("phr_id", phrId);
			insertRow("mistakes", cv);
		}
		cur.close();
		cur = db.query("mistakes", null, null, null, null, null, null);
		if (cur.getCount() > 50) {
			db.delete("mistakes", "_id = (" + "select min(t._id) from mistakes t)", null);
		}
		cur.close();
	}

	public Cursor getDoneList() {
		return db.query(true, "done", new String[] { "rul_id", "phr_id" }, null, null, null, null, "_id DESC", null);
	}

	public Cursor getRulePhrases(long ruleId) {
		return db.query(true, "parts", new String[] { "phr_id" }, "rul_id = " + ruleId, null, null, null, "_id", null);
	}

	public Cursor getSavedByJournal(long jrnId) {
		return db.query(true, "saved", new String[] { "thm_id", "rul_id", "phr_id" }, "jrn_id = " + jrnId, null, null, null, "_id", null);
	}

	/**
	 * Empties the progress tables. journal, errors, last_lesson and saved are kept.
	 */
	public void clearProgress() {
		clearTable("stats");
		clearTable("selected");
		clearTable("mistakes");
		clearTable("done");
		clearTable("words_stat");
	}

	public String getRuleText(long ruleId) {
		String ruleText = "";
		Cursor cur = db.query("rules", null, "_id = " + ruleId, null, null,
				null, null);
		if (cur.moveToFirst()) {
			ruleText = cur.getString(cur.getColumnIndexOrThrow("text"));
		}
		cur.close();
		return ruleText;
	}

	public void resetLastLesson() {
		ContentValues values = new ContentValues();
		values.put("done", 0);
		db.update("last_lesson", values, null, null);
	}
	
	/**
	 * Reads the stats row with thm_id 0 and phr_id 0, and returns 0 when that row is missing.
	 */
	public int getTotalCount(){
		String count = getStringWhere("stats", "count", "thm_id = 0 AND phr_id = 0");
		return Integer.parseInt(count);
	}

	/**
	 * Returns the count of the first stats row found for the theme. It is not a sum over the
	 * theme's rows.
	 */
	public int getCountForTheme(long themeId) {
		String count = getStringWhere("stats", "count", "thm_id = "
				+ themeId);
		return Integer.parseInt(count);
	}

	public boolean hasUserThemes() {
		Cursor cur = db.query(themesTable, null,
				"code NOT LIKE 'WORDS%' AND code <> 'DATA_VERSION' AND code <> 'MISTAKES' AND code <> 'DONE'",
				null, null, null, null);
		boolean res = false;
		if (cur.moveToFirst()) {
			res = cur.getCount() > 0;
		}
		cur.close();
		return res;
	}

	public boolean isInLastLesson(long phraseId) {
		Cursor cur = db.rawQuery("select count(*) as count from last_lesson "
				+ "where phr_id = ?",
				new String[] { Long.toString(phraseId) });
		int r = 0;
		if (cur.moveToFirst()) {
			r = cur.getInt(cur.getColumnIndexOrThrow("count"));
		}
		cur.close();
		return r > 0;
	}

	/**
	 * Counts the alts of the phrase's parts whose text is at least 2 characters long.
	 */
	public int countLongAlts(long phraseId) {
		String q = "select a._id from parts p, alts a " + "where p.phr_id = ? "
				+ "and a.prt_id = p._id " + "and length(a.text) >= "
				+ Integer.toString(2);
		Cursor cur = db.rawQuery(q, new String[] { Long.toString(phraseId) });
		int count = 0;
		if (cur.moveToFirst()) {
			count = cur.getCount();
		}
		cur.close();
		return count;
	}

	public boolean hasWordThemes() {
		Cursor c = db.query(themesTable, null, "code LIKE 'WORDS%'", null, null,
				null, null);
		boolean res = false;
		if (c.moveToFirst()) {
			res = c.getCount() > 0;
		}

		c.close();
		return res;
	}

	/**
	 * Works only when the app runs under one specific package name. It adds a manual-words theme
	 * with _id 200 and rule 1, and only if no WORDS-MANUAL theme exists yet.
	 */
	public void addManualWords() {
		String packageName = context.getApplicationContext().getPackageName();
		if(packageName.equals("com.velvavel.words3500")) {

			String manualThemeId = getStringWhereEquals(themesTable, "_id", "code", "WORDS-MANUAL");
			if (manualThemeId.equals("0")) {
				ContentValues cv = new ContentValues();
				cv.put("_id", 200L);
				cv.put("code", "WORDS-MANUAL");
				cv.put("title", "Добавленные слова");
				cv.put("selected", 0);
				cv.put("open", 1);
				cv.put("ord", 5);
				insertRow(themesTable, cv);

				ContentValues ruleValues = new ContentValues();
				ruleValues.put("_id", 1);
				ruleValues.put("thm_id", 200L);
				ruleValues.put("rul_no", 1);
				ruleValues.put("title", "");
				ruleValues.put("text", "");
				insertRow("rules", ruleValues);
			}
		}
	}

	/**
	 * Relies on the phrase, its part and its alt sharing one _id, as addPhrase creates them. Rows
	 * keyed by phr_id elsewhere, such as samples, stats and done, are not deleted here.
	 */
	public void deletePhrase(long phraseId) {
		db.delete("phrases", " _id = ?", new String[] {Long.toString(phraseId)});
		db.delete("parts", " _id = ?", new String[] {Long.toString(phraseId)});
		db.delete("alts", " _id = ?", new String[] {Long.toString(phraseId)});
		db.delete("transcriptions", " phr_id = ?", new String[] {Long.toString(phraseId)});
	}

	public void deleteSamples(long phraseId) {
		db.delete("samples", " phr_id = ?", new String[] {Long.toString(phraseId)});
	}

	public boolean hasDemo() {
		String q = "SELECT count(*) as flag " +
				"FROM " + themesTable + " " +
				"WHERE code LIKE 'DEMO%'";
		boolean exists = false;
		Cursor cur = db.rawQuery(q, null);
		if (cur.moveToFirst()) {
			exists = !cur.getString(cur.getColumnIndexOrThrow("flag")).equals("0");
		}
		cur.close();
		return exists;
	}

	/**
	 * Creates the mistakes table and theme 97 when the MISTAKES theme is absent, then moves the
	 * DEMO theme to ord 3. Does nothing if db is null; errors are swallowed.
	 */
	public void ensureMistakesTheme(){
		String q = "SELECT count(*) as flag " +
				"FROM " + themesTable + " " +
				"WHERE code = 'MISTAKES'";
		// The table and theme are created only while db is open. Any exception is swallowed, so a
		// failure leaves the themes unchanged without any notice.
		if(db != null)
			try{
				boolean exists = false;
				Cursor cur = db.rawQuery(q, null);
				if (cur.moveToFirst()) {
					String s = cur.getString(cur
							.getColumnIndexOrThrow("flag"));
					exists = !s.equals("0");
				}
				cur.close();
				if(!exists) {
					// Has its own try so that an already existing mistakes table does not stop the
					// theme insert.
					try {
						db.execSQL("CREATE TABLE mistakes (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER);");
					} catch (Exception f) {

					}
					ContentValues v = new ContentValues();
					v.put("_id", 97);
					v.put("code", "MISTAKES");
					v.put("title", context.getString(R.string.i_last_mistakes));
					v.put("task_text", "");
					v.put("selected", 1);
					v.put("open", 1);
					v.put("ord", 1);
					insertRow(themesTable, v);
					// update order
					ContentValues cv = new ContentValues();
					cv.put("ord", 3);
					// After the MISTAKES theme is placed at ord 1, the theme whose code is exactly
					// DEMO is moved to ord 3.
					db.update(themesTable, cv, "code = 'DEMO'", null);
				}
			}
			catch (Exception x){

			}
	}

	/**
	 * Matches DEMO anywhere in the code. An unknown id gives "0", which returns false.
	 */
	public boolean isDemoTheme(long selectedThemeId) {
		String code = getStringById(themesTable, "code",
				selectedThemeId);
		return code.contains("DEMO");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the smallest part id of the phrase, ignoring parts whose rul_id or thm_id is ''.
	 */
	public long getMinPartId(long phraseId) {
		String q = "SELECT min(_id) as minPrtId " + "FROM parts " + "WHERE  phr_id = " + phraseId + " "
				+ "and rul_id != '' " + "and thm_id != ''";
		Cursor cur = db.rawQuery(q, null);
		long r = 0;
		if (cur.moveToFirst()) {
			r = cur.getLong(cur.getColumnIndexOrThrow("minPrtId"));
		}
		cur.close();
		return r;
	}

	/**
	 * Works like ensureMistakesTheme, but for the DONE theme, with _id 96 and ord 0.
	 */
	public void ensureDoneTheme(){
		String q = "SELECT count(*) as flag " +
				"FROM " + themesTable+ " " +
				"WHERE code = 'DONE'";
		boolean exists = false;
		if(db != null)
			try{
				Cursor cur = db.rawQuery(q, null);
				if (cur.moveToFirst()) {
					String s = cur.getString(cur
							.getColumnIndexOrThrow("flag"));
					exists = !s.equals("0");
				}
				cur.close();
				if(!exists) {
					try {
						db.execSQL("CREATE TABLE done (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER);");
					} catch (Exception f) {

					}
					ContentValues v = new ContentValues();
					v.put("_id", 96);
					v.put("code", "DONE");
					v.put("title", context.getString(R.string.i_done_theme));
					v.put("task_text", "");
					v.put("selected", 1);
					v.put("open", 1);
					v.put("ord", 0);
					insertRow(themesTable, v);

				}
			}
			catch(Exception x){

			}

	}

	/**
	 * Returns null when the table is missing or the lookup throws. It returns "0" when the table
	 * has no row for the phrase, because that sentinel is not converted here.
	 */
	public String getTranscription(long phrId) {
		try {
			if (tableExists("transcriptions")) {
				return getStringWhere("transcriptions", "transcription",
						"phr_id = " + phrId);
			} else {
				return null;
			}
		} catch (Exception w) {
			return null;
		}
	}

	public void ensureWordsStatTable() {
		if (!tableExists("words_stat")) {
			try {
				db.execSQL("CREATE TABLE words_stat (phr_id INTEGER, correct_qnt INTEGER, mistakes_qnt INTEGER);");
			} catch (Exception f) {

			}
		}
	}

	/**
	 * Returns "" when the samples table has no row for the phrase, and null when the table is
	 * missing or the lookup throws.
	 */
	public String getSampleText(long phrId) {
		try {
			if (tableExists("samples")) {
				String r = getStringWhere("samples", "sample_text",
						"phr_id = " + phrId);
				if(r.equals("0"))
					r = "";
				return r;
			} else {
				return null;
			}
		} catch (Exception w) {
			return null;
		}
	}

	public String getSampleTranslation(long phrId) {
		try {
			if (tableExists("samples")) {
				String r = getStringWhere("samples", "sample_translation",
						"phr_id = " + phrId);
				if(r.equals("0"))
					r = "";
				return r;
			} else {
				return null;
			}
		} catch (Exception w) {
			return null;
		}
	}

	void checkMigrations() {
	}

	/**
	 * Creates the saved and last_lesson tables only when they do not exist. Creation errors are
	 * ignored.
	 */
	public void ensureTables(){
		boolean has = tableExists("saved");
		if (!has)
			try {
				db.execSQL("CREATE TABLE saved (_id INTEGER PRIMARY KEY AUTOINCREMENT, jrn_id INTEGER, thm_id NUMBER, rul_id INTEGER, phr_id INTEGER);");
			} catch (Exception f) {

			}
		has = tableExists("last_lesson");
		if (!has)
			try {
				db.execSQL("CREATE TABLE last_lesson (_id INTEGER PRIMARY KEY AUTOINCREMENT, rul_id INTEGER, phr_id INTEGER, done INTEGER);");
			} catch (Exception f) {

			}
	}

	public boolean hasSample(long phrId) {
		boolean exists = false;
		Cursor cur = db.query("samples", null, "phr_id = ?",
				new String[] { Long.toString(phrId) }, null, null, null);
		if (cur.moveToFirst())
			exists = cur.getCount() > 0;
		cur.close();
		return exists;
	}

	/**
	 * Pairs alts and phrases that have the same _id, which holds for phrases created by addPhrase.
	 * Each row is marked '!' when the phrase is in selected and '✓' when it is in done.
	 */
	public Cursor getPhraseOverview() {
		return db.rawQuery("select "
				+"  a._id,"
				+"   a.text,"
				+"   p.task_text,"
				+"   (select '!' where exists (select 1 from selected s where s.phr_id = p._id)) as selected_mark,"
				+"   (select '✓' where exists (select 1 from done d where d.phr_id = p._id)) as done_mark "
				+"from alts a, phrases p "
				+"where p._id = a._id"

				, null);
	}	
}

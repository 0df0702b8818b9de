/*
 * Manages word dictionaries: per-language SQLite files of words with translation, transcription
 * and main form, plus the list of online dictionaries kept in the web_dictionaries3 table of
 * MainDatabase. A language code from preferences, falling back to the device language, selects
 * both the local file and the table row that gives the name, sentence flag and URL. The code "ru"
 * is special: it maps to "Russian" and to dictionary.db, while any other code maps to
 * dictionary_<code>.db. An instance's db field is assigned only by open(), and insertWord and
 * lookupWord read that field directly.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.database.helper.DatabaseHelper;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

public class DictionaryDatabase extends DatabaseHelper {
	/**
	 * Null until open() assigns it.
	 */
	protected SQLiteDatabase db;
	Context context;
	public String dictionaryName;	
	
	public DictionaryDatabase(Context context, String dictionaryName) {
		super(context, dictionaryName, null, 1);
		this.context = context;
		this.dictionaryName = dictionaryName;
	}
	
	/**
	 * When web_dictionaries3 is empty, seeds it with 14 built-in languages, then resolves the
	 * display name for the current code. Example: code "de" finds the German row, and a code with
	 * no row gives "0", the default of MainDatabase.getValue.
	 */
	static String getDictionaryName(Activity activity) {
		MainDatabase db = MainDatabase.getInstance(activity);
        Cursor cursor = db.getDictionaries();
              
        if (cursor.getCount() == 0) {
        insertDictionary(db, "Russian", "ru", "TRUE", "https://en.bab.la/dictionary/english-russian/");
        insertDictionary(db, "German", "de", "TRUE", "https://en.bab.la/dictionary/english-german/");
        insertDictionary(db, "Polish", "pl", "TRUE", "https://en.bab.la/dictionary/english-polish/");
        insertDictionary(db, "Hungarian", "hu", "TRUE", "https://en.bab.la/dictionary/english-hungarian/");

        insertDictionary(db, "Spanish", "es", "TRUE", "https://en.bab.la/dictionary/english-spanish/");
        insertDictionary(db, "Italian", "it", "TRUE", "https://en.bab.la/dictionary/english-italian/");
        insertDictionary(db, "Turkish", "tr", "TRUE", "https://en.bab.la/dictionary/english-turkish/");
        insertDictionary(db, "French", "fr", "TRUE", "https://en.bab.la/dictionary/english-french/");

        insertDictionary(db, "Finnish", "fi", "FALSE", "https://en.bab.la/dictionary/english-finnish/");
        insertDictionary(db, "Japanese", "ja", "FALSE", "https://en.bab.la/dictionary/english-japanese/");
        insertDictionary(db, "Portuguese", "pt", "TRUE", "https://en.bab.la/dictionary/english-portuguese/");
        insertDictionary(db, "Arabic", "ar", "FALSE", "https://en.bab.la/dictionary/english-arabic/");

        insertDictionary(db, "Romanian", "ro", "FALSE", "https://en.bab.la/dictionary/english-romanian/");
        insertDictionary(db, "Chinese", "zh", "TRUE", "https://en.bab.la/dictionary/english-chinese/");
        }  
        cursor.close();
		String langCode = getLangCode(activity);			
		// lower() applies only to the stored column, so a stored "DE" matches the code "de", but
		// an upper-case preference value matches nothing.
		return langCode.equals("ru") ? "Russian" : MainDatabase.getInstance(activity).getValue("web_dictionaries3", "dictionary_name", "lower(lang_code) = " + DatabaseUtils.sqlEscapeString(langCode));
	}
	
	static String getLangCode(Context context) {
		// The default is the device language, such as "de" on a German locale.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("dictionaryLangCode", Locale.getDefault().getLanguage());
	}
	
	/**
	 * Returns the text between "<tag>" and "</tag>" on one line, or "" when substring throws, for
	 * example when there is no closing tag. Example: for "<lang_code>de</lang_code>" and tag
	 * lang_code (9 chars), index1 = 0 + 9 + 2 = 11 and index2 = 13, giving "de".
	 */
	private static String extractTag(String line, String tag) {
		String result = "";
		int index1, index2;
		try {
			index1 = line.indexOf("<" + tag + ">") + tag.length() + 2;
			index2 = line.indexOf("</" + tag + ">");
			result = line.substring(index1, index2);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Replaces the dictionary list from a stream with one record per line, each line carrying
	 * dictionary_name, lang_code, sentence_flag and url tags. Lines without a dictionary_name are
	 * skipped. The table is cleared only when the first usable line arrives, so input with no such
	 * line leaves the old list in place. Closing the Scanner also closes the stream.
	 */
	public static void importDictionaries(Activity activity, InputStream in) {
    	boolean deleted = false;
    	Scanner fileScanner;
    	String line, dictionaryName, langCode, lookupType, dictionaryUrl;
    	
    	fileScanner = new Scanner(in);
    	
    	MainDatabase mainDatabase = MainDatabase.getInstance(activity);
    	
    	while (fileScanner.hasNextLine()) {    		
    		line = fileScanner.nextLine();
    		dictionaryName = extractTag(line, "dictionary_name");
    		langCode = extractTag(line, "lang_code");
    		lookupType = extractTag(line, "sentence_flag");
    		dictionaryUrl = extractTag(line, "url");
    		
    		if (!dictionaryName.equals("")) {
    			if (!deleted) {
    				mainDatabase.clearTable("web_dictionaries3");
    				deleted = true;
    			}
    			// Any tag other than the name that is missing is stored as "".
    			insertDictionary(mainDatabase, dictionaryName, langCode, lookupType, dictionaryUrl);
    		}
    	}    	
    	fileScanner.close();    	
	}
	
	/**
	 * Adds a word to the dictionary returned by getDictionary. A null database or any
	 * exception does nothing, with no report to the caller. The transcription is always stored
	 * empty.
	 */
	public static void insertWord(Activity activity, String original, String translation, String mainForm) {
		try {
			DictionaryDatabase dictDb = ((VelvaVelApplication) activity.getApplicationContext()).getDictionary(activity.getApplicationContext());
			
			if (dictDb != null) {
				/*
				 * Insert new record into the Dictionary database
				 */
				
				ContentValues values = new ContentValues();
				values.put("word", original);
				values.put("translation", translation);
				values.put("transcription", "");
				values.put("main_form", mainForm);
				// dictDb.db is assigned only by open(); if it is null, this throws and the empty
				// catch swallows it.
				dictDb.db.insert("words", null, values);
			}
		} catch (Exception e) {	
		}
	}

	/**
	 * Writes one row; lookupType is stored in the sentence_flag column, and the four columns match
	 * the table created in MainDatabase.seedTables.
	 */
	static void insertDictionary(MainDatabase db, String dictionaryName, String langCode, String lookupType, String dictionaryUrl) {
		ContentValues values = new ContentValues();
		values.put("dictionary_name", dictionaryName);
		values.put("lang_code", langCode);
		values.put("sentence_flag", lookupType);
		values.put("dictionary_url", dictionaryUrl);
		
		db.insertRow("web_dictionaries3", values);
	}
	
	/**
	 * Looks up one word and appends its translation, bracketed transcription and main form to the
	 * caller's builders, skipping null or empty values. The builders are not cleared first.
	 * Returns true when a row is found, and any exception is swallowed.
	 */
	public static boolean lookupWord(WordIndex wordIndex, Activity activity, String wordOriginal, 
			StringBuilder translationStr, StringBuilder transcriptionStr, StringBuilder mainFormStr) {
		
		boolean dictionarySecondary = false;
		boolean result = false;
		Cursor cursor = null;
		
		String langCode = getLangCode(activity);
		String dictionaryFileName = "";
		
		try {
			if (langCode.equals("ru")) {
				dictionaryFileName = "dictionary.db";
				dictionarySecondary = false;
			} else {
				// Example: code "fr" opens dictionary_fr.db.
				dictionaryFileName = "dictionary_" + langCode + ".db";
				dictionarySecondary = true;
			}
	
			// The WordIndex serves only the "ru" case; with no index, "ru" falls back to
			// dictionary.db through getDictionaryByName.
			if ((wordIndex != null) && (!dictionarySecondary)) {
				cursor = wordIndex.lookupWord(wordOriginal);
			} else {
				
				DictionaryDatabase dictDb = ((VelvaVelApplication) activity.getApplicationContext()).getDictionaryByName(activity.getApplicationContext(), dictionaryFileName);
				
				if (dictDb != null) {
					// SQLite lowers the input before comparing, so "Cat" matches a stored "cat".
					cursor = dictDb.db.query("words", null, "word = lower(?)", new String[] {wordOriginal}, null, null, null);
				}
			}
			
			if (cursor != null && cursor.moveToFirst() == true) {
				result = true;
				
				String translation = cursor.getString(cursor.getColumnIndexOrThrow("translation"));
				if ((translation != null) && (!translation.isEmpty())) {
					translationStr.append(translation);
				}
				
				String transcription = cursor.getString(cursor.getColumnIndexOrThrow("transcription"));
				if ((transcription != null) && (!transcription.isEmpty())) {
					// Example: a transcription "kæt" becomes "[kæt]".
					transcriptionStr.append("[" + transcription + "]");
				}
				
				String mainForm = cursor.getString(cursor.getColumnIndexOrThrow("main_form"));
				
				if ((mainForm != null) && (!mainForm.isEmpty())) {
					mainFormStr.append(mainForm);
				}
				
				result = true;
			} else {
				result = false;
			}
			
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {	
		}
		
		return result;
	}
	
	static String getSentenceFlag(Activity activity) {
		// Gives the sentence_flag of the current language, "TRUE" or "FALSE" in the seeded rows,
		// or "0" when no row matches.
		return MainDatabase.getInstance(activity).getValue("web_dictionaries3", "sentence_flag", "lower(lang_code) = " + DatabaseUtils.sqlEscapeString(getLangCode(activity)));
	}
	
	/**
	 * The table URL is only the default, and it is queried even when the preference exists,
	 * because the argument is evaluated first.
	 */
	static String getDictionaryUrl(Activity activity) {
		// The "dictionaryUrl" setting points the online dictionary at another server
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("dictionaryUrl", MainDatabase.getInstance(activity).getValue("web_dictionaries3", "dictionary_url", "lower(lang_code) = " + DatabaseUtils.sqlEscapeString(getLangCode(activity))));
	}
	
	/**
	 * Must run before db is used; it opens the file writable through the helper.
	 */
	public void open() {
		db = this.getWritableDatabase();
	}

	/**
	 * The helper is always created with version 1, and this does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}	
}

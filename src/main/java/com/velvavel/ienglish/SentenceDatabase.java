/*
 * Opens a named SQLite file of sentences and returns the translation stored for a sentence key.
 * The db field is assigned only by openDb, and the static lookup reads it directly.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.database.helper.DatabaseHelper;

public class SentenceDatabase extends DatabaseHelper {
	protected SQLiteDatabase db;
	Context context;
	public String name;
	
	public SentenceDatabase(Context context, String name) {
		super(context, name, null, 1);
		this.context = context;
		this.name = name;
	}
	
	/**
	 * Returns the translation of the row whose key500 equals sentenceKey: "" when no row matches,
	 * and "-1" on any exception, such as a null database.
	 */
	public static String getSentenceTranslation(Activity activity, String dbName, String sentenceKey) {
		String translationStr = "";
		Cursor cursor;
		
		try {
			SentenceDatabase sentenceDb = ((VelvaVelApplication) activity.getApplicationContext()).getSentenceDatabase(activity.getApplicationContext(), dbName);		
			cursor = sentenceDb.db.query("sentences", null, "key500 = ?", new String[] {sentenceKey}, null, null, null);
		
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				translationStr = cursor.getString(cursor.getColumnIndexOrThrow("translation"));
			}
			
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {		
			translationStr = "-1";
		}
		
		return translationStr;
	}
	
	public void openDb() {
		db = this.getWritableDatabase();		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}
}

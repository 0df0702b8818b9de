/*
 * Wraps main.db, which holds the study classes in the "classes" table and the online-dictionary
 * table web_dictionaries3. openDb must run first: it assigns db, which every query here uses, and
 * reads the data version from a marker row titled DATA_VERSION, which the class queries exclude.
 * getValue returns "0" when no row matches, and hasDatabase treats that as not found. Instances
 * are obtained through the application object in getInstance.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.database.helper.DatabaseHelper;

public class MainDatabase extends DatabaseHelper {
	protected SQLiteDatabase db;
	public String tableName = "classes";
	public boolean modified = false;
	Context context;
	/**
	 * Read from the marker row's subtitle in openDb.
	 */
	public static int dataVersion;
	
	public static MainDatabase getInstance(Activity activity) {
		return ((VelvaVelApplication) activity.getApplicationContext()).getMainDatabase(activity.getApplicationContext());
	}
	
	public MainDatabase(Context context) {
		super(context, "main.db", null, 1);
		this.context = context;
	}
	
	/**
	 * count(*) is 1 when sqlite_master lists a table of that name, and 0 otherwise.
	 */
	private boolean tableExists(String tableName) {
		boolean value = false;
		
		String query = "SELECT count(*) as flag FROM sqlite_master WHERE  type='table' AND name='" + tableName + "'";
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor.moveToFirst() == true) {
			String flag = cursor.getString(cursor.getColumnIndexOrThrow("flag"));
			
			if (flag.equals("1")) {
				value = true;
			}
		}
		
		cursor.close();
		
		return value;
	}

	/**
	 * Returns the _id only when exactly one class row remains after excluding the marker row and,
	 * if asked, the current class; otherwise returns -1. Example: two classes with skipCurrent
	 * true leave one, and its id is returned.
	 */
	public long getSingleId(boolean skipCurrent) {
		long id = -1;
		
		String selection = "title <> 'DATA_VERSION'";
		
		if (skipCurrent == true) {
			selection += " AND _id <> " + MainActivity.currentClassId;
		}

		Cursor cursor = db.query(tableName, null, selection, null, null, null, null);
		
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			id = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
		}		
		cursor.close();
						
		return id;
	}
	
	/**
	 * Builds a selection that hides certain rows depending on the application package, the
	 * purchase state and a preference, and orders the rows by "ord". The caller must close the
	 * returned cursor.
	 */
	public Cursor getClassesCursor(Activity activity, boolean skipCurrent) {
		String selection = "title <> 'DATA_VERSION'";
		
		if ((activity.getApplicationContext().getPackageName().equals("com.effectivestudyengine.catalyst2free")) && 
				(!((VelvaVelApplication) activity.getApplicationContext()).payed)) {			
			
			selection += " AND _id <> 1";
		}
		
		if ((activity.getApplicationContext().getPackageName().equals("com.velvavel.words3500")) && 
				(PreferenceManager.getDefaultSharedPreferences(activity).getString("words1000Show", "FALSE").equals("FALSE"))) {		
			
			selection += " AND _id <> 11";
		}
		
		VelvaVelApplication application = (VelvaVelApplication) activity.getApplicationContext();
		
		// Row 999 is listed only when the store is available, billing is ready and payed is false.
		if (!MainActivity.isStoreAvailable(activity.getApplicationContext()) || (!application.billingReady) || application.payed) {
			selection += " and _id <> 999";
		}
		
		if (skipCurrent == true) {
			selection += " AND _id <> " + MainActivity.currentClassId;
		}
		
		return db.query(tableName, null, selection, null, null, null, "ord");
	}

	public String getValueById(String table, String fieldName, long id) {
		return getValue(table, fieldName, "_id = " + id);
	}

	/**
	 * Reads the named column from the first matching row, with selection as raw SQL, and returns
	 * "0" when nothing matches.
	 */
	public String getValue(String table, String fieldName, String selection) {
		String value = "0";
		
		Cursor cursor = db.query(table, null, selection, null, null, null, null);
		
		if (cursor.moveToFirst() == true) {
			value = cursor.getString(cursor.getColumnIndexOrThrow(fieldName));
		}
		
		cursor.close();
 		
		return value;
	}
	
	public void openDb() {
		try {
			db = this.getWritableDatabase();		
		} catch (Exception e) {
			// On failure, db keeps its earlier value and dataVersion is not read.
			Toast.makeText(context, R.string.i_error_db_opening, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A missing marker row yields "0", so dataVersion becomes 0.
		dataVersion = Integer.valueOf(getValue(tableName, "subtitle", "title = 'DATA_VERSION'"));
	}
	
	public void insertRow(String table, ContentValues values) {
		db.insert(table, null, values);
	}
	
	public boolean hasDatabase(String dbName) {
		// The trailing % makes LIKE match any db_name that starts with dbName.
		String foundId = getValue(tableName, "_id", "db_name LIKE '" + dbName + "%'");
		return !foundId.equals("0");
	}

	/**
	 * For one package, adds one fixed class row when no class uses dialogs.db, then creates
	 * web_dictionaries3 if it is absent. Errors in either step are ignored, and the existence
	 * checks let it run repeatedly without duplicating rows.
	 */
	public void seedTables() {
		String productCode = context.getPackageName();
		
		try {
			if ((productCode.equals("com.velvavel.ienglish")) && (!hasDatabase("dialogs.db"))) {
				ContentValues values = new ContentValues();
				values.put("_id", 1003);
				values.put("ord", 7);
				values.put("title", "Диалоги");
				values.put("subtitle", "Разные жизненные ситуации");
				values.put("db_name", "dialogs.db");
				values.put("product_code", "ienglish");
				db.insert(tableName, null, values);
			}
		} catch (Exception e) {	
		}
		
		if (!tableExists("web_dictionaries3")) {
			String query;
			
			query = "CREATE TABLE web_dictionaries3 (_id integer primary key autoincrement, dictionary_name text, lang_code text, " + 
					"sentence_flag text, dictionary_url text);";
			try {
				db.execSQL(query);
			} catch (Exception e) {
			}			
		}
	}

	public void clearTable(String tableName) {
		db.delete(tableName, null, null);
	}
	
	public Cursor getDictionaries() {
		return db.query("web_dictionaries3", null, null, null, null, null, "dictionary_name");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}

}

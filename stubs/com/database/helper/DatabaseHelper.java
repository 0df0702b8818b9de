// Replacement for the SQLite helper base the app was built on: a SQLiteOpenHelper that fills a new
// database "<name>.db" from the SQL text in assets/<name>.sql, when the app ships one.
package com.database.helper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class DatabaseHelper extends SQLiteOpenHelper {
	private Context assetContext;
	private String assetName;

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		// no write-ahead log: the app copies and replaces database files by path (book0.db)
		setWriteAheadLoggingEnabled(false);
		assetContext = context;
		// "main.db" is filled from "main.sql"
		assetName = name.replaceAll("\\.db$", "") + ".sql";
	}

	/**
	 * Runs the asset's statements one by one. A database with no asset starts empty, and a file
	 * that already holds tables (a downloaded or copied one) is left as it is.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata'", null) > 0) {
			return;
		}
		StringBuilder sql = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetContext.getAssets().open(assetName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// whole-line comments are skipped
				if (!line.trim().startsWith("--")) {
					sql.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			return;
		}
		// a statement ends at a semicolon outside quotes
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				String statement = sql.substring(start, i).trim();
				if (!statement.isEmpty()) {
					db.execSQL(statement);
				}
				start = i + 1;
			}
		}
	}
}

// Replacement for the SQLite helper base the course database was built on: a SQLiteOpenHelper
// that fills a new database "<name>.db" from assets/<name>.sql (see DatabaseHelper).
package com.library.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.database.helper.DatabaseHelper;

public abstract class BaseDatabaseHelper extends DatabaseHelper {

	public BaseDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
}

// Replacement for the asset database helper base the book files were built on: a SQLiteOpenHelper
// that fills a new database "<name>.db" from assets/<name>.sql (see DatabaseHelper), so the
// template book0.db exists on disk once it is opened.
package com.database.asset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.database.helper.DatabaseHelper;

public abstract class AssetDatabaseHelper extends DatabaseHelper {

	public AssetDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
}

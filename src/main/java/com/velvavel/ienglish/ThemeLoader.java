/*
 * Builds the theme list on a background thread from the special themes query, adding each theme's
 * answer count, rating and correct sum from the stats table.
 */
package com.velvavel.ienglish;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

public class ThemeLoader extends AsyncTaskLoader<List<Theme>> {
	PhraseDatabase db;
	
	public ThemeLoader(Context context, PhraseDatabase source) {
		super(context);
		db = source;
	}
	
	@Override
	public List<Theme> loadInBackground() {
		return loadThemes();
	}
	
	public List<Theme> loadThemes() {
		List<Theme> resultThmList = new ArrayList<Theme>();
		Cursor cursor = null;
		try {
			cursor = db.getSpecialThemes();
			resultThmList.clear();
			// An empty cursor leaves the list empty.
			if (cursor.moveToFirst()){
				do {
					long vThmId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					// The flags read "0" as false and any other value as true. The stats rows with
					// rul_id and phr_id at 0 hold a theme's totals; a non-numeric value there
					// makes parseInt throw.
					Theme theme = new Theme(vThmId, 
						cursor.getString(cursor.getColumnIndexOrThrow("code")),
						cursor.getString(cursor.getColumnIndexOrThrow("title")),
						!"0".equals(cursor.getString(cursor.getColumnIndexOrThrow("selected"))),
						Integer.parseInt(db.getStringWhere("stats", "count", "thm_id = " + vThmId + " AND rul_id = 0 AND phr_id = 0")),
						db.getRating(vThmId, 0L, 0L),
						Integer.parseInt(db.getStringWhere("stats", "dtl_sum", "thm_id = " + vThmId + " AND rul_id = 0 AND phr_id = 0")),
						!"0".equals(cursor.getString(cursor.getColumnIndexOrThrow("open"))));
					resultThmList.add(theme);
					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception e){
			// Any exception ends the loop, and the themes read before it are returned.
			if (cursor != null) cursor.close();
		}
		return resultThmList;
	}
}

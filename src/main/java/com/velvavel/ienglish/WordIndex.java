/*
 * Wraps a SQLite database opened through AssetDatabaseHelper and exposes the queries a reader
 * needs over books, chapters, texts and saved reading positions. An instance works either on a
 * shared list database (such as books.db) or, through the three-argument constructor, on one
 * book's own file; the static helpers get instances from the application object rather than
 * building them. openDatabase must run before any instance query, because it assigns db and
 * batchSize, which the other methods read. Many methods branch on hasForeignTexts, so a file with
 * a texts_foreign table follows a per-chapter layout while others use the texts table with read
 * flags. The counter field is shared state: findAdjacentTextId and readTextsFrom set it, and
 * markTextRead adds it to the read totals.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.database.asset.AssetDatabaseHelper;

import java.io.File;

/**
 * Passes version 1 to AssetDatabaseHelper and has an empty onUpgrade, so missing position tables
 * are added by createTables instead of by a schema upgrade.
 */
public class WordIndex extends AssetDatabaseHelper {
  /**
   * Opens the file named by path itself; fileName records the same path so seedTopicBooks can
   * check it and markTextRead and resetBook can reopen related files.
   */
  public WordIndex(Context context, String path) {
    super(context, path, null, 1);
    fileName = path;
    this.context = context;
  }
  
  public WordIndex(Context context, String path, long bookId) {
    // Per-book mode opens "book<bookId>.db", for example bookId 7 gives "book7.db". fileName still
    // keeps the passed path, so markTextRead can open a second WordIndex on that file to reach its
    // books table.
    super(context, "book" + bookId + ".db", null, 1);
	this.context = context;
	fileName = path;
	perBook = true;
    bookFileName = "book" + bookId + ".db";
  }

  /**
   * Assigned only by openDatabase, so it is null until that call.
   */
  protected SQLiteDatabase db;
  
  /**
   * Kept so resetBook can open a per-book WordIndex with it.
   */
  Context context;

  /**
   * True only for instances built by the per-book constructor.
   */
  boolean perBook = false;
  
  String bookFileName;
  
  protected int state = 0;
  String fileName;
  
  /**
   * Delegates to the application object, whose getBookListDatabase decides how the instance is
   * made; the cast throws ClassCastException if the application context is not a
   * VelvaVelApplication.
   */
  public static WordIndex open(Activity activity, String fileName) {
	  VelvaVelApplication application = (VelvaVelApplication) activity.getApplicationContext();
	  return application.getBookListDatabase(activity.getApplicationContext(), fileName);
  }

  /**
   * Same delegation as open, but for one book's database, keyed by bookId.
   */
  public static WordIndex openBook(Activity activity, String fileName, 
		  long bookId) {
	  VelvaVelApplication application = (VelvaVelApplication) activity.getApplicationContext();
	  return application.getBookDatabase(activity.getApplicationContext(),
			  fileName, bookId);
  }
  
  static boolean bookExists(Activity activity, long id) {
	 // Looks the id up in the shared books.db list, not in the per-book file.
	 WordIndex wordIndex = WordIndex.open(activity, "books.db") ;
	 // getStringById returns "0" when no row matches, so "0" means absent. A book with _id 0 is
	 // therefore reported as missing.
	 return !wordIndex.getStringById("books", "_id", id).equals("0"); 
  }
  
  /**
   * Hands closing of the per-book database to the application, keyed by bookId, pairing with
   * openBook.
   */
  public static void releaseBook(Activity activity, long bookId) {
	  VelvaVelApplication application = (VelvaVelApplication) activity.getApplicationContext();
	  application.closeBookDatabase(bookId);
  }
  
  /**
   * Reads one float column from the row whose text_id equals id; tableName and field are pasted
   * into the SQL, so they must be real names. Returns 0 when no row matches, the same as a stored
   * 0.
   */
  public float readFloat(String tableName, long id, String field) {
  	String sql = " select " + field + " from " + tableName +
  			" where text_id = ?";

  	Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(id) });
  	float result = 0;
  	if (cursor.moveToFirst())
  		result = cursor.getFloat(cursor
  				.getColumnIndexOrThrow(field));
  	cursor.close();
  	return result;
}

  
  /**
   * Counts rows whose chap_id equals chapterId by loading them into a cursor and reading its size.
   */
  public int countChapterRows(String tableName, long chapterId) {
	  Cursor cursor = db.query(tableName,
			    null, 
			    "chap_id = ?", 
			    new String[] {
			    		Long.toString(chapterId)}, null,
			    null, null);
	  int rows = cursor.getCount();
	  cursor.close();
	  return rows;
  }
    
  /**
   * Converts the result of getStringById: a null or empty column gives def, but a missing row
   * gives the string "0" and so 0, not def. A non-numeric value throws NumberFormatException.
   */
  public int getIntValue(String tableName, String field, long id, int def) {
	  String str = getStringById(tableName, field, id);
	  if (str == null || str.equals(""))
	        return def;
	  else
	      return Integer.parseInt(str);
  }

 /**
  * Maximum number of texts one step covers in findAdjacentTextId and readTextsFrom; openDatabase
  * sets it to 1.
  */
 int batchSize ;
 
 /**
  * Returns the stored curr_text_id, falling back to the chapter's first text when the value is -1.
  * getLongValue maps an empty column to -1 but a missing chapter row to 0, so after resetChapter
  * stores "" the fallback runs, while a missing chapter returns 0.
  */
 public long getCurrentTextId(long chapterId) {
	 long currentTextId = getLongValue("chapters", "curr_text_id", chapterId, -1);
	if (currentTextId == -1) {
		String query;
		// Without texts_foreign the first text is the lowest _id in texts; with it the lowest pos
		// in texts_foreign decides. A chapter with no texts keeps -1.
		if (!hasForeignTexts())
			query = " select _id "
					+ " from texts "
					+ " where chap_id = ? "
					+ " order by _id";
		else
			query = " select _id "
					+ " from texts_foreign "
					+ " where chap_id = ? "
					+ " order by pos";
		
		Cursor cursor = db.rawQuery(query, new String[] { Long.toString(chapterId) });
		if (cursor.moveToFirst())
			currentTextId = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
		cursor.close();
	}
  	return currentTextId;

 }

    /**
     * Walks from firstTextId through texts in _id order, forward when dir > 0 and backward
     * otherwise, and returns the last _id visited, or -1 when there is none. The self-join carries
     * the start text's chap_id (chap_id1) onto every candidate row so a chapter change can be
     * seen. At most batchSize rows are visited, and counter ends holding how many, for
     * markTextRead.
     */
    public long findAdjacentTextId(long firstTextId, int dir) {
        long lastTextId = -1;
        String query = "";
        if (dir > 0) {
            query = " select txt2._id, txt1.chap_id as chap_id1, txt2.chap_id as chap_id2 "
                    + " from texts txt1, texts txt2 "
                    + " where    txt1._id = ? AND "
                    + "txt2._id > txt1._id ORDER BY txt2._id";
        } else {
            query = " select txt2._id, txt1.chap_id as chap_id1, txt2.chap_id as chap_id2 "
                    + " from texts txt1, texts txt2 "
                    + " where    txt1._id = ? AND "
                    + "txt2._id < txt1._id ORDER BY txt2._id DESC";
        }
        Cursor cursor = db
                .rawQuery(query,
                        new String[]{Long
                                .toString(firstTextId)});

        boolean isFirst = cursor.moveToFirst();
        counter = 0;
        for (counter = 0; counter < batchSize && isFirst; ) {

            if (!isFirst)
                continue;
            lastTextId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id"));

            counter += 1;
            int adjacentChapterId = cursor.getInt(cursor
                    .getColumnIndexOrThrow("chap_id2"));
            // Going forward, the walk stops at the first text of another chapter, which is still
            // returned. Going backward, it stops there only if that chapter's total_texts_qnt is
            // not a multiple of batchSize; with batchSize 1 the remainder is always 0, so that
            // test never stops it.
            if (cursor.getInt(cursor
                    .getColumnIndexOrThrow("chap_id1")) != (adjacentChapterId)) {
                // the next text belongs to another chapter
                if (dir > 0)
                    break;
                if (dir < 0 &&
                        Integer.parseInt(getStringById("chapters",
                                "total_texts_qnt", adjacentChapterId)) % batchSize > 0)
                    break;
            }
            isFirst = cursor.moveToNext();
        }
        cursor.close();
        return lastTextId;

    }
  
/**
 * Same mapping as getIntValue with long parsing: null or empty gives def, a missing row gives 0.
 */
public long getLongValue(String tableName, String field, long id, long def) {
	  String str = getStringById(tableName, field, id);
	  if (str == null || str.equals(""))
	        return def;
	  else
	      return Long.parseLong(str);
}
  
  /**
   * Compares the dictionary's word column with the lowercased input, so under SQLite's default
   * case-sensitive comparison only words stored in lowercase are found. Returns null if the query
   * throws, so callers must check for null.
   */
  public Cursor lookupWord(String word) {
	  Cursor cursor = null;
	  try {
		  cursor = db.query("dictionary", null, "word = lower(?)",
	        new String[] { word }, null, null, null);
	  } catch (Exception ex) {

	  }

	 return cursor;
  }

  /**
   * Sorts by ord ascending; insertBook gives a new book an ord below every existing one, so it
   * comes first.
   */
  public Cursor getBooks() {
	  return db.query("books",
		        null, null,
		        null, null,
		        null, "ord");
  }

  /**
   * Lists every chapter except _id 0 with a computed scrollPercent: the smallest saved
   * foreign_scroll_percent among its texts, times 100, or 0 when none is saved. For example, saved
   * fractions 0.4 and 0.9 give 40.
   */
  public Cursor getChapters() {
	  String query = "select _id, book_id, total_texts_qnt, read_texts_qnt, curr_text_id, foreign_title, native_title, " +
  		  "  (select ifnull(min(i.foreign_scroll_percent * 100), 0) from texts t, texts_pos i where t.chap_id = chapters._id and i.text_id = t._id and i.foreign_scroll_percent is not null) as scrollPercent " +
  		  "from chapters where _id <> 0 order by _id";
	  // In the texts_foreign layout texts_pos rows are keyed by the chapter's own _id, as
	  // resetChapter and getTotalProgress also assume, so the subquery matches text_id to
	  // chapters._id.
	  if (hasForeignTexts()) {
		  query = "select _id, book_id, total_texts_qnt, read_texts_qnt, curr_text_id, foreign_title, native_title, " +
		  		  "  (select ifnull(min(i.foreign_scroll_percent * 100), 0) from texts_pos i where i.text_id = chapters._id and i.foreign_scroll_percent is not null) as scrollPercent " +
		  		  "from chapters where _id <> 0 order by _id";
	  }
     return db.rawQuery(query, null);
   }
  	
  
  /**
   * Joins fieldName from up to batchSize texts starting at firstTextId in ord, _id order, one per
   * line, and leaves counter at the number joined. Whitespace is then normalized: runs of spaces
   * collapse to one and spaces next to line breaks are dropped.
   */
  public String readTextsFrom(long firstTextId, String fieldName) {

	    Cursor cursor = db.query("texts",
	        null, "_id >= ?",
	        new String[] { Long.toString(firstTextId) }, null,
	        null, "ord, _id");
	    String result = "";

	    boolean isFirst = cursor.moveToFirst();
	    for (counter = 0; counter < batchSize && isFirst; ) {
	      if (!isFirst)
	        continue;

	      int chapterId = cursor.getInt(cursor
	          .getColumnIndexOrThrow("chap_id"));
	      result += cursor.getString(cursor
	          .getColumnIndexOrThrow(fieldName))
	          + "\n";
	      counter += 1;
	      isFirst = cursor.moveToNext();

	      if (!isFirst)
	        continue;
	      // Checked after advancing, so a row from a different chapter ends the batch and is not
	      // included.
	      if (cursor.getInt(cursor.getColumnIndexOrThrow("chap_id")) != chapterId)
	        break;
	    }
	    cursor.close();
	    String previous = "";
	    // Each loop repeats until a pass changes nothing, because one pass turns four spaces into
	    // two and three spaces into two; "a    b" becomes "a b" after two changing passes.
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace("  ", " ");
	    }
	    previous = "";
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace("\n ", "\n");
	    }
	    previous = "";
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace(" \n", "\n");
	    }
	    return result;
	  }

  /**
   * Returns the text at position pos in the given chapter of table, or "" when no row matches;
   * table is pasted into the SQL.
   */
  public String getTextAt(String table, long chapterId, int pos) {
	String result = "";
	// The chapterId argument is compared with chap_id, together with pos.
	String query = " select text from " + table + " where chap_id = ? and pos = ?";
	Cursor cursor = db.rawQuery(query, new String[] {Long.toString(chapterId), Integer.toString(pos)});
	if (cursor.moveToFirst()) {
		result = cursor.getString(cursor.getColumnIndexOrThrow("text"));
	}
	cursor.close();
	return result;
  }
  
  /**
   * Filters on _id through getStringWhere, so a missing row yields "0".
   */
  public String getStringById(String table, String field, long id) {
	  return getStringWhere(table, field, "_id = " + id);
  }

	  
  /**
   * Reads field from the first row matching where, which is raw SQL with no arguments. Returns "0"
   * when no row matches and null when the column holds NULL; if a row exists but field is not a
   * column, getColumnIndexOrThrow throws IllegalArgumentException. bookExists, getIntValue and
   * getLongValue rely on the "0" default.
   */
  public String getStringWhere(String table, String field, String where) {
	    Cursor cursor = db.query(table,
	    	        null, where,
	    	        null, null,
	    	        null, null);
	    String result = "0";
	    if (cursor.moveToFirst())
	    	result = cursor.getString(cursor.getColumnIndexOrThrow(field));
	    cursor.close();
	    
	  return result;
  }

  /**
   * Must be called before other instance methods since it assigns db; it also fixes batchSize at
   * 1, so each step through texts covers one text.
   */
  public void openDatabase() {
    db = getWritableDatabase();
    batchSize = 1;
  }

/**
 * Keeps chapters_pos at one row: inserts when it is empty, otherwise updates every row. The table
 * must already exist, as createTables makes it, or the select throws.
 */
public void saveScrollPos(int scrollY) {
	ContentValues values = new ContentValues();
	values.put("scroll_pos", scrollY);
	Cursor cursor = db.rawQuery(" select 1 from chapters_pos" , null);
	if (!cursor.moveToFirst())
		db.insert("chapters_pos", null, values);
	else
		db.update("chapters_pos", values,
				null, null);
	cursor.close();
	
}

/**
 * Upserts the reading position for textId in two tables: texts_pos holds the scroll fraction and
 * delta_y, texts_pos2 the first visible positions and offsets. Each table is checked separately,
 * so a row in one does not imply a row in the other. text_id is put into the values only on
 * insert, since updates select the row by it.
 */
public void saveTextPosition(long textId, float foreignScrollPercent, float deltaY,
		int firstForeignPos, int firstNativePos, int foreignOffset,
		int nativeOffset) {
	ContentValues values = new ContentValues();
	values.put("foreign_scroll_percent", foreignScrollPercent);
	values.put("delta_y", deltaY);
	Cursor cursor = db.rawQuery(" select 1 from texts_pos where text_id = ?",
			new String[] { Long.toString(textId) });
	if (!cursor.moveToFirst()) {
		values.put("text_id", textId);
		db.insert("texts_pos", null, values);
	} else
		db.update("texts_pos", values,
				"text_id = " + textId, null);
	cursor.close();
	
	ContentValues values2 = new ContentValues();
	values2.put("foreign_first_pos", firstForeignPos);
	values2.put("native_first_pos", firstNativePos);
	values2.put("foreign_offset", foreignOffset);
	values2.put("native_offset", nativeOffset);
	Cursor cursor2 = db.rawQuery(" select 1 from texts_pos2 where text_id = ?",
			new String[] { Long.toString(textId) });
	if (!cursor2.moveToFirst()) {
		values2.put("text_id", textId);
		db.insert("texts_pos2", null, values2);
	} else
		db.update("texts_pos2", values2,
				"text_id = " + textId, null);
	cursor2.close();

}

/**
 * Stores sentence_index on the texts_foreign row, which getAbsOpenFlag returns in that layout; no
 * row changes if textId is absent.
 */
public void setSentenceIndex(long textId, long index) {
	ContentValues values = new ContentValues();
	values.put("sentence_index", index);
	
	db.update("texts_foreign", values, "_id = " + textId, null);


}

// the flag is stored negated; getAbsOpenFlag reads it back
public void setOpenFlag(long chapterId, long pos, long textId, long newFlag) {
	ContentValues values = new ContentValues();
	// For example newFlag 3 is stored as -3; getAbsOpenFlag then returns 3 and countFlaggedTexts
	// counts the text because its open_flag is below 0. A newFlag of 0 stores 0, which neither
	// counts.
	values.put("open_flag", -newFlag);
	
	db.update("texts", values, "_id = " + textId, null);


}
	  
/**
 * Places the new book before all others with ord one below the current minimum: with ords 4, 5 and
 * 6 it gets 3. On an empty table min(ord) is NULL, which getInt reads as 0, so the first book gets
 * -1.
 */
public void insertBook(long id, String author,
	String foreignTitle, String nativeTitle) {
	  ContentValues values = new ContentValues();
	  values.put("_id", id);
	  values.put("author", author);
	  values.put("foreign_title", foreignTitle);
	  values.put("native_title", nativeTitle);
	  int order = 0;
	  Cursor cursor = db.rawQuery("select min(ord) as min_ord from books", null);
	  if (cursor.moveToFirst()) {
		  order = cursor.getInt(cursor
					.getColumnIndexOrThrow("min_ord"));
	  }
	  cursor.close();
	  order--;
	  values.put("ord", order);
	  db.insert("books", null, values);
}

  /**
   * Records progress after the reader moved from firstId to textId, using counter from the last
   * findAdjacentTextId or readTextsFrom call as the number of texts just finished. curr_text_id
   * moves to textId only when both texts are in the same chapter.
   */
  public void markTextRead(Activity activity,
		long bookId, long chapterId, long firstId, long textId) {
	ContentValues values = new ContentValues();

	long firstChapterId = getLongValue("texts", "chap_id",
			firstId, -1);
	long textChapterId = getLongValue("texts", "chap_id",
			textId, -1);
	// Both lookups give -1 for an empty chap_id and 0 for a missing text, so two missing ids also
	// compare equal here.
	if (firstChapterId == textChapterId) {
		values.put("curr_text_id", textId);
		db.update("chapters", values,
				"_id = " + chapterId, null);
	}

	// Counts change only in the texts layout and once per firstId: read_flag on firstId is set
	// last, so a second call for the same firstId adds nothing, and a move backward (textId <
	// firstId) never counts.
	if (!hasForeignTexts()) {
		if (getIntValue("texts", "read_flag",
				firstId, 0) == 0 && textId >= firstId) {
			int readTextsQnt = getIntValue("chapters",
					"read_texts_qnt", chapterId, 0)
					+ counter;
			ContentValues values2 = new ContentValues();
			values2.put("read_texts_qnt", readTextsQnt);
			db.update("chapters", values2,
					"_id = " + chapterId, null);

			// Book totals live in the list file named by fileName, so a second, short-lived
			// WordIndex is opened on it and closed after the update.
			WordIndex wordIndex = new WordIndex(
					activity, fileName);
			wordIndex.openDatabase();
			int readTexts = wordIndex.getIntValue("books",
					"read_texts_qnt", bookId, 0)
					+ counter;
			ContentValues values3 = new ContentValues();
			MainActivity.updateRateFlags(activity, readTexts, 5);
			values3.put("read_texts_qnt", readTexts);
			wordIndex.db.update("books", values3,
					"_id = " + bookId, null);
			wordIndex.close();

			ContentValues values5 = new ContentValues();
			values5.put("read_flag", "1");

			db.update("texts", values5,
					"_id = " + firstId, null);
		}

	}
}



/**
 * Adds one row with chap_id, pos and text to tableName, the columns getTextAt reads back.
 */
public void insertText(String tableName, long chapterId, int pos,
		String textNative) {
	ContentValues values = new ContentValues();
	values.put("chap_id", chapterId);
	values.put("pos", pos);
	values.put("text", textNative);
	db.insert(tableName, null, values);
	
}

/**
 * Returns progress in units of texts. In the texts layout it is the number of texts with read_flag
 * 1 plus the scroll fraction of the first unread text with a saved position that the query
 * returns; 3 read texts and one at 0.25 give 3.25. In the texts_foreign layout it is the chapter's
 * read_texts_qnt.
 */
public float getChapterProgress(long chapterId) {
	float readTexts = 0;

	if (!hasForeignTexts()) {

	Cursor cursor = db
			.rawQuery(
					"select t._id from texts t where t.chap_id = ? "
							+ "and t.read_flag = 1",
					new String[] { Long.toString(chapterId) });
	int fullTexts = cursor.getCount();

	cursor.close();

	cursor = db
			.rawQuery(
					"select i.foreign_scroll_percent as curr_text_read_part "
							+
							"from texts t, chapters c, texts_pos i where t.chap_id = ? and ifnull(t.read_flag, 0) <> 1"
							+
							" and c._id = t.chap_id and i.text_id = t._id",
					new String[] { Long.toString(chapterId) });

	if (cursor.moveToFirst()) {
		readTexts = cursor.getFloat(cursor
				.getColumnIndexOrThrow("curr_text_read_part"));
	}
	cursor.close();

	readTexts += fullTexts;
	} else {
		Cursor cursor = db.rawQuery("select read_texts_qnt from chapters where _id = ?",
				new String[] { Long.toString(chapterId) });

		if (cursor.moveToFirst()) {
			readTexts = cursor.getInt(cursor
 				.getColumnIndexOrThrow("read_texts_qnt"));
		}
		cursor.close();
	}
	return readTexts;
}

  /**
   * Unlike findAdjacentTextId, the join keeps candidates in the same chapter, so it returns the
   * nearest texts_foreign _id within the chapter, or -1 at the chapter's first or last text;
   * counter is left unchanged.
   */
  public long findAdjacentForeignTextId(long firstTextId, int dir) {
	  long lastTextId = -1;
	  String query = "";
	  if (dir > 0) {
		  query = " select txt2._id, txt1.chap_id as chap_id1, txt2.chap_id as chap_id2 "
		    + " from texts_foreign txt1, texts_foreign txt2 " +
		    		" where    txt1._id = ? and txt2.chap_id = txt1.chap_id and "
		    + "txt2._id > txt1._id ORDER BY txt2._id";
	  } else {
		  query = " select txt2._id, txt1.chap_id as chap_id1, txt2.chap_id as chap_id2 "
			    + " from texts_foreign txt1, texts_foreign txt2 " +
			    		" where    txt1._id = ? and txt2.chap_id = txt1.chap_id and "
			    + "txt2._id < txt1._id ORDER BY txt2._id DESC";
	  }
	  Cursor cursor = db
	    .rawQuery(query, new String[] { Long
	        .toString(firstTextId) });

	  boolean isFirst = cursor.moveToFirst();
	  if (isFirst)
	    lastTextId = cursor.getLong(cursor
	        .getColumnIndexOrThrow("_id"));

	  cursor.close();
	  return lastTextId;

  }
	  
	 
/**
 * Inserts a chapter with total_texts_qnt 1 and returns its _id through getLastInsertedId, which
 * relies on last_insert_rowid of this connection, so no other insert may come between.
 */
public long insertChapter(String foreignTitle) {
	  ContentValues values = new ContentValues();
	  values.put("foreign_title", foreignTitle);
	  values.put("native_title", "");
	  values.put("total_texts_qnt", 1);
	 
	  db.insert("chapters", null, values);

	  return getLastInsertedId("chapters");

}

	  
/**
 * Reads only the row with _id firstTextId, adds one trailing newline and applies the same
 * whitespace passes as readTextsFrom; an absent id gives "".
 */
public String readFirstText(long firstTextId, String tableName) {

	    Cursor cursor = db.query(tableName,
	        null, "_id = ?",
	        new String[] { Long.toString(firstTextId) }, null,
	        null, "_id");
	    String result = "";

	    if (cursor.moveToFirst()) {
	      int chapterId = cursor.getInt(cursor
	          .getColumnIndexOrThrow("chap_id"));
	      result += cursor.getString(cursor
	          .getColumnIndexOrThrow("text"))
	          + "\n";
	    }
	    cursor.close();
	    String previous = "";
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace("  ", " ");
	    }
	    previous = "";
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace("\n ", "\n");
	    }
	    previous = "";
	    while (!result.equals(previous)) {
	      previous = result;
	      result = result.replace(" \n", "\n");
	    }
	    return result;
	  }


/**
 * Sets the chapter's read_texts_qnt to 1, whereas resetChapter sets it to 0.
 */
public void resetChapterProgress(Activity activity, long chapterId) {
  	 ContentValues values = new ContentValues();
  	 values.put("read_texts_qnt", 1);
  	 db.update("chapters", values, "_id = " + chapterId, null);

}

/**
 * Called on the list database: zeroes the book's count there, then opens the book's own file
 * through the per-book constructor and clears every chapter's counters, every text's flags and, in
 * the texts_foreign layout, every sentence_index. The three position tables are emptied with
 * exceptions ignored, so a table missing from that file does not stop the reset.
 */
public void resetBook(long id) {
	 ContentValues values = new ContentValues();
	 values.put("read_texts_qnt", 0);
	 db.update("books", values, "_id = " + id, null);

	 WordIndex wordIndex = new WordIndex(context, fileName, id);
	 wordIndex.openDatabase();
	 ContentValues values2 = new ContentValues();
	 values2.put("read_texts_qnt", 0);
	 values2.put("curr_text_id", "");
	 wordIndex.db.update("chapters", values2, null, null);

	 ContentValues values3 = new ContentValues();
	 values3.put("read_flag", "");
	 // A positive open_flag makes getAbsOpenFlag return 0 and keeps countFlaggedTexts from
	 // counting any text.
	 values3.put("open_flag", "1");
	 wordIndex.db.update("texts", values3, null, null);
	 
	 if (wordIndex.hasForeignTexts()) {
		 ContentValues values4 = new ContentValues();
		 values4.put("sentence_index", "");
		 wordIndex.db.update("texts_foreign", values4, null, null);
	 }
	 
	 try {
		 wordIndex.db.delete("texts_pos", null, null);
	 } catch (Exception e) {
		 
	 }

	 try {
		 wordIndex.db.delete("texts_pos2", null, null);
	 } catch (Exception e) {
		 
	 }

	 try {
		 wordIndex.db.delete("chapters_pos", null, null);
	 } catch (Exception e) {
		 
	 }
	 wordIndex.close();

}

/**
 * Removes the book row, lets the application drop its per-book instance, then deletes the book
 * file beside main.db; for id 12 the path ending in main.db becomes one ending in book12.db.
 */
public void deleteBook(Activity activity, long id) {
	db.delete("books", " _id = ?", new String[] {Long.toString(id)});
	VelvaVelApplication application = (VelvaVelApplication) activity.getApplicationContext();
	application.removeBookDatabase(id);
	String bookPath = PhraseDatabase.mainDatabasePath(activity).replace("main.db", "book" + id + ".db");
	File file = new File(bookPath);
	file.delete();
}

/**
 * Counts sqlite_master entries of type table with that name: 1 when it exists, 0 otherwise, read
 * as a string and compared with "1".
 */
public boolean tableExists(String tableName) {
	String query = "SELECT count(*) as flag FROM sqlite_master WHERE  type='table' AND name=?";
    Cursor cursor = db
            .rawQuery(query,
                    new String[] { tableName });
    boolean tableExists = false;
    if (cursor.moveToFirst()) {
        tableExists = cursor.getString(cursor.getColumnIndexOrThrow("flag")).equals("1");
    }
    cursor.close();
    return tableExists;
}

/**
 * In the texts_foreign layout each chapter counts as one text, so chapter rows are counted;
 * otherwise rows of texts.
 */
public int countTexts() {
	String tableName = hasForeignTexts() ? "chapters" : "texts";
	Cursor cursor = db.query(tableName, null, null,
            null,
            null,
            null, null); 
    int count = cursor.getCount(); 				
	 cursor.close();
    
	return count;
}

/**
 * Finds the row in table whose rowid equals last_insert_rowid() on this connection and returns its
 * _id, or 0 when no row in table has that rowid.
 */
public int getLastInsertedId(String table) {
	Cursor cursor = db
            .query(table, null, "rowid = last_insert_rowid()",
                    null, null,
                    null, null);
            int result = 0;
            if (cursor.moveToFirst())
                result = cursor.getInt(cursor
                        .getColumnIndexOrThrow("_id"));
            cursor.close();
     return result;
}

/**
 * Clears one chapter's counters, flags and saved positions, as resetBook does for a whole book.
 */
public void resetChapter(long chapterId) {
	 ContentValues values = new ContentValues();
	 values.put("read_texts_qnt", 0);
	 values.put("curr_text_id", "");
	 db.update("chapters", values, "_id = " + chapterId, null);

	 ContentValues values2 = new ContentValues();
	 values2.put("read_flag", "");
	 values2.put("open_flag", "1");
	 db.update("texts", values2, "chap_id = " + chapterId, null);
	 
	 // In the texts layout positions are keyed by text id, so rows for all the chapter's texts are
	 // deleted; in the texts_foreign layout they are keyed by the chapter id itself.
	 if (!hasForeignTexts()) {
		 try {
			 db.delete("texts_pos", "text_id in " + 
					 "(select _id from texts where chap_id = " + chapterId + ")", null);
		 } catch (Exception e) {
			 
		 }
		 try {
			 db.delete("texts_pos2", "text_id in " + 
					 "(select _id from texts where chap_id = " + chapterId + ")", null);
		 } catch (Exception e) {
			 
		 }

	 } else {
		 try {
			 db.delete("texts_pos", "text_id = " + chapterId, null);
		 } catch (Exception e) {
			 
		 }
		 try {
			 db.delete("texts_pos2", "text_id = " + chapterId, null);
		 } catch (Exception e) {
			 
		 }
		 ContentValues values3 = new ContentValues();
		 values3.put("sentence_index", "");
		 db.update("texts_foreign", values3, "chap_id = " + chapterId, null);
	 }
}

/**
 * Same measure as getChapterProgress over the whole book: read texts plus one current fraction in
 * the texts layout, or the sum of every chapter's foreign_scroll_percent in the texts_foreign
 * layout, where chapters at 0.5 and 1.0 give 1.5. With no saved positions the sum is NULL, read as
 * 0.
 */
public float getTotalProgress() {
	float readTexts = 0;

	if (!hasForeignTexts()) {
	Cursor cursor = db
			.rawQuery(
					"select t._id from chapters c, texts t where t.chap_id = c._id "
							+ "and t.read_flag = 1",
					null);
	int fullTexts = cursor.getCount();

	cursor.close();

	cursor = db
			.rawQuery(
					"select i.foreign_scroll_percent as curr_text_read_part "
							+
							"from texts t, texts_pos i where ifnull(t.read_flag, 0) <> 1"
							+
							" and i.text_id = t._id",
					null);

	if (cursor.moveToFirst()) {
		readTexts = cursor.getFloat(cursor
				.getColumnIndexOrThrow("curr_text_read_part"));
	}
	cursor.close();

	readTexts += fullTexts;
	} else {
		Cursor cursor = db.rawQuery("select sum(p.foreign_scroll_percent) as read_texts from chapters c, texts_pos p "
				+ "where p.text_id = c._id", null);

		if (cursor.moveToFirst()) {
			readTexts = cursor.getFloat(cursor
 				.getColumnIndexOrThrow("read_texts"));
		}
		cursor.close();
	}
	return readTexts;
}

/**
 * Returns the smallest ord among the chapter's texts, or 0 when it has none, since getInt reads
 * the NULL min as 0.
 */
public int getChapterMinOrd(long chapterId) {
	int minOrd = 0;

	Cursor cursor = db
			.rawQuery(
					" select min(ord) as min_ord "
							+ " from texts txt "
							+ " where    txt.chap_id = ?",
					new String[] { Long
							.toString(chapterId) });
	if (cursor.moveToFirst()) {
		minOrd = cursor.getInt(cursor
				.getColumnIndexOrThrow("min_ord"));
	}
	cursor.close();
	return minOrd;
}

/**
 * In the texts layout returns the size of a negative open_flag stored by setOpenFlag and 0 for any
 * other value; in the texts_foreign layout returns sentence_index. An empty or NULL value makes
 * Integer.valueOf throw, which yields 0, and a missing row reads as "0".
 */
public int getAbsOpenFlag(long textId) {
	int result = 0;
	try {

  	 if (!hasForeignTexts()) {
  		 int openFlag = Integer.valueOf(getStringWhere("texts", "open_flag", "_id = " + textId));
  		 if (openFlag < 0) {
  			 result =  -openFlag;
  		 }
  	 } else {
  		 result =  Integer.valueOf(getStringWhere("texts_foreign", "sentence_index", "_id = " + textId));
  	 }
	} catch (Exception ex) {
		
	}
	return result;
}

/**
 * True when texts_native holds any text, measured by the total length of its text column. If the
 * query throws, for example on a missing table, result is set back to 1 and the method reports
 * true; an empty table sums to NULL, read as 0, giving false.
 */
boolean hasNativeTexts() {
	int result = 1;
	try {
	Cursor cursor = db
			.rawQuery(
					"select sum(length(text)) as sum_length "
							+ "from texts_native",
					null);
	
	result = 0;
	if (cursor.moveToFirst()) {
		result = cursor.getInt(cursor
				.getColumnIndexOrThrow("sum_length"));
	}
	cursor.close();
	
	} catch (Exception ex) {
		result = 1;
	}
	
	return result > 0;
}

/**
 * Highest chap_id used by any text, not taken from the chapters table; 0 when texts is empty.
 */
public int getMaxChapterId() {
	int result = 0;

	Cursor cursor = db
			.rawQuery(" select max(chap_id) as max_chap_id "
					+ " from texts txt ",
					null);
	if (cursor.moveToFirst())
		result = cursor.getInt(cursor
				.getColumnIndexOrThrow("max_chap_id"));
	cursor.close();
	return result;
}

/**
 * Counts the chapter's texts with negative open_flag, that is, those given a positive flag through
 * setOpenFlag.
 */
public int countFlaggedTexts(long chapterId) {
	Cursor cursor = db.query("texts", null,
            "chap_id = ? and open_flag < 0",
							new String[] { Long
									.toString(chapterId)}, null,
            null, null);
    int flaggedTexts = cursor.getCount();
    cursor.close();
    return flaggedTexts;
}

/**
 * Returns 0 when texts_foreign is empty.
 */
public int getMaxForeignTextId() {
	int result = 0;

	Cursor cursor = db
			.rawQuery(" select max(_id) as max_text_id "
					+ " from texts_foreign txt ",
					null);
	if (cursor.moveToFirst())
		result = cursor.getInt(cursor
				.getColumnIndexOrThrow("max_text_id"));
	cursor.close();
	return result;
}

/**
 * Returns -1 when no texts_foreign row has that _id.
 */
public int getForeignTextPos(long textId) {
	int result = -1;

	Cursor cursor = db
			.rawQuery("select pos " +
					"from texts_foreign where _id = ?", 
					new String[] { Long.toString(textId) });
	if (cursor.moveToFirst())
		result = cursor.getInt(cursor
				.getColumnIndexOrThrow("pos"));
	cursor.close();
	return result;
}

/**
 * Returns 0 when books is empty.
 */
public long getMaxBookId() {
	int result = 0;

	Cursor cursor = db
			.rawQuery(" select max(_id) as max_id from books",
					null);
	if (cursor.moveToFirst())
		result = cursor.getInt(cursor
				.getColumnIndexOrThrow("max_id"));
	cursor.close();
	return result;
}

/**
 * True only when the book exists with ord above 0; a book added by insertBook gets min(ord) - 1,
 * which is positive only while every existing ord is at least 2.
 */
public boolean isBookOrdered(long bookId) {
	Cursor cursor = db.query("books", null,
            "_id = ? and ord > 0",
            new String[] { Long
                    .toString(bookId) }, null, null,
            null);
	boolean isOrdered  = cursor.moveToFirst();
    cursor.close();
	return isOrdered;
}

/**
 * Acts only when fileName is exactly topics.db: if no book _id reaches 1004, it inserts the fixed
 * books 1004, 1005 and 1006 with ord 4 to 6 and zero counts. The max(_id) check makes later calls
 * add nothing once they exist.
 */
public void seedTopicBooks() {

	Cursor cursor = db
    .rawQuery(
          " select max(_id) as max_id "
        + " from books ",
        null);
	int maxId = 0;

	if (cursor.moveToFirst()) {
	  maxId = cursor.getInt(cursor
	      .getColumnIndexOrThrow("max_id"));
	}
	cursor.close();
	if (fileName.equals("topics.db"))
		if (maxId < 1004) {
			ContentValues values = new ContentValues();
			values.put("_id", 1004);
			values.put("ord", 4);
		      values.put("foreign_title", "Foreign languages, education");
		      values.put("author", "");
		      values.put("native_title", "\u0418\u043d\u043e\u0441\u0442\u0440\u0430\u043d\u043d\u044b\u0435 \u044f\u0437\u044b\u043a\u0438, \u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u0435");
		      values.put("total_texts_qnt", 0);
		      values.put("read_texts_qnt", 0);
		      db.insert("books", null, values);
			
			values = new ContentValues();
			values.put("_id", 1005);
			values.put("ord", 5);
		      values.put("foreign_title", "Politics");
		      values.put("author", "");
		      values.put("native_title", "\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430");
		      values.put("total_texts_qnt", 0);
		      values.put("read_texts_qnt", 0);
		      db.insert("books", null, values);
			
			values = new ContentValues();
			values.put("_id", 1006);
			values.put("ord", 6);
		      values.put("foreign_title", "Society");
		      values.put("author", "");
		      values.put("native_title", "\u041e\u0431\u0449\u0435\u0441\u0442\u0432\u043e");
		      values.put("total_texts_qnt", 0);
		      values.put("read_texts_qnt", 0);
		      db.insert("books", null, values);
			
		}
}

/**
 * Adds the position tables used by saveTextPosition, saveScrollPos and getScrollPos when the file
 * lacks them; each is checked and created on its own, so the call can repeat. texts_pos and
 * texts_pos2 use text_id as primary key, one row per key for the upserts.
 */
public void createTables() {
	if (!tableExists("texts_pos")) {
		try {
			db.execSQL("CREATE TABLE texts_pos " +
		    "(text_id INTEGER PRIMARY KEY, foreign_scroll_percent REAL, " +
					 "delta_y REAL, reserve1 INTEGER, reserve2 INTEGER, reserve3 INTEGER);");
		 } catch (Exception e) {
			 
		 }
	}
	
	if (!tableExists("texts_pos2")) {
		try {
			db.execSQL("CREATE TABLE texts_pos2 " +
		    "(text_id INTEGER PRIMARY KEY, foreign_first_pos INTEGER, " +
					 "native_first_pos INTEGER, foreign_offset INTEGER, native_offset INTEGER);");
		 } catch (Exception e) {
			 
		 }
	}	

	if (!tableExists("chapters_pos")) {
		try {
			db.execSQL("CREATE TABLE chapters_pos " +
		    "(scroll_pos INTEGER);");
		 } catch (Exception e) {
			 
		 }
	}	

}

/**
 * Returns the chapters_pos value written by saveScrollPos, or 0 when the table is empty or
 * missing.
 */
public int getScrollPos() {

		int result = 0;
		try {
			Cursor cursor = db.rawQuery(" select scroll_pos from chapters_pos" , null);
			
			if (cursor.moveToFirst())
				result = cursor.getInt(cursor.getColumnIndexOrThrow("scroll_pos"));
			cursor.close();
		} catch (Exception e) {
			
		}
		return result;
	}

/**
 * The presence of texts_foreign selects the per-chapter layout used across this class; each call
 * runs a sqlite_master query.
 */
public boolean hasForeignTexts() {
	return tableExists("texts_foreign");
}

/**
 * Both constructors pass version 1, so the helper has no version change to handle here.
 */
@Override
public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
}

/**
 * Number of texts covered by the last findAdjacentTextId or readTextsFrom call; markTextRead adds
 * it to read totals, so a step must come before marking.
 */
int counter;

}

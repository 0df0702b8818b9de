/*
 * Shows the chapters of one book, chosen by the "bookId" and "booksListDbName" extras, in a list
 * that a background loader fills. Loader 0 builds a ChaptersCursorLoader over the book store. Each
 * finished load rebuilds the shared chapters list, notifies the adapter and scrolls back to the
 * position saved in the store. The first visible row is saved when a chapter is opened and on
 * pause, so coming back restores it. Opening a chapter passes through an ad step before
 * ReadActivity starts, and the list reloads on any result from it and after a read-mark reset from
 * the context menu.
 */
package com.velvavel.ienglish;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ChaptersActivity extends android.support.v7.app.AppCompatActivity
	implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate; onCreateLoader reads the intent and book id through it rather than through
	 * this.
	 */
	static ChaptersActivity instance;
	ChaptersAdapter adapter;
	long bookId;
	long chapterId;
	/**
	 * Owned by this activity and shared with each adapter it creates; loadChapters refills it in
	 * place so the adapter sees the new rows.
	 */
	ArrayList<ChaptersAdapter.ChapterItem> chapters = new ArrayList<>();

	private void saveScrollPosition() {
		ListView chaptersList = (ListView) findViewById(R.id.lvChapters);
		int firstPostion = chaptersList.getFirstVisiblePosition();
		// Stores the index of the topmost visible row, not a pixel offset, so restoring puts the
		// same row at the top.
		WordIndex book = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
		book.saveScrollPos(firstPostion);
	}

	private void restoreScrollPosition() {
		final ListView chaptersList = (ListView) findViewById(R.id.lvChapters);
		WordIndex book = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);

		final int scrollPos = book.getScrollPos();
		// Posted so the selection runs after the list has laid out the rows the adapter was just
		// told about.
		chaptersList.post(new Runnable() {
			@Override
			public void run() {
				chaptersList.setSelection(scrollPos);
			}
		});
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Goes through the static instance, which onCreate sets before initLoader can call this.
		return new ChaptersCursorLoader(this, WordIndex.openBook(instance, instance.getIntent().getStringExtra("booksListDbName"), instance.bookId));
	}


	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor c) {
		// Clearing and refilling the same list keeps the adapter's reference valid, so a notify is
		// enough.
		loadChapters(chapters, c);
		adapter.notifyDataSetChanged();
		restoreScrollPosition();
	}


	/**
	 * An empty cursor leaves the list empty because moveToFirst fails; a missing named column
	 * throws.
	 */
	void loadChapters(ArrayList<ChaptersAdapter.ChapterItem> chapters, Cursor cursor) {
		chapters.clear();
		if (cursor.moveToFirst()) {
			do {
				long chapterId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				int totalTextsQnt = cursor.getInt(cursor.getColumnIndexOrThrow("total_texts_qnt"));

				int savedScrollPos = cursor.getInt(cursor.getColumnIndexOrThrow("scrollPercent"));

				float progress = 0.f;
				// A failed progress lookup leaves the chapter at 0 progress rather than dropping
				// it.
				try {
					WordIndex bookdb = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
					progress = bookdb.getChapterProgress(chapterId);
				} catch (Exception e) {
				}

				// ChapterItem is an inner class of the adapter, so the current adapter must exist
				// before loading.
				ChaptersAdapter.ChapterItem chapterItem =
					adapter.new ChapterItem(chapterId,
						cursor.getString(cursor.getColumnIndexOrThrow("native_title")),
						cursor.getString(cursor.getColumnIndexOrThrow("foreign_title")),
						totalTextsQnt,
						progress, savedScrollPos);
				chapters.add(chapterItem);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Binds a fresh adapter over the same list, then forces loader 0 to reload; the loader must
	 * already exist, which onCreate ensures before it calls this.
	 */
	void refreshChapterList() {
		adapter = new ChaptersAdapter(this, chapters);

		ListView chaptersList = (ListView) findViewById(R.id.lvChapters);
		chaptersList.setAdapter(adapter);

		this.getSupportLoaderManager().getLoader(0).forceLoad();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request or result code, so changes made in ReadActivity show on
		// return.
		refreshChapterList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id is the row id the adapter reports, used here as the chapter id.
		long id = info.id;

		switch (item.getItemId()) {
			case R.id.mi_reset_read_marks:
				WordIndex db = WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId);
				db.resetChapter(id);
				refreshChapterList();
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate so the views inflated afterwards use it.
		VelvaVelApplication.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapters_activity);

		MainActivity.setupActivity(this, false);

		instance = this;

		final Intent intent = getIntent();
		// Defaults to 0 when the extra is absent.
		bookId = intent.getLongExtra("bookId", 0L);

		try {
			// Any failure while opening the book or setting up the list goes to the catch, which
			// shows a toast and closes the activity.
			WordIndex.openBook(this, getIntent().getStringExtra("booksListDbName"), bookId).createTables();
			this.setTitle(intent.getStringExtra("bookTitle"));

			adapter = new ChaptersAdapter(this, chapters);
			ListView chaptersList = (ListView) findViewById(R.id.lvChapters);
			chaptersList.setAdapter(adapter);
			chaptersList.setOnItemClickListener(this);

			registerForContextMenu(chaptersList);

			// A loader kept across recreation is restarted so it binds to this new instance's
			// callbacks.
			if (getSupportLoaderManager().getLoader(0) == null) // cursor loader
				this.getSupportLoaderManager().initLoader(0, new Bundle(), this);
			else
				this.getSupportLoaderManager().restartLoader(0, new Bundle(), this);

			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			refreshChapterList();

		} catch (Exception e) {
			Toast.makeText(this.getBaseContext(), R.string.i_book_open_error, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_reset_read_marks, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_books, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
		// Stored in a field because the listener below runs later and reads it from there.
		chapterId = id;

		saveScrollPosition();

		// The reader starts only once the ad step reports that it has finished.
		AdsManager.showInterstitialOrSkip("ChaptersActivity.onItemClick", this, new AdsManager.AdFinishedListener() {
			@Override
			public void onFinished() {
				Intent intent = new Intent(ChaptersActivity.this, ReadActivity.class);
				intent.putExtra("bookId", bookId);
				intent.putExtra("chapId", chapterId);
				intent.putExtra("booksListDbName", getIntent().getStringExtra("booksListDbName"));
				// Started for a result so that onActivityResult reloads the chapter list when the
				// reader closes.
				startActivityForResult(intent, 0);

				DebugLog.log(ChaptersActivity.this, "Read called", "Read called: " + getIntent().getStringExtra("bookTitle"));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.miSettings: {
				Intent intent = new Intent(this, PrefActivity.class);
				// Tells the settings screen which mode to show.
				intent.putExtra("mode", "BOOKS");
				this.startActivity(intent);
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// save current top scroll position when user tries to leave the activity
		saveScrollPosition();
	}

	/**
	 * Static, so it keeps no implicit reference to the outer activity; it reads the chapters from
	 * the given store off the main thread.
	 */
	static class ChaptersCursorLoader extends android.support.v4.content.AsyncTaskLoader<Cursor> {
		WordIndex store;

		public ChaptersCursorLoader(Context context, WordIndex store) {
			super(context);
			this.store = store;
		}

		@Override
		public Cursor loadInBackground() {
			return store.getChapters();
		}
	}

}

package com.velvavel.ienglish;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipFile;

/**
 * Lists the books of one list database ("booksListDbName" extra), opens a book's chapters, imports
 * book files and opens the web books list.
 */
public class BooksActivity extends android.support.v7.app.AppCompatActivity
	implements AdapterView.OnItemClickListener {

	// Read and set by the import tasks in BookFileLoadActivity
	public boolean busy = false;
	public int progress = 0;
	public String progressLabel = "";
	public ProgressDialog progressDialog;
	public String pendingFileName;
	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.setMessage(progressLabel + " " + progress);
			}
		}
	};

	String booksListDbName;
	ArrayList<Long> bookIds = new ArrayList<Long>();
	ArrayList<HashMap<String, String>> bookRows = new ArrayList<HashMap<String, String>>();

	public static void reloadBooks(BooksActivity activity) {
		activity.loadBooks();
	}

	void loadBooks() {
		bookIds.clear();
		bookRows.clear();
		Cursor cursor = WordIndex.open(this, booksListDbName).getBooks();
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("author", cursor.getString(cursor.getColumnIndexOrThrow("author")));
				row.put("foreign_title", cursor.getString(cursor.getColumnIndexOrThrow("foreign_title")));
				row.put("native_title", cursor.getString(cursor.getColumnIndexOrThrow("native_title")));
				row.put("progress", getString(R.string.books_progress, bookProgress(id)));
				bookIds.add(id);
				bookRows.add(row);
			} while (cursor.moveToNext());
		}
		cursor.close();

		ListView booksList = (ListView) findViewById(R.id.lvBooksList);
		booksList.setAdapter(new SimpleAdapter(this, bookRows, R.layout.books_item,
				new String[] {"author", "foreign_title", "native_title", "progress"},
				new int[] {R.id.tvBookAuthor, R.id.tvBookForeignTitle, R.id.tvBookNativeTitle, R.id.tvBookProgress}));
	}

	// Percent of the book read, from the book's own file; 0 while the book has no file
	int bookProgress(long id) {
		File bookFile = new File(PhraseDatabase.mainDatabasePath(this).replace("main.db", "book" + id + ".db"));
		if (!bookFile.exists()) {
			return 0;
		}
		try {
			WordIndex book = WordIndex.openBook(this, booksListDbName, id);
			int textsQnt = book.countTexts();
			return textsQnt > 0 ? Math.round(100 * book.getTotalProgress() / textsQnt) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_activity);

		booksListDbName = getIntent().getStringExtra("booksListDbName");
		setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// seeds the topic rows only in topics.db
		WordIndex.open(this, booksListDbName).seedTopicBooks();

		ListView booksList = (ListView) findViewById(R.id.lvBooksList);
		booksList.setOnItemClickListener(this);
		registerForContextMenu(booksList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBooks();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ChaptersActivity.class);
		intent.putExtra("bookId", bookIds.get(position));
		intent.putExtra("booksListDbName", booksListDbName);
		intent.putExtra("bookTitle", bookRows.get(position).get("foreign_title"));
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_book, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long bookId = bookIds.get(info.position);
		WordIndex db = WordIndex.open(this, booksListDbName);

		switch (item.getItemId()) {
			case R.id.miResetBook:
				db.resetBook(bookId);
				loadBooks();
				return true;
			case R.id.miDeleteBook:
				WordIndex.releaseBook(this, bookId);
				db.deleteBook(this, bookId);
				loadBooks();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.books_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.miWebBooks: {
				Intent intent = new Intent(this, WebBooksActivity.class);
				intent.putExtra("booksListDbName", booksListDbName);
				startActivity(intent);
				return true;
			}
			case R.id.miImportBook:
				chooseBookFile();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Imports an .epub, .fb2 or .txt file chosen by the user
	void chooseBookFile() {
		FileChooser fileChooser = new FileChooser(this, false, "", getString(R.string.i_import_book_hint));
		fileChooser.setListener(new FileChooser.FileSelectListener() {
			@Override
			public void onFileSelected(File file) {
				String name = file.getName().toLowerCase();
				busy = false;
				try {
					if (name.endsWith(".epub")) {
						// epublib reads a damaged zip stream without end: a damaged zip is refused here
						new ZipFile(file).close();
						BookFileLoadActivity.importEpub(BooksActivity.this, new FileInputStream(file));
					} else if (name.endsWith(".fb2")) {
						BookFileLoadActivity.importFb2(BooksActivity.this, new FileInputStream(file));
					} else if (name.endsWith(".txt")) {
						BookFileLoadActivity.importTxt(BooksActivity.this, file.getPath(), new FileInputStream(file));
					} else {
						Toast.makeText(BooksActivity.this, R.string.i_book_open_error, Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					Toast.makeText(BooksActivity.this, getString(R.string.i_book_open_error) + ". " + ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		fileChooser.show();
	}
}

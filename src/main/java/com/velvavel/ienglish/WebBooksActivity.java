/*
 * Shows a list of downloadable books taken from the static BookListLoader.books list, which a
 * background thread fills when the screen is created. When that list is missing or has fewer than
 * 15 entries, a built-in list replaces it. refreshBooks rebuilds the adapter items from that list.
 * It runs on creation and after any activity result, and BookDownloadTask also calls it after a
 * successful download. BookDownloadTask saves the book at currentBookIndex to a database file next
 * to the main database, reports percent progress to progressDialog through handler, and registers
 * the book in WordIndex. On destroy, BookListLoader.maxBookId is saved to preferences and the
 * static back-reference is cleared.
 */
package com.velvavel.ienglish;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class WebBooksActivity extends android.support.v7.app.AppCompatActivity
							  implements AdapterView.OnItemClickListener {
	/**
	 * This list is the one passed to bookAdapter, so it is refilled in place rather than replaced;
	 * a new list would not be seen by the adapter.
	 */
	ArrayList<BookAdapter.BookItem> bookItems = new ArrayList<BookAdapter.BookItem>();
	BookAdapter bookAdapter;
	/**
	 * Set to this in onCreate before anything reads it. populateBooks, the loader thread and
	 * BookDownloadTask all use it.
	 */
	WebBooksActivity activity;

	void populateBooks(ArrayList<BookAdapter.BookItem> items) {
		// Clearing first keeps repeated refreshes from adding the same books twice.
		items.clear();
		// A list with 15 or more entries is kept as loaded. With 14 entries it is discarded, and
		// the static field is overwritten with the 18 built-in entries, which every other reader
		// of BookListLoader.books then sees.
		if (BookListLoader.books != null && BookListLoader.books.size() >= 15) {
			//use loaded list	
			DebugLog.log(activity, "Book download", "List opened: dynamic");
		} else {
			//use hard-coded list
			BookListLoader.books = new ArrayList<BookListLoader.BookInfo>();
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "24", "Jacob Grimm and Wilhelm Grimm", "Grimms' Fairy Tales", "Братья Гримм - Сказки", "http://downloads.example/books/24"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "23", "Gaston Leroux", "The Phantom of the Opera", "Гастон Леру - Призрак оперы", "http://downloads.example/books/23"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "22", "Edgar Rice Burroughs", "Tarzan of the Apes", "Эдгар Берроуз - Тарзан приемыш обезьяны", "http://downloads.example/books/22"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "21", "Honoré de Balzac", "Scenes from a Courtesan's Life", "Оноре де Бальзак - Блеск и нищета куртизанок", "http://downloads.example/books/21"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "20", "Victor Hugo", "Notre-Dame de Paris", "Виктор Гюго - Собор парижской богоматери", "http://downloads.example/books/20"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "19", "Bram Stoker", "Dracula", "Брэм Стокер - Дракула", "http://downloads.example/books/19"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "17", "Charles Dickens", "Oliver Twist", "Чарльз Диккенс - Приключения Оливера Твиста", "http://downloads.example/books/17"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "16", "Jonathan Swift", "Gulliver's Travels", "Джонатан Свифт - Путешествия Гулливера", "http://downloads.example/books/16"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "13", "Arthur Conan Doyle", "The Hound of the Baskervilles", "Артур Конан Дойл - Собака Баскервилей", "http://downloads.example/books/13"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "12", "Robert Louis Stevenson", "The Strange Case of Dr. Jekyll and Mr. Hyde", "Роберт Льюис Стивенсон - Странная история доктора Джекила и мистера Хайда", "http://downloads.example/books/12"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "10", "Charlotte Bronte", "Jane Eyre", "Шарлотта Бронте - Джен Эйр", "http://downloads.example/books/10"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "9", "Jerome Klapka Jerome", "Three Men in a Boat", "Джером К. Джером - Трое в лодке, не считая собаки", "http://downloads.example/books/09"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "8", "Herbert George Wells", "The Time Machine", "Герберт Уэлс - Машина времени", "http://downloads.example/books/08"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "1", "Leo Tolstoy", "Anna Karenina", "Лев Толстой - Анна Каренина", "http://downloads.example/books/01"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "2", "Jane Austen", "Pride and Prejudice", "Джейн Остин - Гордость и предубеждение", "http://downloads.example/books/02"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "3", "Mark Twain", "Tom Sawyer", "Марк Твен - Приключения Тома Сойера", "http://downloads.example/books/03"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "4", "Lewis Carroll", "Alice's Adventures in Wonderland", "Льюис Кэрролл - Алиса в стране чудес", "http://downloads.example/books/04"));
			BookListLoader.books.add(new BookListLoader.BookInfo(activity, "5", "Oscar Wilde", "The Picture of Dorian Gray", "Оскар Уайльд - Портрет Дориана Грея", "http://downloads.example/books/05"));
			DebugLog.log(activity, "Book download", "List opened: static");
		}
		
		// Items keep the order of BookListLoader.books. BookItem is an inner class of BookAdapter,
		// so bookAdapter must already exist when this loop runs.
		for(int i = 0; i < BookListLoader.books.size(); i++) {
			BookListLoader.BookInfo bookInfo = BookListLoader.books.get(i);
			items.add(bookAdapter.new BookItem(bookInfo.id, bookInfo.translatedTitle, bookInfo.title, bookInfo.author));				
		}
	}
	
	public void refreshBooks() {
		populateBooks(bookItems);
		// Must be called on the main thread; the download task reaches this method through
		// runOnUiThread.
		bookAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returning activity triggers a reload, whatever the request or result code.
		refreshBooks();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.web_books_activity);
        activity = this;
        // Gives BookListLoader a static path back to this screen; onDestroy sets it to null again.
        BookListLoader.webBooksActivity = this;
        
        // Loading runs off the main thread and may finish before or after refreshBooks at the end
        // of onCreate. populateBooks simply uses whatever BookListLoader.books holds when it runs.
        new Thread(new Runnable() {
			@Override
			public void run() {
				BookListLoader.loadBooks(activity);				
			}
		}).start();

        setTitle(R.string.i_web_books_title);
		// Created before refreshBooks because populateBooks needs bookAdapter to build each
		// BookItem.
		bookAdapter = new BookAdapter(this, bookItems);
		ListView booksListView = (ListView)findViewById(R.id.lvBooks);
		booksListView.setAdapter(bookAdapter);
		booksListView.setOnItemClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		refreshBooks();
    }
	
	@Override
	  protected void onDestroy() {
		super.onDestroy();
		// commit writes the value synchronously, so maxBookId is stored before this method
		// returns.
		SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		settingsEditor.putLong("appMaxWebBookId", BookListLoader.maxBookId);
		settingsEditor.commit();
		BookListLoader.webBooksActivity = null;
		// Drops any progress messages still queued, so none is handled after the screen is
		// destroyed.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping any row only shows this toast, whatever its position.
		Toast.makeText(this, R.string.i_book_already_loaded, Toast.LENGTH_LONG).show();	
	}

	// Updates the progress dialog with the current download progress
	static class ProgressHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep the activity reachable on their own.
		 */
		WeakReference<WebBooksActivity> activityRef;
		
		public ProgressHandler(WebBooksActivity activity) {
			activityRef = new WeakReference<WebBooksActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message m) {			
			WebBooksActivity activity = activityRef.get();
			// Messages carry no data; the handler reads the percent that the download thread last
			// wrote to downloadProgress.
			activity.progressDialog.setProgress(activity.downloadProgress);			
		}
	}
	
	public class BookDownloadTask extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(Void... v) {
			try {
				// currentBookIndex indexes the static list as it stands now, so it must match the
				// list that was on screen when the book was chosen.
				BookListLoader.BookInfo bookInfo = BookListLoader.books.get(currentBookIndex);			
		        String mainDatabasePath = PhraseDatabase.mainDatabasePath(activity);
		        // For example, a main path ending in "databases/main.db" with id "24" gives
		        // "databases/book24.db". Every occurrence of "main.db" in the path is replaced.
		        String outputFilePath = mainDatabasePath.replace("main.db", "book" + bookInfo.id + ".db");
		        File databaseDir = new File(mainDatabasePath).getCanonicalFile().getParentFile();
		        File outputFile = new File(outputFilePath).getCanonicalFile();
		        // Both paths are canonicalized, so an id whose file would resolve outside the main
		        // database's directory raises an IOException. That exception is caught below and
		        // shown as the web error toast.
		        if (databaseDir == null || !databaseDir.equals(outputFile.getParentFile())) {
		        	throw new IOException("Invalid book id: " + bookInfo.id);
		        }
				URL url = new URL(bookInfo.url);
		        URLConnection connection = url.openConnection();
		        connection.connect();
		        // Bytes are read through url.openStream with an 8192-byte buffer, while the size
		        // is taken from connection.
		        InputStream input = new BufferedInputStream(url.openStream(), 8192);
		        OutputStream output = new FileOutputStream(outputFile);
		
		        // getContentLength returns -1 when the server gives no length; the check below
		        // then leaves downloadProgress unchanged.
		        int fileSize = connection.getContentLength();
		        byte data[] = new byte[1024];
		
		        long downloadedBytesAmount = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            downloadedBytesAmount += count;
		            output.write(data, 0, count);
		            // Multiplying by 100L keeps the arithmetic in long. For example, 512000 of
		            // 2048000 bytes gives 100 * 512000 / 2048000 = 25.
		            if (fileSize > 0) downloadProgress = (int)(100L * downloadedBytesAmount / fileSize);
		            // Sends one message for each chunk of up to 1024 bytes, even when the progress
		            // value has not changed.
		            handler.sendEmptyMessage(0);
		        }
		
		        output.flush();
		        output.close();
		        input.close();	        
		        
		        // The database name comes from the "booksListDbName" extra of the intent that
		        // started this activity.
		        WordIndex bdb = WordIndex.open(activity, activity.getIntent().getStringExtra("booksListDbName"));
		        bdb.insertBook(bookInfo.id, bookInfo.author, bookInfo.title, bookInfo.translatedTitle);
		        // doInBackground runs on a worker thread, so the list refresh and the toast are
		        // posted to the UI thread.
		        activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.refreshBooks();
				        Toast.makeText(activity, R.string.i_load_finished, Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {				
				// Every failure, whether from a bad id, the network or file IO, ends in this
				// single toast.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        Toast.makeText(activity, R.string.i_web_exception, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			// Runs after both success and failure, because doInBackground catches every exception
			// and always returns.
			MainActivity.unlockOrientation(activity);
		}
	}
		
	/**
	 * Written by the download thread and read on the main thread by ProgressHandler. Its values
	 * run from 0 to 100.
	 */
	protected int downloadProgress;
	protected int currentBookIndex;
	public ProgressDialog progressDialog;
	Handler handler;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				// The Up arrow acts like the Back button.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}	
}

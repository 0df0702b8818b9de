package com.velvavel.ienglish;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * The list of parallel books offered for download. It is read from "books.txt" on the parallel
 * books server: one book a line, UTF-8, tab-separated fields id, author, title, translated title,
 * download url.
 */
public class BookListLoader {
	static ArrayList<BookInfo> books;
	// The open web books screen, refreshed when a list arrives
	static WebBooksActivity webBooksActivity;
	static long maxBookId;

	// Book download urls name this server; the "bookDownloadsUrl" setting points them elsewhere.
	static final String DOWNLOADS_URL = "http://downloads.example/books";

	public static class BookInfo {
		long id;
		String author;
		String title;
		String foreignTitle;
		String translatedTitle;
		String url;

		BookInfo(Activity activity, String id, String author, String title, String translatedTitle, String url) {
			this.id = Long.parseLong(id.trim());
			this.author = author;
			this.title = title;
			this.foreignTitle = title;
			this.translatedTitle = translatedTitle;
			String downloadsUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString("bookDownloadsUrl", DOWNLOADS_URL);
			this.url = url.replace(DOWNLOADS_URL, downloadsUrl);
		}
	}

	/**
	 * Reads the list from the server into books and keeps its size (webBooksQnt) and largest id.
	 * Runs on a worker thread; on any error the current list stays.
	 */
	static void loadBooks(final Activity activity) {
		try {
			URL url = new URL(MainActivity.getParallelBooksUrl() + "/books.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			ArrayList<BookInfo> list = new ArrayList<BookInfo>();
			long maxId = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (fields.length < 5) continue;
				BookInfo bookInfo = new BookInfo(activity, fields[0], fields[1], fields[2], fields[3], fields[4].trim());
				list.add(bookInfo);
				if (bookInfo.id > maxId) maxId = bookInfo.id;
			}
			reader.close();

			books = list;
			maxBookId = maxId;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.putString("webBooksQnt", String.valueOf(list.size()));
			editor.commit();

			final WebBooksActivity screen = webBooksActivity;
			if (screen != null) {
				screen.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						screen.refreshBooks();
					}
				});
			}
		} catch (Exception e) {
			DebugLog.log(activity, "Book download", "Book list not loaded: " + e.getMessage());
		}
	}
}

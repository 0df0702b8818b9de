/*
 * Lists downloadable books and starts a download when a row's load button is pressed. getView
 * fills each recycled row from a BookItem, picks colors from the saved interface mode and shows
 * either the load button or a loaded status. onClick stores a progress dialog, a handler and the
 * chosen index on the WebBooksActivity, then starts its BookDownloadTask, which reads that shared
 * state. Each BookItem checks once, when it is built, whether its book is already stored.
 */
package com.velvavel.ienglish;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class BookAdapter extends BaseAdapter implements View.OnClickListener {
	WebBooksActivity activity;
	ArrayList<BookItem> items;
	LayoutInflater inflater;

	BookAdapter(WebBooksActivity bookActivity, ArrayList<BookItem> bookItems){
		activity = bookActivity;
		items = bookItems;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	BookItem getBookAt(int position) {
		return (BookItem) getItem(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the book's own id, not its position.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View view = convertView; 

		// A recycled row is reused as it is, so every view below is set again, both visibilities
		// included.
		if (view == null) { 
			view = inflater.inflate(R.layout.web_book_item, parent, false);
		}

		BookItem item = getBookAt(position);

		TextView authorView = (TextView) view.findViewById(R.id.tvAuthor);
		authorView.setText(item.author);

		TextView foreignTitleView = (TextView) view.findViewById(R.id.tvForeignTitle);
		foreignTitleView.setText(item.foreignTitle);
		foreignTitleView.setTag(position);

		TextView translationView = (TextView) view.findViewById(R.id.tvNativeTitle);
		translationView.setText(item.title);
		translationView.setTag(position);

		Button loadBookButton = (Button) view.findViewById(R.id.bookLoadButton);
		// The tag carries the row position to onClick, where it becomes the index of the book.
		loadBookButton.setTag(position);
		loadBookButton.setOnClickListener(this);

		String statusInactiveColorString, statusActiveColorString;
		// Any saved mode other than DAY counts as night; a missing setting counts as DAY.
		boolean isDayMode = PreferenceManager.getDefaultSharedPreferences(activity).getString("interfaceMode", "DAY").equals("DAY");
		if (!isDayMode){
			statusActiveColorString = activity.getString(R.string.black_text_color);
			statusInactiveColorString = activity.getString(R.string.gray_text_color);
		}
		else{
			statusActiveColorString = activity.getString(R.string.gray_text_color);
			statusInactiveColorString = activity.getString(R.string.black_text_color);
		}

		int textColor;
		// Day mode draws loaded books in the gray text color and the rest in black; night mode
		// swaps the two.
		if (item.loaded){
			textColor = Color.parseColor(statusActiveColorString);
			TextView statusText = (TextView)view.findViewById(R.id.statusTextView);
			statusText.setText(R.string.i_loaded_status);
			loadBookButton.setVisibility(View.GONE);
			view.findViewById(R.id.statusTextView).setVisibility(View.VISIBLE);

		}
		else{
			textColor = Color.parseColor(statusInactiveColorString);
			loadBookButton.setVisibility(View.VISIBLE);
			view.findViewById(R.id.statusTextView).setVisibility(View.GONE);
		}
		authorView.setTextColor(textColor);
		foreignTitleView.setTextColor(textColor);

		return view; 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bookLoadButton:
				// The screen orientation is locked before the dialog opens and the download
				// starts.
				MainActivity.lockOrientation(activity);
				// Protection against multiple pressing
				activity.progressDialog = new ProgressDialog(activity, VelvaVelApplication.getProgressDialogTheme(activity));
				activity.progressDialog.setMessage(activity.getString(R.string.i_book_loading));
				activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				activity.progressDialog.setMax(100);
				// Neither the back key nor a touch outside the dialog can close it.
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.setCanceledOnTouchOutside(false);
				activity.progressDialog.show();

				activity.handler = new WebBooksActivity.ProgressHandler(activity);

				activity.currentBookIndex = Integer.parseInt(v.getTag().toString());
				// The adapter position indexes BookListLoader.books, so that list must hold the
				// books in the same order as items.
				BookListLoader.BookInfo bookInfo = BookListLoader.books.get(activity.currentBookIndex);

				// The task starts only after handler and currentBookIndex are set on the
				// activity.
				WebBooksActivity.BookDownloadTask task = activity.new BookDownloadTask();
				task.execute();
				
			    DebugLog.log(activity, "Book download", "Book download: " + bookInfo.foreignTitle);

				break;
		}
	}

	/**
	 * An inner class, so each item needs an adapter and uses its activity for the stored-book
	 * check.
	 */
	public class BookItem {
		long id;
		String title;
		String foreignTitle;
		String author;
		boolean loaded;

		BookItem(long newId, String currentTitle, String newForeignTitle, String currentAuthor) {
			id = newId;
			title = currentTitle;
			foreignTitle = newForeignTitle;
			author = currentAuthor;
			// loaded is decided once here from stored data; a book downloaded later shows as
			// loaded only in a new BookItem.
			loaded = WordIndex.bookExists(activity, id);
		}
	}
}

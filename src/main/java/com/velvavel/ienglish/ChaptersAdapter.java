package com.velvavel.ienglish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the chapters of a book: foreign and native title and the part read.
 */
public class ChaptersAdapter extends BaseAdapter {
	ChaptersActivity activity;
	ArrayList<ChapterItem> items;
	LayoutInflater inflater;

	ChaptersAdapter(ChaptersActivity chaptersActivity, ArrayList<ChapterItem> chapterItems) {
		activity = chaptersActivity;
		items = chapterItems;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Item ids are chapter ids: the activity opens and resets chapters by them.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.chapters_item, parent, false);
		}

		ChapterItem item = items.get(position);
		((TextView) view.findViewById(R.id.tvChapterForeignTitle)).setText(item.foreignTitle);
		TextView nativeTitleView = (TextView) view.findViewById(R.id.tvChapterNativeTitle);
		nativeTitleView.setText(item.nativeTitle);
		nativeTitleView.setVisibility(item.nativeTitle == null || item.nativeTitle.equals("") ? View.GONE : View.VISIBLE);

		int percent = item.textsQnt > 0 ? Math.min(100, Math.round(100 * item.progress / item.textsQnt)) : 0;
		((TextView) view.findViewById(R.id.tvChapterProgress)).setText(activity.getString(R.string.books_progress, percent));
		return view;
	}

	public class ChapterItem {
		long id;
		String nativeTitle;
		String foreignTitle;
		int textsQnt;
		float progress;

		ChapterItem(long chapterId, String newNativeTitle, String newForeignTitle, int totalTextsQnt, float readProgress, int scrollPos) {
			id = chapterId;
			nativeTitle = newNativeTitle;
			foreignTitle = newForeignTitle;
			textsQnt = totalTextsQnt;
			progress = readProgress;
		}
	}
}

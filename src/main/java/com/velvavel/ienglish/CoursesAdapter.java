package com.velvavel.ienglish;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of MainActivity's course list: courses, the promo entry and book lists of main.db. The
 * item id is the class _id, which openCourse takes.
 */
public class CoursesAdapter extends BaseAdapter {

	public class CourseItem {
		long id;
		String title;
		String subtitle;
		/** Drawable shown before the title; 0 shows none. */
		int iconId;
		String productCode;

		public CourseItem(long id, String title, String subtitle, int iconId, String productCode) {
			this.id = id;
			this.title = title;
			this.subtitle = subtitle;
			this.iconId = iconId;
			this.productCode = productCode;
		}
	}

	private MainActivity activity;
	private ArrayList<CourseItem> courses;

	public CoursesAdapter(MainActivity activity, ArrayList<CourseItem> courses) {
		this.activity = activity;
		this.courses = courses;
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return courses.get(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.item_course, parent, false);
		}
		CourseItem course = courses.get(position);
		TextView title = (TextView) view.findViewById(R.id.tvCourseTitle);
		title.setText(course.title);
		title.setCompoundDrawablesWithIntrinsicBounds(course.iconId, 0, 0, 0);
		TextView subtitle = (TextView) view.findViewById(R.id.tvCourseSubtitle);
		subtitle.setText(course.subtitle);
		// A course without a subtitle takes a single line.
		subtitle.setVisibility(course.subtitle == null || course.subtitle.equals("") ? View.GONE : View.VISIBLE);
		return view;
	}
}

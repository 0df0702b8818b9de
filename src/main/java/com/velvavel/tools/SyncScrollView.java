/*
 * Keeps the reader's two ScrollViews in step by scroll fraction rather than by pixels, so texts of
 * different heights line up proportionally. The static fields are shared by every instance and
 * name which view is foreign and which is native. When the foreign view moves, it drives the
 * native view. When the native view moves by itself, it records its shift in scrollOffset, and
 * later foreign scrolls keep that shift.
 */
package com.velvavel.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.velvavel.ienglish.ReadActivity;

/**
 * ScrollView of the two read layouts. Scrolling the foreign text scrolls the native text to the
 * same fraction plus scrollOffset; scrolling the native text by itself changes scrollOffset.
 */
public class SyncScrollView extends ScrollView {
	// native scroll fraction minus foreign scroll fraction, saved with the reading position
	public static float scrollOffset = 0.0f;
	// the reader showing the two views
	public static ReadActivity readActivity;
	public static SyncScrollView foreignScrollView;
	public static SyncScrollView nativeScrollView;

	// part of the text scrolled over, 0..1
	public float scrollFraction = 0.0f;
	boolean following = false;

	public SyncScrollView(Context context) {
		super(context);
	}

	public SyncScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Largest scrollY: child height minus view height plus padding. E.g. a 2000 px child in a 500
	 * px view with no padding gives 1500. With no child, or a child shorter than the view, the
	 * result is 0.
	 */
	int scrollRange() {
		if (getChildCount() == 0) return 0;
		return Math.max(0, getChildAt(0).getHeight() - getHeight() + getPaddingTop() + getPaddingBottom());
	}

	public void scrollToFraction(float fraction) {
		// Clamps to 0..1 first, so an offset that pushes the sum past either end stops at the top
		// or bottom.
		fraction = Math.max(0.0f, Math.min(1.0f, fraction));
		scrollTo(getScrollX(), Math.round(fraction * scrollRange()));
		scrollFraction = fraction;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int range = scrollRange();
		// With range 1500 and t = 750 this gives 0.5. A zero range gives 0 instead of dividing by
		// zero.
		scrollFraction = range > 0 ? Math.min(1.0f, (float) t / range) : 0.0f;
		// following is true only while the foreign view drives this view. A driven scroll
		// therefore neither moves the foreign view back nor rewrites scrollOffset.
		if (following) return;

		if (this == foreignScrollView && nativeScrollView != null) {
			nativeScrollView.following = true;
			// E.g. foreign at 0.5 with offset 0.1 moves the native text to 0.6 of its own range.
			nativeScrollView.scrollToFraction(scrollFraction + scrollOffset);
			nativeScrollView.following = false;
		} else if (this == nativeScrollView && foreignScrollView != null) {
			// The native view was scrolled by the user, so its new distance from the foreign
			// fraction becomes the offset.
			scrollOffset = scrollFraction - foreignScrollView.scrollFraction;
		}
	}
}

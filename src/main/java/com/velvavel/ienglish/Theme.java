/*
 * Holds one theme row with its result counters and its selected, checked and open flags.
 */
package com.velvavel.ienglish;

public class Theme {
	// theme fields
	long id;
	String type;
	String title;
	boolean selected, open;
	
	// result fields
	int total, rating, correct;
	boolean checked;
	
	Theme(long refId, String refType, String refTitle, boolean bSelected, int vResultTotal, int vResultRating, int vResultCorrect, boolean bOpen) {
		id = refId;
		type = refType;
		title = refTitle;
		// checked starts as a copy of selected; the two can change apart afterwards.
		selected = checked = bSelected;
		total = vResultTotal;
		rating = vResultRating;
		correct = vResultCorrect;
		open = bOpen;
	}
}

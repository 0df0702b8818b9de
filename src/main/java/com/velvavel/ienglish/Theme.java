package com.velvavel.ienglish;

/**
 * One entry of the theme list. It holds the theme's own data and its stored result totals.
 */
public class Theme {
	// theme fields
	long id;
	String type;
	String title;
	boolean selected, open;
	
	// result fields
	int total, ruleCount, correct;
	boolean checked;
	
	Theme(long refId, String refType, String refTitle, boolean bSelected, int vResultTotal, int vResultRuleCount, int vResultCorrect, boolean bOpen) {
		id = refId;
		type = refType;
		title = refTitle;
		// checked starts equal to selected, but ThemesAdapter later changes each of them on its
		// own.
		selected = checked = bSelected;
		total = vResultTotal;
		ruleCount = vResultRuleCount;
		correct = vResultCorrect;
		open = bOpen;
	}
}

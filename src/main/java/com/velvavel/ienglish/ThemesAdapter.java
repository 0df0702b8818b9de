package com.velvavel.ienglish;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the course theme checkboxes. SELECTED, MISTAKES, DONE, WORDS-LIST and WORDS-INTERVAL
 * are modes kept on the activity. Other themes follow their own selected flag only while no mode
 * is on.
 */
public class ThemesAdapter extends BaseAdapter implements View.OnClickListener {
	CourseActivity activity;
	ArrayList<Theme> themes;
	LayoutInflater inflater;
	boolean blocked = false;

	boolean editable = false;

	ThemesAdapter(CourseActivity courseActivity, ArrayList<Theme> currentThemes, boolean modeEditable){
		activity = courseActivity;
		themes = currentThemes;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		editable = modeEditable;
	}
	
	Theme getThemeAt(int position) {
	    return (Theme) getItem(position);
	}
	
	ArrayList<Theme> getThemes() {
	    return themes;
	}
	
	/**
	 * Copies into the existing list, so the list given to the constructor and returned by
	 * getThemes stays the same object.
	 */
	public void setThemes(List<Theme> listThm) {
		themes.clear();
		themes.addAll(listThm);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		return themes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not theme ids. The listeners find the theme through the position tag.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View view = convertView; 

		if (view == null) { 
			view = inflater.inflate(R.layout.item_theme, parent, false);
		}

		Theme theme = getThemeAt(position);
		String title = theme.title;
		
		// Without the paid key some themes get their free version titles
		boolean paidKey = MainActivity.hasPaidKey(activity.getApplicationContext());
		
		if (!paidKey) {
			// Only these theme ids get a replacement title; all others keep the stored one.
			switch ((int)theme.id) {
				case 1: title = activity.getString(R.string.i_theme1_title); break;
				case 20: title = activity.getString(R.string.i_theme20_title); break;
				case 30: title = activity.getString(R.string.i_theme30_title); break;
				case 40: title = activity.getString(R.string.i_theme40_title); break;
				case 50: title = activity.getString(R.string.i_theme50_title); break;
				default: break;
			}
		}

		CheckBox cb = (CheckBox) view.findViewById(R.id.cbTheme);
		cb.setText(title);
		// The listener and tag are set before the setChecked calls below. A recycled box whose
		// state changes therefore fires checkListener for this row, which updates theme.checked
		// and can update theme.selected.
		cb.setOnCheckedChangeListener(checkListener);
		cb.setOnClickListener(clickListener);
		cb.setTag(position);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean isDayMode = preferences.getString("interfaceMode", "DAY").equals("DAY");
		
		// getIdentifier looks up the platform's holo dark checkbox drawable by name at run time.
		if (!isDayMode) {
			// Setting for not default theme
			cb.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android"));
		}

		// A recycled view may have shown the interval row; only that row shows its fields again.
		view.findViewById(R.id.intervalFromEditText).setVisibility(View.GONE);
		view.findViewById(R.id.intervalToEditText).setVisibility(View.GONE);
		view.findViewById(R.id.intervalDelimTextView).setVisibility(View.GONE);

		// SELECTED is matched with contains. The other modes need an exact type here, while
		// clickListener uses contains for all of them.
		if (theme.type.contains("SELECTED"))
			cb.setChecked(activity.selectedMode);
		else if ((theme.type.equals("MISTAKES")))
			cb.setChecked(activity.mistakesMode);
		else if ((theme.type.equals("DONE")))
			cb.setChecked(activity.doneMode);
		else if ((theme.type.equals("WORDS-LIST")))
			cb.setChecked(activity.wordsListMode);
		else if ((theme.type.equals("WORDS-INTERVAL"))){

			// Set flag state
			cb.setChecked(activity.intervalMode);

			EditText etIntervalFrom = (EditText) view.findViewById(R.id.intervalFromEditText);
			EditText etIntervalTo = (EditText) view.findViewById(R.id.intervalToEditText);

			// While the interval mode is on, the range is edited in the two fields. Otherwise it
			// is shown in the checkbox text.
			if (activity.intervalMode){		
				cb.setText(activity.getString(R.string.i_interval_theme));
				
				// Set interval fields visible
				etIntervalFrom.setVisibility(View.VISIBLE);
				etIntervalTo.setVisibility(View.VISIBLE);
				view.findViewById(R.id.intervalDelimTextView).setVisibility(View.VISIBLE);
				
				// The defaults 1 and 100 are used in the same way for the label and for the count
				// query below.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);	
				((EditText)view.findViewById(R.id.intervalFromEditText)).setText(prefs.getString("intervalFrom", "1"));
				((EditText)view.findViewById(R.id.intervalToEditText)).setText(prefs.getString("intervalTo", "100"));    	

				// Save interval from text when text is changed. A view gets its two watchers once,
				// however often it is bound again.
				if (etIntervalFrom.getTag() == null) {
					etIntervalFrom.setTag(Boolean.TRUE);
					etIntervalFrom.addTextChangedListener(new TextWatcher() {
						// Every edit is committed at once, stored exactly as typed. The count query
						// below checks it before use.
						public void afterTextChanged(Editable s) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("intervalFrom", s.toString());	
							editor.commit();								
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after){}

						public void onTextChanged(CharSequence s, int start, int before, int count){}
					});	

					// Save interval to text when text is changed
					etIntervalTo.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("intervalTo", s.toString());	
							editor.commit();			
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after){}

						public void onTextChanged(CharSequence s, int start, int before, int count){}
					});	
				}
			}
			else {		
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				cb.setText(activity.getString(R.string.i_interval_theme) + " " + prefs.getString("intervalFrom", "1") + " - " + prefs.getString("intervalTo", "100"));
				etIntervalFrom.setVisibility(View.GONE);
				etIntervalTo.setVisibility(View.GONE);
				view.findViewById(R.id.intervalDelimTextView).setVisibility(View.GONE);
			}
		}
		else {
			// Ordinary themes show their own selection only when all five modes are off. Otherwise
			// they appear unchecked.
			boolean bCheckNewTheme = theme.selected && !activity.selectedMode && !activity.mistakesMode && !activity.doneMode && !activity.wordsListMode && !activity.intervalMode;
			cb.setChecked(bCheckNewTheme);
		}

		// Loading button for themes that are not open
		final ImageButton btLoading = (ImageButton) view.findViewById(R.id.btCallLoading);
		
		btLoading.setTag(position);
		
		TextView tvAnswers = (TextView)view.findViewById(R.id.tvThmAnswers);
		TextView tvRating = (TextView)view.findViewById(R.id.tvThmRating);
		
		if (theme.open) {
			btLoading.setVisibility(View.GONE);
			// Show theme status - count of answers and rating
			String task = "parts";
			if (theme.type.contains("SELECTED"))
				task = "selected";
			else if ((theme.type.equals("MISTAKES")))
				task = "mistakes";
			else if ((theme.type.equals("DONE")))
				task = "done";
			// task and ratingWhere are passed to countRows. The default counts "parts" for this
			// theme's id, while WORDS-LIST keeps an empty condition.
			String ratingWhere = "";
			if (task.equals("parts") && !theme.type.equals("WORDS-LIST"))
				ratingWhere = "thm_id = " + theme.id;
			
			// The interval values are placed into query text, so only an optional minus followed
			// by digits is accepted. Values like "", "1.5" or "10a" skip the count, which then
			// stays 0.
			if (theme.type.contains("WORDS-INTERVAL")){
			    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				String intervalFrom = prefs.getString("intervalFrom", "1").trim();
				String intervalTo = prefs.getString("intervalTo", "100").trim();
				// Only plain numbers go into the query
				if (intervalFrom.matches("-?\\d+") && intervalTo.matches("-?\\d+"))
					ratingWhere = " _id between " + intervalFrom + " AND " + intervalTo + " ";
				else
					ratingWhere = null;
			}
			int vRatingQty = 0;
			try{
				if (ratingWhere != null) {
					// openNamed returns the application's one open helper for this file. Any failure
					// leaves the count at 0.
					PhraseDatabase databaseConnection = PhraseDatabase.openNamed(activity, activity.dbName);
					vRatingQty = databaseConnection.countRows(task, ratingWhere);
				}
			}
			catch(Exception e){}
			
			String vQtyText = "";
            // For these types a count of 0 shows a hint instead of the number.
            if (vRatingQty == 0 && (theme.type.contains("SELECTED") || theme.type.equals("DONE") || theme.type.equals("WORDS-MANUAL") ||  theme.type.equals("WORDS"))) {
            	vQtyText = "";
            	if (theme.type.contains("SELECTED"))
            		vQtyText = activity.getResources().getString(R.string.i_propose_to_select);
            	if (theme.type.equals("DONE"))
                    vQtyText = activity.getResources().getString(R.string.i_propose_to_done);
            	if (theme.type.equals("WORDS-MANUAL") ||  theme.type.equals("WORDS"))
            		vQtyText = activity.getResources().getString(R.string.i_propose_to_add_words);
            	
            } else if (activity.getApplicationContext().getPackageName().equals("com.effectivestudyengine.catalyst2free"))
               vQtyText = "";
            else 
            	vQtyText = activity.getResources().getString(R.string.i_selected_theme_title) + String.valueOf(vRatingQty);
			
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			if (theme.type.equals("DEMO") || vQtyText.isEmpty())
				tvAnswers.setVisibility(View.INVISIBLE);
			else {
                tvAnswers.setText(vQtyText);
                tvAnswers.setVisibility(View.VISIBLE);
			
			}
			
			// The guard keeps the division below from dividing by zero.
			if (theme.total >= 1){
				tvRating.setVisibility(View.VISIBLE);
				// Integer division truncates: 7 correct of 9 gives 77.
				int vPercent = theme.correct * 100 / theme.total;
				tvRating.setText(String.format(activity.getResources().getString(R.string.i_result), theme.correct, theme.total, vPercent));
			}
			else
				tvRating.setVisibility(View.GONE);
		}
		else {
			tvAnswers.setVisibility(View.GONE);
			tvRating.setVisibility(View.GONE);
			btLoading.setVisibility(View.VISIBLE);
			
			// Only rows that are not open get this click handler.
			btLoading.setOnClickListener(this);
		}

		return view; 
	}
	
	@Override
	public void onClick(View v) {
		// The position comes from the tag set in getView.
		Theme theme = getThemeAt((Integer) v.getTag());
		long itemId = theme.id;
		
		switch (v.getId()){
			case R.id.btCallLoading:
				activity.startBuyActivity(itemId);
				break;
		}
	}
	
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Fires both on user taps and on setChecked during binding.
			Theme theme = getThemeAt((Integer) buttonView.getTag());

			if (theme.open) {
				if (activity.selectedMode || activity.mistakesMode || activity.doneMode || activity.wordsListMode || activity.intervalMode)
				{
					// Work as for common course
				}
				else
					theme.selected = isChecked;

				theme.checked = isChecked;
			} else {
				// Unchecking fires this listener again with isChecked false, which changes nothing
				// for a theme that is not open.
				if (isChecked) {
					// Themes that are not open can't be checked
					buttonView.setChecked(false);
				}
			}
		}
	};
	
	/**
	 * A CompoundButton toggles before it calls its click listener, so checkListener has already
	 * set theme.checked to the new state.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each of the five modes follows the same steps. Its old value is saved, then it is
			// set from the clicked theme if the type matches, and cleared otherwise. After a click
			// only the mode matching the clicked type can stay on.
			Theme theme = getThemeAt((Integer) v.getTag());

			// We save previous state of first checkbox in activity.prevSelectedMode. This is needed to identify if state has been changed.
			activity.prevSelectedMode = activity.selectedMode;

			if (theme.type.contains("SELECTED"))
			{
				// When the feature is blocked the mode stays off. setChecked(false) fires
				// checkListener again, and theme.checked is then set to false directly.
				blocked = MainActivity.checkOperationLimit("ThemesAdapter.SelectedClick", activity, true);

				if (!blocked)
					// Save the new state in the activity
					activity.selectedMode = theme.checked;
				else{
					// uncheck clicked element
					((CheckBox)v).setChecked(false);
					theme.checked = false;
				}
			}
			else
				activity.selectedMode = false;
					
			// We save previous state of second checkbox in activity.prevMistakesMode. This is needed to identify if state has been changed.
			activity.prevMistakesMode = activity.mistakesMode;

			if (theme.type.contains("MISTAKES"))
			{
				blocked = MainActivity.checkOperationLimit("ThemesAdapter.MistakesClick", activity, true);
				
				if (!blocked)
					// Save the new state in the activity
					activity.mistakesMode = theme.checked;
				else{
					// uncheck clicked element
					((CheckBox)v).setChecked(false);
					theme.checked = false;
				}
			}
			else
				activity.mistakesMode = false;
			
			// We save previous state of third checkbox in activity.prevDoneMode. This is needed to identify if state has been changed.
			activity.prevDoneMode = activity.doneMode;

			if (theme.type.contains("DONE"))
			{
				blocked = MainActivity.checkOperationLimit("ThemesAdapter.DoneClick", activity, true);
				
				if (!blocked)
					// Save the new state in the activity
					activity.doneMode = theme.checked;
				else{
					// uncheck clicked element
					((CheckBox)v).setChecked(false);
					theme.checked = false;
				}
			}
			else
				activity.doneMode = false;

			// We save previous state of 4th checkbox in activity.prevWordsListMode. This is needed to identify if state has been changed.
			activity.prevWordsListMode = activity.wordsListMode;

			if (theme.type.contains("WORDS-LIST"))
			{
				blocked = MainActivity.checkOperationLimit("ThemesAdapter.ListClick", activity, true);
				
				if (!blocked)
					// Save the new state in the activity
					activity.wordsListMode = theme.checked;
				else{
					// uncheck clicked element
					((CheckBox)v).setChecked(false);
					theme.checked = false;
				}
			}
			else
				activity.wordsListMode = false;

			// We save previous state of 5th checkbox in activity.prevIntervalMode. This is needed to identify if state has been changed.
			activity.prevIntervalMode = activity.intervalMode;

			if (theme.type.contains("WORDS-INTERVAL"))
			{
				blocked = MainActivity.checkOperationLimit("ThemesAdapter.IntervalClick", activity, true);

				if (!blocked)
					// Save the new state in the activity
					activity.intervalMode = theme.checked;
				else{
					// uncheck clicked element
					((CheckBox)v).setChecked(false);
					theme.checked = false;
				}
			}
			else
				activity.intervalMode = false;
						
			// Save state of checkbox selected
			activity.saveProgress();		
			// The course and list are rebuilt only when some mode really changed. Clicks on
			// ordinary themes with all modes off leave them alone.
			if ((activity.selectedMode != activity.prevSelectedMode) || (activity.mistakesMode != activity.prevMistakesMode) || (activity.doneMode != activity.prevDoneMode) || (activity.wordsListMode != activity.prevWordsListMode) || (activity.intervalMode != activity.prevIntervalMode))
			{
				activity.updateButtons();
				activity.reloadLists(false);	
			}
		}
	};
}

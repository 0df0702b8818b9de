/*
 * Shows the phrases of one database as a filterable list, loaded off the main thread by
 * WordsCursorLoader under loader id 0. The loader reads three static fields, tableName,
 * filterPattern and excludeClause. onCreate seeds them from the Intent, and the filter buttons and
 * the two exclusion check boxes rewrite them before forcing a reload; onLoadFinished then swaps
 * the new cursor into the adapter. Tapping a row opens a popup menu whose items mark, unmark or
 * delete the phrase and reload the list. A dialog adds a manual word, and leaving the screen goes
 * through an interstitial request before finish.
 */
package com.velvavel.ienglish;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Serves as its own click listener for the filter, clear and add buttons, as its own loader
 * callback and as its own row click listener.
 */
public class ListActivity extends AppCompatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Name passed to PhraseDatabase.openNamed whenever a database handle is needed; read from the
	 * "dbName" extra.
	 */
	String dbName;
	SimpleCursorAdapter adapter;
	ListView wordsListView;
	/**
	 * Holds this so the anonymous listeners and the local dialog class can pass the Context
	 * directly.
	 */
	ListActivity activity;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each new loader gets a handle for the database named in the Intent; the query arguments
		// are not passed here but read from the static fields when loadInBackground runs.
		return new WordsCursorLoader(this, PhraseDatabase.openNamed(activity, dbName));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Every finished load arrives here, and swapCursor hands it to the adapter, which maps its
		// columns to the row views set up in onCreate.
		adapter.swapCursor(data);		
	}
	
	/**
	 * Static so the static loader class can read them, which means every instance of this activity
	 * shares them; onCreate resets them on each start. An empty tableName is the only case that
	 * can show the add button.
	 */
	static String tableName = "";
	/**
	 * Wrapped in percent signs before each filter reload, e.g. typed text cat becomes "%cat%"; the
	 * bare "%" is the starting value.
	 */
	static String filterPattern = "%";
	/**
	 * Extra condition text built by updateExcludeClause: empty, or one or two " and ... is null "
	 * parts.
	 */
	static String excludeClause = "";
	
	/**
	 * Static, so it keeps no reference to the activity, only the database handle given by
	 * onCreateLoader.
	 */
	static class WordsCursorLoader extends AsyncTaskLoader<Cursor> {
		PhraseDatabase db;
		
		public WordsCursorLoader(Context context, PhraseDatabase db) {
			super(context);
			this.db = db;
		}

		@Override
		public Cursor loadInBackground() {
			// Runs on a background thread and reads the static fields at that moment, so a
			// forceLoad after changing them picks up the new values.
			return db.searchPhrases(tableName, filterPattern, excludeClause);
		}

		// A plain AsyncTaskLoader does not load by itself when started
		@Override
		protected void onStartLoading() {
			forceLoad();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// Locks the screen orientation while the list is open, using NOSENSOR below
		// JELLY_BEAN_MR2, where LOCKED does not exist, and LOCKED from then on; onDestroy releases
		// it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		
		activity = this;
		// tableName picks which list is shown; "selected" and "done" get special handling in
		// onItemClick, and a non-empty value hides the add button.
		dbName = getIntent().getStringExtra("dbName");
		tableName = getIntent().getStringExtra("tableName");
		// The static filter may still hold a previous screen's value, so it is reset to match
		// everything.
		filterPattern = "%";
		// So do the exclusions: the boxes start unticked.
		excludeClause = "";
		setTitle(R.string.i_list_theme);

		// fromFields[i] is the cursor column bound to toViews[i]; the ids, marks and theme code
		// are bound too so onItemClick can read them back from the row's text views.
		String[] fromFields = new String[] {"text", "task_text", "title", "knowledge", "selected_mark", "done_mark", "thm_id", "rul_id", "code"};
		int[] toViews = new int[] {R.id.foreignWordTextView, R.id.nativeWordTextView,  R.id.themeTextView, R.id.knowledgeTextView, R.id.selectedMarkTextView, R.id.doneMarkTextView, R.id.thmIdTextView, R.id.rulIdTextView, R.id.thmCodeTextView};
		
		// Starts without a cursor; the first one arrives through onLoadFinished.
		adapter = new SimpleCursorAdapter(this, R.layout.item_word, null, fromFields, toViews, 0);
		wordsListView = (ListView)findViewById(R.id.wordsListView);
		wordsListView.setAdapter(adapter);
		wordsListView.setOnItemClickListener(this);
				
		((CheckBox)findViewById(R.id.isExcludeDone)).setOnCheckedChangeListener(checkedChangeListener);
		((CheckBox)findViewById(R.id.isExcludeSelected)).setOnCheckedChangeListener(checkedChangeListener);
		((ImageButton)findViewById(R.id.filterButton)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.clearFilterButton)).setOnClickListener(this);
		
		
		Button addWordButton = (Button)findViewById(R.id.addWordButton);
		PhraseDatabase phraseDb = PhraseDatabase.openNamed(activity, dbName);
		// The add button is hidden when both _id lookups for theme codes "WORDS-MANUAL" and
		// "WORDS" return "0", or when tableName is not empty; otherwise it is shown and routed to
		// onClick.
		if ((phraseDb.getStringWhereEquals(phraseDb.themesTable, "_id", "code", "WORDS-MANUAL").equals("0") && phraseDb.getStringWhereEquals(phraseDb.themesTable, "_id", "code", "WORDS").equals("0")) || !tableName.isEmpty())
			addWordButton.setVisibility(View.GONE);
		else  {
			addWordButton.setVisibility(View.VISIBLE);
			addWordButton.setOnClickListener(this);
		}
		
	    // A fresh start creates loader 0 with initLoader; if loader 0 already exists,
	    // restartLoader discards it and loads again so the reset static fields take effect.
	    if (getSupportLoaderManager().getLoader(0) == null) {
	        getSupportLoaderManager().initLoader(0, new Bundle(), this);
	    } else {
	    	getSupportLoaderManager().restartLoader(0, new Bundle(), this);
	    }
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Shared by both exclusion check boxes: any change rebuilds excludeClause from both boxes and
	 * forces loader 0 to reload.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateExcludeClause();
			getSupportLoaderManager().getLoader(0).forceLoad();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the orientation lock set in onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}	
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				// The Up arrow takes the same interstitial path as the back button.
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}	
	
	/**
	 * Rebuilt from scratch each time: with both boxes ticked it is " and done_mark is null  and
	 * selected_mark is null ", with only the second box ticked just the selected_mark part.
	 */
	void updateExcludeClause() {
		excludeClause = "";
		if (((CheckBox)findViewById(R.id.isExcludeDone)).isChecked())
			excludeClause = " and done_mark is null ";		
		if (((CheckBox)findViewById(R.id.isExcludeSelected)).isChecked())
			excludeClause = excludeClause + " and selected_mark is null ";				
	}
	
	@Override
	public void onBackPressed() {
		// finish runs only from onFinished, so the activity stays open until AdsManager reports
		// that the interstitial step is over.
		AdsManager.requestInterstitial("ListActivity.onBackPressed", this, new AdsManager.AdFinishedListener() {

			@Override
			public void onFinished() {
				finish();		
			}
			
		});
	}		
	        
    /**
     * The local class only groups the dialog setup; it uses activity, dbName and the loader
     * manager of the enclosing instance.
     */
    void showAddWordDialog() {
    	
        class AddWordDialog {
        	
            public void show() {
        		final Dialog dialog = new Dialog(activity);

        		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		dialog.setCancelable(true);
        		
        		final Rect windowFrame = new Rect();
        		// The visible display frame gives the usable window size; the content's minimum
        		// width is 80 percent of it, e.g. 864 for a frame 1080 pixels wide.
        		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
      			
        		View contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_manual_word_dialog, null);		
        		contentView.setMinimumWidth((int)(windowFrame.width() * 0.8f));			
        		
        		dialog.setContentView(contentView);

            	final EditText wordEdit = (EditText)dialog.findViewById(R.id.wordEditText);
            	final EditText translationEdit = (EditText)dialog.findViewById(R.id.translationEditText);
            	// The translation is capped at 35 characters; the word field gets no length filter
            	// here.
            	translationEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(35)});
            	
            	((Button)dialog.findViewById(R.id.addBookWordDialogOkButton)).setOnClickListener(new View.OnClickListener() {

            		public void onClick(View v) {
            			// Both fields must be non-empty; otherwise a toast appears and the dialog
            			// stays open.
            			if (wordEdit.getText().toString().isEmpty() || translationEdit.getText().toString().isEmpty()) {
            				Toast.makeText(activity, R.string.i_word_and_translation_need, Toast.LENGTH_SHORT).show();
            				return;
            			}
            			
            			DebugLog.log(activity, "Words", "Add word");
            			
            			// the theme id for manual words depends on the app build
            			long themeId = activity.getApplicationContext().getPackageName().equals("com.velvavel.ienglish") ? 1 : 200;
            			// Stores the word and translation under the chosen theme id with an empty
            			// fourth argument.
            			PhraseDatabase.openNamed(activity, dbName).addPhrase(themeId, wordEdit.getText().toString(), translationEdit.getText().toString(), "");
            			Toast.makeText(activity, R.string.i_word_manual_added, Toast.LENGTH_SHORT).show();
            			
            			dialog.dismiss();	
            			// Reloads so the new word appears in the list.
            			getSupportLoaderManager().getLoader(0).forceLoad();
            		}
            	});

            	((Button)dialog.findViewById(R.id.addBookWordDialogCancelButton)).setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {	          	
            			dialog.dismiss();	
            		}
            	});        		

            	
        		dialog.show();               			
            }
        }
        
        new AddWordDialog().show();
    }		
	
    @Override
    public void onClick(View v) {
    	// Only the filter and clear buttons change filterPattern; after the switch it is wrapped
    	// in percent signs, e.g. cat gives "%cat%" and clearing gives "%%", and the list reloads.
    	switch(v.getId()) {
    	case R.id.filterButton:
    		filterPattern = ((EditText)findViewById(R.id.filterEditText)).getText().toString();
    		break;
    	case R.id.clearFilterButton:
    		((EditText)findViewById(R.id.filterEditText)).setText("");
    		filterPattern = "";
    		break;
    	case R.id.addWordButton:
			// The dialog opens only when checkOperationLimit returns false.
			if (!MainActivity.checkOperationLimit("ListActivity.addWordButton", activity, true))
				showAddWordDialog();
    		break;
    	}
    	filterPattern = "%" + filterPattern + "%";
    	// Re-reads both check boxes so the reload uses their current state.
    	updateExcludeClause();
		getSupportLoaderManager().getLoader(0).forceLoad();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		
		// The popup is anchored to the tapped row view.
		PopupMenu popup = new PopupMenu(this, view);
		popup.inflate(R.menu.popup_list);

		Menu menu = popup.getMenu();
		
		// resetTitleId stays 0 for other tables, so the menu's default title is kept.
		int resetTitleId = 0;
		// Only the "selected" and "done" tables get their own reset title.
		if (tableName.equals("selected"))
			resetTitleId = R.string.i_unselect_q;			
		if (tableName.equals("done"))
			resetTitleId = R.string.i_unselect_from_done_q;		
		if (resetTitleId != 0)
			menu.findItem(R.id.mi_reset_word_marks).setTitle(resetTitleId);
		
		// The rule id and theme code come from the row's bound text views, so parseLong needs the
		// rul_id text to be a number.
		final long ruleId = Long.parseLong(((TextView)view.findViewById(R.id.rulIdTextView)).getText().toString());
		// rowId is the adapter's _id for the row and serves as the phrase id in every database
		// call below.
		final long id = rowId;
		String themeCode = ((TextView)view.findViewById(R.id.thmCodeTextView)).getText().toString();
		
		String selectedMark = ((TextView)view.findViewById(R.id.selectedMarkTextView)).getText().toString();
		String doneMark = ((TextView)view.findViewById(R.id.doneMarkTextView)).getText().toString();
		
		// An unset mark shows as empty text: "to selected" appears only without a selected mark,
		// "to done" only without a done mark, and reset only when at least one mark is set.
		if (selectedMark.isEmpty())
			menu.findItem(R.id.mi_to_selected).setVisible(true);
		else
			menu.findItem(R.id.mi_to_selected).setVisible(false);
		
		if (doneMark.isEmpty())
			menu.findItem(R.id.mi_to_done).setVisible(true);
		else
			menu.findItem(R.id.mi_to_done).setVisible(false);

		if ((selectedMark + doneMark).isEmpty())
			menu.findItem(R.id.mi_reset_word_marks).setVisible(false);
		else
			menu.findItem(R.id.mi_reset_word_marks).setVisible(true);
		
		// Deleting is offered only for phrases whose theme code is "WORDS-MANUAL" or "WORDS".
		if (themeCode.equals("WORDS-MANUAL") || themeCode.equals("WORDS"))
			menu.findItem(R.id.mi_delete_manual_word).setVisible(true);
		else
			menu.findItem(R.id.mi_delete_manual_word).setVisible(false);			
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Also the return value, so the click counts as handled only when a database
				// change was made; a blocked or unmatched item returns false.
				boolean mustRefresh = false;
				PhraseDatabase db = PhraseDatabase.openNamed(activity, dbName);
				
				switch(item.getItemId()) {
					case R.id.mi_to_done:
						if (!MainActivity.checkOperationLimit("ListActivity.PopupDone", activity, true)) {
							db.markDone(activity, ruleId, id);
							mustRefresh = true;
						}
						break;
					case R.id.mi_reset_word_marks:
						if (!MainActivity.checkOperationLimit("ListActivity.PopupReset", activity, true)) {
							// Reset calls removeFromList twice, first with the first flag set and
							// then with the third.
							db.removeFromList(ruleId, id, true, false, false);
							db.removeFromList(ruleId, id, false, false, true);		
							mustRefresh = true;
						}
						break;
					case R.id.mi_delete_manual_word:
						// Deleting skips the operation limit check, clears all three flags one
						// call at a time, then deletes the phrase and its samples in the default
						// database.
						db.removeFromList(ruleId, id, true, false, false);
						db.removeFromList(ruleId, id, false, true, false);
						db.removeFromList(ruleId, id, false, false, true);

						db.deletePhrase(id);
						
				        PhraseDatabase.openDefault(activity).deleteSamples(id);		
						
						mustRefresh = true;						
						break;
					case R.id.mi_to_selected:
						if (!MainActivity.checkOperationLimit("ListActivity.PopupSelect", activity, true)) {
							// Before adding the phrase under the "WORDS-SELECTED" theme, it is
							// removed with the third flag set.
							db.removeFromList(ruleId, id, false, false, true);		
							db.addSelectedTheme(activity, ruleId, id, "WORDS-SELECTED");
							mustRefresh = true;
						}
						break;
				}
				
				if (mustRefresh)
					getSupportLoaderManager().getLoader(0).forceLoad();
				
				return mustRefresh;
			}
		});
		popup.show();
	}	
	
    
}

/*
 * Lists the lesson journal from the database named by the "dbName" extra, showing each entry's
 * date and its correct and error counts. The clear button asks for confirmation. On yes, the
 * screen returns RESULT_OK with "reset" set to true and finishes, so the caller does the clearing.
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class JournalActivity extends AppCompatActivity implements View.OnClickListener{

	Cursor cursor;
	SimpleCursorAdapter adapter;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btClearJournal:
				// The dialog context is wrapped in the app's dialog theme, so the dialog matches
				// the current interface mode.
				AlertDialog.Builder adb=new AlertDialog.Builder(new ContextThemeWrapper(this, VelvaVelApplication.getDialogTheme(this)));
				adb.setTitle(R.string.i_clear_journal_q)
					.setPositiveButton(R.string.i_yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							Intent intent = new Intent();
							// Nothing is deleted here; the caller must read this extra in its
							// result handler to clear the journal. Choosing No just dismisses the
							// dialog.
							intent.putExtra("reset", true);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					})
					.setNegativeButton(R.string.i_no, null)
					.create().show();
				break;
	
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journal);
		setTitle(R.string.i_journal);

		String dbName=getIntent().getStringExtra("dbName");
		cursor=PhraseDatabase.openNamed(this, dbName).getJournal();
		// startManagingCursor hands the cursor to the activity, which deactivates and closes it
		// along with its own lifecycle.
		startManagingCursor(cursor);
		// Columns and view ids pair up by position, so both arrays must keep the same order.
		// SimpleCursorAdapter also needs an _id column in the cursor.
		String[] from = new String[] {"lsn_date", "correct_qnt", "errors_qnt"};
		int[] to = new int[] {R.id.tvJrnDate, R.id.tvJrnCorrectQnt, R.id.tvJrnErrorsQnt};
		adapter=new SimpleCursorAdapter(this, R.layout.item_journal, cursor, from, to);
		ListView lv=(ListView)findViewById(R.id.lvJournal);
		lv.setAdapter(adapter);
	
		((Button)findViewById(R.id.btClearJournal)).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}

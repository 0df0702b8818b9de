/*
 * Exports the personal words database to a text file of quoted, comma-separated fields, and
 * imports such files back. On API levels above 22, each button first requests storage permissions.
 * onRequestPermissionsResult then matches the request code and runs the export or import if the
 * first result was granted. Both actions open a FileChooser and do their file work in its
 * selection callback. On success they show a toast and finish; on failure they show the error
 * message.
 */
package com.velvavel.ienglish;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportExportActivity extends AppCompatActivity implements View.OnClickListener{

	/**
	 * These request codes let onRequestPermissionsResult tell an import request from an export
	 * request; they must differ.
	 */
	public int importRequestCode = 200;
	public int exportRequestCode = 300;
	public String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * On API 22 and below, the permission is not requested at run time, so export starts directly.
	 */
	void checkExportPermission(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			ActivityCompat.requestPermissions(this, storagePermissions, exportRequestCode);
		else
			exportWords();
	}

	void checkImportPermission(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
			ActivityCompat.requestPermissions(this, storagePermissions, importRequestCode);
		else
			importWords();
	}

	void exportWords() {
		DebugLog.log(this, "ExportImport", "Export");
		/*
			exports all personal words with their translation,
			transcription, selected and done marks and sample
		*/
		Date date = new Date(); 
		// The pattern gives a two-digit year, month and day, then hours, minutes and seconds with
		// no separators, so names differ from second to second.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HHmmss"); 
		String currentDateandTime = sdf.format(date);

		FileChooser fc = new FileChooser(this, true, "words"+currentDateandTime+".txt","");
		fc.setListener(new FileChooser.FileSelectListener() {
			@Override
			public void onFileSelected(File file) {
				BufferedWriter bw = null;
				Cursor c = null;
				try {
					bw = new BufferedWriter(new FileWriter(file));
					// The header starts with '#', which importWords skips, so exported files can
					// be imported back unchanged.
					bw.write("# \"word\", \"translation\", \"transcription\", \"selected\", \"done\", \"sample\"\n");

					PhraseDatabase db = PhraseDatabase.openNamed(ImportExportActivity.this, "user_words.db");
					c = db.getPhraseOverview();
					if (c.moveToFirst()) {
						do {
							long phraseID = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
							// Double quotes become single quotes so a value cannot end its field
							// early. importWords splits on a quote followed by a comma.
							String word = c.getString(c.getColumnIndexOrThrow("text")).replace("\"","\'");
							String translation = c.getString(c.getColumnIndexOrThrow("task_text")).replace("\"","\'");
							String transcription = db.getTranscription(phraseID).replace("\"","\'");
							String selectedMark = c.getString(c.getColumnIndexOrThrow("selected_mark"));
							String done = c.getString(c.getColumnIndexOrThrow("done_mark"));
							// The sample comes from the default database, using the id from
							// user_words.db.
							String sample = PhraseDatabase.openDefault(ImportExportActivity.this).getSampleText(phraseID);

							// Null marks are written as empty quoted fields, not as the text
							// "null".
							if (selectedMark == null) selectedMark = "";
							if (done == null) done = "";

							bw.write("\""+word+"\"" + ", \"" + translation + "\", \"" + transcription + "\", \"" + selectedMark + "\", \"" + done + "\", \"" + sample + "\"\n");
						} while (c.moveToNext());
					}
					c.close();

					bw.close();
					Toast.makeText(ImportExportActivity.this, R.string.i_export_finished, Toast.LENGTH_LONG).show();
					finish();
				} catch (IOException e) {
					// On a write error the cursor and writer are closed, the activity stays open,
					// and the toast shows the exception message.
					if (c != null) c.close();
					try { if (bw != null) bw.close(); } catch (IOException closeError) {}
					Toast.makeText(ImportExportActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		fc.show();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.exportButton:
				checkExportPermission();
				break;
			case R.id.importButton:
				checkImportPermission();
				break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_export);
		((Button) findViewById(R.id.exportButton)).setOnClickListener(this);
		((Button) findViewById(R.id.importButton)).setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If the request was cancelled, grantResults is empty and grantResults[0] throws. The
		// catch then leaves granted false. Only the first permission's result is checked.
		boolean granted = false;

		if (requestCode == exportRequestCode) {
			try {
				granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			} catch (Exception e) {
			}
			if (granted) exportWords();
			else {
				Toast.makeText(ImportExportActivity.this, getText(R.string.i_permission_required), Toast.LENGTH_LONG).show();
			}
		}

		if (requestCode == importRequestCode) {
			try {
				granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			} catch (Exception e) {
			}
			if (granted) importWords();
			else {
				Toast.makeText(ImportExportActivity.this, getText(R.string.i_permission_required), Toast.LENGTH_LONG).show();
			}
		}
	}

	void importWords() {
		DebugLog.log(this, "ExportImport", "Import");
		FileChooser fc = new FileChooser(this, false,"","");
		fc.setListener(new FileChooser.FileSelectListener() {
			@Override
			public void onFileSelected(File file) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String record;
					// readLine returns lines without terminators. An empty line finds no separator
					// below and is skipped.
					while ((record = br.readLine()) != null) {
						record = record.replace("\n", "").replace("\r", "");
						//skip if comment
						if (record.startsWith("#")) continue;
						//read word
						int i = record.indexOf("\",");
						// For the line "cat", "chat", "kat", "!", "", "" the separator is at index
						// 4, so word is "cat". The remainder starts at " \"chat\"", and trim later
						// removes the space. A line with no separator gives -1 and is skipped.
						if (i<=0) continue;
						String word = record.substring(0,i).replace("\"","").trim(); //word-phrase
						// Skips the two-character quote and comma pair.
						record = record.substring(i+2);
						//read translation
						i = record.indexOf("\",");
						if (i<=0) continue;
						String translation = record.substring(0,i).replace("\"","").trim(); //word-phrase translation
						record = record.substring(i+2);
						//read transcription
						i = record.indexOf("\",");
						if (i<=0) continue;
						String transcription = record.substring(0,i).replace("\"","").trim(); //word-phrase transcription
						record = record.substring(i+2);
						//importing phrase data
						i = record.indexOf("\",");

						// The phrase is added once three fields are read, even if the marks and
						// sample are missing. The mark steps below act only when addPhrase
						// returned an id above zero.
						PhraseDatabase db = PhraseDatabase.openNamed(ImportExportActivity.this, "user_words.db");
						long phraseID = db.addPhrase(1, word, translation, transcription);

						//importing theme data
						if (i>0) {
							// The remainder starts with a space, so a quoted "!" is found at an
							// index above zero. That counts as selected.
							boolean isSelected = record.indexOf("\"!\"")>0; //selected?
							if (phraseID>0 && isSelected) {
								db.addSelectedTheme(ImportExportActivity.this, 1, phraseID, "WORDS-SELECTED");
							}
							record = record.substring(i+2);
							//importing done data
							i = record.indexOf("\",");
							if (i>0) {
								// A quoted check mark character (U+2713) marks the word as done.
								boolean isDone = record.indexOf("\"\u2713\"")>0; //done?
								if (phraseID>0 && isDone) {
									db.markDone(ImportExportActivity.this, 1, phraseID);
								}
								record = record.substring(i+2);
								//read sample
								String sample = record.replace("\"","").trim();
								if (!sample.equals("")) {
									PhraseDatabase.openDefault(ImportExportActivity.this).saveSample(phraseID, sample);
								}
							}
						}
					}
					br.close();
					Toast.makeText(ImportExportActivity.this, R.string.i_import_finished, Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
					try { if (br != null) br.close(); } catch (IOException closeError) {}
					// Any exception is reported as a format error. Phrases imported from earlier
					// lines stay in the database.
					Toast.makeText(ImportExportActivity.this, "Wrong format: "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		fc.show();
	}

}

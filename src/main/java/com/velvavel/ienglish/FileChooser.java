/*
 * Shows a full-screen dialog for browsing directories, starting in the public Downloads folder,
 * and reports one chosen file to a FileSelectListener. In open mode, tapping a file delivers it.
 * In save mode, a filename field and a save button appear, and the typed name is resolved against
 * the current directory. listDirectory sets currentDir and refills the list, and resolveFile turns
 * a list entry back into a File relative to that directory, so both depend on the directory listed
 * last. The listing is built in the constructor; set the listener, then call show().
 */
package com.velvavel.ienglish;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FileChooser {
	/**
	 * The directory listed last; it changes only after a listing succeeds.
	 */
	private File currentDir;
	
	private boolean saveMode = false;
	/**
	 * When non-null, only files whose lower-cased name ends with this value are listed; when null,
	 * every readable file is listed.
	 */
	private String extensionFilter = null;
	
	private final Activity activity;
	private ListView fileList;
	private Dialog dialog;
	
	public interface FileSelectListener
	{
		void onFileSelected(File file);
	}
	
	/**
	 * filename pre-fills the save field, and a null or empty hint hides the hint area.
	 */
	public FileChooser(Activity activity, boolean saveMode, String filename, String hint)
	{
		this.activity = activity;
		
		this.saveMode = saveMode;
		
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.activity_files);
		fileList = (ListView) dialog.findViewById(R.id.filesListView);
		
		if (hint != null && !hint.equals("")) {
			dialog.findViewById(R.id.hintLayout).setVisibility(View.VISIBLE);
			
			TextView hintTextView = (TextView) dialog.findViewById(R.id.hintTextView);
			hintTextView.setText(hint);
		} else {
			dialog.findViewById(R.id.hintLayout).setVisibility(View.GONE);
		}
		
		Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText filenameEditText = (EditText) dialog.findViewById(R.id.filenameEditText);			
				String filename = filenameEditText.getText().toString();
				
				// An empty name does nothing, and the dialog stays open.
				if (!filename.equals("")) {
					File file = resolveFile(filename);			
					
					// The button is visible only in save mode, so this check matches the
					// visibility set below.
					if (saveMode == true) {
						if (listener != null) {
							listener.onFileSelected(file);
						}
						
						dialog.dismiss();
					}
				}
			}
		});
		
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				String itemSelected = (String) fileList.getItemAtPosition(position);
				File file = resolveFile(itemSelected);
				
				// Directories, including "..", are entered; in save mode, a tap on a file does
				// nothing.
				if (file.isDirectory()) {
					listDirectory(file);
				} else if (saveMode == false) {
					if (listener != null) {
						listener.onFileSelected(file);
					}
					
					dialog.dismiss();
				}
			}
		});
		
		int visibility = (saveMode ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.saveButton).setVisibility(visibility);
		dialog.findViewById(R.id.filenameLayout).setVisibility(visibility);
		
		TextView filenameEditText = (TextView) dialog.findViewById(R.id.filenameEditText);
		filenameEditText.setText(filename);

		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		FileChooser chooser = this;
		
		chooser.listDirectory( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) );
	}
	
    /**
     * May be null; both callbacks check it, and the dialog closes either way.
     */
    public FileSelectListener listener;
    
    /**
     * ".." maps to the parent of currentDir, and any other entry to a child of it. The ".." row is
     * listed only when a parent exists.
     */
    private File resolveFile(String fileItem) {
		File result = null;
		
		if (fileItem.equals("..")) {
			result = currentDir.getParentFile();
		} else {
			result = new File(currentDir, fileItem);
		}
		
		return result;
	}
    
    private void listDirectory(final File directory) {
    	// A directory that does not exist leaves the dialog unchanged.
    	if (directory.exists()) {
    		File[] dirs = directory.listFiles(new FileFilter() {
    			@Override
                public boolean accept(File file) {
                    return (file.isDirectory() && file.canRead());
                }
            });
    		
    		// listFiles returns null when the directory cannot be read, and returning here keeps
    		// currentDir and the list on the previous directory.
    		if (dirs == null) return;
    		
    		currentDir = directory;
    		
    		File[] files = directory.listFiles(new FileFilter() {
    			@Override
                public boolean accept(File file) {
                	return (!file.isDirectory() && file.canRead() ? (extensionFilter == null ? true : file.getName().toLowerCase().endsWith(extensionFilter)) : false);
                }
            });
    		
    		String[] items;
    		int i = 0;
    		
            // A root has no parent, so it gets no ".." row. Example: 2 subdirectories and 3 files
            // under a non-root directory give 2 + 3 + 1 = 6 items, with ".." first.
            if (directory.getParentFile() == null) {
            	items = new String[dirs.length + files.length];
            } else {
            	items = new String[dirs.length + files.length + 1];
            	items[i++] = "..";
            }
            
            // Directories sort by File's natural path order.
            Arrays.sort(dirs);
            // newest files first
            Arrays.sort(files, new Comparator() {
            	// Comparing file2 with file1 reverses the order, so the larger lastModified comes
            	// first.
            	public int compareByModified(File file1, File file2) {
            		return Long.valueOf(file2.lastModified()).compareTo(Long.valueOf(file1.lastModified()));
            	}
            	
            	@Override
                public int compare(Object o1, Object o2) {
            		return compareByModified((File) o1, (File) o2);
            	}
            });
            
    		for (File dir : dirs) {
                items[i++] = dir.getName();
            }
    		
    		for (File file : files) {
                items[i++] = file.getName();
            }
    		
    		TextView pathTextView = (TextView) dialog.findViewById(R.id.pathTextView);
    		pathTextView.setText(currentDir.getPath());
    		
    		fileList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
    		    @Override
    		    public View getView(int position, View convertView, ViewGroup parent) {
    		        View view = super.getView(position, convertView, parent);
    		        ((TextView)view).setSingleLine(true);
    		        return view;
    		    }
    		});
    	}
    }

    /**
     * Both setters return this, so calls can be chained before show().
     */
    public FileChooser setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public FileChooser setListener(FileSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
    	dialog.show();
    }
}

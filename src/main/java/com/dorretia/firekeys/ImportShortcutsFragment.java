/*
 * Reads shortcut pairs from either a storage file named by the "fileName" extra or a URL in the
 * intent data, shows them with every row checked, and stores the checked rows through
 * ShortcutManager when the add menu item is picked. getPairs parses on first use and caches the
 * result. The list task started in onCreateView therefore does the reading off the UI thread, and
 * the import task later reuses the same sorted list, whose positions match the rows. Each entry is
 * held as one string (key, Utils.REPLACE_WITH_DELIMITER, value) and split again on import.
 */
package com.dorretia.firekeys;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.tools.AsyncTaskWithProgress;
import com.dorretia.firekeys.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class ImportShortcutsFragment extends Fragment {

    private static final String LOG_TAG = ImportShortcutsFragment.class.getSimpleName();

    /**
     * Null until the first successful getPairs call; a read that throws also leaves it null.
     */
    private ArrayList<String> pairs;
    private ArrayAdapter<String> mAdapter;
	protected ListView mListView;

    public ImportShortcutsFragment() {
        setHasOptionsMenu(true);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.import_shortcuts, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.add_menu) {
			new ImportShortcutsAsyncTask().execute();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_import_shortcuts, container, false);
		mListView =  (ListView) rootView.findViewById(R.id.shortcuts_list);
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice);
		mListView.setAdapter(mAdapter);
		// The file or network read inside getPairs happens on this task's background thread.
		new InitShortcutsListAsyncTask().execute();
        return rootView;
    }

	public ArrayList<String> getPairs() {
		// If an earlier read threw, pairs is still null and the next call tries the read again.
		if (pairs == null) {
			try {
				if (getActivity().getIntent().getExtras() != null) {
					File storageDirectory = Environment.getExternalStorageDirectory();
					File fileToImport = new File(storageDirectory, getActivity().getIntent().getExtras().getString("fileName"));
					// Canonical paths catch names such as "../x" that would resolve outside the
					// storage root.
					if (!isInsideDirectory(storageDirectory, fileToImport)) {
						throw new IOException("File is outside of storage directory: " + fileToImport);
					}
					pairs = parseFile(new FileReader(fileToImport));
				} else {
					InputStream inputStream = new URL(getActivity().getIntent().getData().toString()).openStream();
					pairs = parseFile(new InputStreamReader(inputStream));
				}
				if (pairs == null) {
					Toast.makeText(getActivity(), R.string.file_parse_error, Toast.LENGTH_SHORT).show();
					getActivity().finish();
					pairs = new ArrayList<>();
				}
				if (pairs.isEmpty()) {
					// This runs on the background task's thread, so the toast and finish are
					// posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), R.string.file_empty_error, Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					});
				}
				// The fixed sort order is what lets getPairsToAdd map checked row positions back
				// to entries.
				Collections.sort(pairs);
			} catch (Exception e) {
				// Any failure, including the outside-storage check and a line without "=", leaves
				// pairs null, which InitShortcutsListAsyncTask reports as a parse error.
				Log.e(LOG_TAG, this.getString(R.string.file_parse_error), e);
			}
		}
		return pairs;
	}

    /**
     * The appended separator keeps a sibling directory from passing as a match: base "/sdcard"
     * becomes "/sdcard/", so "/sdcard2/a.frk" fails while "/sdcard/a.frk" passes.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Each line splits at its first "=". For example, "btw = by the way" gives key "btw" and value
     * "by the way", and any ✐ in the value becomes a newline. A line with no "=" aborts the whole
     * file with IOException. Pairs that are not appropriate or already stored are dropped
     * silently, so a file of known pairs yields an empty list. Repeats within the file are not
     * filtered. The reader is closed even when parsing fails.
     */
    private ArrayList<String> parseFile(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        ArrayList<String> result = new ArrayList<>();

        String line;

        int separatorIndex;
        try {
            while((line = br.readLine()) != null) {
                separatorIndex = line.indexOf("=");
                if (separatorIndex < 0) {
                    throw new IOException();
                }
                String key = line.substring(0, separatorIndex).trim();
                String value = line.substring(separatorIndex + 1).trim().replaceAll("✐", "\n");
                //don't let same items to be added, nor a key the editor refuses: its "-" would
                //split the entry at the wrong place
                if (ShortcutManager.isAppropriatePair(getActivity(), key, value)
                        && !ShortcutManager.havePair(getActivity(), key, value)){
                    result.add(key + Utils.REPLACE_WITH_DELIMITER + value);
                }
            }
        } finally {
            br.close();
        }
        return result;
    }
    
    public class ImportShortcutsAsyncTask extends AsyncTaskWithProgress<Void, Void, Void> {

		public ImportShortcutsAsyncTask() {
			super(ImportShortcutsFragment.this.getActivity());
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<String[]> pairsToAdd = getPairsToAdd();
			ShortcutManager.addPairs(ImportShortcutsFragment.this.getActivity(), pairsToAdd);
			return null;
		}

		protected ArrayList<String[]> getPairsToAdd() {
			// The sparse array can hold positions mapped to false (rows that were unchecked),
			// hence the valueAt test.
			SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
			ArrayList<String[]> pairsToAdd = new ArrayList<>();
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					String pair = getPairs().get(checkedItems.keyAt(i));
					int delimPos = pair.indexOf(Utils.REPLACE_WITH_DELIMITER);
					// An entry with no delimiter or an empty key is skipped; the value starts one
					// character past the delimiter.
					if (delimPos > 0) {
						String key = pair.substring(0, delimPos).trim();
						String value = pair.substring(delimPos + 1).trim();
						pairsToAdd.add(new String[] {key, value} );
					}
				}
			}
			return pairsToAdd;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The success toast and finish follow the store no matter how many rows were checked.
			Toast.makeText(ImportShortcutsFragment.this.getActivity(), R.string.import_success, Toast.LENGTH_LONG).show();
			ImportShortcutsFragment.this.getActivity().finish();
		}

    }

	public class InitShortcutsListAsyncTask extends AsyncTaskWithProgress<Void, Void, ArrayList<String>> {

		public InitShortcutsListAsyncTask() {
			super(ImportShortcutsFragment.this.getActivity());
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> temp = new ArrayList<>();
			ArrayList<String> pairs = getPairs();
			// A failed read (null) is passed on as null so that onPostExecute can report it and
			// close the screen.
			if (pairs == null) {
				temp = null;
			} else {
				for (String pair : pairs) {
					if (pair.contains("\n"))  {
						String[] arr = pair.split(Utils.REPLACE_WITH_DELIMITER, 2);
						temp.add(arr[0] + Utils.REPLACE_WITH_DELIMITER + arr[1]);
					} else {
						temp.add(pair);
					}
				}
			}
			return temp;
		}

		@Override
		protected void onPostExecute(ArrayList<String> temp) {
			super.onPostExecute(temp);
			if (temp == null) {
				Toast.makeText(ImportShortcutsFragment.this.getActivity(), R.string.file_parse_error, Toast.LENGTH_SHORT).show();
				ImportShortcutsFragment.this.getActivity().finish();
			} else {
				// ArrayAdapter.addAll exists only from API 11, so older versions add items one at
				// a time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mAdapter.addAll(temp);
				} else {
					for (String item : temp) {
						mAdapter.add(item);
					}
				}
				//select all
				for (int i = 0; i< temp.size(); i++) {
					mListView.setItemChecked(i, true);
				}
			}
		}

	}

}

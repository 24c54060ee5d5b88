/*
 * Lists every file ending in ".frk" anywhere under external storage and opens the import screen
 * for the tapped one. The scan runs on a new background thread on each onStart. Utils shows a
 * loading state until the sorted list is handed to the adapter on the UI thread. Paths are shown
 * relative to the storage root, and that same text is sent as the "fileName" extra, which matches
 * how ImportShortcutsFragment resolves it against the storage directory.
 */
package com.dorretia.firekeys;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretia.R;
import com.dorretia.firekeys.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilesListActivity extends ListActivity implements AdapterView.OnItemClickListener {

    public static final String LOG_TAG = "FilesListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.files_list);
        ListView lv = getListView();
        // AdapterView shows the empty view whenever the adapter is null or empty, so it is also
        // visible while the scan is still running.
        lv.setEmptyView(findViewById(R.id.empty));
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startLoading(this);
        new Thread() {
            @Override
            public void run() {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                File[] files = externalStorageDirectory.listFiles();
                final ArrayList<String> fileNames = new ArrayList<>();
                // The +1 also strips the separator after the root: a root of "/storage/emulated/0"
                // (19 characters) gives offset 20, so ".../0/keys/a.frk" becomes "keys/a.frk".
                findFiles(files, fileNames, externalStorageDirectory.getAbsolutePath().length() + 1);
                Collections.sort(fileNames);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new ArrayAdapter<>(FilesListActivity.this, android.R.layout.simple_list_item_1, fileNames));
                        Utils.finishLoading(FilesListActivity.this);
                    }
                });
            }
        }.start();
    }

    private void findFiles(File[] files, ArrayList<String> fileNames, int rootPathLength) {
        // listFiles returns null for directories it cannot read, so those subtrees are skipped
        // instead of throwing.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    findFiles(file.listFiles(), fileNames, rootPathLength);
                }
                String name = file.getName();
                if (name.endsWith(".frk")) {
                    fileNames.add(file.getAbsolutePath().substring(rootPathLength));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	try {
			Intent i = new Intent(this, Class.forName(getString(R.string.class_import_activity)));
			// Rows use simple_list_item_1, whose view is a TextView, so its text is the relative
			// path built in findFiles.
			i.putExtra("fileName", ((TextView)view).getText());
			startActivity(i);
		} catch (ClassNotFoundException e) {
			Log.i(LOG_TAG, "unable start import", e);
		}
    }
}

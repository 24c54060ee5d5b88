/*
 * Shows the strings stored in the "top_delimiters" preference as a multiple-choice list, and lets
 * the user add or remove them through the options menu. onResume reloads the list from
 * preferences, so the list shows the stored value each time the activity returns to the front.
 * Removal asks for confirmation, then rebuilds the stored string from the unchecked rows and
 * reloads the list. It depends on the header view added in onCreate, which shifts every list
 * position by one relative to the adapter.
 */
package com.dorretia.firekeys.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.AddDelimiterDialog;
import com.dorretia.firekeys.tools.Utils;

public class TopLineCharactersList extends ListActivity {
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the add dialog.
     */
    private static final int ADD_DELIMITER_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_characters_list);
        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        // Multiple choice mode makes the list record checked rows, which onPrepareOptionsMenu and
        // the remove action read back through getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(findViewById(R.id.empty));

        // Create a TextView to show hint text
        TextView keywordsHeader = new TextView(this);
        keywordsHeader.setText(R.string.top_characters_hint_text);
        keywordsHeader.setClickable(true);
        // The header takes list position 0, so adapter item i sits at list position i+1; the
        // removal code relies on this offset.
        listView.addHeaderView(keywordsHeader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Reads "top_delimiters", falling back to the R.string.top_line_delimiters resource only when
     * the key is absent, splits it and installs a fresh adapter.
     */
    public void updateList() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String prefTopDelimiters = sp.getString("top_delimiters",
                getString(R.string.top_line_delimiters));
        String[] delimiters;
        // An empty stored string must give an empty array: "".split would return one empty
        // element, showing a blank row instead of the empty view.
        if (TextUtils.isEmpty(prefTopDelimiters))
            delimiters = new String[0];
        else
            delimiters = prefTopDelimiters.split(Utils.VALUES_DELIMITER);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, delimiters));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.top_delimiters_menu, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        // Remove is enabled only while some position is checked; indexOfValue(true) is needed
        // because unchecked positions can stay in the array with value false.
        menu.findItem(R.id.remove_menu).setEnabled(checkedItems.indexOfValue(true) >= 0);
        return super.onPrepareOptionsMenu(menu);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ADD_DELIMITER_DIALOG:
                dialog = new AddDelimiterDialog(this);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_menu) {
            showDialog(ADD_DELIMITER_DIALOG);
        } else if (item.getItemId() == R.id.remove_menu) {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            // Counts only true entries, since rows checked and then unchecked remain as false; 1
            // gives "1 item", 3 gives "3 items".
            int cnt = 0;
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    cnt++;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete " + cnt + " item" + ((cnt == 1) ? "" : "s") + "?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            StringBuilder sb = new StringBuilder();
                            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                            // List positions are shifted by one because of the header view
                            for (int i = 0; i < getListAdapter().getCount(); i++) {
                                if (!checkedItems.get(i + 1)) {
                                    sb.append(getListAdapter().getItem(i)).append(Utils.VALUES_DELIMITER);
                                }
                            }
                            // Drops the trailing delimiter. If every item was removed, sb stays
                            // empty and "" is stored; updateList then shows an empty list rather
                            // than the resource default, because the key now exists.
                            if (sb.length() > 0) {
                                sb.setLength(sb.length() - Utils.VALUES_DELIMITER.length());
                            }
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TopLineCharactersList.this);
                            // commit returns once the value is stored, so updateList right after
                            // rebuilds from the new string.
                            sp.edit().putString("top_delimiters", sb.toString()).commit();
                            updateList();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return true;
    }
}

/*
 * Lists abbreviation/value pairs loaded from ShortcutManager.getAllPairs, one row per value,
 * sorted by abbreviation. It keeps two lists: originalShortkeys holds the full load and shortkeys
 * holds what is shown. Both filtering paths do a case-insensitive prefix match on the key over
 * originalShortkeys, then replace shortkeys. getFilter matches on the Filter's worker thread and
 * swaps the list in publishResults, while filter(String) does it at once on the calling thread.
 * update reloads from ShortcutManager and shows the full set again, dropping any active filter.
 */
package com.dorretia.firekeys.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorretia.R;
import com.dorretia.firekeys.ShortcutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AbbreviationListAdapter extends BaseAdapter implements Filterable {
    private ArrayList<Shortkey> shortkeys = new ArrayList<Shortkey>();
    private LayoutInflater layoutInflater;
    /**
     * Full unfiltered list; right after fillData it is the same object as shortkeys, until a
     * filter replaces shortkeys.
     */
    private ArrayList<Shortkey> originalShortkeys = null;

    public AbbreviationListAdapter(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fillData(context);
    }

    private void fillData(Context context) {
        HashMap<String, String[]> data = ShortcutManager.getAllPairs(context);
        // When getAllPairs returns null, both lists stay empty.
        if (data != null) {
            for (String abbreviation : data.keySet()) {
                // An abbreviation with several values yields one Shortkey per value, all with the
                // same key. Collections.sort is stable and compares keys only, so these keep their
                // array order.
                for (String value : data.get(abbreviation)) {
                    shortkeys.add(new Shortkey(abbreviation, value));
                }
            }
            Collections.sort(shortkeys);
        }
        originalShortkeys = shortkeys;
    }

    public void update(Context context) {
        // A new list, so a filter still reading the old one on its worker thread is not disturbed.
        shortkeys = new ArrayList<Shortkey>();
        fillData(context);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shortkeys.size();
    }

    @Override
    public Shortkey getItem(int position) {
        return shortkeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current, possibly filtered, list, so it changes whenever
        // filtering does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v;
        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            v = (TextView) layoutInflater.inflate(R.layout.simple_list_item_1, null);
        } else {
            v = (TextView) convertView;
        }
        v.setText(getItem(position).toString());
        // Return the completed view to render on screen
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shortkeys = (ArrayList<Shortkey>) results.values;

                // shortkeys is replaced either way, so with no matches getCount becomes 0; only
                // the notification differs.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint returns originalShortkeys itself, not a copy,
                // restoring the full set. Example: "Br" becomes "br" and keeps keys "brb" and
                // "BRT" but not "abr".
                if (constraint == null || constraint.length() == 0) {
                    results.values = originalShortkeys;
                    results.count = originalShortkeys.size();
                } else {
                    ArrayList<Shortkey> filteredList = new ArrayList<Shortkey>();
                    String s = constraint.toString().toLowerCase();
                    for (Shortkey o : originalShortkeys) {
                        if (o.key.toLowerCase().startsWith(s)) {
                            filteredList.add(o);
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                return results;
            }
        };
    }

    /**
     * Same prefix match as getFilter, done synchronously; query must not be null, as toLowerCase
     * is called on it directly.
     */
    public void filter(String query) {
        ArrayList<Shortkey> filteredList = new ArrayList<Shortkey>();
        String s = query.toLowerCase();
        for (Shortkey o : originalShortkeys) {
            if (o.key.toLowerCase().startsWith(s)) {
                filteredList.add(o);
            }
        }

        shortkeys = filteredList;
        notifyDataSetChanged();
    }

    public static class Shortkey implements Comparable<Shortkey> {
        public Shortkey(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;

        @Override
        public int compareTo(Shortkey another) {
            // Orders by key alone, so entries with the same key compare equal whatever their
            // values.
            return key.compareTo(another.key);
        }

        @Override
        public String toString() {
            // Row text is the key, REPLACE_WITH_DELIMITER, then the value, e.g. "brb-be right
            // back".
            return key + Utils.REPLACE_WITH_DELIMITER + value;
        }

    }

}

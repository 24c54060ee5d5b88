/*
 * Shows the abbreviation list through AbbreviationListAdapter, reloading it on every resume. When
 * the host activity was started with a search intent, it narrows the list to the query. Tapping a
 * row opens EditShortcutActivity in edit mode with that row's key and value. The empty-list add
 * button defers to the host's addAbbreviation.
 */
package com.dorretia.firekeys;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorretia.R;
import com.dorretia.firekeys.tools.AbbreviationListAdapter;

public class ShortcutsListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Created in onCreateView, which the fragment lifecycle runs before onResume uses it.
	 */
	private AbbreviationListAdapter adapter;

	 @Override
	public void onResume() {
		super.onResume();
	    // Reloading on each resume makes pairs added or changed in EditShortcutActivity appear on
	    // return.
	    adapter.update(getActivity());
	    filter(getActivity().getIntent());
	}
	 
	 private void  filter(Intent intent){
		    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		        String query = intent.getStringExtra(SearchManager.QUERY);
		        // The query is trimmed first, so "  ab " filters as "ab".
		        adapter.filter(query.trim());
		    }

	 }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shortcuts_list,
				container, false);
		ListView lv = (ListView) rootView.findViewById(R.id.shortcuts_list);

		View emptyView = rootView.findViewById(R.id.empty_list);
		Button addButton = (Button) emptyView.findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		// The ListView shows emptyView whenever the adapter has no rows, which is the only way the
		// add button becomes visible.
		lv.setEmptyView(emptyView);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(this);
		adapter = new AbbreviationListAdapter(getActivity());
		lv.setAdapter(adapter);
	
		return rootView;

	}
 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AbbreviationListAdapter.Shortkey shortkey = adapter.getItem(position);
		editAbbreviation(shortkey.key, shortkey.value);
	}

	private void editAbbreviation(String replace, String with) {
		Intent intent = new Intent(getActivity(), EditShortcutActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		// The keys "replace" and "with" carry the abbreviation and its expansion to the editor.
		intent.putExtra("replace", replace);
		intent.putExtra("with", with);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The cast requires the host activity to be ShortcutsListActivity.
		if (v.getId() == R.id.add_button){
			((ShortcutsListActivity) getActivity()).addAbbreviation();
		}
	}

}

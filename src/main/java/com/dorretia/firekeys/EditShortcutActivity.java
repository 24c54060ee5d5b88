/*
 * Hosts the shortcut editor fragment and passes each symbol picked in the add-symbol dialog on to
 * it. The fragment is registered under EDIT_SHORTCUT_TAG so that insertText can find it again
 * later.
 */
package com.dorretia.firekeys;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.AddSymbolDialogFragment;

public class EditShortcutActivity extends ActionBarActivity implements AddSymbolDialogFragment.NoticeDialogListener {

	public static final String EDIT_SHORTCUT_TAG = "editShortcut";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_shortcut);
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it under the same tag and adding it again would stack two editors.
		if (savedInstanceState == null) {
		    getSupportFragmentManager().beginTransaction()
		        	.add(R.id.container, new EditShortcutFragment(), EDIT_SHORTCUT_TAG)
		        	.commit();
		}
	}

	@Override
	public void insertText(String symbol) {
		EditShortcutFragment fragment =(EditShortcutFragment) getSupportFragmentManager().findFragmentByTag(EDIT_SHORTCUT_TAG);
		fragment.insertText(symbol);
	}

}

/*
 * Form for creating, editing or removing one replace/with shortcut pair, with the mode taken from
 * the hosting activity's intent action: ACTION_INSERT creates a pair, ACTION_EDIT replaces one,
 * and the remove menu item is hidden on insert. The "replace" and "with" intent extras prefill the
 * two fields and, for edit and remove, name the stored pair to act on. Saving validates through
 * ShortcutManager, stores the pair, sets result code 2 and finishes the activity. The macro list
 * and the symbol dialog both feed text into the "with" field through insertText.
 */
package com.dorretia.firekeys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.AddSymbolDialogFragment;

public class EditShortcutFragment extends Fragment implements View.OnClickListener {

    private EditText mReplaceTextEdit;
    private EditText mWithTextEdit;

    public EditShortcutFragment() {
    	// Menu participation is switched on here so that onCreateOptionsMenu is called for this
    	// fragment.
    	setHasOptionsMenu(true);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_menu, menu);
        String action = getActivity().getIntent().getAction();
        // A pair that is still being created has nothing stored to remove.
        if (Intent.ACTION_INSERT.equals(action)) {
        	menu.findItem(R.id.remove_menu).setVisible(false);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.remove_menu) {
        	removeAbbreviation();
        }
        // Every item is reported as consumed, including items that have no action here.
        return true;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_shortcut, container,
                false);
		mReplaceTextEdit = (EditText) rootView.findViewById(R.id.replaceTextEdit);
		mWithTextEdit = (EditText) rootView.findViewById(R.id.withTextEdit);
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			String replace = extras.getString("replace");
			if (!TextUtils.isEmpty(replace)) {
		        // When inserting with a prefilled replace value, focus moves to the with field
		        // because the key is already given.
		        if (Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {
		        	mWithTextEdit.requestFocusFromTouch();
		        }
				mReplaceTextEdit.setText(replace);
			}
			// A missing or empty extra leaves the field as the layout inflated it.
			String with = extras.getString("with");
			if (!TextUtils.isEmpty(with)) {
				mWithTextEdit.setText(with);
			}
		}
		rootView.findViewById(R.id.saveButton).setOnClickListener(this);
		rootView.findViewById(R.id.cancelButton).setOnClickListener(this);
		rootView.findViewById(R.id.VariableImg).setOnClickListener(this);
		rootView.findViewById(R.id.AddSymbol).setOnClickListener(this);
		
        return rootView;
    }
    
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.saveButton) {
		    String action = getActivity().getIntent().getAction();
			// With any other action, including none, save does nothing.
			if (Intent.ACTION_INSERT.equals(action)) {
				createAbbreviationEntry();
		    } else if (Intent.ACTION_EDIT.equals(action)) {
		    	editAbbreviationEntry();
		    }
		} else if (v.getId() == R.id.cancelButton) {
			getActivity().finish();
		} else if (v.getId() == R.id.VariableImg){
			// show dialog with macroses
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Pick a macro");
			builder.setItems(R.array.macro_values, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The clicked index maps back into the same array resource that built the
					// dialog's items.
					String selectedMacro = getResources().getStringArray(R.array.macro_values)[item];
					insertText(selectedMacro);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (v.getId() == R.id.AddSymbol){
			DialogFragment dialog = new AddSymbolDialogFragment();
			// The activity implements the dialog's listener and forwards the chosen symbol to
			// insertText here.
			dialog.show(getActivity().getSupportFragmentManager(), "addSymbol");
		}
	}

	/**
	 * The original pair is removed first so that the edited pair is not rejected as a duplicate of
	 * itself and the old pair does not linger. createAbbreviationEntry finishes the activity only
	 * on success, so when validation fails, the original pair is put back below.
	 */
	private void editAbbreviationEntry() {
		Bundle extras = getActivity().getIntent().getExtras();
		ShortcutManager.removePair(getActivity(), extras.getString("replace"), extras.getString("with"));
		createAbbreviationEntry();
		// isFinishing is the only sign of whether createAbbreviationEntry stored the new pair.
		if (!getActivity().isFinishing()) {
			ShortcutManager.addPair(getActivity(), extras.getString("replace"), extras.getString("with"));
		}
	}

	/**
	 * Checks run in order (empty replace, empty with, illegal characters, duplicate), and the
	 * first failure shows a toast and leaves the screen open. Only the duplicate check and the
	 * stored value use the trimmed with text; the emptiness and character checks see it untrimmed.
	 */
	private void createAbbreviationEntry() {
		String replace = mReplaceTextEdit.getText().toString();
		String with = mWithTextEdit.getText().toString();
		if (TextUtils.isEmpty(replace)) {
			Toast.makeText(getActivity(), "Please enter 'replace' field", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(with)) {
			Toast.makeText(getActivity(), "Please enter 'with' field", Toast.LENGTH_SHORT).show();
		} else if (!ShortcutManager.isAppropriatePair(getActivity(), replace, with)) {
			Toast.makeText(getActivity(), "One of the fields contains illegal characters", Toast.LENGTH_SHORT).show();
		} else if (ShortcutManager.havePair(getActivity(), replace, with.trim())) {
			Toast.makeText(getActivity(), "Such pair already exist", Toast.LENGTH_SHORT).show();
		} else {
			ShortcutManager.addPair(getActivity(), replace, with.trim());
			// removeAbbreviation sets the same result code 2, so a save and a removal look alike
			// to the caller.
			getActivity().setResult(2);
			getActivity().finish();
		}
	}
	
	/**
	 * Removes the pair named by the launch extras, not by the current, possibly edited, field
	 * contents.
	 */
	private void removeAbbreviation() {
		Bundle extras = getActivity().getIntent().getExtras();
		ShortcutManager.removePair(getActivity(), extras.getString("replace"), extras.getString("with"));
		getActivity().setResult(2);
		getActivity().finish();
	}

	public void insertText(String symbol) {
		// Text goes in at the end of the current selection, which is the caret position when
		// nothing is selected.
		mWithTextEdit.getText().insert(mWithTextEdit.getSelectionEnd(), symbol);
	}

}

/*
 * Wires three buttons of the setup layout to one click handler. The first opens the system input
 * method settings, the second shows the system input method picker, and the third closes the
 * activity.
 */
package com.dorretia.firekeys.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorretia.R;

/**
 * Helps the user turn the keyboard on in the system's input settings and pick it.
 */
public class SetupWizardActivityStartStep extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wizard);
		findViewById(R.id.enable_button).setOnClickListener(this);
		findViewById(R.id.pick_button).setOnClickListener(this);
		findViewById(R.id.done_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids are compared in turn; a view with any other id does nothing.
		if (v.getId() == R.id.enable_button) {
			startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
		} else if (v.getId() == R.id.pick_button) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
		} else if (v.getId() == R.id.done_button) {
			finish();
		}
	}
}

/*
 * Loads the preference screen from XML and routes two entries to other activities through intents.
 * Taps on the sound volume and debug info entries open dialogs. The volume dialog previews each
 * seek bar move with its own KeyClickFeedbackHelper and stores the value only on OK. The debug
 * dialog collects a description and hands it to SendDebugInfoHelper on a new thread.
 */
package com.dorretia.firekeys.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dorretia.R;
import com.dorretia.firekeys.inputmethod.helper.KeyClickFeedbackHelper;
import com.dorretia.firekeys.tools.Utils;

/**
 * The keyboard's preferences, stored in the default SharedPreferences under the keys that
 * FireKeysSettingsStateHelper, KeyClickFeedbackHelper and LanguageDictionaryManager read.
 */
public class FireKeysIMESettings extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	private static final String SOUND_VOLUME = "sound_volume";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// With an intent set and no click listener, a tap on the entry starts that activity.
		findPreference("top_line_characters").setIntent(new Intent(this, TopLineCharactersList.class));
		findPreference("hard_keys").setIntent(new Intent(this, HardKeysAssocations.class));
		findPreference(SOUND_VOLUME).setOnPreferenceClickListener(this);
		findPreference("send_debug_info").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the volume and debug info entries get this listener, so any key other than the
		// volume one is the debug info entry.
		if (SOUND_VOLUME.equals(preference.getKey())) {
			showVolumeDialog();
		} else {
			showDebugInfoDialog();
		}
		return true;
	}

	/**
	 * A seek bar over 0..100; each move plays the space click at that level.
	 */
	private void showVolumeDialog() {
		// A separate helper serves the preview; the dismiss listener below destroys it on OK,
		// Cancel or back alike.
		final KeyClickFeedbackHelper feedback = new KeyClickFeedbackHelper(this);
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(100);
		// Starts at the stored level, or 100 when none is stored yet, within the 0..100 range set
		// just above.
		seekBar.setProgress(getPreferenceManager().getSharedPreferences().getInt(SOUND_VOLUME, 100));
		// The listener is set after setProgress, so the initial value plays no click; only later
		// moves do.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				feedback.playSpaceClick(progress);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		new AlertDialog.Builder(this)
				.setTitle(R.string.sound_volume)
				.setView(seekBar)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only OK stores the level; commit writes synchronously, and Cancel leaves
						// the old value.
						getPreferenceManager().getSharedPreferences().edit()
								.putInt(SOUND_VOLUME, seekBar.getProgress()).commit();
					}
				})
				.setNegativeButton(R.string.cancel_button, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						feedback.onDestroy();
					}
				})
				.show();
	}

	/**
	 * Asks for a problem description, then builds and sends the debug info off the UI thread.
	 */
	private void showDebugInfoDialog() {
		final EditText description = new EditText(this);
		description.setHint(R.string.problem_description);
		new AlertDialog.Builder(this)
				.setTitle(R.string.send_debug_info)
				.setView(description)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The text is read on the UI thread before the new thread starts, and it
						// is captured as final for that thread.
						final String message = description.getText().toString();
						// Called on the UI thread before the send runs on a separate thread, so
						// the UI does not wait for the send.
						Utils.startLoading(FireKeysIMESettings.this);
						new Thread() {
							@Override
							public void run() {
								SendDebugInfoHelper.sendDebugInfo(FireKeysIMESettings.this, message);
							}
						}.start();
					}
				})
				.setNegativeButton(R.string.cancel_button, null)
				.show();
	}
}

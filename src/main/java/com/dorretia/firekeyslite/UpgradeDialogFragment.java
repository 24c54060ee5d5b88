/*
 * Builds an AlertDialog whose positive button opens FULL_EDITION_PAGE with an ACTION_VIEW intent,
 * which the system hands to an app that handles that URI. The negative button only closes the
 * dialog.
 */
package com.dorretia.firekeyslite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user that the Lite edition keeps LITE_COUNT_RESTRICTION shortcuts, and offers the full
 * edition's store page.
 */
public class UpgradeDialogFragment extends DialogFragment {

	public static final String FULL_EDITION_PAGE = "market://details?id=com.dorretia.firekeys";

	/**
	 * The negative button has a null listener, so it just dismisses the dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upgrade_title)
				.setMessage(R.string.upgrade_message)
				.setPositiveButton(R.string.upgrade_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FULL_EDITION_PAGE)));
					}
				})
				.setNegativeButton(R.string.close_button, null)
				.create();
	}
}

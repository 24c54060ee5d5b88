/*
 * Creates a SelectSymbolDialog on the host activity and overrides its insertText so that each
 * picked code becomes a one-character String. The cast to char keeps only the low 16 bits of the
 * code. The activity must implement NoticeDialogListener, or the cast throws ClassCastException.
 */
package com.dorretia.firekeys.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows SelectSymbolDialog and hands the chosen symbol to the activity's NoticeDialogListener.
 */
public class AddSymbolDialogFragment extends DialogFragment {

	public interface NoticeDialogListener {
		void insertText(String symbol);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new SelectSymbolDialog(getActivity()) {

			@Override
			public void insertText(int code) {
				((NoticeDialogListener) getActivity()).insertText(String.valueOf((char) code));
			}
		};
	}
}

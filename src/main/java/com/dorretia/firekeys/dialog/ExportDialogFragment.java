/*
 * Dialog fragment that writes all abbreviation pairs to a file. It proposes a name built from the
 * current month, day, year, hour and minute plus ".frk". On confirmation it creates the file
 * through Utils.createFile and calls exportToFile. exportToFile is static and takes any Context;
 * it flattens each abbreviation's values into "key = value" lines, sorts them and writes one line
 * each.
 */
package com.dorretia.firekeys.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ExportDialogFragment extends DialogFragment {
	private EditText mFileNameText;
	/**
	 * The pattern gives 8 digits, an underscore and 4 digits, so the default name with ".frk" is
	 * 17 characters long.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmm");
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    View dialogView = inflater.inflate(R.layout.export_dialog, null);
	    mFileNameText = (EditText) dialogView.findViewById(R.id.fileNameEdit);
	    String fn = sdf.format(new Date()) + ".frk";
	    mFileNameText.setText(fn);
	    // Selects everything but the 4-character ".frk"; for a 17-character name that is indices 0
	    // to 13, so typing replaces only the base name.
	    mFileNameText.setSelection(0, fn.length() - 4);
	    
	    builder.setView(dialogView)
	    		.setTitle(R.string.export_dialog_title)
	           .setPositiveButton(R.string.export_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   String fileName = mFileNameText.getText().toString();
	            	   File f = Utils.createFile(getActivity(), fileName);
	            	   // A null file means creation failed, and then no export is attempted.
	            	   if (f != null){	   
	            	   // Only success shows a toast here; on failure exportToFile has already
	            	   // shown its own error.
	            	   if (exportToFile(getActivity(), f)) {
	            		   Toast.makeText(getActivity(), R.string.export_success, Toast.LENGTH_LONG).show();
	            	   }
	            	   ExportDialogFragment.this.dismiss();
	            	   }
	               }
	           })
	           .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   ExportDialogFragment.this.dismiss();
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	/**
	 * Returns false when writing failed, after its error toast.
	 */
	public static boolean exportToFile(Context context, File f){
		HashMap<String, String[]> data = ShortcutManager.getAllPairs(context);
		// When getAllPairs returns null nothing is written, yet the method still returns true.
		if (data != null) {
			ArrayList<String> abbreviationList = new ArrayList<String>();
			Iterator<String> it = data.keySet().iterator();
			while (it.hasNext()) {
				String abbreviation = it.next();
				String[] values =  data.get(abbreviation);
				// An abbreviation with several values gives one line per value; key "ty" with two
				// values yields two "ty = ..." lines.
				for (String s:values ) {
					// Newlines inside a value become a marker character, so each pair stays on a
					// single line of the file.
					String value = s.replaceAll("\n", "\u2710");
					abbreviationList.add(abbreviation + " = " + value);
				}
				}
			// Sorting compares the whole "key = value" string, so lines group by abbreviation and
			// equal keys order by value.
			Collections.sort(abbreviationList);
			

			BufferedWriter bw = null;
			try {
				// FileWriter replaces the contents of any existing file with this name.
				bw = new BufferedWriter(new FileWriter(f));
				for (String line : abbreviationList) {
					bw.write(line+"\n");
				}
				bw.close();
			} catch (IOException e) {
				Toast.makeText(context, R.string.export_error, Toast.LENGTH_LONG).show();
				return false;
			} finally {
				// bw is null only when opening the file threw.
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						// nothing
					}
				}
			}

		}
		return true;
	}

}

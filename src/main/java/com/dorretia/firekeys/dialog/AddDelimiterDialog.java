/*
 * Dialog that appends a typed delimiter to the "top_delimiters" preference, one string whose
 * entries are joined by Utils.VALUES_DELIMITER and which defaults to a string resource when unset.
 * After saving it asks TopLineCharactersList to refresh its list.
 */
package com.dorretia.firekeys.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.settings.TopLineCharactersList;
import com.dorretia.firekeys.tools.Utils;

public class AddDelimiterDialog extends Dialog implements View.OnClickListener {
	private final TopLineCharactersList mTopLineCharactersList;

	public AddDelimiterDialog(TopLineCharactersList topLineCharactersList) {
		super(topLineCharactersList);
		mTopLineCharactersList = topLineCharactersList;
		setContentView(R.layout.add_delimiter_dialog);
		findViewById(R.id.add_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		setTitle("Add delimiter");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_button) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			String prefTopDelimiters = sp.getString(
					"top_delimiters",
					getContext().getString(R.string.top_line_delimiters));
			// An empty stored string yields no entries, instead of the single empty element split
			// would return.
			String[] delims = TextUtils.isEmpty(prefTopDelimiters) ? new String[0]
					: prefTopDelimiters.split(Utils.VALUES_DELIMITER);

			EditText delimiterEditText = (EditText) findViewById(R.id.delimiter);
			String delimToAdd = delimiterEditText.getText().toString();
			for (String d : delims)
				if (delimToAdd.trim().equalsIgnoreCase(d)) {
					Toast.makeText(getContext(),
							"Such delimiter already exists", Toast.LENGTH_LONG)
							.show();
					return;
				}

			// A separator goes only between entries, so an empty preference becomes just the new
			// delimiter.
			prefTopDelimiters += TextUtils.isEmpty(prefTopDelimiters) ? ""
					: Utils.VALUES_DELIMITER;
			sp.edit()
					.putString("top_delimiters",
							prefTopDelimiters + delimToAdd.trim()).commit();
			delimiterEditText.setText("");
			mTopLineCharactersList.updateList();
			// The field was cleared above, so a hidden dialog shown again starts with an empty
			// input.
			hide();
		}else if (v.getId() == R.id.cancel_button){
			dismiss();
		}
	}

}

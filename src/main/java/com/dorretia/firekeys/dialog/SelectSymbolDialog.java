/*
 * Abstract dialog for picking one character, either by tapping the grid of FilteredSymbolsAdapter
 * or by typing a hexadecimal code. Tapping a cell writes its hex code into the code field, which
 * triggers afterTextChanged to preview the character and page the grid. The select button parses
 * the field and passes the code to insertText, which subclasses implement.
 */
package com.dorretia.firekeys.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.dorretia.R;

public abstract class SelectSymbolDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
	private final FilteredSymbolsAdapter mSymbolsAdapter;

	public SelectSymbolDialog(Context context) {
		super(context);
		setContentView(R.layout.add_symbol);

		// The layout's add button is reused as the select button by relabeling it.
		Button selectButton = (Button) findViewById(R.id.add_button);
		selectButton.setText(R.string.select);
		selectButton.setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);

		setTitle("Select symbol");
		GridView table = (GridView) findViewById(R.id.symbols_grid);

		mSymbolsAdapter = new FilteredSymbolsAdapter(context);
		table.setAdapter(mSymbolsAdapter);
		table.setOnItemClickListener(this);
		EditText codeField = (EditText) findViewById(R.id.symbol_code);
		codeField.addTextChangedListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_button) {
			String s = ((EditText) findViewById(R.id.symbol_code)).getText()
					.toString();
			try {
				// Parsed in radix 16, so "41" gives 65; an empty or non-hex field throws, shows
				// the toast and keeps the dialog open.
				int code = Integer.parseInt(s, 16);
				insertText(code);
				dismiss();
			} catch (Exception e) {
				Toast.makeText(
						getContext(),
						"Wrong code. Should be hexadecimal positive number, less that ffff",
						Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.cancel_button) {
			dismiss();
		} else if (v.getId() == R.id.prev) {
			mSymbolsAdapter.prevPage();
		} else if (v.getId() == R.id.next) {
			mSymbolsAdapter.nextPage();
		}

	}

	/**
	 * Receives the parsed code just before the dialog is dismissed.
	 */
	public abstract void insertText(int code);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Setting the code field fires afterTextChanged, which calls setCode; that does nothing
		// here because the tapped character is already on the page.
		Character selectedChar = mSymbolsAdapter.getItem(position);
		((EditText) findViewById(R.id.symbol_code)).setText(Integer
				.toHexString(selectedChar));
		((Button) findViewById(R.id.symbol_view)).setText(String
				.valueOf(selectedChar));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// Parse failures, such as an empty field during editing, are ignored, so typing never
			// raises an error.
			int code = Integer.parseInt(s.toString(), 16);
			((Button) findViewById(R.id.symbol_view)).setText(String
					.valueOf((char) code));
			// Unless the code is on the current page, the grid moves to a page that starts at the
			// first drawable character at or after it.
			mSymbolsAdapter.setCode((char) code, true);
		} catch (Exception e) {
		}

	}

}

/*
 * Dialog that binds a hardware key, with optional shift and alt flags, to a chosen symbol and
 * saves the binding through HardKeysAssocations. Any key pressed while the dialog has focus is
 * captured by onKey as the hard key, and the symbol comes from a SelectSymbolDialog. Calling
 * setAssociation first preloads an existing binding and its key, so that save and clear act on
 * that entry.
 */
package com.dorretia.firekeys.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.settings.HardKeysAssocations;

public class AddAssociationDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {
    /**
     * -1 means not chosen yet; save refuses while hardKey or symbolKey is still below zero.
     */
    private int hardKey = -1;
    private int unicodeKey = -1;
    private int symbolKey = -1;
	/**
	 * Stays null unless setAssociation was called, and is passed unchanged to saveAssociation and
	 * clearAssociation.
	 */
	private String editingAssociationKey = null;
	HardKeysAssocations hardKeysAssocations;
	public AddAssociationDialog(HardKeysAssocations hardKeysAssocations) {
		super(hardKeysAssocations);
		this.hardKeysAssocations = hardKeysAssocations;
		setContentView(R.layout.hard_key_spec_dialog);
		setTitle(R.string.hardkeys_association_title);
		setOnKeyListener(this);
		findViewById(R.id.select_symbol_button).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.clear_button).setOnClickListener(this);

		
	}
	
	public void setAssociation(String associationKey,int hardChar,int unicodeHardChar,int symbolChar,boolean shift,boolean alt){
		editingAssociationKey = associationKey;
		setHardKey(hardChar, unicodeHardChar);
		setSymbolKey(symbolChar);
		((CheckBox) findViewById(R.id.shift)).setChecked(shift);
		((CheckBox) findViewById(R.id.alt)).setChecked(alt);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_symbol_button){
			SelectSymbolDialog ssd = new SelectSymbolDialog(getContext()){

				@Override
				public void insertText(int code) {
					// Runs when the user confirms in the symbol dialog, updating symbolKey and the
					// button label.
					setSymbolKey(code);
					
				}
				
			};
			ssd.show();
		}else if (v.getId() == R.id.save_button){
			if (hardKey < 0){
				Toast.makeText(getContext(), "Click a key on hard keyboard to associate with selected symbol", Toast.LENGTH_LONG).show();
			} else if (symbolKey < 0){
				Toast.makeText(getContext(), "Select symbol for association by clicking on 'Select symbol' button", Toast.LENGTH_LONG).show();
			} else {
			boolean shift = ((CheckBox) findViewById(R.id.shift)).isChecked();
			boolean alt = ((CheckBox) findViewById(R.id.alt)).isChecked();
			// Both checks above passed, so hardKey and symbolKey are non-negative here.
			hardKeysAssocations.saveAssociation(editingAssociationKey, hardKey, unicodeKey, symbolKey, shift, alt);
			dismiss();
			}
		}else if (v.getId() == R.id.clear_button){
			hardKeysAssocations.clearAssociation(editingAssociationKey);
			dismiss();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		 // Returning true consumes every key event, so keys such as Back are recorded as the hard
		 // key instead of acting on the dialog.
		 setHardKey(keyCode, event.getUnicodeChar());
		return true;
	}

	private void setHardKey(int hardChar, int unicodeHardChar) {
		TextView  hardKeysText = (TextView) findViewById(R.id.KeyCodeValue);
		hardKey = hardChar;
		unicodeKey = unicodeHardChar;
        // A zero unicode char means the key has no printable character, so only the code is shown;
        // for code 29 with char 'a' the text is "a(29)", without a char it is "(29)".
        if (unicodeKey == 0){
        	hardKeysText.setText("(" + hardKey + ")");
        }else{
        	hardKeysText.setText((char)unicodeKey + "(" + hardKey + ")");
        }
	}
	
	private void setSymbolKey(int code){
		Button  selectSymbolButton = (Button) findViewById(R.id.select_symbol_button);
		symbolKey = code;
		selectSymbolButton.setText(""+(char)symbolKey);
	}
	

}

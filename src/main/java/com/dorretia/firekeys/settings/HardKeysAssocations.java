/*
 * Lets the user bind hardware key codes to a fixed set of actions and to custom symbol
 * combinations, all kept as one comma-separated "key=code" string in the default shared
 * preferences. onCreate parses that string into the associations map and builds an unpersisted
 * checkbox for each fixed action and for each stored "c_" entry. Clicking a checkbox opens either
 * a key-capture dialog or an AddAssociationDialog, which calls back saveAssociation or
 * clearAssociation. The map and the checkbox list form the shared state; onPause saves only
 * checked boxes and reads each one's code from the map, so a checkbox and its map entry must be
 * kept in step.
 */
package com.dorretia.firekeys.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.AddAssociationDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HardKeysAssocations extends PreferenceActivity implements Preference.OnPreferenceClickListener{
	/**
	 * Parallel to ASSOCIATION_TITLES by index; each code, turned into a string, becomes both the
	 * checkbox key and the map key for the title at the same index.
	 */
	private static final int[] ASSOCIATION_CODES = new int[]{KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.KEYCODE_DEL,
		KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_SHIFT_LEFT, 111, KeyEvent.KEYCODE_ENTER};
	private static final String[] ASSOCIATION_TITLES = new String[]{"Caps lock", "Del", "Tab", "Shift", "Voice Input", "Enter"};
	
	/**
	 * Maps a preference key (a key code string for fixed actions, or a "c_..." string for symbol
	 * combinations) to the hardware key code bound to it.
	 */
	private HashMap<String, Integer> associations = new HashMap<String, Integer>();
	private String mHardKeysAssociations;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.hardkeys_prefs);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When nothing is stored the default "" splits into one empty element with no "=", so the
		// map stays empty.
		mHardKeysAssociations = sp.getString("hard_keys_assocations", "");
		if (mHardKeysAssociations!=null){
			String[] associationsList = mHardKeysAssociations.split(",");
			for (String nextAssociation : associationsList){
				if (nextAssociation.contains("=")){
					// For example "61=15" gives key "61" and code 15; an entry whose code is not a
					// number is skipped by the catch.
					String[] parts = nextAssociation.split("=");
					try{ 
						associations.put(parts[0], Integer.valueOf(parts[1]));
						
					}catch(NumberFormatException e){
						continue;
					}
				}
			}
		}
		
		PreferenceGroup parent = this.getPreferenceScreen();
        
        for (int i = 0; i < ASSOCIATION_TITLES.length; ++i) {
            CheckBoxPreference pref = new CheckBoxPreference(this);
            pref.setTitle(ASSOCIATION_TITLES[i]);
            pref.setKey(String.valueOf(ASSOCIATION_CODES[i]));
            // The checkboxes are not saved on their own; their state is rebuilt here from the map
            // and written back as one string in onPause.
            pref.setPersistent(false);
            // Checked exactly when the stored string had an entry for this action's code.
            pref.setChecked(associations.containsKey(pref.getKey()));
            pref.setOnPreferenceClickListener(this);
            parent.addPreference(pref);
        }
        
        Iterator<Map.Entry<String, Integer>> iterator = associations.entrySet().iterator();
        while (iterator.hasNext()){
        	Map.Entry<String, Integer> entry = iterator.next();
        	String key = entry.getKey();
        	// Custom keys have the form "c_[a_][s_]u<code>_<symbol>"; for example "c_s_u97_A"
        	// splits into c, s, u97, A, giving symbolKey 65, isShift true, isAlt false and
        	// unicodeKey 97.
        	if (key.startsWith("c_")){
        		String parts[] = key.split("_");
        		int hardKey = entry.getValue();
        		int symbolKey = parts[parts.length - 1].charAt(0);
        		int unicodeKey = 0;
        		boolean isShift = false;
        		boolean isAlt = false;
        		// The last part is left out so the symbol itself is never read as a flag; the
        		// leading "c" matches none of the branches.
        		for (String part : Arrays.copyOf(parts, parts.length - 1)){
        			if ("a".equals(part)){
        				isAlt = true;
        			}else if ("s".equals(part)){
        				isShift = true;
        			}else if (part.startsWith("u")){
        				unicodeKey = Integer.parseInt(part.substring(1));
        			}
        		}
        		CheckBoxPreference pref = new CheckBoxPreference(this);
        		// The title reads symbol(code) - [Alt+][Shift+]char(hardKey), so the example above
        		// bound to code 59 shows "A(65) - Shift+a(59)".
        		StringBuilder sb = new StringBuilder();
        		sb.append((char)symbolKey);
        		sb.append("(").append(symbolKey).append(") - ");
        		if (isAlt){
        			sb.append("Alt+");
        		}
        		if (isShift){
        			sb.append("Shift+");
        		}
        		sb.append((char)unicodeKey).append("(").append(hardKey).append(")");
        		pref.setTitle(sb.toString());
        		pref.setPersistent(false);
        		pref.setChecked(true);
        		pref.setOnPreferenceClickListener(this);
        		// The key is rebuilt from the parsed values in the same Alt-then-Shift order that
        		// saveAssociation uses.
        		sb.setLength(0);
        		sb.append("c_");
        		if (isAlt){
        			sb.append("a_");
        		}
        		if (isShift){
        			sb.append("s_");
        		}
        		sb.append("u").append(unicodeKey).append("_");
        		sb.append((char) symbolKey);
        		pref.setKey(sb.toString());
        		
        		parent.addPreference(pref);
        	}
        }
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String key = preference.getKey();

		// Custom entries are edited in AddAssociationDialog, prefilled from the parsed key and the
		// mapped hardware code; fixed actions use the capture dialog below.
		if (key.startsWith("c_")){
			AddAssociationDialog dialog = new AddAssociationDialog(this);
    		int unicodeKey = 0;
    		boolean isShift = false;
    		boolean isAlt = false;
    		String[] parts = key.split("_"); 
			int symbolKey = parts[parts.length - 1].charAt(0);
			for (String part : Arrays.copyOf(parts, parts.length - 1)){
    			if ("a".equals(part)){
    				isAlt = true;
    			}else if ("s".equals(part)){
    				isShift = true;
    			}else if (part.startsWith("u")){
    				unicodeKey = Integer.parseInt(part.substring(1));
    			}
    		}
    		final int hardKey = associations.get(key);
			
			dialog.setAssociation(key, hardKey, unicodeKey, symbolKey, isShift, isAlt);
			dialog.show();
			return false;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.hard_key_dialog);
		dialog.setTitle(R.string.hardkeys_association_title);
		final TextView text = (TextView) dialog.findViewById(R.id.KeyCodeValue);
		final TextView summaryText = (TextView) dialog.findViewById(R.id.summaryText);
		summaryText.setText(getString(R.string.associate_summary, preference.getTitle()));

		// Grab the current key.
		Integer value = associations.get(preference.getKey());
		if (value != null) {
			text.setText(String.valueOf(value));
		}

		// Setup the onKey to capture the key press.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Any key other than Back or Home is captured at once: its code goes into the map and
			// is shown, and returning true consumes it so the dialog stays open for another try.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back or Home unbinds the action and unchecks it; returning false leaves the key
				// to the dialog, so Back also closes it.
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
					((CheckBoxPreference)preference).setChecked(false);
					associations.remove(key);
					return false;
				}

				associations.put(key, keyCode);
				text.setText(String.valueOf(keyCode));
				return true;
			}
		});

		final Button save = (Button) dialog.findViewById(R.id.save_button);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save closes the dialog only once a key has been captured, that is, when the map
				// holds an entry for this key.
				if (associations.containsKey(key)){
					((CheckBoxPreference)preference).setChecked(true);
					dialog.dismiss();
				}else{
					Toast.makeText(v.getContext(), "Click a key on hard keyboard to associate with selected symbol", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Clear removes the binding and unchecks the box, so onPause will no longer write it.
		final Button clearButton = (Button) dialog.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckBoxPreference)preference).setChecked(false);
				associations.remove(key);
				dialog.dismiss();
			}
		});

		dialog.show();
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Get the list of keys that are checked
		StringBuilder sb = new StringBuilder();
		// Every preference on the screen is cast to CheckBoxPreference, so the screen must hold
		// only checkboxes.
		PreferenceGroup parent = this.getPreferenceScreen();
		int count = parent.getPreferenceCount();
		for (int i = 0; i < count; i++)
		{
			CheckBoxPreference pref = (CheckBoxPreference) parent.getPreference(i);
			if (pref.isChecked())
			{
				if (sb.length() > 0)
				{
					sb.append(",");
				}
				// For example, a checked action 61 bound to 15 and a custom "c_u97_a" bound to 29
				// give "61=15,c_u97_a=29", the format onCreate parses.
				sb.append(pref.getKey()).append("=").append(associations.get(pref.getKey()));
			}
		}

		// Now save the list into our preference.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("hard_keys_assocations", sb.toString());
		// commit writes synchronously, so the string is stored before onPause returns.
		editor.commit();
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.associations_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens an empty AddAssociationDialog for a new symbol combination.
		AddAssociationDialog addAssociationDialog = new AddAssociationDialog(this);
		addAssociationDialog.show();
		return true;
	}
	/**
	 * Removes the map entry and the first checkbox with that key; nothing happens when the key is
	 * not in the map.
	 */
	public void clearAssociation(String editingAssociationKey) {
		if (associations.containsKey(editingAssociationKey)){
			associations.remove(editingAssociationKey);
			PreferenceGroup parent = this.getPreferenceScreen();
	        int cnt = parent.getPreferenceCount();
	        for (int i = 0; i < cnt; i++) {
	        	Preference p = parent.getPreference(i);
	        	if (editingAssociationKey.equals(p.getKey())){
	        		parent.removePreference(p);
	        		break;
	        	}
	        }
		}
	}
	/**
	 * Builds the title and key exactly as onCreate does. When editingAssociationKey names an
	 * existing entry, its checkbox is updated in place and the code moved under the new key;
	 * otherwise a new checkbox and map entry are added.
	 */
	public void saveAssociation(String editingAssociationKey, int hardKey, int unicodeKey, int symbolKey, boolean isShift, boolean isAlt) {
		PreferenceGroup parent = this.getPreferenceScreen();
		CheckBoxPreference pref = new CheckBoxPreference(this);
		StringBuilder sb = new StringBuilder();
		sb.append((char)symbolKey);
		sb.append("(").append(symbolKey).append(") - ");
		if (isAlt){
			sb.append("Alt+");
		}
		if (isShift){
			sb.append("Shift+");
		}
		sb.append((char)unicodeKey).append("(").append(hardKey).append(")");
		pref.setTitle(sb.toString());
		pref.setPersistent(false);
		pref.setChecked(true);
		pref.setOnPreferenceClickListener(this);
		sb.setLength(0);
		sb.append("c_");
		if (isAlt){
			sb.append("a_");
		}
		if (isShift){
			sb.append("s_");
		}
		sb.append("u").append(unicodeKey).append("_");
		sb.append((char) symbolKey);
		String key = sb.toString();
		pref.setKey(key);
		
		// If the edited key is in the map but no checkbox matches it, control falls through and a
		// new checkbox is added.
		if (editingAssociationKey != null && associations.containsKey(editingAssociationKey)){
			int cnt = parent.getPreferenceCount();
	        for (int i = 0; i < cnt; i++) {
	        	CheckBoxPreference p = (CheckBoxPreference) parent.getPreference(i);
	        	if (editingAssociationKey.equals(p.getKey())){
	        		associations.remove(editingAssociationKey);
	        		associations.put(key, hardKey);
	        		p.setKey(key);
	        		p.setTitle(pref.getTitle());
	        		p.setChecked(true);
	        		// Returning here skips the add below, so an edit never leaves a duplicate
	        		// checkbox.
	        		return;
	        	}
	        }
		}
		
		parent.addPreference(pref);
		associations.put(key, hardKey);
	}
}

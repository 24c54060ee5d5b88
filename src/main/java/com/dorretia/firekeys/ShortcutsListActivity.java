/*
 * Hosts the abbreviation list screen and adds a ShortcutsListFragment only on first creation. On
 * each start until Utils records that the intro was shown, it does three things. It begins
 * dictionary loading for the current locale, copies pairs from another installed package in the
 * background, and then opens the setup wizard. The options menu binds a SearchView to this
 * activity's searchable configuration and sends the other items to the help, editor, file import,
 * export and settings screens. addAbbreviation is shared with ShortcutsListFragment, which calls
 * it from its empty-list button.
 */
package com.dorretia.firekeys;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dorretia.R;
import com.dorretia.firekeys.dialog.ExportDialogFragment;
import com.dorretia.firekeys.dictionary.LanguageDictionaryManager;
import com.dorretia.firekeys.help.HelpActivity;
import com.dorretia.firekeys.settings.FireKeysIMESettings;
import com.dorretia.firekeys.setupwizard.SetupWizardActivityStartStep;
import com.dorretia.firekeys.tools.Utils;

public class ShortcutsListActivity extends ActionBarActivity {
	/**
	 * Tag under which the export dialog is shown in the support fragment manager.
	 */
	public final static String EXPORT_DIALOG_TAG = "export"; 
    private static final String LOG_TAG = ShortcutsListActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcuts_list);
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would put a second list in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ShortcutsListFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is written only inside doInBackground, so until the import has completed each
		// onStart repeats this whole block.
		if (!Utils.isIntroWasShown(this)){
			Configuration config = getResources().getConfiguration();
			LanguageDictionaryManager.startLoading(this, config.locale);
			
			// doInBackground runs off the main thread and onPostExecute runs on it afterwards, so
			// the wizard opens only once the pairs are copied and the flag is saved.
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected void onPostExecute(Void result) {
					startActivity(new Intent(ShortcutsListActivity.this, SetupWizardActivityStartStep.class));
				}
				@Override
				protected Void doInBackground(Void... params) {
					importData();
					Utils.setIntroWasShown(ShortcutsListActivity.this, true);
					return null;
				}
				
			}.execute();
			
			
			
		}
	}

	/**
	 * Copies pairs from the "com.dorretia.firekeyslite" package context. Any exception,
	 * including that package being absent, is only logged.
	 */
	protected void importData() {
		try {
			Context liteContext = createPackageContext("com.dorretia.firekeyslite",
					Context.CONTEXT_IGNORE_SECURITY);
			ShortcutManager.copyPairs(liteContext, this);
		} catch (Exception e) {
			Log.e("FirekeysAbbreviationList", "import failed", e);
		}
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
	    // Get the SearchView and set the searchable configuration
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    // The cast expects the menu_search item in the menu resource to declare the support
	    // SearchView as its action view.
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
	    // Assumes current activity is the searchable activity
	    SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
	    searchView.setSearchableInfo(searchableInfo);
	    // Keeps the search field expanded instead of collapsing it to an icon.
	    searchView.setIconifiedByDefault(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.help_menu:
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra(HelpActivity.HELP_ID, HelpActivity.MAIN_HELP_PAGE);
			startActivity(intent);
			break;
		case R.id.add_menu:
			addAbbreviation();
			break;
		case R.id.import_menu:
			startActivity(new Intent(this, FilesListActivity.class));
			break;
		case R.id.export_menu:
			 // Showing it through the support fragment manager lets the dialog be restored with
			 // the activity and found again by its tag.
			 DialogFragment exportDialog = new ExportDialogFragment();
			 exportDialog.show(getSupportFragmentManager(), EXPORT_DIALOG_TAG);
			break;
		case R.id.download_menu:
			Intent downloadIntent = new Intent(this, HelpActivity.class);
			downloadIntent.putExtra(HelpActivity.HELP_ID, HelpActivity.DOWNLOAD_HELP_PAGE);
			startActivity(downloadIntent);
			break;
		case R.id.settings_menu:
		 Intent preferencesActivity = new Intent();
         preferencesActivity.setClass(this, FireKeysIMESettings.class);
         // REORDER_TO_FRONT brings an already running settings activity forward instead of
         // starting a second copy.
         preferencesActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         startActivity(preferencesActivity);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	
	protected void addAbbreviation() {
		// ACTION_INSERT with no extras separates this path from the edit path in
		// ShortcutsListFragment, which sends ACTION_EDIT plus the replace and with extras.
		Intent intent = new Intent(this, EditShortcutActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		startActivity(intent);
	}//end addAbbreviation()
	
}//end class

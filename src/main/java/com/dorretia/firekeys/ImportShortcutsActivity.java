/*
 * Hosts ImportShortcutsFragment and adds it only on first creation, so a recreated activity keeps
 * the instance the fragment manager restored.
 */
package com.dorretia.firekeys;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dorretia.R;

public class ImportShortcutsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateImportShortcutsActivity(savedInstanceState);
    }
    
    /**
     * The setup is protected and separate from onCreate, so a subclass can replace the layout and
     * fragment setup while super.onCreate still runs first.
     */
    protected void onCreateImportShortcutsActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_import_shortcuts);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ImportShortcutsFragment())
                    .commit();
        }
    }
}

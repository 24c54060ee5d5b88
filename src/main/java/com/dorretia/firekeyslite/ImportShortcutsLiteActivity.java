/*
 * Lite import screen that places the Lite import fragment, with its capped import task, in the
 * container.
 */
package com.dorretia.firekeyslite;

import android.os.Bundle;

import com.dorretia.firekeys.ImportShortcutsActivity;

public class ImportShortcutsLiteActivity extends ImportShortcutsActivity {

    @Override
    protected void onCreateImportShortcutsActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_import_shortcuts);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ImportShortcutsFragmentLite())
                    .commit();
        }
    }
}

/*
 * Lite shortcut list in which import does nothing. Adding an abbreviation is refused with the
 * upgrade dialog once the keywords across all stored pairs reach the limit.
 */
package com.dorretia.firekeyslite;

import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.ShortcutsListActivity;

import java.util.HashMap;

public class ShortcutsListLiteActivity extends ShortcutsListActivity {

    /**
     * The import task in the Lite import fragment checks this same limit.
     */
    public static final int LITE_COUNT_RESTRICTION = 10;
    public static final String UPGRADE_DIALOG_TAG = "exportDialog";

    @Override
    protected void importData() {
        // Disabled in Lite.
    }

    @Override
    protected void addAbbreviation() {
        HashMap<String, String[]> existingPairs = ShortcutManager.getAllPairs(this);
        int count = 0;
        for (String[] keywords : existingPairs.values()) {
            count += keywords.length;
        }
        // Uses >= because one more would pass the limit: 10 stored keywords show the dialog, while
        // 9 let the parent's add run.
        if (count >= LITE_COUNT_RESTRICTION) {
            UpgradeDialogFragment dialog = new UpgradeDialogFragment();
            dialog.show(getSupportFragmentManager(), UPGRADE_DIALOG_TAG);
        } else {
            super.addAbbreviation();
        }
    }
}

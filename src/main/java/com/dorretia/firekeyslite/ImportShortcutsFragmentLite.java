/*
 * Caps the total number of stored keywords when shortcuts are imported in the Lite build. Choosing
 * the add menu item starts a background task that sums the keywords across all stored pairs and
 * adds the incoming pairs only if the total stays within the limit; otherwise it sets a flag. Back
 * on the UI thread, the flag shows the upgrade prompt instead of the parent's completion, and
 * other menu items go to the parent.
 */
package com.dorretia.firekeyslite;

import android.view.MenuItem;

import com.dorretia.firekeys.ImportShortcutsFragment;
import com.dorretia.firekeys.ShortcutManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportShortcutsFragmentLite extends ImportShortcutsFragment {

    public class ImportShortcutsAsyncTaskLite extends ImportShortcutsAsyncTask {

        /**
         * Written only in doInBackground and read in onPostExecute, which runs after it.
         */
        private boolean error;

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String[]> pairsToAdd = getPairsToAdd();
            HashMap<String, String[]> existingPairs = ShortcutManager.getAllPairs(getActivity());
            int count = 0;
            for (String[] keywords : existingPairs.values()) {
                count += keywords.length;
            }
            // Each incoming pair counts as one against the stored keyword total. With 8 stored
            // keywords, 3 pairs make 11 and none are added, while 2 pairs make 10 and all are
            // added.
            if (pairsToAdd.size() + count > ShortcutsListLiteActivity.LITE_COUNT_RESTRICTION) {
                error = true;
            } else {
                ShortcutManager.addPairs(getActivity(), pairsToAdd);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (error) {
                // Shows the upgrade prompt and dismisses the progress dialog, skipping the
                // parent's normal completion.
                UpgradeDialogFragment dialog = new UpgradeDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(), ShortcutsListLiteActivity.UPGRADE_DIALOG_TAG);
                dismiss();
            } else {
                super.onPostExecute(result);
            }
        }
    }

    public static final String UPGRADE_DIALOG_TAG = "exportDialog";

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        if (menuItem.getItemId() == R.id.add_menu) {
            ImportShortcutsAsyncTaskLite task = new ImportShortcutsAsyncTaskLite();
            task.execute();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }
}

/*
 * Exercises the Lite edition's ten-shortcut cap under Robolectric, from the list screen's add
 * menu, the first-run path and the import screen. Each test seeds pairs through ShortcutManager
 * with its static cache cleared, then drives the Lite activities. It checks whether the add action
 * goes ahead or is replaced by the upgrade dialog, whose store button sends the user to the full
 * app's market page.
 */
package com.dorretia.firekeyslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.dorretia.firekeys.FilesListActivity;
import com.dorretia.firekeys.ImportExportTest;
import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.setupwizard.SetupWizardActivityStartStep;
import com.dorretia.firekeys.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class LiteTest {

    private Application app;

    /**
     * Runs before every test so no pairs cached by an earlier test carry over, and so the list
     * screen skips its first-run path unless a test turns it back on.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShortcutManager.pairsCache = null;
        Utils.setIntroWasShown(app, true);
    }

    /**
     * Keys cycle through k0, k1 and k2, so eight calls give eight pairs under only three keys;
     * that is why getAllPairs reports 3 after addKeywords(8).
     */
    private void addKeywords(int count) {
        for (int i = 0; i < count; i++) {
            ShortcutManager.addPair(app, "k" + (i % 3), "value " + i);
        }
    }

    /**
     * Idles the main looper first so a pending fragment transaction is committed before the
     * lookup; null means no upgrade dialog is shown.
     */
    private static UpgradeDialogFragment upgradeDialog(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        return (UpgradeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ShortcutsListLiteActivity.UPGRADE_DIALOG_TAG);
    }

    @Test
    public void addingPastTenKeywordsShowsTheUpgradePromptThatGrantsNothing() {
        // With nine pairs, one below the cap, the add menu still starts the insert screen.
        addKeywords(9);
        ShortcutsListLiteActivity activity = Robolectric.setupActivity(ShortcutsListLiteActivity.class);
        ListView list = activity.findViewById(R.id.shortcuts_list);
        assertEquals(9, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.add_menu);
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(upgradeDialog(activity));

        // The tenth pair reaches the cap, so the next add starts nothing and shows the dialog
        // instead.
        ShortcutManager.addPair(app, "k9", "value 9");
        shadowOf(activity).clickMenuItem(R.id.add_menu);
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) upgradeDialog(activity).getDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("10 shortcuts"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's click handling run so the market intent is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dorretia.firekeys", store.getDataString());

        // Visiting the store leaves the cap in place: add is still blocked.
        shadowOf(activity).clickMenuItem(R.id.add_menu);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstRunCopiesNothingAndOpensSetupWizard() throws Exception {
        Utils.setIntroWasShown(app, false);
        final ShortcutsListLiteActivity activity = Robolectric.setupActivity(ShortcutsListLiteActivity.class);
        // Peeking does not consume the intent, so the getNextStartedActivity call below still
        // finds the wizard.
        ImportExportTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SetupWizardActivityStartStep.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShortcutManager.getAllPairs(app).isEmpty());
    }

    /**
     * Writes the file to storage, opens it from the file list, presses add on the import screen
     * and returns once the screen either finishes (import accepted) or shows the upgrade dialog
     * (refused).
     */
    private ImportShortcutsLiteActivity importFile(String content) throws Exception {
        ImportExportTest.storageFile("firekeys/pack.frk", content);
        final FilesListActivity files = Robolectric.setupActivity(FilesListActivity.class);
        ImportExportTest.waitFor(() -> files.getListAdapter() != null);
        shadowOf(files.getListView()).performItemClick(0);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(ImportShortcutsLiteActivity.class.getName(), open.getComponent().getClassName());
        // Built with the file list's intent so the screen gets the chosen file.
        final ImportShortcutsLiteActivity screen = Robolectric.buildActivity(ImportShortcutsLiteActivity.class, open).setup().get();
        final ListView list = screen.findViewById(R.id.shortcuts_list);
        ImportExportTest.waitFor(() -> list.getCount() > 0);
        shadowOf(screen).clickMenuItem(R.id.add_menu);
        ImportExportTest.waitFor(() -> screen.isFinishing() || upgradeDialog(screen) != null);
        return screen;
    }

    @Test
    public void importPastTenKeywordsAddsNothingButReachingTenAddsAll() throws Exception {
        // Eight existing pairs plus three imported would make 11, over the cap, so nothing is
        // added; eight plus two makes exactly 10, which is allowed.
        addKeywords(8);
        ImportShortcutsLiteActivity screen = importFile("a = 1\nb = 2\nc = 3\n");
        assertFalse(screen.isFinishing());
        assertTrue(upgradeDialog(screen).getDialog().isShowing());
        assertEquals(3, ShortcutManager.getAllPairs(app).size());

        screen = importFile("a = 1\nb = 2\n");
        assertTrue(screen.isFinishing());
        assertEquals(5, ShortcutManager.getAllPairs(app).size());
    }
}

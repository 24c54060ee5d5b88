/*
 * Robolectric tests cover the shortcut list screen, the shortcut editor with its macro and symbol
 * pickers, the first run and the setup wizard. Each test starts with ShortcutManager's static
 * cache cleared and the intro marked as shown; the first-run test clears the flag itself. Screens
 * are driven by clicks on views and menu items. Each started activity is checked through the
 * intent that Robolectric records and is then built from that intent by hand. SearchableShadow
 * gives the search view real searchable info.
 */
package com.dorretia.firekeys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dorretia.R;
import com.dorretia.firekeys.inputmethod.KeyboardHost;
import com.dorretia.firekeys.setupwizard.SetupWizardActivityStartStep;
import com.dorretia.firekeys.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchableShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutsListTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShortcutManager.pairsCache = null;
        Utils.setIntroWasShown(app, true);
    }

    @Test
    public void listShowsPairsSortedByAbbreviation() {
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        ListView list = activity.findViewById(R.id.shortcuts_list);
        // The add button shows on the first screen, before any pair exists.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());

        ShortcutManager.addPair(app, "ty", "thank you");
        ShortcutManager.addPair(app, "brb", "be right back");
        ShortcutManager.addPair(app, "Zed", "zed");
        // A new activity is set up, so that its list is built from the three pairs just added.
        activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        list = activity.findViewById(R.id.shortcuts_list);
        assertEquals(3, list.getAdapter().getCount());
        // Rows sort by plain string order, where 'Z' (90) precedes 'b' (98), so Zed comes before
        // brb and ty.
        assertEquals("Zed-zed", list.getAdapter().getItem(0).toString());
        assertEquals("brb-be right back", list.getAdapter().getItem(1).toString());
        // The empty-list view is gone once there are rows.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void searchViewSendsQueryThatFiltersTheList() {
        ShortcutManager.addPair(app, "brb", "be right back");
        ShortcutManager.addPair(app, "btw", "by the way");
        ShortcutManager.addPair(app, "abr", "abroad");
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        activity.findViewById(R.id.menu_search).performClick();
        // After the search item is clicked, the SearchView is found in the decor view; setQuery
        // with submit set to true sends the query.
        SearchView searchView = KeyboardHost.find(activity.getWindow().getDecorView(), SearchView.class);
        // The test expects this query, despite its capital and trailing space, to match only brb
        // out of brb, btw and abr.
        searchView.setQuery("Br ", true);

        // Submitting starts an ACTION_SEARCH intent, and a list activity built from that intent
        // shows the results.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        ShortcutsListActivity results = Robolectric.buildActivity(ShortcutsListActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.shortcuts_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("brb-be right back", list.getAdapter().getItem(0).toString());
    }

    private EditShortcutActivity openEditor(Intent intent) {
        return Robolectric.buildActivity(EditShortcutActivity.class, intent).setup().get();
    }

    private void save(EditShortcutActivity editor, String replace, String with) {
        ((EditText) editor.findViewById(R.id.replaceTextEdit)).setText(replace);
        ((EditText) editor.findViewById(R.id.withTextEdit)).setText(with);
        editor.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void addScreenSavesNewPairAndRefusesBadOnes() {
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        activity.findViewById(R.id.add_button).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        shadowOf(activity).clickMenuItem(R.id.add_menu);
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());

        EditShortcutActivity editor = openEditor(insert);
        // The trailing space of "be right back " is dropped when the pair is stored, as the assert
        // shows.
        save(editor, "brb", "be right back ");
        assertTrue(editor.isFinishing());
        assertArrayEquals(new String[] {"be right back"}, ShortcutManager.getPairs(app, "brb"));

        // Each row holds replace, with and the toast expected; the editor stays open after each
        // refusal.
        String[][] refused = {
                {"", "x", "Please enter 'replace' field"},
                {"x", "", "Please enter 'with' field"},
                {"b b", "x", "One of the fields contains illegal characters"},
                {"brb", "be right back", "Such pair already exist"},
        };
        for (String[] pair : refused) {
            editor = openEditor(insert);
            save(editor, pair[0], pair[1]);
            assertEquals(pair[2], ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
        // Only the first pair was stored.
        assertEquals(1, ShortcutManager.getAllPairs(app).size());
    }

    @Test
    public void tappedRowIsEditedThenRemoved() {
        ShortcutManager.addPair(app, "brb", "be right back");
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        ListView list = activity.findViewById(R.id.shortcuts_list);
        // Tapping a row starts ACTION_EDIT, and the editor fills its fields from that intent.
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());

        EditShortcutActivity editor = openEditor(edit);
        assertEquals("be right back", ((EditText) editor.findViewById(R.id.withTextEdit)).getText().toString());
        // An empty with field is refused and leaves the stored text as it was; the changed text on
        // the next save replaces it.
        save(editor, "brb", "");
        assertFalse(editor.isFinishing());
        assertArrayEquals(new String[] {"be right back"}, ShortcutManager.getPairs(app, "brb"));
        save(editor, "brb", "be right back soon");
        assertArrayEquals(new String[] {"be right back soon"}, ShortcutManager.getPairs(app, "brb"));

        // The intent's with extra is set to the text stored now before the editor is opened again
        // to remove the pair.
        edit.putExtra("with", "be right back soon");
        editor = openEditor(edit);
        shadowOf(editor).clickMenuItem(R.id.remove_menu);
        assertTrue(editor.isFinishing());
        assertTrue(ShortcutManager.getAllPairs(app).isEmpty());
    }

    @Test
    public void macroIsInsertedAtTheCursor() {
        EditShortcutActivity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        EditText with = editor.findViewById(R.id.withTextEdit);
        with.setText("today is ");
        // The cursor goes to the end, so the macro lands after the typed text.
        with.setSelection(with.length());
        editor.findViewById(R.id.VariableImg).performClick();
        // Item 0 of the macro list inserts the text of R.string.macro_date at the cursor.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("today is " + app.getString(R.string.macro_date), with.getText().toString());
    }

    @Test
    public void symbolFromGridOrHexCodeIsInsertedAtTheCursor() {
        EditShortcutActivity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        EditText with = editor.findViewById(R.id.withTextEdit);
        editor.findViewById(R.id.AddSymbol).performClick();
        // The symbol dialog is a dialog fragment, so the looper is drained before it exists.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.symbols_grid);
        // Items 0 and 63 of a page are read. After next, the first item is above the old item 63,
        // and prev brings back the same first item.
        char first = (Character) grid.getAdapter().getItem(0);
        char last = (Character) grid.getAdapter().getItem(63);
        dialog.findViewById(R.id.next).performClick();
        assertTrue((Character) grid.getAdapter().getItem(0) > last);
        dialog.findViewById(R.id.prev).performClick();
        assertEquals(first, grid.getAdapter().getItem(0));

        // Selecting item 1 and pressing add puts that single character into the empty with field.
        shadowOf(grid).performItemClick(1);
        dialog.findViewById(R.id.add_button).performClick();
        assertEquals(String.valueOf(grid.getAdapter().getItem(1)), with.getText().toString());

        editor.findViewById(R.id.AddSymbol).performClick();
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.symbol_code);
        // The code field takes hex: "zz" is refused with a toast starting "Wrong code", and "263a"
        // appends U+263A at the cursor.
        code.setText("zz");
        dialog.findViewById(R.id.add_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong code"));
        code.setText("263a");
        dialog.findViewById(R.id.add_button).performClick();
        assertTrue(with.getText().toString().endsWith("\u263a"));
    }

    @Test
    public void firstRunCopiesLitePairsThenOpensSetupWizard() throws Exception {
        // A package named as the Lite edition is installed with its own temporary data directory,
        // so its package context has separate storage for the pair written to it.
        PackageInfo lite = new PackageInfo();
        lite.packageName = "com.dorretia.firekeyslite";
        lite.applicationInfo = new ApplicationInfo();
        lite.applicationInfo.packageName = lite.packageName;
        lite.applicationInfo.targetSdkVersion = 22;
        lite.applicationInfo.dataDir = Files.createTempDirectory("lite").toString();
        shadowOf(app.getPackageManager()).installPackage(lite);
        Context liteContext = app.createPackageContext(lite.packageName, Context.CONTEXT_IGNORE_SECURITY);
        ShortcutManager.addPair(liteContext, "brb", "be right back");
        // The static cache is cleared again so that the next read comes from the full edition's
        // storage, which the assert shows is empty.
        ShortcutManager.pairsCache = null;
        assertTrue(ShortcutManager.getAllPairs(app).isEmpty());
        // With the intro flag cleared, opening the list runs the first-run path.
        Utils.setIntroWasShown(app, false);

        final ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        // The first-run work is awaited until an activity start is recorded; peek leaves that
        // intent for the next assert.
        ImportExportTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SetupWizardActivityStartStep.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(new String[] {"be right back"}, ShortcutManager.getPairs(app, "brb"));
        // The first run copies the Lite pair and sets the intro flag.
        assertTrue(Utils.isIntroWasShown(app));

        // A second start, with the flag now set, starts no activity.
        Robolectric.setupActivity(ShortcutsListActivity.class);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setupWizardOpensInputSettingsAndCloses() {
        SetupWizardActivityStartStep wizard = Robolectric.setupActivity(SetupWizardActivityStartStep.class);
        wizard.findViewById(R.id.enable_button).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        // The picker only shows the system's picker and starts no activity, so no intent is
        // checked for it.
        wizard.findViewById(R.id.pick_button).performClick();
        wizard.findViewById(R.id.done_button).performClick();
        assertTrue(wizard.isFinishing());
    }
}

/*
 * Robolectric tests move shortcut pairs through files in external storage. They cover export from
 * the list menu, import through the file list and the import screen, the error toasts for bad
 * files, and an import started from a link on the help page. Before each test, ShortcutManager's
 * static cache is cleared and the intro is marked as shown. Background work is awaited with
 * waitFor, which polls and drains the main looper.
 */
package com.dorretia.firekeys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorretia.R;
import com.dorretia.firekeys.help.HelpActivity;
import com.dorretia.firekeys.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // pairsCache is static, so it keeps its value across tests in the same JVM; each test
        // starts with it null.
        ShortcutManager.pairsCache = null;
        // With the intro marked as shown, ShortcutsListActivity opens without the first-run steps
        // that ShortcutsListTest exercises by clearing this flag.
        Utils.setIntroWasShown(app, true);
    }

    /**
     * Runs the main looper until the work of the app's background threads has come back to it.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper drain, about five seconds in all.
        // The sleep lets background threads run, and the drain runs what they posted to the main
        // thread.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.call());
    }

    public static File storageFile(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // FileWriter creates no directories, so the parent folder, such as firekeys under external
        // storage, is made first.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    private void export(ShortcutsListActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.export_menu);
        // Fragment transactions run on the main looper, so it is drained before the export dialog
        // can be found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ShortcutsListActivity.EXPORT_DIALOG_TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.fileNameEdit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the export posted to the main looper before the file and the toast are
        // checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportWritesPairsAndRefusesAnExistingName() throws Exception {
        ShortcutManager.addPair(app, "ty", "thank you");
        ShortcutManager.addPair(app, "sig", "Best regards\nme");
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        export(activity, "mine.frk");
        File file = new File(Environment.getExternalStorageDirectory(), "firekeys/mine.frk");
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals("sig = Best regards\u2710me\nty = thank you\n", written);
        assertEquals(app.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());

        // A second export under the same name must fail: the toast reports that the file exists,
        // and the file still holds the first export, without brb.
        ShortcutManager.addPair(app, "brb", "be right back");
        export(activity, "mine.frk");
        assertEquals(app.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(written, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private ImportShortcutsActivity openImport(Intent intent) throws Exception {
        // setup runs create, start and resume. waitFor then holds until the screen lists pairs or
        // finishes, which it does on a bad or empty file in a later test.
        final ImportShortcutsActivity screen = Robolectric.buildActivity(ImportShortcutsActivity.class, intent).setup().get();
        waitFor(() -> screen.isFinishing() || ((ListView) screen.findViewById(R.id.shortcuts_list)).getCount() > 0);
        return screen;
    }

    @Test
    public void importListsFilesAndStoresCheckedNewPairs() throws Exception {
        ShortcutManager.addPair(app, "ty", "thank you");
        storageFile("firekeys/other.txt", "x = y\n");
        // ty already exists; the asserts below expect two rows, both checked, and after the second
        // is unchecked only brb is stored.
        storageFile("firekeys/shared.frk", "ty = thank you\nbrb = be right back\nsig = Best regards\u2710me\ne-mail = me-at-home\n");
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        shadowOf(activity).clickMenuItem(R.id.import_menu);
        // Robolectric only records started activities, so the file list is built by hand from the
        // intent that the menu click recorded.
        final FilesListActivity files = Robolectric.buildActivity(FilesListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> files.getListAdapter() != null);
        // Of the two files in the folder, only the .frk one is listed.
        assertEquals(1, files.getListView().getCount());
        shadowOf(files.getListView()).performItemClick(0);
        Intent importIntent = shadowOf(files).getNextStartedActivity();
        assertEquals(ImportShortcutsActivity.class.getName(), importIntent.getComponent().getClassName());

        ImportShortcutsActivity screen = openImport(importIntent);
        ListView list = screen.findViewById(R.id.shortcuts_list);
        assertEquals(2, list.getCount());
        assertEquals(2, list.getCheckedItemCount());
        list.setItemChecked(1, false);
        // The add menu stores the checked pairs, and the screen finishes afterwards; waitFor
        // covers that work.
        shadowOf(screen).clickMenuItem(R.id.add_menu);
        waitFor(screen::isFinishing);
        assertEquals(app.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"be right back"}, ShortcutManager.getPairs(app, "brb"));
        assertEquals(null, ShortcutManager.getPairs(app, "sig"));
        assertEquals(null, ShortcutManager.getPairs(app, "e"));
    }

    @Test
    public void importReportsBadFileAndFileWithoutNewPairs() throws Exception {
        ShortcutManager.addPair(app, "ty", "thank you");
        // Each case holds the file content and the toast expected: a line without the " = "
        // separator fails parsing, and a file whose only pair already exists has nothing new.
        String[][] cases = {
                {"ty = thank you\nno separator here\n", app.getString(R.string.file_parse_error)},
                {"ty = thank you\n", app.getString(R.string.file_empty_error)},
        };
        for (String[] file : cases) {
            storageFile("firekeys/case.frk", file[0]);
            // The import screen is opened straight from a fileName extra, the path relative to
            // external storage that storageFile used.
            ImportShortcutsActivity screen = openImport(new Intent().putExtra("fileName", "firekeys/case.frk"));
            assertTrue(screen.isFinishing());
            assertEquals(file[1], ShadowToast.getTextOfLatestToast());
        }
        // Neither case stored anything, so only the ty pair from the start remains.
        assertEquals(1, ShortcutManager.getAllPairs(app).size());
    }

    @Test
    public void helpPagesOpenAndFrkLinkImportsFromItsUrl() throws Exception {
        ShortcutsListActivity activity = Robolectric.setupActivity(ShortcutsListActivity.class);
        shadowOf(activity).clickMenuItem(R.id.help_menu);
        // The help and download menu items each start HelpActivity with a page id in the HELP_ID
        // extra.
        assertEquals(HelpActivity.MAIN_HELP_PAGE, shadowOf(activity).getNextStartedActivity().getStringExtra(HelpActivity.HELP_ID));
        shadowOf(activity).clickMenuItem(R.id.download_menu);
        Intent downloads = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.DOWNLOAD_HELP_PAGE, downloads.getStringExtra(HelpActivity.HELP_ID));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, downloads).setup().get();
        WebView page = (WebView) shadowOf(help).getContentView();
        // The help screen's content view is a WebView that loads the page named by HELP_ID.
        assertEquals(HelpActivity.DOWNLOAD_HELP_PAGE, shadowOf(page).getLastLoadedUrl());
        // The link is the file: URI of a .frk file written under external storage.
        String link = storageFile("download/pack.frk", "brb = be right back\n").toURI().toString();
        // The WebViewClient lets help pages load in the view but takes over the .frk link, which
        // starts the import screen opened next.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, HelpActivity.MAIN_HELP_PAGE));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));

        ImportShortcutsActivity screen = openImport(shadowOf(help).getNextStartedActivity());
        shadowOf(screen).clickMenuItem(R.id.add_menu);
        waitFor(screen::isFinishing);
        assertArrayEquals(new String[] {"be right back"}, ShortcutManager.getPairs(app, "brb"));
    }
}

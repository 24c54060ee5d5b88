/*
 * Robolectric tests for the settings screens, run in native graphics mode: each opens an activity,
 * clicks preferences or menu items, fills the dialogs that open, and checks what lands in the
 * default SharedPreferences or what FireKeysSettingsStateHelper reads back from them. The main
 * settings screen is reached as a user reaches it, through ShortcutsListActivity's settings menu
 * and the intent that menu item starts. setUp clears the shortcut cache and marks the intro as
 * shown. The debug report's mail intent is started asynchronously, so that test polls with
 * ImportExportTest.waitFor before reading it.
 */
package com.dorretia.firekeys.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorretia.R;
import com.dorretia.firekeys.ImportExportTest;
import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.ShortcutsListActivity;
import com.dorretia.firekeys.inputmethod.helper.FireKeysSettingsStateHelper;
import com.dorretia.firekeys.tools.LoggerManager;
import com.dorretia.firekeys.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShortcutManager.pairsCache = null;
        Utils.setIntroWasShown(app, true);
    }

    /**
     * Finds the row whose preference has the key among the list adapter's items and clicks it as a
     * tap does; throws AssertionError when no row has that key.
     */
    private static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Builds the settings activity from the intent the shortcuts list's settings menu item
     * started, rather than starting it directly.
     */
    private FireKeysIMESettings openSettings() {
        ShortcutsListActivity list = Robolectric.setupActivity(ShortcutsListActivity.class);
        shadowOf(list).clickMenuItem(R.id.settings_menu);
        return Robolectric.buildActivity(FireKeysIMESettings.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void settingsStoreWhatTheKeyboardReadsAndOpenTheirScreens() {
        FireKeysIMESettings settings = openSettings();
        FireKeysSettingsStateHelper keyboardSettings = new FireKeysSettingsStateHelper(app);
        // The click turns auto-correct off; a helper loading the same preferences reports it
        // disabled, which ties the preference key to what the keyboard reads.
        click(settings, "auto_complete");
        keyboardSettings.loadSettings(prefs);
        assertFalse(keyboardSettings.isAutoCorrectEnabled());
        click(settings, "combine_shortcuts");
        assertTrue(prefs.getBoolean("combine_shortcuts", false));

        click(settings, "sound_on");
        // sound_volume opens a dialog whose view is a SeekBar; the value set is saved only on the
        // positive button, after the looper runs.
        click(settings, "sound_volume");
        AlertDialog volume = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) shadowOf(volume).getView();
        bar.setProgress(40);
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(40, prefs.getInt("sound_volume", 100));

        // The top-line characters and hard keys preferences each start their own activity, checked
        // by class name.
        click(settings, "top_line_characters");
        assertEquals(TopLineCharactersList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "hard_keys");
        assertEquals(HardKeysAssocations.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugInfoGoesByMailAsZipOfFourFiles() throws Exception {
        ShortcutManager.addPair(app, "brb", "be right back");
        LoggerManager.getInstance(app).log("typed", "brb");
        final FireKeysIMESettings settings = openSettings();
        click(settings, "send_debug_info");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("suggestions are late");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the chooser intent has been started, then reads it.
        ImportExportTest.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent as EXTRA_INTENT; its text ends with the user's
        // description, and its stream is a zip file on disk.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("suggestions are late"));
        ZipFile zip = new ZipFile(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        List<String> names = new ArrayList<>();
        Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
        // Four entries in total, three of which are checked by name.
        assertEquals(4, names.size());
        assertTrue(names.contains("pairs.frk"));
        assertTrue(names.contains("settings.properties"));
        assertTrue(names.contains("system.log"));
        zip.close();
        // Closes the logger this test wrote to, so later tests start with their own.
        LoggerManager.getInstance(app).finishLoggerManager();
    }

    @Test
    public void topLineCharactersAddRefuseDuplicateAndDeleteChecked() {
        TopLineCharactersList screen = Robolectric.setupActivity(TopLineCharactersList.class);
        int count = screen.getListAdapter().getCount();
        // The count is taken before any change, and "." is the first default delimiter.
        assertEquals(".", screen.getListAdapter().getItem(0));

        shadowOf(screen).clickMenuItem(R.id.add_menu);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.delimiter)).setText("#");
        add.findViewById(R.id.add_button).performClick();
        assertEquals(count + 1, screen.getListAdapter().getCount());
        // Delimiters are stored as one string joined by U+2710, the newly added one at the end.
        assertTrue(prefs.getString("top_delimiters", "").endsWith("\u2710#"));

        shadowOf(screen).clickMenuItem(R.id.add_menu);
        ((EditText) add.findViewById(R.id.delimiter)).setText(",");
        add.findViewById(R.id.add_button).performClick();
        assertEquals("Such delimiter already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(count + 1, screen.getListAdapter().getCount());

        screen.getListView().setItemChecked(1, true);
        shadowOf(screen).clickMenuItem(R.id.remove_menu);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message counts the checked rows, here one.
        assertEquals("Are you sure you want to delete 1 item?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count, screen.getListAdapter().getCount());
        assertFalse(prefs.getString("top_delimiters", "").startsWith("."));
    }

    @Test
    public void hardKeysBindActionsAndSymbols() {
        ActivityController<HardKeysAssocations> screen = Robolectric.buildActivity(HardKeysAssocations.class).setup();
        // Binding preferences are keyed by the stored binding key; for the delete action that is
        // the bare DEL keycode.
        click(screen.get(), String.valueOf(KeyEvent.KEYCODE_DEL));
        Dialog bind = ShadowDialog.getLatestDialog();
        // Saving before any key is pressed is refused with a toast; the key event dispatched to
        // the dialog next becomes the bound key.
        bind.findViewById(R.id.save_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Click a key"));
        bind.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        bind.findViewById(R.id.save_button).performClick();

        shadowOf(screen.get()).clickMenuItem(R.id.add_menu);
        Dialog association = ShadowDialog.getLatestDialog();
        association.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        association.findViewById(R.id.save_button).performClick();
        // A symbol binding cannot be saved until a symbol is chosen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Select symbol"));
        association.findViewById(R.id.select_symbol_button).performClick();
        Dialog symbols = ShadowDialog.getLatestDialog();
        ((EditText) symbols.findViewById(R.id.symbol_code)).setText("78");
        GridView grid = symbols.findViewById(R.id.symbols_grid);
        assertEquals('x', (char) (Character) grid.getAdapter().getItem(0));
        symbols.findViewById(R.id.add_button).performClick();
        assertEquals("x", ((Button) association.findViewById(R.id.select_symbol_button)).getText().toString());
        ((CheckBox) association.findViewById(R.id.alt)).setChecked(true);
        association.findViewById(R.id.save_button).performClick();
        shadowOf(screen.get()).clickMenuItem(R.id.add_menu);
        association = ShadowDialog.getLatestDialog();
        association.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10));
        association.findViewById(R.id.select_symbol_button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.symbol_code)).setText("75");
        ShadowDialog.getLatestDialog().findViewById(R.id.add_button).performClick();
        association.findViewById(R.id.save_button).performClick();

        screen.pause();
        // After pause the stored string holds the three bindings in the order they were made,
        // separated by commas.
        assertEquals("67=" + KeyEvent.KEYCODE_F1 + ",c_a_u0_x=" + KeyEvent.KEYCODE_F2 + ",c_u0_u=" + KeyEvent.KEYCODE_F10,
                prefs.getString("hard_keys_assocations", ""));
        // A fresh screen reopens the F10 binding; its button shows "u" in lower case, with
        // all-caps turned off.
        click(Robolectric.buildActivity(HardKeysAssocations.class).setup().get(), "c_u0_u");
        Button symbol = ShadowDialog.getLatestDialog().findViewById(R.id.select_symbol_button);
        assertEquals("u", symbol.getText().toString());
        assertFalse(symbol.isAllCaps());
        FireKeysSettingsStateHelper keyboardSettings = new FireKeysSettingsStateHelper(app);
        keyboardSettings.loadSettings(prefs);
        // With both flags false, F1 maps to DEL's keycode; with the second argument true, as for
        // the Alt binding, F2 maps to "x", and without it F2 gives 0.
        assertEquals(KeyEvent.KEYCODE_DEL, keyboardSettings.processHardKeyAssociation(KeyEvent.KEYCODE_F1, false, false));
        assertEquals('x', keyboardSettings.processHardKeyAssociation(KeyEvent.KEYCODE_F2, true, false));
        assertEquals(0, keyboardSettings.processHardKeyAssociation(KeyEvent.KEYCODE_F2, false, false));
    }
}

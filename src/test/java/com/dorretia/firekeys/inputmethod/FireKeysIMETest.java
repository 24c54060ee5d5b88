/*
 * Robolectric tests that drive the FireKeysIME service through KeyboardHost, tapping its on-screen
 * keys into an EditText and checking the field's text, the candidate line, key feedback, shortcut
 * expansion, the bundled word list, the user dictionary, hard-key bindings and the day's log file.
 * setUp clears static state that would otherwise carry from one test to the next: the shortcut
 * pairs cache, the per-locale dictionary map and the logger. The language word list loads in the
 * background, so tests that need its suggestions poll through typeAndWait. Settings are written to
 * the default SharedPreferences before a KeyboardHost is built, or before startInput is called
 * again on an existing one.
 */
package com.dorretia.firekeys.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.Keyboard;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.UserDictionary;
import android.provider.UserDictionary.Words;
import android.text.InputType;
import android.view.KeyEvent;

import com.dorretia.R;
import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.dictionary.LanguageDictionaryManager;
import com.dorretia.firekeys.tools.LoggerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import userdictionary.UserDictionaryProvider;

@RunWith(RobolectricTestRunner.class)
public class FireKeysIMETest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Cleared so shortcut pairs cached during an earlier test are not seen by this one; the
        // addPair calls in each test add the pairs it needs.
        ShortcutManager.pairsCache = null;
        ((Map<?, ?>) field(LanguageDictionaryManager.class, null, "INSTANCES")).clear();
        // Closes the logger an earlier test may have left open, so the logging test starts with
        // its own.
        LoggerManager.getInstance(app).finishLoggerManager();
    }

    /**
     * Reads a declared field by reflection whether or not it is private; owner is null for a
     * static field, and getDeclaredField throws NoSuchFieldException for a name declared only in a
     * superclass.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Types the word and waits until the word list, loaded in the background, gives its
     * suggestions.
     */
    private static List<String> typeAndWait(KeyboardHost host, String word, String expected) throws Exception {
        host.type(word);
        // At most 200 rounds of 20 ms, about four seconds; if the expected word never appears, the
        // candidates then shown are returned and the caller's assertions fail on them.
        for (int i = 0; i < 200 && !host.candidates().contains(expected); i++) {
            // One delete tap per typed character, so the retyped word starts from the same text;
            // for "wrold" that is five taps.
            for (int j = 0; j < word.length(); j++) {
                host.tap(Keyboard.KEYCODE_DELETE);
            }
            // Sleeps off the main looper so the background load can progress before the word is
            // typed again to ask for fresh suggestions.
            Thread.sleep(20);
            host.type(word);
        }
        return host.candidates();
    }

    @Test
    public void keysTypeWithClickSoundAndVibrationAndHideWhenSet() throws Exception {
        prefs.edit().putBoolean("vibrate_on", true).putBoolean("sound_on", true).commit();
        KeyboardHost host = new KeyboardHost();
        assertTrue(host.keyboard().isShown());
        // The field has TYPE_TEXT_FLAG_CAP_SENTENCES, so "hello" and the "ok" after ". " begin
        // with capitals; the delete then removes the trailing "k", leaving "Hello there. O".
        host.type("hello there. ok");
        host.tap(Keyboard.KEYCODE_DELETE);
        assertEquals("Hello there. O", host.text());
        // Goes through updateSelection, so the next key is inserted before the existing text
        // rather than appended.
        host.moveCursor(0);
        host.type("x");
        assertEquals("xHello there. O", host.text());
        // The expected duration comes from resources; the shadow reports the milliseconds of the
        // last vibrate call.
        assertEquals(app.getResources().getInteger(R.integer.vibrate_duration_ms),
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The SoundPool is private to the IME's mFeedback helper, so it is reached by two
        // reflective reads; the three sounds cover a letter, the space bar and delete.
        SoundPool sounds = (SoundPool) field(com.dorretia.firekeys.inputmethod.helper.KeyClickFeedbackHelper.class,
                field(FireKeysIME.class, host.ime, "mFeedback"), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.keypress_standard));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.keypress_spacebar));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.keypress_delete));

        host.field.setText("");
        // An email-address field: no sentence capitalisation applies there, so "bob" stays lower
        // case.
        host.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        host.startInput();
        host.type("bob");
        assertEquals("bob", host.text());

        prefs.edit().putBoolean("keyboard_hidden", true).commit();
        // Input is restarted after the preference change so it is read; the key view is then
        // hidden while the candidate line still shows entries.
        host.startInput();
        assertFalse(host.keyboard().isShown());
        assertFalse(host.candidates().isEmpty());
    }

    @Test
    public void shortcutIsOfferedAndPickedInPlaceOfTheWord() throws Exception {
        ShortcutManager.addPair(app, "brb", "be right back");
        ShortcutManager.addPair(app, "dt", "on %date%");
        KeyboardHost host = new KeyboardHost();
        host.type("brb");
        // The typed word comes first and its expansion second, both capitalised because they start
        // the sentence.
        assertEquals(Arrays.asList("Brb", "Be right back"), host.candidates().subList(0, 2));
        host.pick("Be right back");
        assertEquals("Be right back", host.text());

        host.type(" dt");
        // %date% expands in MM-dd-yyyy form; "on" stays lower case because "dt" follows "Be right
        // back" with no sentence end between.
        String today = "on " + new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        assertEquals(today, host.candidates().get(1));
    }

    @Test
    public void autoCorrectExpandsAnAbbreviationButKeepsAKnownWord() throws Exception {
        ShortcutManager.addPair(app, "ty", "thank you");
        ShortcutManager.addPair(app, "u", "you");
        KeyboardHost host = new KeyboardHost();
        // Once "tomorrow" is offered, the first space of " ty " replaces the misspelling with it,
        // kept capitalised, and the second space expands "ty" to "thank you".
        typeAndWait(host, "Tomorow", "tomorrow");
        host.type(" ty ");
        assertEquals("Tomorrow thank you ", host.text());
        // "the" is a known word, so the space keeps it as typed even though "there" is offered.
        typeAndWait(host, "the", "there");
        host.type(" ");
        assertEquals("Tomorrow thank you the ", host.text());

        // With auto_complete off and combine_shortcuts on, "tyu" is offered as the expansions of
        // "ty" and "u" joined, yet the space leaves the typed text as it is.
        prefs.edit().putBoolean("auto_complete", false).putBoolean("combine_shortcuts", true).commit();
        host.startInput();
        host.type("tyu");
        assertTrue(host.candidates().contains("thank you you"));
        host.type(" ");
        assertEquals("Tomorrow thank you the tyu ", host.text());
    }

    @Test
    public void languageWordsComeFromTheBundledListClosestFirst() throws Exception {
        KeyboardHost host = new KeyboardHost();
        List<String> candidates = typeAndWait(host, "wrold", "world");
        // "world" is offered but not first; the first slot holds the typed word, and every other
        // candidate shares its first letter "w".
        assertTrue(candidates.indexOf("world") > 0);
        for (String candidate : candidates.subList(1, candidates.size())) {
            assertTrue(candidate, candidate.toLowerCase().startsWith("w"));
        }
        host.type(" ");
        candidates = typeAndWait(host, "hom", "home");
        // For "hom" the closer word comes first: "home", then "how", then "him".
        assertTrue(candidates.indexOf("home") < candidates.indexOf("how"));
        assertTrue(candidates.indexOf("how") < candidates.indexOf("him"));
    }

    @Test
    public void olderWordDatabaseIsRebuiltIntoItsOwnLanguagesList() throws Exception {
        // Builds a version 1 Language.db whose per-language tables are empty; the English
        // dictionary obtained afterwards must still hold words and suggest "world" for "wrold".
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Language.db"), null);
        db.execSQL("create table en(word text, popularity long)");
        db.execSQL("create table de(word text, popularity long)");
        db.setVersion(1);
        db.close();
        // With no language given, this only reads the word cap from the settings.
        LanguageDictionaryManager.startLoading(app);
        LanguageDictionaryManager english = LanguageDictionaryManager.getInstance(app, Locale.ENGLISH);
        assertTrue(english.getWordsCount() > 0);
        assertTrue(english.getSuggestedWords("wrold").toString().contains("world"));
    }

    @Test
    public void userDictionaryOffersItsWordsAndLearnsAPickedNewWord() throws Exception {
        // Registered before any host exists because addWord below writes to the provider;
        // KeyboardHost's constructor registers it again.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        // The word is stored with a capital R, yet "robo" offers it in lower case.
        Words.addWord(app, "Robolectric", 1, Words.LOCALE_TYPE_ALL);
        KeyboardHost host = new KeyboardHost();
        host.type("robo");
        assertTrue(host.candidates().contains("robolectric"));
        host.pick("robolectric");

        // "zzq" is in no list; picking it must add exactly one row to the user dictionary, after
        // which typing "zz" offers it.
        host.type(" zzq");
        host.pick("zzq");
        Cursor words = app.getContentResolver().query(Words.CONTENT_URI, new String[] {Words.WORD},
                Words.WORD + "=?", new String[] {"zzq"}, null);
        assertEquals(1, words.getCount());
        words.close();
        host.type(" zz");
        assertTrue(host.candidates().contains("zzq"));
    }

    @Test
    public void hardKeysTypeTheirSymbolOrDoTheirActionAndTopLineShows() throws Exception {
        // Three bindings in key=code form separated by commas: Alt+F2 types "x", F1 stands for the
        // delete key, and F10 types "u"; the symbol entries use the same strings that
        // SettingsTest's binding screen saves.
        prefs.edit().putString("hard_keys_assocations", "c_a_u0_x=" + KeyEvent.KEYCODE_F2
                + "," + KeyEvent.KEYCODE_DEL + "=" + KeyEvent.KEYCODE_F1 + ",c_u0_u=" + KeyEvent.KEYCODE_F10).commit();
        KeyboardHost host = new KeyboardHost();
        // Before anything is typed the candidate line shows the top-line delimiters, the resource
        // string split on U+2710.
        assertEquals(Arrays.asList(app.getString(R.string.top_line_delimiters).split("\u2710")), host.candidates());
        host.type("ab");
        KeyEvent altF2 = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2, 0, KeyEvent.META_ALT_ON);
        // Alt+F2 is consumed and types "x" after the typed "Ab".
        assertTrue(host.ime.onKeyDown(KeyEvent.KEYCODE_F2, altF2));
        assertEquals("Abx", host.text());
        // F2 without Alt matches no binding, so onKeyDown does not consume it.
        assertFalse(host.ime.onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)));
        // F1 acts as delete and removes the "x".
        host.ime.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals("Ab", host.text());
        // Picking the word and then a delimiter appends "!" directly after it, with no space.
        host.pick("Ab");
        host.pick("!");
        assertEquals("Ab!", host.text());
        host.ime.onKeyDown(KeyEvent.KEYCODE_F10, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F10));
        assertEquals("Ab!u", host.text());
    }

    @Test
    public void clipboardMacroIsFilledInAsPlainText() throws Exception {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "costs $5 \\ each"));
        ShortcutManager.addPair(app, "cb", "it %clipboard%, at %time%");
        KeyboardHost host = new KeyboardHost();
        host.type("cb");
        // %time% expands in HH:mm form, and the expansion's first letter is capitalised at the
        // start of the field.
        assertEquals("It costs $5 \\ each, at " + new SimpleDateFormat("HH:mm").format(new Date()),
                host.candidates().get(1));
    }

    @Test
    public void typingIsLoggedToTheDaysFile() throws Exception {
        ShortcutManager.addPair(app, "brb", "be right back");
        KeyboardHost host = new KeyboardHost();
        host.type("brb");
        // Destroying the service leaves the day's log file, named with the ddMMyyy pattern,
        // holding the line for the shortcut lookup.
        host.controller.destroy();
        File log = new File(app.getFilesDir(), "firekeys_" + new SimpleDateFormat("ddMMyyy").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("FireKeysDictionary.getWords(Brb) result: 1"));
        assertEquals(log, LoggerManager.getInstance(app).exportFile());

        LoggerManager logger = LoggerManager.getInstance(app);
        Throwable[] failure = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Captures an exception thrown on any other thread, such as one writing the log, so it can
        // be checked below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        // Holding the logger's monitor across both calls makes any thread that synchronizes on the
        // logger wait until the oversized entry is logged and the logger is finished.
        synchronized (logger) {
            // 51201 characters, one more than 51200, which is 50 KiB.
            logger.log(new String(new char[51201]));
            logger.finishLoggerManager();
        }
        // Gives such threads time to run and fail before the old handler is restored and the
        // capture is checked.
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(failure[0]);
    }
}

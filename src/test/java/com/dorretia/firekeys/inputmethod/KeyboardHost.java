/*
 * Stands in for the system side of an input method in tests: it builds the FireKeysIME service
 * with Robolectric, takes its InputMethod and InputMethodSession interfaces, and connects it to an
 * EditText's input connection. Typing goes through tap, which finds the key on the shown
 * KeyboardView and sends it a touch down and up at the key's centre. Each call that drives the
 * service idles the main looper afterwards, so the service's posted work is done before the caller
 * reads the field text or the candidates. The candidate line is read from the first child of the
 * window's HorizontalScrollView. Tests call startInput again after changing the field's input type
 * or the settings.
 */
package com.dorretia.firekeys.inputmethod;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.UserDictionary;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import userdictionary.UserDictionaryProvider;

/**
 * The system's part for the keyboard: creates the service, binds it to a text field's input
 * connection, shows its window and taps its keys.
 */
public class KeyboardHost {

    public final ServiceController<FireKeysIME> controller;
    public final FireKeysIME ime;
    public final EditText field;
    private final InputMethod inputMethod;
    private final InputMethodSession session;

    /**
     * Order matters: the provider is registered and the window token is set before startInput
     * shows the window.
     */
    public KeyboardHost() throws Exception {
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        controller = Robolectric.buildService(FireKeysIME.class).create();
        ime = controller.get();
        inputMethod = ime.onCreateInputMethodInterface();
        session = ime.onCreateInputMethodSessionInterface();
        // The window manager's token for the keyboard's window, which attachToken would ask for.
        Method setToken = ime.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(ime.getWindow(), new Binder());
        // TYPE_TEXT_FLAG_CAP_SENTENCES gives the field the sentence capitalisation that
        // FireKeysIMETest expects by default.
        field = new EditText(RuntimeEnvironment.getApplication());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        startInput();
    }

    /**
     * Starts input on the field, as the system does when it gains focus.
     */
    public void startInput() {
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        inputMethod.startInput(connection, info);
        ime.showWindow(true);
        // Runs whatever the service posted to the main looper, so the shown window reflects the
        // new input before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first view of the type, root included, or null when none
     * exists; callers that use the result directly then throw NullPointerException.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View window() {
        return ime.getWindow().getWindow().getDecorView();
    }

    public KeyboardView keyboard() {
        return find(window(), KeyboardView.class);
    }

    /**
     * Taps the keys that type the text; an upper-case letter is typed with Shift.
     */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            // Shift is tapped only when the keyboard is not already shifted; for "Hello" at a
            // sentence start the keyboard may already be shifted, and then no extra tap is made.
            if (Character.isUpperCase(c) && !keyboard().isShifted()) {
                tap(Keyboard.KEYCODE_SHIFT);
            }
            // Keys are matched by the lower-case character's code, so a character missing from the
            // current layout makes tap throw.
            tap(Character.toLowerCase(c));
        }
    }

    public void tap(int code) {
        KeyboardView view = keyboard();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Only the first code of each key is compared.
            if (key.codes[0] == code) {
                long time = SystemClock.uptimeMillis();
                // Touch at the key's centre, with the up event 50 ms after the down, well short of
                // the default long-press timeout.
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                view.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new IllegalArgumentException("no key for " + code);
    }

    private ViewGroup candidatesLine() {
        // The scroll view's first child holds one TextView per candidate, in display order.
        return (ViewGroup) find(window(), HorizontalScrollView.class).getChildAt(0);
    }

    /**
     * Puts the field's cursor at the position, as a tap in the field does, and reports the move to
     * the keyboard.
     */
    public void moveCursor(int position) {
        int oldStart = field.getSelectionStart();
        int oldEnd = field.getSelectionEnd();
        field.setSelection(position);
        Editable text = field.getText();
        // Reports the old and new selection with the composing span, which BaseInputConnection
        // gives as -1 when there is none.
        session.updateSelection(oldStart, oldEnd, position, position,
                BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The candidates that the user sees: none while the line is not on screen.
     */
    public List<String> candidates() {
        List<String> result = new ArrayList<>();
        ViewGroup line = candidatesLine();
        // isShown is tested on each step, so a hidden line yields an empty list.
        for (int i = 0; line.isShown() && i < line.getChildCount(); i++) {
            result.add(((TextView) line.getChildAt(i)).getText().toString());
        }
        return result;
    }

    public void pick(String candidate) {
        // indexOf gives -1 for a candidate not shown, and getChildAt(-1) returns null, so picking
        // one throws NullPointerException.
        candidatesLine().getChildAt(candidates().indexOf(candidate)).performClick();
    }

    public String text() {
        return field.getText().toString();
    }
}

package com.dorretia.firekeys.inputmethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start of the keyboard: types the text given as -Dtext through the keyboard's keys
 * into a text field, then prints the field's text and the candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStart {

    @Test
    public void start() throws Exception {
        KeyboardHost host = new KeyboardHost();
        // Gives the word list, loaded in the background, the moment a user takes to start typing.
        Thread.sleep(1000);
        host.type(System.getProperty("text", "hello wrold"));
        System.out.println("Field: " + host.text());
        System.out.println("Candidates: " + host.candidates());
    }
}

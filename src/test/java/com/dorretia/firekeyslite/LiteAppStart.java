package com.dorretia.firekeyslite;

import com.dorretia.firekeys.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start of the Lite edition: sets up its launcher activity, saves its window as
 * target/firekeys-lite.png and prints the shortcut list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiteAppStart {

    @Test
    public void start() throws Exception {
        AppStart.show(Robolectric.setupActivity(ShortcutsListLiteActivity.class), "target/firekeys-lite.png");
    }
}

/*
 * A Robolectric test launches ShortcutsListActivity through its full start-up and draws the
 * window's decor view into an ARGB_8888 bitmap in native graphics mode. It writes the bitmap as a
 * PNG file, then prints the title, the count and each item of the shortcuts list. show is static
 * and works for any activity whose layout has that list.
 */
package com.dorretia.firekeys;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorretia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start of the full edition: sets up its launcher activity, saves its window as
 * target/firekeys.png and prints the shortcut list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        show(Robolectric.setupActivity(ShortcutsListActivity.class), "target/firekeys.png");
    }

    public static void show(Activity activity, String png) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws IllegalArgumentException when
        // either size is zero, so the activity must be laid out first, as setupActivity does.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ListAdapter list = ((ListView) activity.findViewById(R.id.shortcuts_list)).getAdapter();
        System.out.println(activity.getTitle() + ": " + list.getCount() + " shortcuts, window saved as " + png);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItem(i));
        }
    }
}

package com.dorretia.firekeys.inputmethod;

import android.view.MotionEvent;

/**
 * Wraps newer platform calls
 * instead of directly calling new features from main class
 *
 */
public class WrapNew {

	
    /**
     * Returns the number of pointers (fingers touching the screen).
     */
    public static int getPointerCount(MotionEvent motion) {
            // Callers reach the pointer count through this method instead of calling MotionEvent
            // directly.
            return motion.getPointerCount();
    }
}

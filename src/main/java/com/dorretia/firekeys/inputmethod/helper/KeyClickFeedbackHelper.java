/*
 * Gives key-press feedback: an optional vibration plus a click sound chosen by key type, played
 * through a SoundPool loaded at construction. The constructor registers a receiver that refreshes
 * the cached silent-mode flag whenever the ringer mode changes; onDestroy undoes that and releases
 * the pool, so it belongs at the end of the helper's life. Sound and vibration stay off until
 * updateSettings reads the preferences.
 */
package com.dorretia.firekeys.inputmethod.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

import com.dorretia.R;

public class KeyClickFeedbackHelper {

    public static final String TAG = "KeyClickFeedbackHelper";
    private final Context mContext;
    private final Vibrator vibrator;
    private SoundPool soundPool;
    /**
     * Maps each KEYPRESS_* constant to the sample ID returned by SoundPool.load.
     */
    private SparseIntArray soundPoolMap;
    private final int vibrateDuration;
    private boolean mVibrateOn;
    private boolean mSilentMode;
    private AudioManager mAudioManager;
    private int mSoundVolume;
    private boolean mSoundOn;

    private static final int KEYPRESS_DELETE = 1;
    private static final int KEYPRESS_RETURN = 2;
    private static final int KEYPRESS_SPACEBAR = 3;
    private static final int KEYPRESS_STANDARD = 4;

    /** Used to detect when the ringer switch is turned on/off. */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the state of the SILENT_MODE has been changed then
            // update cached value;
            updateRingerMode();
        }
    };

    public KeyClickFeedbackHelper(Context context) {
        mContext = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrateDuration = context.getResources().getInteger(R.integer.vibrate_duration_ms);
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        context.registerReceiver(mReceiver, filter);

        // Build our sound pool
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new SparseIntArray();
        // Each sample is loaded once here; the returned IDs are what play() needs later.
        soundPoolMap.put(KEYPRESS_DELETE, soundPool.load(context, R.raw.keypress_delete, 1));
        soundPoolMap.put(KEYPRESS_RETURN, soundPool.load(context, R.raw.keypress_return, 1));
        soundPoolMap.put(KEYPRESS_SPACEBAR, soundPool.load(context, R.raw.keypress_spacebar, 1));
        soundPoolMap.put(KEYPRESS_STANDARD, soundPool.load(context, R.raw.keypress_standard, 1));

    }

    public void onDestroy() {
        mContext.unregisterReceiver(mReceiver);
        soundPool.release();
    }

    /**
     * Play sounds base on what key has been pressed.
     * May vibrate also maybe should break out.
     *
     * @param primaryCode code representing the main function key
     */
    public void onPress(int primaryCode) {
        vibrate();
        playKeyClick(primaryCode);
    }

    private void playKeyClick(int primaryCode) {
        // The ringer mode is read lazily if it has not been read yet, so the first click already
        // honours silent mode.
        if (mAudioManager == null) {
            updateRingerMode();
        }
        // Any ringer mode other than normal, vibrate included, counts as silent and suppresses
        // clicks.
        if (mSoundOn && !mSilentMode) {
            int sound = KEYPRESS_STANDARD;
            switch (primaryCode) {
                case Keyboard.KEYCODE_DELETE:
                    sound = KEYPRESS_DELETE;
                    break;
                case '\n':
                    sound = KEYPRESS_RETURN;
                    break;
                case ' ':
                    sound = KEYPRESS_SPACEBAR;
                    break;
            }
            // Volume is a 0-100 setting scaled to SoundPool's 0.0-1.0 range: 50 plays at 0.5 on
            // both channels, once, at normal rate.
            float volume = mSoundVolume / 100.0f;
            soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Plays the space sound at the given volume even if sound was switched off, though a silent
     * ringer still suppresses it; both values stay set until the next updateSettings.
     */
    public void playSpaceClick(int volume) {
        mSoundVolume = volume;
        mSoundOn = true;
        playKeyClick(' ');
    }

    private void vibrate() {
        if (mVibrateOn) {
            vibrator.vibrate(vibrateDuration);
        }
    }

    /**
     * Load or re-load the mSilentMode member variable.
     */
    public void updateRingerMode() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
        }
    }

    public void updateSettings(SharedPreferences sp) {
        // Defaults leave vibration and sound off, with full volume ready if sound is enabled.
        mVibrateOn = sp.getBoolean("vibrate_on", false);
        mSoundOn = sp.getBoolean("sound_on", false);
        mSoundVolume = sp.getInt("sound_volume", 100);
    }

}

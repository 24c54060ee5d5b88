/*
 * Reads the keyboard's preferences into cached fields and answers lookups from them. loadSettings
 * must run before the getters mean anything: until then every flag reads false and the list and
 * colour scheme are null. It also parses the stored hard-key mapping string into two sparse arrays
 * keyed by hardware key code, one holding the character code to emit and one, for extended entries
 * only, the alt and shift state that entry demands; processHardKeyAssociation consults both.
 */
package com.dorretia.firekeys.inputmethod.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dorretia.R;
import com.dorretia.firekeys.tools.LoggerManager;
import com.dorretia.firekeys.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class FireKeysSettingsStateHelper {

    private static final String LOG_TAG = FireKeysSettingsStateHelper.class.getSimpleName();

    private final Context mContext;

    private boolean mAutoCap;
    private boolean mKeyboardHidden = false;
    private boolean mHideArrowButtons = false;
    private boolean mQuickFixes;
    private boolean mShowSuggestions;
    private boolean mAutoCorrectEnabled;
    private boolean mShowNumbers;
    private boolean mEnableVoice;
    private boolean mVoiceOnPrimary;
    private ArrayList<CharSequence> mSuggestPuncList;

    /**
     * Hardware key code to the code it produces; keys with no mapping read as 0.
     */
    private SparseIntArray mHardKeysAssociations;
    /**
     * Per key, {requires alt, requires shift}, filled only by "c_" entries; keys without an entry
     * here match under any modifier state.
     */
    private SparseArray<boolean[]> hardKeysAssociationsData;
    private String mKeyboardColorScheme;

    public FireKeysSettingsStateHelper(Context context) {
        mContext = context;
    }

    public boolean isAutoCap() {
        return mAutoCap;
    }

    public boolean isKeyboardHidden() {
        return mKeyboardHidden;
    }

    public boolean isArrowsHidden() {
        return mHideArrowButtons;
    }

    public boolean isQuickFixes() {
        return mQuickFixes;
    }

    public boolean isShowSuggestions() {
        return mShowSuggestions;
    }

    public boolean isAutoCorrectEnabled() {
        return mAutoCorrectEnabled;
    }

    public boolean isShowNumbers() {
        return mShowNumbers;
    }

    public boolean isEnableVoice() {
        return mEnableVoice;
    }

    public boolean isVoiceOnPrimary() {
        return mVoiceOnPrimary;
    }

    public ArrayList<CharSequence> getSuggestPuncList() {
        return mSuggestPuncList;
    }

    public String getKeyboardColorScheme() {
        return mKeyboardColorScheme;
    }

    /**
     * Each call rebuilds every field from scratch, including new list and map instances, so
     * entries removed from the preferences disappear.
     */
    public void loadSettings(SharedPreferences sp) {
        mAutoCap = sp.getBoolean("auto_cap", true);
        mKeyboardHidden = sp.getBoolean("keyboard_hidden", false);
        mHideArrowButtons = sp.getBoolean("hide_arrow_buttons", false);
        mQuickFixes = sp.getBoolean("quick_fixes", true);
        mShowSuggestions = sp.getBoolean("show_suggestions", true);
        // The non-short-circuit & forces auto-correct off whenever suggestions are off, whatever
        // the stored value or resource default.
        mAutoCorrectEnabled = sp.getBoolean("auto_complete", mContext.getResources().getBoolean(
                R.bool.enable_autocorrect))
                & mShowSuggestions;
        mKeyboardColorScheme = sp.getString("keyboard_color_scheme",
                mContext.getString(R.string.keyboard_color_scheme_gingerbread));
        mShowNumbers = sp.getBoolean("show_numbers", false);
        String[] suggestPuncList;
        String suggestPuncListString = sp.getString("top_delimiters",
                mContext.getString(R.string.top_line_delimiters));
        // An empty value gives an empty list; splitting "" would instead yield one empty entry.
        if (TextUtils.isEmpty(suggestPuncListString)) {
            suggestPuncList = new String[] {};
        } else {
            suggestPuncList = suggestPuncListString.split(Utils.VALUES_DELIMITER);
        }
        mSuggestPuncList = new ArrayList<CharSequence>();
        for (String p : suggestPuncList) {
            mSuggestPuncList.add(p);
        }

        mHardKeysAssociations = new SparseIntArray();
        hardKeysAssociationsData = new SparseArray<boolean[]>();

        // Stored as comma-separated "left=right" pairs; an entry without exactly one '=' is
        // skipped silently, and a later pair for the same key overwrites an earlier one.
        String allHardKeysAssociations = sp.getString("hard_keys_assocations", null);
        if (allHardKeysAssociations != null) {
            String[] associationsList = allHardKeysAssociations.split(",");
            for (String nextAssociation : associationsList) {
                String[] parts = nextAssociation.split("=");
                if (parts.length == 2) {
                    // A parse failure drops only that entry; it is logged and the loop continues
                    // with the next.
                    try {
                        // The left side is split on '_'. The last part's first char is the
                        // symbol. Before it, "a" requires alt, "s" requires shift, and other
                        // parts ("c", "u<unicode>") are ignored. Example: "c_a_u0_x=29" maps key
                        // 29 to 'x' (120), needing alt and no shift.
                        if (parts[0].startsWith("c_")) {
                            String[] additionalData = parts[0].split("_");

                            int symbolKey = additionalData[additionalData.length - 1].charAt(0);
                            boolean isAlt = false;
                            boolean isShift = false;
                            for (String part : Arrays.copyOf(additionalData, additionalData.length - 1)) {
                                if ("a".equals(part)) {
                                    isAlt = true;
                                } else if ("s".equals(part)) {
                                    isShift = true;
                                }
                            }

                            int hardKey = Integer.parseInt(parts[1]);
                            hardKeysAssociationsData.put(hardKey, new boolean[] {
                                    isAlt, isShift
                            });
                            mHardKeysAssociations.put(hardKey, symbolKey);
                        }
                        else {
                            // Plain entries are reversed: "65=29" maps key 29 to code 65, with no
                            // modifier condition.
                            mHardKeysAssociations.put(Integer.parseInt(parts[1]),
                                    Integer.parseInt(parts[0]));
                        }
                    } catch (Exception ex) {
                        LoggerManager.getInstance(mContext).log(
                                "unable to load hard key associations " + ex.getLocalizedMessage());
                        Log.i(LOG_TAG, "unable to load hard key associations", ex);
                    }
                }
            }
        }

        // With the default of main mode, voice is enabled unless the mode is off, and placed on
        // the primary keyboard only in main mode.
        String voiceMode = sp.getString("voice_mode", mContext.getString(R.string.voice_mode_main));
        mEnableVoice = !voiceMode.equals(mContext.getString(R.string.voice_mode_off));
        mVoiceOnPrimary = voiceMode.equals(mContext.getString(R.string.voice_mode_main));
    }

    /**
     * Returns the mapped code for keyCode, or 0 if none applies. Example: after "c_a_u0_x=29", key
     * 29 with alt and no shift gives 120, while key 29 with shift or without alt gives 0.
     */
    public int processHardKeyAssociation(int keyCode, boolean isAlt, boolean isShift) {
        int result = mHardKeysAssociations.get(keyCode);
        if (result != 0) {
            boolean[] additionalData = hardKeysAssociationsData.get(keyCode);
            if (additionalData != null) {
                if (isAlt != additionalData[0] || isShift != additionalData[1]) {
                    result = 0;
                }
            }
        }

        return result;
    }
}

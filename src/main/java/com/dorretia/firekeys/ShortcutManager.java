/*
 * Stores shortcut pairs in the private "autotext" SharedPreferences file: one entry per replace
 * key, whose string value joins every with text for that key using Utils.VALUES_DELIMITER. Reads
 * go through a static in-memory map that is built on first use and split back into arrays, and
 * each write method sets that map to null so the next read rebuilds it. isAppropriatePair keeps
 * word separators out of keys and the delimiter out of values, which the joined format depends on.
 */
package com.dorretia.firekeys;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorretia.R;
import com.dorretia.firekeys.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ShortcutManager {

    public static final String PAIRS_SETTINGS_NAME = "autotext";

    private static final int MODE = Context.MODE_PRIVATE;

    /**
     * Null means not yet built or out of date; the map is shared by every caller in the process.
     */
    public static HashMap<String, String[]> pairsCache = null;

    public static HashMap<String, String[]> getAllPairs(Context context) {
        if (pairsCache == null) {
        	pairsCache = new HashMap<>();
        	Map<String, ?> pairs = context.getSharedPreferences(PAIRS_SETTINGS_NAME, MODE).getAll();
        	for (String key : pairs.keySet()) {
        		// The cast expects every stored value to be a String, which is all the writers
        		// here put.
        		pairsCache.put(key, ((String) pairs.get(key)).split(Utils.VALUES_DELIMITER));
        	}
        }
        return pairsCache;
    }

    public static void removePair(Context context, String replace, String with) {
		String[] pairs = getPairs(context, replace);
		if (pairs != null) {
			for (String val : pairs) {
				if (val.equals(with)) {
					SharedPreferences prefs = context.getSharedPreferences(PAIRS_SETTINGS_NAME, MODE);
					// A key whose only value goes is removed entirely rather than stored as an
					// empty string.
					if (pairs.length == 1) {
						prefs.edit().remove(replace).commit();
					} else {
						StringBuilder sb = new StringBuilder();
						for (String pair : pairs) {
							if (!pair.equals(with)) {
								sb.append(pair).append(Utils.VALUES_DELIMITER);
							}
						}
						// Every copy equal to with is skipped, and the final delimiter is cut:
						// removing "b" from a, b, c appends "a", delimiter, "c", delimiter, then
						// drops the last delimiter.
						prefs.edit().putString(replace, sb.substring(0, sb.length() - Utils.VALUES_DELIMITER.length())).commit();
					}
					pairsCache = null;
					break;
				}
			}
		}
	}
    
    public static void addPair(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PAIRS_SETTINGS_NAME, MODE);
		// A value that is already present returns early, before storage or the cache is touched.
		String values = prefs.getString(key, null);
		if (values != null) {
			for (String val : values.split(Utils.VALUES_DELIMITER)) {
				if (val.equals(value)) {
					return;
				}
			}
			prefs.edit().putString(key, values + Utils.VALUES_DELIMITER + value).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
		pairsCache = null;
	}

    public static String[] getPairs (Context context, String replace) {
        return getAllPairs(context).get(replace);
    }

	public static boolean havePair(Context context, String key, String value) {
		String[] values = getAllPairs(context).get(key);
		if (values != null) {
			for (String val : values) {
		    	if (val.equals(value)) {
		    		return true;
		    	}
			}
		}
		return false;
	}

    public static boolean isAppropriatePair(Context context, String replace, String with) {
		return !containsWordSeparator(context, replace) && !with.contains(Utils.VALUES_DELIMITER);
	}

    /**
     * Target entries with the same keys are overwritten, and target keys absent from the source
     * are kept.
     */
    public static void copyPairs(Context from, Context to) {
        SharedPreferences fromPrefs = from.getSharedPreferences(PAIRS_SETTINGS_NAME, MODE);
        SharedPreferences.Editor editor = to.getSharedPreferences(PAIRS_SETTINGS_NAME, MODE).edit();
        Map<String, ?> data = fromPrefs.getAll();
        for (String key : data.keySet()) {
            editor.putString(key, (String) data.get(key));
        }
        editor.commit();
        pairsCache = null;
    }
    
    private static boolean containsWordSeparator(Context context, String replace) {
		// Each character of the word_separators string resource counts as one separator.
		final String wordSeparators = context.getResources().getString(R.string.word_separators);
		for (int i = 0; i < wordSeparators.length(); i++) {
			if (replace.contains(String.valueOf(wordSeparators.charAt(i)))) {
				return true;
			}
		}
		return false;
	}

    /**
     * Each addPair commits on its own and clears the cache, so n pairs cost n commits.
     */
    public static void addPairs(Context context, ArrayList<String[]> pairs) {
        for (String[] pair: pairs) {
        	addPair(context, pair[0], pair[1]);
        }
        pairsCache = null;
    }
}

/*
 * Offers shortcut expansions as suggestions. getWords takes the typed word and looks it up in the
 * shortcut pairs from ShortcutManager, either as one whole key or, in combined mode, as a chain of
 * keys whose values are joined by spaces. It then replaces date, time and clipboard macros in each
 * new candidate and hands the candidates to the callback in descending priority. The macro tokens
 * are read from string resources once, in the constructor. setCombineShortcuts chooses which
 * lookup later getWords calls use.
 */
package com.dorretia.firekeys.dictionary;

import android.content.Context;
import android.text.ClipboardManager;

import com.dorretia.R;
import com.dorretia.firekeys.ShortcutManager;
import com.dorretia.firekeys.inputmethod.WordComposer;
import com.dorretia.firekeys.tools.LoggerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

public class FireKeysDictionary extends Dictionary {
	/**
	 * Each format renders the current moment for one macro in processMacros, using the default
	 * locale and time zone.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd-yyyy");
	static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	static final SimpleDateFormat datetimeFormat = new SimpleDateFormat(
			"MM-dd-yyyy HH:mm");
	static final SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
	static final SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
	static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	static final SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
	static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
	final Context context;
	/**
	 * Tokens from string resources that processMacros passes to replaceAll as regular expressions,
	 * so any regex metacharacters in a token follow regex rules.
	 */
	final String clipboardMacro, dateMacro, timeMacro, datetimeMacro,
			backspaceMacro, dayMacro, monthMacro, yearMacro, hourMacro,
			minuteMacro, secondMacro;
	/**
	 * False until setCombineShortcuts is called; when true, getWords splits the typed text into
	 * chained keys.
	 */
	boolean combineShortcuts;

	/**
	 * Set parameter that switch Dictionary to combineShortcuts mode or not.
	 * 
	 * @param combineShortcuts
	 *            parameter value to set
	 */
	public void setCombineShortcuts(boolean combineShortcuts) {
		this.combineShortcuts = combineShortcuts;
	}

	/**
	 * Constructor tha capture context and initialize different
	 * macros.
	 * 
	 * @param context
	 *            context
	 */
	public FireKeysDictionary(Context context) {
		this.context = context;
		clipboardMacro = context.getString(R.string.macro_clipboard);
		dateMacro = context.getString(R.string.macro_date);
		timeMacro = context.getString(R.string.macro_time);
		datetimeMacro = context.getString(R.string.macro_datetime);
		backspaceMacro = context.getString(R.string.macro_backspace);
		dayMacro = context.getString(R.string.macro_day);
		monthMacro = context.getString(R.string.macro_month);
		yearMacro = context.getString(R.string.macro_year);
		hourMacro = context.getString(R.string.macro_hour);
		minuteMacro = context.getString(R.string.macro_minute);
		secondMacro = context.getString(R.string.macro_second);
	}

	@Override
	public void getWords(WordComposer codes, WordCallback callback,
			int[] nextLettersFrequencies) {
		CharSequence typedWord = codes.getTypedWord();
		if (typedWord != null) {
			String typed = typedWord.toString();
			int n = 0;
            ArrayList<String> handled;
            if (combineShortcuts) {
                handled = handleCombinedText(typed);
            } else {
                handled = handleText(typed);
            }
            for (int i = 0; i < handled.size(); i++) {
				String replaced = handled.get(i);
				// Only candidates that differ from the typed text get macro expansion; an exact
				// echo of the typed text is passed on unchanged.
				if (!typed.equals(replaced)){
					replaced = processMacros(replaced);
				}
				// Integer.MAX_VALUE - i keeps the list order as priority, so the first candidate
				// ranks highest and the third gets Integer.MAX_VALUE - 2.
				callback.addWord(replaced.toCharArray(), 0,
						replaced.length(), Integer.MAX_VALUE - i);
				n++;
			}
			LoggerManager
					.getInstance(context)
					.log("FireKeysDictionary.getWords(" + typedWord
							+ ") result: " + n);
		}
	}

	@Override
	public boolean isValidWord(CharSequence word) {
        String w = word.toString();
        // True only if one of the strings ShortcutManager.getPairs returns for the word equals the
        // word itself, ignoring case.
        String[] pairs = ShortcutManager.getPairs(context, w);
        if (pairs != null) {
            for (String k : pairs) {
                if (k.equalsIgnoreCase(w)) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * Values of a key matching in exact case go first, untouched and in stored order. Values of
	 * keys matching only when case is ignored are trimmed and appended, with their first letter
	 * capitalized when the typed key starts in uppercase; for example, typing "Brb" against key
	 * "brb" turns "be right back" into "Be right back".
	 */
	public ArrayList<String> handleText(String key) {
		ArrayList<String> result = new ArrayList<String>();
		HashMap<String, String[]> data = ShortcutManager.getAllPairs(context);
        String[] eqRes = null;
		for (String k : data.keySet()) {
			if (k.equals(key)) {
                eqRes = data.get(k);
			} else if (k.equalsIgnoreCase(key)) {
                String[] replaceWith = data.get(k);
                if (replaceWith != null) {
                    for (String value : replaceWith) {
                        if (Character.isUpperCase(key.charAt(0)) && value.length() > 0) {
                            value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
                        }
                        result.add(value.trim());
                    }
                }
			}
		}
        if (eqRes != null) {
            // Inserting at index 0 from the last element backwards leaves the exact-case values in
            // their stored order, ahead of everything else.
            for (int i = eqRes.length - 1; i >= 0; i--) {
                result.add(0, eqRes[i]);
            }
        }
        return result;
	}

	/**
	 * Recursive form of handleText. Every key that is a case-insensitive prefix of the text is
	 * checked as a whole match, as in handleText, and each of its values is also joined by a space
	 * to every expansion of the remaining text. For example, with pairs "a"->["x"] and "b"->["y"],
	 * "ab" matches prefix "a", the remainder "b" expands to ["y"], and the result is ["x y"]. Text
	 * of one character falls back to handleText.
	 */
	private ArrayList<String> handleCombinedText(String key) {
        ArrayList<String> result;
		if (key.length() <= 1) {
            result = handleText(key);
		} else {
            String[] eqRes = null;
            String upcased = key.toUpperCase();
            result = new ArrayList<String>();
            HashMap<String, String[]> data = ShortcutManager.getAllPairs(context);
			for (String k : data.keySet()) {
				if (upcased.startsWith(k.toUpperCase())) {
					if (k.equals(key)) {
                        eqRes = data.get(k);
					} else if (k.equalsIgnoreCase(key)) {
                        String[] replaceWith = data.get(k);
                        if (replaceWith != null) {
                            for (String value : replaceWith) {
                                if (Character.isUpperCase(key.charAt(0)) && value.length() > 0) {
                                    value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
                                }
                                result.add(value.trim());
                            }
                        }
					}
					// combine the matched prefix with every expansion of the remaining text
					String restString = key.substring(k.length());
					// A key that covers the whole text leaves no remainder, so only the
					// whole-match results above apply to it.
					if (restString.length() > 0) {
						ArrayList<String> restData = handleCombinedText(restString);
						for (String val : restData) {
							// The prefix values are joined as stored, without the trimming or
							// capitalization applied to whole matches.
							for (String lv : data.get(k)) {
								result.add(lv + " " + val);
							}
						}
					}
				}
			}
            if (eqRes != null) {
                for (int i = eqRes.length - 1; i >= 0; i--) {
                    result.add(0, eqRes[i]);
                }
            }
		}
		return result;
	}

	/**
	 * Each macro is checked in turn and replaced with the current time, formatted with its own
	 * format, so several macros can appear in one expansion.
	 */
	private String processMacros(String word) {
		if (word.contains(dateMacro)) {
			word = word.replaceAll(dateMacro, dateFormat.format(new Date()));
		}
		if (word.contains(timeMacro)) {
			word = word.replaceAll(timeMacro, timeFormat.format(new Date()));
		}
		if (word.contains(datetimeMacro)) {
			word = word.replaceAll(datetimeMacro,
					datetimeFormat.format(new Date()));
		}
		if (word.contains(secondMacro)) {
			word = word.replaceAll(secondMacro,
					secondFormat.format(new Date()));
		}
		if (word.contains(minuteMacro)) {
			word = word.replaceAll(minuteMacro,
					minuteFormat.format(new Date()));
		}
		if (word.contains(hourMacro)) {
			word = word.replaceAll(hourMacro, hourFormat.format(new Date()));
		}
		if (word.contains(dayMacro)) {
			word = word.replaceAll(dayMacro, dayFormat.format(new Date()));
		}

		if (word.contains(monthMacro)) {
			word = word.replaceAll(monthMacro, monthFormat.format(new Date()));
		}

		if (word.contains(yearMacro)) {
			word = word.replaceAll(yearMacro, yearFormat.format(new Date()));
		}
		// Uses the android.text clipboard service; missing clipboard text becomes an empty string,
		// and quoteReplacement makes "$" and "\" in the clipboard text appear literally instead of
		// acting as group references.
		if (word.contains(clipboardMacro)) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence clipboardContent = clipboard.getText();
			if (clipboardContent == null) {
				clipboardContent = "";
			}
			word = word.replaceAll(clipboardMacro,
					Matcher.quoteReplacement(clipboardContent.toString()));
		}
		return word;
	}

    /**
     * Tells us, that dictionary know this pair.
     *
     * @param word key in pair key-value
     * @return result of research
     */
	public boolean havePair(CharSequence word){
        String w = word.toString();
        HashMap<String, String[]> pairs = ShortcutManager.getAllPairs(context);
        if (pairs != null) {
            for (String p: pairs.keySet()){
                if (p.equalsIgnoreCase(w)){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean havePair(CharSequence originalWord, CharSequence value){
        // Whether the word and value form a matching pair is decided entirely by
        // ShortcutManager.isAppropriatePair.
        return ShortcutManager.isAppropriatePair(context,originalWord.toString(),value.toString());
    }
}

/*
 * Suggests ordinary words for one locale. getWords asks a LanguageDictionaryManager for
 * suggestions matching the typed word and caches them in lastWords. It passes every suggestion
 * except an exact echo of the typed text to the callback, with earlier entries ranked higher.
 * isValidWord searches only that cached list, so it reflects the latest getWords call and returns
 * false before the first one.
 */
package com.dorretia.firekeys.dictionary;

import android.content.Context;

import com.dorretia.firekeys.inputmethod.WordComposer;
import com.dorretia.firekeys.tools.LoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Dictionary for languages.
 */
public class LanguageDictionary extends Dictionary {
	/**
	 * LanguageDictionaryManager, that manage mow LanguageDictionary.
	 */
	private final LanguageDictionaryManager mLanguageDictionaryManager;
	private Context context;
	private ArrayList<WordData> lastWords;

	/**
	 * Single public constructor for LanguageDictionary.
	 * 
	 * @param context
	 *            android context
	 * @param locale
	 *            set language locate
	 */
	public LanguageDictionary(Context context, Locale locale) {
		mLanguageDictionaryManager = LanguageDictionaryManager.getInstance(
				context, locale);
		this.context = context;
	}

	@Override
	public void getWords(WordComposer codes, WordCallback callback,
			int[] nextLettersFrequencies) {
		CharSequence typedWord = codes.getTypedWord();
		if (typedWord != null) {
			String typed = typedWord.toString();
			lastWords = mLanguageDictionaryManager.getSuggestedWords(typed);
			int n = 0;
			for (int i = 0; i < lastWords.size(); i++) {
				WordData wordData = lastWords.get(i);
				if (!typed.equals(String.valueOf(wordData.word))) {
					// Priority is lastWords.size() - i: with three suggestions, the first gets 3
					// and the last gets 1.
					callback.addWord(wordData.getWord(), 0,
							wordData.getWord().length, lastWords.size() - i);
					n++;
				}
			}
			LoggerManager
					.getInstance(context)
					.log("LanguageDictionary.getWords(" + typedWord
							+ ") result: " + n);
		}
	}

	@Override
	public boolean isValidWord(CharSequence word) {
		boolean result = false;
		if (lastWords != null) {
			// The word is lowercased before comparison, so it matches only a cached entry stored
			// in lowercase.
			char[] w = word.toString().toLowerCase().toCharArray();
			for (WordData wd : lastWords) {
				if (Arrays.equals(wd.word, w)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

}

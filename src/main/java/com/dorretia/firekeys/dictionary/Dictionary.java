package com.dorretia.firekeys.dictionary;

import com.dorretia.firekeys.inputmethod.WordComposer;

/**
 * A source of suggestions for the word being typed.
 */
public abstract class Dictionary {

	/**
	 * Receives the suggestions of getWords, one word at a time, with its rank.
	 */
	public interface WordCallback {
		void addWord(char[] word, int wordOffset, int wordLength, int frequency);
	}

	/**
	 * Hands every suggestion for the typed word to the callback.
	 */
	public abstract void getWords(WordComposer codes, WordCallback callback, int[] nextLettersFrequencies);

	public abstract boolean isValidWord(CharSequence word);

	/**
	 * Releases what the dictionary holds. Nothing by default.
	 */
	public void close() {
	}
}

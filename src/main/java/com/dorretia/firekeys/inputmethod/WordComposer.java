/*
 * Holds the typed characters in one StringBuilder, so size is always its length. deleteLast does
 * nothing on an empty word, and reset empties it for the next word.
 */
package com.dorretia.firekeys.inputmethod;

/**
 * The word being typed.
 */
public class WordComposer {

	private final StringBuilder mTypedWord = new StringBuilder();

	public void add(char c) {
		mTypedWord.append(c);
	}

	public void deleteLast() {
		if (mTypedWord.length() > 0) {
			mTypedWord.setLength(mTypedWord.length() - 1);
		}
	}

	public void reset() {
		mTypedWord.setLength(0);
	}

	public int size() {
		return mTypedWord.length();
	}

	/**
	 * Null while nothing is typed.
	 */
	public CharSequence getTypedWord() {
		return mTypedWord.length() == 0 ? null : mTypedWord.toString();
	}
}

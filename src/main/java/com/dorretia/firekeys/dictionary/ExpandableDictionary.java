package com.dorretia.firekeys.dictionary;

import android.content.Context;

/**
 * A dictionary whose words can be added while typing and reloaded from their source.
 */
public abstract class ExpandableDictionary extends Dictionary {

	private static final int MAX_WORD_LENGTH = 32;

	private final Context mContext;
	private boolean mRequiresReload;

	public ExpandableDictionary(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setRequiresReload(boolean reload) {
		mRequiresReload = reload;
	}

	public boolean getRequiresReload() {
		return mRequiresReload;
	}

	public int getMaxWordLength() {
		return MAX_WORD_LENGTH;
	}

	/**
	 * Reads the words again from their source.
	 */
	public abstract void loadDictionaryAsync();

	/**
	 * The words live in the subclass, which stores the word itself; nothing is kept here.
	 */
	public void addWord(String word, int frequency) {
	}
}

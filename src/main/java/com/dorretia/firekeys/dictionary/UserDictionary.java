/*
 * Mirrors the platform user dictionary for one locale. Entries tagged with that locale or with no
 * locale are copied into an in-memory list of Word objects, which lookups and completions scan. A
 * content observer on the Words URI flags the dictionary for reload after any change to it.
 * addWord acts on that flag by reloading first, then writes the new word to the provider and to
 * the list. close unregisters the observer before the superclass closes.
 */
package com.dorretia.firekeys.dictionary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.UserDictionary.Words;
import android.util.Log;

import com.dorretia.firekeys.inputmethod.Word;
import com.dorretia.firekeys.inputmethod.WordComposer;

import java.util.ArrayList;

public class UserDictionary extends ExpandableDictionary {

    /**
     * INDEX_WORD and INDEX_FREQUENCY are positions in this array.
     */
    private static final String[] PROJECTION = { "_id", "word", "frequency" };
    private static final int INDEX_WORD = 1;
    private static final int INDEX_FREQUENCY = 2;

    private final ArrayList<Word> words = new ArrayList<Word>();
    private final String mLocale;
    private final Context mContext;

    private ContentObserver mObserver;

    public UserDictionary(Context context, String locale) {
        super(context);
        mContext = context;
        mLocale = locale;

        ContentResolver cres = context.getContentResolver();
        // The observer only sets the reload flag; the list is refreshed later, by addWord or
        // loadDictionaryAsync.
        cres.registerContentObserver(Words.CONTENT_URI, true, mObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean self) {
                setRequiresReload(true);
            }
        });
        loadWords();
    }

    /**
     * Clears the list and refills it on the calling thread. If the provider returns a null cursor,
     * the list is left empty.
     */
    public synchronized void loadWords() {
        words.clear();
        Cursor cursor = mContext.getContentResolver().query(Words.CONTENT_URI, PROJECTION, "(locale IS NULL) or (locale=?)", new String[] { mLocale }, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String word = cursor.getString(INDEX_WORD);
                        int frequency = cursor.getInt(INDEX_FREQUENCY);
                        Word w = new Word(word, frequency);
                        words.add(w);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                Log.e("UserDictionary", "loadWords", ex);
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        super.close();
    }

    @Override
    public boolean isValidWord(CharSequence word) {
        // Only the first typed character is lower-cased, but stored words are fully lower-cased.
        // So "Hello" matches a stored "hello" or "HELLO", while "HeLLo" matches neither. An empty
        // word makes charAt throw.
        String wd = "" + Character.toLowerCase(word.charAt(0)) + word.subSequence(1, word.length());
        for (Word w : words) {
            if (w.getWord().toLowerCase().equals(wd)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True on an exact match, or on a case-insensitive match whose stored form, with its first
     * letter lower-cased, still differs from word. With "Paris" stored, "Paris" and "PARIS" give
     * true and "paris" gives false.
     */
    public boolean isExist(CharSequence word) {
        String wd = word.toString();
        for (Word w : words) {
            if (w.getWord().equalsIgnoreCase(wd)) {
                if (w.getWord().equals(wd)) {
                    return true;
                }

                String newW = w.getWord();
                newW = Character.toLowerCase(newW.charAt(0)) + newW.substring(1);
                if (!newW.equals(wd)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void loadDictionaryAsync() {
        loadWords();
    }

    @Override
    public synchronized void addWord(String word, int frequency) {
        // Force load the dictionary here synchronously

        if (getRequiresReload())
            loadDictionaryAsync();
        // Safeguard against adding really long words.

        if (word.length() < getMaxWordLength()) {
            super.addWord(word, frequency);
            ContentValues values = new ContentValues(5);
            values.put(Words.WORD, word);
            values.put(Words.FREQUENCY, frequency);
            values.put(Words.LOCALE, mLocale);
            values.put(Words.APP_ID, 0);

            getContext().getContentResolver().insert(Words.CONTENT_URI, values);
            setRequiresReload(false);
            // The new word is appended straight to the list instead of the list being reloaded
            // from the provider.
            words.add(new Word(word, frequency));
        }
    }

    @Override
    public void getWords(final WordComposer codes, final WordCallback callback, int[] nextLettersFrequencies) {
        String typed = codes.getTypedWord().toString().toLowerCase();
        for (Word w : words) {
            String word = w.getWord().toLowerCase();
            if (word.startsWith(typed)) {
                // Completions are sent lower-cased, with a score of 10000 minus the word's
                // ranking.
                callback.addWord(word.toCharArray(), 0, word.length(), 10000 - w.getRanking());
            }
        }
    }
}

/*
 * Holds one dictionary entry: its matching characters, a popularity score and an optional original
 * spelling, which getWord prefers. Equality and hashing use only the matching characters, so
 * entries with different popularity compare equal.
 */
package com.dorretia.firekeys.dictionary;

import java.util.Arrays;

class WordData {

    public char[] getWord() {
        return actualWord != null ? actualWord.toCharArray() : word;
    }

    int popularity;
    char[] word;
    String actualWord;



    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(word);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WordData other = (WordData) obj;
        if (!Arrays.equals(word, other.word))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return new String(word);
    }
}

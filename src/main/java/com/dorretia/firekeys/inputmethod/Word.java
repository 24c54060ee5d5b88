package com.dorretia.firekeys.inputmethod;

/** 
 * A single word with its ranking.
 * */
public class Word {
    private String word;
   
    /**
     * Boxed, so the ranking may be null. No ordering or range is enforced here.
     */
    private Integer ranking;
    /**
     * @return the word
     */
    public String getWord() {
    	return word;
    }
    /**
     * @param word the word to set
     */
    public void setWord(String word) {
    	this.word = word;
    }
    /**
     * @return the ranking
     */
    public Integer getRanking() {
    	return ranking;
    }
    /**
     * @param ranking the ranking to set
     */
    public void setRanking(Integer ranking) {
    	this.ranking = ranking;
    }
    
    /**
     * Both values are stored as given, without checks.
     */
    public Word(String word, Integer ranking)
    {
    	this.word = word;
    	this.ranking=ranking;
    }
}

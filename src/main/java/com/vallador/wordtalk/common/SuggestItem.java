package com.vallador.wordtalk.common;

/**
 * A suggested word with its meaning; toString gives the word so adapter filtering matches it.
 */
public class SuggestItem {
    private final String word;
    private final String mean;

    public SuggestItem(String word, String mean) {
        this.word = word;
        this.mean = mean;
    }

    public String getWord() {
        return word;
    }

    public String getMean() {
        return mean;
    }

    @Override
    public String toString() {
        return word;
    }
}

/*
 * Mutable dictionary entry that holds the word, its meanings, phonetic text, sound URL and an
 * integer rating. It exposes public fields alongside matching getters and setters, so callers can
 * use either one.
 */
package com.vallador.wordtalk.dic;

public class Word {
	public String word;
	public String firstMean;
	public String mean;
	public String phonetic;
	public String soundUrl;
	public int rating;

	public Word() {
	}

	/**
	 * Leaves firstMean null and rating 0, because only the four given fields are assigned.
	 */
	public Word(String word, String mean, String phonetic, String soundUrl) {
		this.word = word;
		this.mean = mean;
		this.phonetic = phonetic;
		this.soundUrl = soundUrl;
	}
	
	/**
	 * Sets every field, including firstMean and rating, which the four-argument constructor leaves
	 * unset.
	 */
	public Word(String word, String firstMean, String mean, String phonetic, String soundUrl, int rating) {
		this.word = word;
		this.firstMean = firstMean;
		this.mean = mean;
		this.phonetic = phonetic;
		this.soundUrl = soundUrl;
		this.rating = rating;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getFirstMean() {
		return firstMean;
	}

	public void setFirstMean(String firstMean) {
		this.firstMean = firstMean;
	}

	public String getMean() {
		return mean;
	}

	public void setMean(String mean) {
		this.mean = mean;
	}

	public String getPhonetic() {
		return phonetic;
	}

	public void setPhonetic(String phonetic) {
		this.phonetic = phonetic;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
	
	
}

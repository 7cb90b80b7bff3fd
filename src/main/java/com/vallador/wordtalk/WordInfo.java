/*
 * Holds one word entry as public string fields, filled by whichever constructor matches the data
 * at hand; fields a constructor does not take stay null, and every constructor with arguments,
 * like add(), starts showMean at "N".
 */
package com.vallador.wordtalk;

public class WordInfo {
	public String word;
	public String mean;
	public String showMean;
    public String check_yn;
    public String user;
    public String wordbook;
    public String folderName;
    public String _id;
    public String phonetic;
    public String memo;
    public String mainShow;

    /**
     * Leaves every field null, including showMean, until add() or direct assignment.
     */
    public WordInfo() {
    }

    /**
     * Overwrites only word, mean and user and resets showMean, keeping the other fields.
     */
    public void add(String w, String m, String u) {
        word = w;
        mean = m;
        user = u;
        showMean = "N";
    }

	public WordInfo(String wordbook, String w, String m, String u) {
        this.wordbook = wordbook;
		word = w;
		mean = m;
		user = u;
		showMean = "N";
	}

    public WordInfo(String wordbook, String w, String m, String check_yn, String user) {
        this.wordbook = wordbook;
        word = w;
        mean = m;
        this.check_yn = check_yn;
        this.user = user;
        showMean = "N";
    }

    public WordInfo(String wordbook, String w, String m, String check_yn, String user, String p, String me) {
        this.wordbook = wordbook;
        word = w;
        mean = m;
        this.check_yn = check_yn;
        this.user = user;
        showMean = "N";
        phonetic = p;
        memo= me;
    }

    /**
     * The only constructor that sets _id.
     */
    public WordInfo(String id, String wordbook, String w, String m, String check_yn, String user, String p, String me) {
        _id = id;
        this.wordbook = wordbook;
        word = w;
        mean = m;
        this.check_yn = check_yn;
        this.user = user;
        showMean = "N";
        phonetic = p;
        memo= me;
    }
}

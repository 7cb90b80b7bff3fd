/*
 * Holds one list entry: display name, target URL and drawable resource id.
 */
package com.vallador.wordtalk;

public class WordStarInfo {
	public String name;
	public String goUrl;
	public int imgId;
	
	public WordStarInfo(String name, String goUrl, int imgId) {
		super();
		this.name = name;
		this.goUrl = goUrl;
		this.imgId = imgId;
		
	}
}

package com.vallador.wordtalk.common;

public class WordSoundManager {

	/**
	 * The word is appended without URL encoding, so spaces or '&' in w change the query.
	 */
	public static String getSoundUrl(String w) {
		StringBuilder url = new StringBuilder
				("http://sound-server.example/voapod/rest/WTSoundPro.php?m=");
		url.append(w);
		url.append("&p=");
		url.append("YOUR_SOUND_API_KEY");
		return url.toString();
	}
}

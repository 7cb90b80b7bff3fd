package com.vallador.wordtalk.common;

import android.net.Uri;

public class WordSoundManager {

	/**
	 * The word is URL-encoded, so spaces, '&' or non-ASCII letters in w stay within the m value.
	 */
	public static String getSoundUrl(String w) {
		StringBuilder url = new StringBuilder
				("http://sound-server.example/voapod/rest/WTSoundPro.php?m=");
		url.append(Uri.encode(w));
		url.append("&p=");
		url.append("YOUR_SOUND_API_KEY");
		return url.toString();
	}
}

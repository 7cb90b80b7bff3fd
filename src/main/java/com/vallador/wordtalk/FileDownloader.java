/*
 * Downloads one MP3 per word into Main2.NO_MEDIA_PATH on a background thread and reports progress
 * through onDownloadListener. start walks plain strings and never overwrites an existing file;
 * startB walks WordInfo entries, may re-fetch existing files when isNewDown is set, and stops
 * after enabledCnt successful downloads. Both loops check the cancel flag before each word and
 * pass the transfer to execDownload, which returns one of the DOWN_ codes. Listener callbacks run
 * on the worker thread, not on the caller's thread.
 */
package com.vallador.wordtalk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FileDownloader {
	private String TAG = "FileDownloader";

	/**
	 * Results of execDownload; startB passes them to onDownload as the state, using DOWN_SKIP for
	 * a file left untouched.
	 */
	public static final int DOWN_SUCCESS = 0;
	public static final int DOWN_FAILE = 1;
	public static final int DOWN_SKIP = 2;
	/**
	 * Read at the top of each loop pass, so a cancel takes effect before the next word rather than
	 * during a transfer in progress.
	 */
	private boolean isCancelDownload = false;

	private onDownloadListener downloadListener;
	/**
	 * Must be set before start or startB, because both call the listener without a null check.
	 */
	public void setOnDownloadListener(onDownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public void setCancelDownload(boolean isCancelDownload) {
		this.isCancelDownload = isCancelDownload;
	}

	public void start(final ArrayList<String> fileList) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// i is advanced once per word when reporting progress
				for(int i = 0; i < fileList.size(); ) {
					if(isCancelDownload) {
						break;
					}

					String word = fileList.get(i).toLowerCase();
					String fromurl = "http://www.gstatic.com/dictionary/static/sounds/de/0/" + word + ".mp3";
					String tourl = Main2.NO_MEDIA_PATH + "/" + word + ".mp3";

					File file = new File(tourl);

					// The first argument is evaluated with the old i before ++i runs, so for the
					// first word onDownload gets (word 0, 1, size): here the index is 1-based and
					// the third argument is the total.
					downloadListener.onDownload(fileList.get(i), ++i, fileList.size());

					String word_enc = "";
					try {
						word_enc = URLEncoder.encode(word, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					String gTTS_url = "http://translate.google.com/translate_tts?ie=UTF-8&q=" + word_enc + "&tl=en&prev=input";

					// An existing file is never replaced here; only missing ones are fetched.
					if (!file.exists()) {
						execDownload(gTTS_url, tourl);
					}
				}
			}
		}).start();
	}



	public void startB(final ArrayList<WordInfo> wordList, final boolean isNewDown, final int enabledCnt) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reports the full list size, even though enabledCnt may end the loop earlier.
				downloadListener.onDownloadStart(wordList.size());

				// Counts only DOWN_SUCCESS results and is reported by onDownloadEnd on each of the
				// three exit paths.
				int cnt = 0;
				for(int i = 0; i < wordList.size(); i++) {
					WordInfo winf = wordList.get(i);


					if(isCancelDownload) {
						downloadListener.onDownloadEnd(cnt);
						return;
					}

					// The check runs before the next download, so at most enabledCnt successful
					// downloads happen before stopping.
					if(cnt >= enabledCnt) {
						downloadListener.onDownloadEnd(cnt);
						return;
					}

					String word = winf.word.toLowerCase();
					String tourl = Main2.NO_MEDIA_PATH + "/" + word + ".mp3";
					File file = new File(tourl);

					String word_enc = null;
					try {
						word_enc = URLEncoder.encode(word, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					String soundUrl = "http://sound-host.example/voapod/rest/WTSoundPro.php?m=" + word_enc + "&p=YOUR_API_KEY";

					int handled = 0;
					// isNewDown always downloads and overwrites. Otherwise files already on disk
					// count as DOWN_SKIP and do not raise cnt: with enabledCnt 2 and five words
					// where the first two exist, words three and four are fetched and the loop
					// stops at word five.
					if(isNewDown) {
						handled = execDownload(soundUrl, tourl);
					} else {
						if (!file.exists()) {
							handled = execDownload(soundUrl, tourl);
						} else {
							handled = DOWN_SKIP;
						}
					}

					if(handled == DOWN_SUCCESS)
						cnt++;

					Log.d(TAG, "startB word / state " + handled + "/" + word);
					// Unlike start, this passes the lowercased word, a 0-based index and a DOWN_
					// code as the third argument.
					downloadListener.onDownload(word, i, handled);
				}

				downloadListener.onDownloadEnd(cnt);
			}
		}).start();
	}

	/**
	 * Copies the response body of url into tourl. Returns DOWN_SUCCESS only after the whole
	 * stream has been written; any listed exception returns DOWN_FAILE and removes the partly
	 * written file, so a later run fetches it again.
	 */
	private int execDownload(String url, String tourl) {
		FileOutputStream fos = null;
		try {
			//URL
			URL u = new URL(url);

			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.connect();

			//InputStream
			InputStream is = c.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			//OutputStream
			fos = new FileOutputStream(tourl);

			byte[] buffer = new byte[2048];
			int read;

			while (true) {
				read = bis.read(buffer);

				if (read == -1)
					break;
				fos.write(buffer, 0, read);
			}

			fos.flush();

			fos.close();
			bis.close();

			return DOWN_SUCCESS;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// fos is non-null only once the output file was opened, so only a file this call began
		// writing is deleted.
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new File(tourl).delete();
		}

		return DOWN_FAILE;
	}

	public interface onDownloadListener{
		void onDownloadStart(int total);
		void onDownloadEnd(int success);
		void onDownload(String filename, int index, int state);
	}
}

/*
 * Fetches a word's pronunciation by downloading a dictionary web page and cutting the
 * pronunciation text out of its HTML. queryOX pairs with parseOX for one dictionary site, and
 * query pairs with parse for another. Both call queryRESTurl, which reads the whole response body
 * through convertStreamToString. Every failure, whether network, missing marker or bad index, ends
 * in a null return rather than an exception.
 */
package com.vallador.wordtalk.dic;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhoneticHelper {
	
	final static String TAG = "PhoneticHelper";

	/**
	 * Trims the word and joins multiword entries with '+' for the URL path, so "look up" becomes
	 * "look+up". A null result from the download or parse is passed straight back.
	 */
	public String queryOX(String strWord) {
		String temp = strWord.trim().replaceAll(" ", "+");
		String strHtml = queryRESTurl("http://www.oxforddictionaries.com/definition/english/" + temp);
		if (strHtml == null || TextUtils.isEmpty(strHtml)) {
			return null;
		}

		return parseOX(strHtml);
	}

	private String parseOX(String strHtml) {
		try {
			String tag1 = "class=\"headpron\"";
			// If the header pronunciation marker is absent, there is nothing to parse and the
			// method returns null.
			int indexStart = strHtml.indexOf(tag1);
			if(indexStart == -1){
				return null;
			}
			// Cuts the HTML down to the marker through the next div, so that later searches cannot
			// reach text further down the page. If no div follows, substring throws, the catch
			// logs it and the method returns null.
			int indexEnd = strHtml.indexOf("<div", indexStart);
			strHtml = strHtml.substring(indexStart,indexEnd);
			// the pronunciation follows the first link and sits between slashes
			int indexLink = strHtml.indexOf("</a>", 17);
			if(indexLink == -1){
				return null;
			}
			int indexSlash = strHtml.indexOf("/", indexLink + 4);
			if(indexSlash == -1){
				return null;
			}
			strHtml = strHtml.substring(indexSlash + 1, strHtml.length());
			// The test is > 0, not >= 0, so a slash in the first position leaves the text
			// untouched; "wɜːd/ <span>" becomes "wɜːd".
			if(strHtml.indexOf("/") > 0){
				strHtml = strHtml.substring(0, strHtml.indexOf("/"));
			}
			return strHtml.trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike queryOX, the word is not trimmed, and spaces become '_' instead of '+'.
	 */
	public String query(String strWord) {
		String strHtml = queryRESTurl("http://ko.m.wiktionary.org/wiki/" + strWord.replaceAll(" ", "_"));
		if (strHtml == null || TextUtils.isEmpty(strHtml)) {
			return null;
		}

		return parse(strHtml);
	}

	private String parse(String strHtml) {
		try {
			String tag1 = "<span class=\"IPA\">";
			String tag2 = "</span>";
			int indexStart = strHtml.indexOf(tag1);
			if(indexStart == -1){
				return null;
			}
			int indexEnd = strHtml.indexOf(tag2, indexStart);
			strHtml = strHtml.substring(indexStart,indexEnd);
			// Searching from offset 19 passes over the 18-character IPA span tag, so the first '>'
			// found closes the tag that comes after it. The result is the text from there up to
			// the first "</a>".
			strHtml = strHtml.substring(strHtml.indexOf(">", 19)+1, strHtml.indexOf("</a>"));
			return strHtml;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String queryRESTurl(String url) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());

			urlConnection.connect();

			// The stream is closed in convertStreamToString's finally block and again here.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String html = convertStreamToString(in);
			in.close();

			return html;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Appends "\n" after every line readLine returns, so the original line endings become plain
	 * newlines and the result always ends with one. A read error keeps what was read so far.
	 */
	private static String convertStreamToString(InputStream in) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}

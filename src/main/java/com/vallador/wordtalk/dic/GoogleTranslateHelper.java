/*
 * Looks up a word's meaning through a JSON dictionary endpoint and packs it into a Word. query
 * builds the URL with getRequestUrl, fetches the body with queryRESTurl and hands it to parse.
 * parse joins the word class and meaning of every entry in the response's data array and takes the
 * pronunciation from the first entry. query then sets the word to the input, sets firstMean to
 * null and empties a bare dash pronunciation. With target language ko, "korea" in any letter case
 * is answered without a request. parse2 and parseOld read two other response layouts, one by
 * string positions and one by sentences and dict arrays.
 */
package com.vallador.wordtalk.dic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTranslateHelper{
	

	/**
	 * Only mTargetLang is consulted, by the korea shortcut in query; neither language is part of
	 * the request URL.
	 */
	String mSourceLang = "en";
	String mTargetLang = "ko";
	/**
	 * When set, parseOld returns the sentence translation if the dict array yields nothing.
	 */
	private boolean UseTranslateData = false;
	String TAG  = "GoogleTranslateHelper";
	

	public GoogleTranslateHelper(Context context) {
	}
	

	
	/**
	 * 사전 서버에서 단어의 뜻을 가져옵니다. 
	 * @param para 어떤 문장을 해석할지... 
	 * @return 단어의 뜻과 발음 기호, 찾지 못하면 null
	 */
	public Word query(String para) {
		 
		Word w = new Word();
		 
		// "korea"는 서버 조회 없이 바로 뜻을 넣음.
		if(mTargetLang.equals("ko") && para.toLowerCase().equals("korea")){
			w.word = para;
	        w.firstMean = null;
	        w.mean = "한국";
		} else{
			String requestUrl = getRequestUrl(para);
			String dicData = queryRESTurl(requestUrl);
			// parse yields null for an empty data array or on any parsing exception, and query
			// then returns null.
			w = parse(dicData);
			if(w != null){
				w.word = para;
		        w.firstMean = null;
		        // A meaning identical to the input adds nothing, so it is set to null, e.g. input
		        // "OK" answered with "OK".
		        w.mean = para.equals(w.mean) ? null : w.mean;
		        
		        //"-" 이런게 붙어 있어서
		        if(w.phonetic != null && (w.phonetic.equals("-") || w.phonetic.equals("-'")))
		        	w.phonetic = "";
			}
		}
        
		return w;
	}


	

	/**
	 * True when the text contains any character besides ASCII letters, space, comma, apostrophe,
	 * period or hyphen. "don't" gives false and "사과" gives true. An empty string also gives true,
	 * because the pattern needs at least one character.
	 */
	private boolean isKorea(String para) {
		Pattern p = Pattern.compile("^[A-Za-z ,'.-]+$");
		
		return !p.matcher(para).matches();
	}

	private String getRequestUrl(String keyword) {
		try {
			// The keyword is UTF-8 URL-encoded, so spaces become '+'; if encoding fails the URL
			// ends with an empty k value.
			return "http://dictionary.example/rest/DIC/dicSearch.php?k="+URLEncoder.encode(keyword,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "http://dictionary.example/rest/DIC/dicSearch.php?k=";
	}

	
	
	/**
	 * The first entry seeds the text with its word class, a newline and its mean2, and supplies
	 * the phonetic. Each later entry adds a blank line, its class, a newline and its mean2. For
	 * example, entries noun/사과 and verb/x give noun, 사과, blank line, verb, x on separate lines.
	 */
	private Word parse(String dicData) {

		try { 
			
			JSONObject jobject = new JSONObject(dicData);
			JSONArray jsonArray = null;
			
			String wordClass = null;
			String pronounce = "";
			String rawMean = null;
			
			jsonArray = jobject.getJSONArray("data");
			
			int count = jsonArray.length();
			if (count > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					if(i == 0){
						wordClass = jsonObject.getString("word_class");
						rawMean = jsonObject.getString("mean2");
						rawMean = (wordClass+'\n'+rawMean);
						pronounce = jsonObject.getString("phonetic");
					}else{
						wordClass = jsonObject.getString("word_class");
						rawMean = (rawMean + "\n\n"+wordClass+'\n'+jsonObject.getString("mean2"));
					}
										
				}
				
				return new Word("",rawMean,pronounce,"");
			}else{
				return null;
			}
		} catch (JSONException ex){
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Cuts fields out of a nested-array text by position. The segment between the first "],[" and
	 * "]],[[" must not contain "null". Success means "[[" plus a quote follows the first "]],".
	 * Without success, the text from index 4 to the next quote is returned. With success, the list
	 * after "]],[[" runs to the next "],[" and is kept from its first ",[" on. Its quoted items
	 * are then joined as a comma list, e.g. "noun",["apple","fruit" becomes apple, fruit.
	 */
	private String parse2(String dicData) {
		
		if (TextUtils.isEmpty(dicData))
			return null;
		
		Log.d(TAG, "dic data :  "+dicData);
		
		int firstPos = dicData.indexOf("],[");
		int secontPos = dicData.indexOf("]],[[");
		if(secontPos == -1) return null;
		String data = dicData.substring(3 + firstPos,secontPos);
		
		if(data == null || data.indexOf("null") != -1){
			Log.d(TAG, "단어가 없음.");
			return null ;
		}

		String v = "";
		boolean isSuccess = false;
		int vIndex = dicData.indexOf("]],");
		if(vIndex != -1){
			v = dicData.substring(3+vIndex,6+vIndex);
			Log.d(TAG, "v : "+v);
			if("[[\"".equals(v))
				isSuccess = true;
		}
		
		{
			int index = dicData.indexOf("\"", 4);
			String word = dicData.substring(4,index);
			
			if(!isSuccess)
				return word;
			else { 
				
				Log.d(TAG, "isSuccess : "+isSuccess);
				
				int pron_strPos = dicData.indexOf("]],[[")+5;
				int pron_endPos = dicData.indexOf("],[",pron_strPos);
				String t = dicData.substring(pron_strPos,pron_endPos);
				t = t.substring(2 + t.indexOf(",["));
								
				t = t.replaceAll("\",\"", ", ");
				t = t.replaceAll("\"", "");
				
				return t; 
			}
		}
	}
	

	/**
	 * Keeps only the last sentence's trans. Each dict entry becomes its pos in brackets, then its
	 * terms with quotes and brackets stripped, then a blank line; e.g. noun with ["apple","fruit"]
	 * gives [noun] apple,fruit. A missing key throws into the catch, which keeps whatever text was
	 * built so far.
	 */
	private String parseOld(String dicData) {

		String trans = "";
		String dict = "";

		try {

			JSONObject jobject = new JSONObject(dicData);
			JSONArray jsonArray = null;

			jsonArray = jobject.getJSONArray("sentences");
			int count = jsonArray.length();
			if (count > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					trans = jsonObject.getString("trans");
				}
			}

			jsonArray = jobject.getJSONArray("dict");
			count = jsonArray.length();
			if (count > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// The array is not kept, but getJSONArray throws when entry is missing, which
					// ends the loop through the catch.
					jsonObject.getJSONArray("entry");

					String pos = jsonObject.getString("pos");
					String terms = jsonObject.getString("terms");
					terms = terms.replaceAll("\"", "");
					terms = terms.replaceAll("\\[", "");
					terms = terms.replaceAll("\\]", "");

					dict += (pos != null ? "[" + pos + "] " : "") + terms
							+ "\n\n";

				}
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (dict.equals("") && UseTranslateData)
			dict = trans;

		return dict;
	}

	/**
	 * Same fetch as in the other dictionary class: the whole body is read as UTF-8, and any
	 * exception returns null.
	 */
	private String queryRESTurl(String url) {

		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.connect();

			InputStream is = new BufferedInputStream(conn.getInputStream());
			String content = convertStreamToString(is);
			is.close();

			return content;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
	
	
	public String getmSourceLang() {
		return mSourceLang;
	}


	public void setmSourceLang(String mSourceLang) {
		this.mSourceLang = mSourceLang;
	}


	public String getTargetLang() {
		return mTargetLang;
	}


	public void setTargetLang(String mTargetLang) {
		this.mTargetLang = mTargetLang;
	}


	public boolean isUseTranslateData() {
		return UseTranslateData;
	}


	public void setUseTranslateData(boolean useTranslateData) {
		UseTranslateData = useTranslateData;
	}


}

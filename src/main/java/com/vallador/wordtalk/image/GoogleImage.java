/*
 * Runs an image search for a keyword string and turns the JSON reply into a list of ImageInfo
 * records. Both get and getOld URL-encode the keywords and put the page offset into the request.
 * They fetch the whole body as one string through queryRESTurl and pass it to the parser for that
 * reply's layout. Failures while fetching or parsing are printed and swallowed, so callers receive
 * a list, possibly empty, rather than an exception.
 */
package com.vallador.wordtalk.image;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImage {
	
	private final String TAG = "GoogleImage";
	private final int RESULT_LENGTH = 100;
	/**
	 * Charset name used by convertStreamToString when decoding a stream.
	 */
	private static final String encode = "UTF-8";
	
	
	public GoogleImage(){
		
	}
	
	/**
	 * pageOffset goes unchanged into the start parameter. Any exception from parsing, including
	 * one caused by a null body from a failed fetch, leaves result as the empty list built above.
	 */
	public ArrayList<ImageInfo> get(String keywords,int pageOffset){
		String json;
		String encodedKeywords = Uri.encode(keywords);
		ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		
		json = queryRESTurl("https://www.googleapis.com/customsearch/v1?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&q="
								+ encodedKeywords + "&searchType=image&safe=high&start="+pageOffset);
		
		  try {
			  result = parserJSONSearchResult(json);
		  } catch (IOException e) {
		          e.printStackTrace();
		  } catch (Exception e) {
		          e.printStackTrace();
		  }
		  
		 return result;
	}
	
	/**
	 * Same flow as get, but it targets another endpoint with eight results per page and a
	 * different safe-search value. The reply is read by parserJSONSearchResultOld.
	 */
	public ArrayList<ImageInfo> getOld(String keywords,int pageOffset){
		String json;
		String encodedKeywords = Uri.encode(keywords);
		ArrayList<ImageInfo> result = new ArrayList<ImageInfo>();
		
		json = queryRESTurl("https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q="
								+ encodedKeywords + "&userip=203.0.113.1&rsz=8&safe=active&start="+pageOffset);
		
		  try {
			  result = parserJSONSearchResultOld(json);
		  } catch (IOException e) {
		          e.printStackTrace();
		  } catch (Exception e) {
		          e.printStackTrace();
		  }
		  
		 return result;
	}	
	
	/**
	 * Lines are joined with no separator, so newlines in the body are dropped. The method returns
	 * null on a malformed URL or any I/O failure.
	 */
	public String queryRESTurl(String url) {
		try {
			URL theurl = new URL(url);
			URLConnection urlc = theurl.openConnection();
			urlc.addRequestProperty("Referer", "http://app.example");
			
			StringBuilder builder = new StringBuilder();
			BufferedReader buffereader = new BufferedReader(
					new InputStreamReader(urlc.getInputStream()));
			String line;
			while ((line = buffereader.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	private ArrayList<ImageInfo> parserJSONSearchResult(String aResponse) 
			  throws IOException, Exception {
		ArrayList<ImageInfo> listImages = new ArrayList<ImageInfo>();
		// These locals are overwritten for each item. ImageInfo is built only after all five reads
		// succeed, so a skipped item never adds values from an earlier one.
		String link="",PreviewURL ="",Title="";
		int width = 0,height =0;
		JSONObject json;
		try {
		    json = new JSONObject(aResponse);
		    
		    // A reply without an items array throws here. That becomes an IOException, and the
		    // whole page yields nothing.
		    JSONArray array = json.getJSONArray("items");

		    for (int i = 0; i < array.length(); i++) {
		      JSONObject obj = array.getJSONObject(i);
		     
		      // items missing any image field are skipped
		      try{
			      JSONObject jsonURL = obj.getJSONObject("image");
			      
			      PreviewURL = jsonURL.getString("thumbnailLink");
			      width = jsonURL.getInt("thumbnailWidth");
			      height = jsonURL.getInt("thumbnailHeight");
			      
			      link = obj.get("link").toString();
			      Title = obj.get("title").toString();
			      
			      listImages.add(new ImageInfo(link,PreviewURL,Title,width,height));
			  } catch (JSONException e) {
			  }
		      
		    }  	    
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		    throw new IOException("JSON ERROR: " + e.getMessage());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			throw new Exception("Exception: " + e.getMessage());
		}
		
		return listImages;
	} 
	
	//*** OLD Google Image Search ****//
	
	private ArrayList<ImageInfo> parserJSONSearchResultOld(String aResponse) 
			  throws IOException, Exception {
		// Only one try covers the whole loop here. One entry missing url, tbUrl,
		// titleNoFormatting, width or height aborts the parse and discards the entries already
		// read.
		ArrayList<ImageInfo> listImages = new ArrayList<ImageInfo>();
		String link="",PreviewURL ="",Title="";
		int width =0,height=0;
		JSONObject json;
		try {
		    json = new JSONObject(aResponse);
		
		    // The results sit under responseData. If that key is absent or not an object,
		    // getJSONObject throws.
		    JSONObject jsonUrl = json.getJSONObject("responseData");
		    
		    
		    JSONArray array = jsonUrl.getJSONArray("results");

		    for (int i = 0; i < array.length(); i++) {
		      JSONObject obj = array.getJSONObject(i);
		      link = obj.getString("url");
		      PreviewURL = obj.getString("tbUrl");
		      Title = obj.getString("titleNoFormatting");
		      width = obj.getInt("width");
		      height = obj.getInt("height");
		      
		      listImages.add(new ImageInfo(link,PreviewURL,Title,width,height));
		      
		    }  
		    	    
		} catch (JSONException e) {
		    throw new IOException("JSON ERROR: " + e.getMessage());
		} catch (Exception e) {
			throw new Exception("Exception: " + e.getMessage());
		}
		  
		
		return listImages;
	}
	
	
	/**
	 * Every line gets a trailing newline, including the last one. The stream is closed in finally,
	 * whether or not reading fails.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is,encode));
		} catch (UnsupportedEncodingException e3) {
			e3.printStackTrace();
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

	/**
	 * Returns null for null or blank input. Each pass takes the text from the first '<' to the
	 * first '>' and removes every occurrence of it. Example: "a<b>c</b>" becomes "ac</b>", then
	 * "ac". After that, &nbsp; and the escaped bold tags become spaces.
	 */
	private String ripHtmlTag(String line) {

		if (line == null || line.trim().equals(""))
			return null;

		int left = 0, right = 0;
		boolean check = true;

		while (check) {
			left = line.indexOf("<");
			right = line.indexOf(">");

			if (left < 0 || right < 0)
				break;

			line = line.replace(line.substring(left, right + 1).trim(), "");
		}

		line = line.replaceAll("&nbsp;", " ");
		line = line.replaceAll("&lt;b&gt;", " ");
		line = line.replaceAll("&lt;/b&gt;", " ");

		return line;
	}	
	
}

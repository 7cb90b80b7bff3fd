/*
 * Scrapes an English dictionary search page over HTTP and turns it into a Word. getSimpleDicData
 * fetches the page with queryRESTurl and keeps only the first article element. From it, fixed
 * markup markers pick out a main meaning block, a bracketed pronunciation, and, when the main
 * meaning is empty, a fallback meaning joined from successive description blocks. Each piece
 * passes through ripHtmlTag, which strips tags and turns some block tags into line breaks. A
 * missing page, the marker string, a missing article or any parsing exception yields null, and the
 * fetch blocks the calling thread.
 */
package com.vallador.wordtalk.dic;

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

public class DaumEnDic {
	final String TAG = "DaumEnDic";
	boolean isExample = true;
	static String encode = "UTF-8";

	
	/**
	 * Daum 사전  크롤링 합니다. 
	 * @param keyword 사전에 등록할 단어
	 * @return Word 사전에서 얻은 단어의 뜻, 발음 기호등
	 */
	public Word getSimpleDicData(String keyword){
		Log.d(TAG, "start getSimpleDicData : "+keyword);
		// The encoder turns each space into '+', so a phrase stays a phrase in the query.
		keyword = URLEncoder.encode(keyword);
		String url = "http://engdic.daum.net/dicen/search.do?type=dicen&q="+keyword;
		String data = queryRESTurl(url);
		
		String mean = "";
		String phonetic = "";
		String fallbackMean = "";
		
		//알 수 없는 단어
		if(data == null || data == "" ) return null;
		
		// A page containing this marker string is treated as having no entry.
		if(data.indexOf("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd") != -1)
			return null;
		
		try{
		
			//데이터가 있는 위치로 이동
			int articleStartPos = data.indexOf("<article>");
			int articleEndPos = data.indexOf("</article>", articleStartPos);
			
			if(articleStartPos != -1  ){
	
				// Skips the 9 characters of "<article>" and keeps the 10 of "</article>", e.g.
				// start 100 and end 500 give substring(109, 510). A missing closing tag makes the
				// end index -1, the call throws, and the catch below returns null.
				data = data.substring(articleStartPos + 9,articleEndPos + 10);
				
				//글자와 뜻들
				int wrapMeanPos = data.indexOf("<div class=\"wrap_meaning\">");
				int wrapMeanEndPos = data.indexOf("</div>", wrapMeanPos);
				
				if(wrapMeanPos != -1 ){ 
					// The main meaning is the text from the wrap_meaning div up to the first
					// closing div after it.
					mean = ripHtmlTag(data.substring(wrapMeanPos, wrapMeanEndPos));
				}
			
					//발음기호 들어있는 태그 찾기 
					int pronounceTagPos = data.indexOf("<span class=\"pronounce androidpron\">",data.indexOf("id=\"daumBody\"") + 9);
					
					//발음기호 위치
					int bracketStartPos = data.indexOf("[",pronounceTagPos + 1);
					int bracketEndPos = data.indexOf("]",bracketStartPos);
					
					if(bracketStartPos != -1 ){ 
						phonetic = ripHtmlTag(data.trim().substring(bracketStartPos -1,bracketEndPos -2));
					}
					
					if(mean.equals("")){ //예비 MEAN 가져오기 위함.
						
						int divMeanPos = data.indexOf("<div class=\"mean_pos\">");
						// Fallback text runs to the article's closing tag, or to the dic_topBody
						// marker when that tag does not follow the block.
						int divMeanEndPos = data.indexOf("</article>", divMeanPos);
						
						if(divMeanEndPos == -1){
							divMeanEndPos = data.indexOf("//dic_topBody", divMeanPos);
						}
						
						if(divMeanPos != -1 && divMeanEndPos > divMeanPos){ 
							String exData = data.substring(divMeanPos, divMeanEndPos + 10);
							
							int divMeanPosTmp = 0;
							int divMeanEndPosTmp = 0;
							// Each pass takes the next wrap_desc block up to the first end marker
							// found, tried in this order: idiom section, similar section, then
							// example block. The next search starts 24 characters past that end,
							// and the loop stops when either the block or an end marker is not
							// found. Every block's stripped text is appended to fallbackMean.
							while(true){
							
								int wrapMeanDivPos = exData.indexOf("<div class=\"wrap_desc\">",divMeanPosTmp);
								divMeanEndPosTmp = exData.indexOf("<div class=\"section_idiom\">",wrapMeanDivPos + 24);
								if(divMeanEndPosTmp == -1)
									divMeanEndPosTmp =exData.indexOf("<section id=\"similar\">",wrapMeanDivPos + 24);
								
								if(divMeanEndPosTmp == -1)
									divMeanEndPosTmp =exData.indexOf("<div class=\"mean_basic mean_exam\">",wrapMeanDivPos + 24);
								
								if(wrapMeanDivPos == -1 || divMeanEndPosTmp == -1) break;
								
								String meaning = exData.substring(wrapMeanDivPos,divMeanEndPosTmp);
								divMeanPosTmp = divMeanEndPosTmp + 24;
								meaning = ripHtmlTag(meaning);				
								fallbackMean = fallbackMean + meaning;
							}
						}else{
							return null; //영어 사전에서 미정의된 단어임.
						}
					}
					
				// ripHtmlTag returns null for blank input, so this keeps phonetic non-null.
				if(phonetic == null){
					phonetic = "";
				}
					
				Word w = new Word(); 
				// keyword was URL-encoded above, so a phrase is stored in encoded form, e.g. "look
				// up" becomes "look+up".
				w.word = keyword;
				w.firstMean = mean;
				w.mean = fallbackMean.trim();
				w.phonetic = phonetic;

				return w;
			}
			
		} catch(Exception ex){
		    ex.printStackTrace();
		}
		return null;
	}
    
    /**
     * Reads the whole response body as UTF-8 text; any exception, including an HTTP error status
     * raised by getInputStream, returns null.
     */
    public String queryRESTurl(String url) {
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
        }  catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }

    
    /**
     * Appends a newline after every line read, so CR/LF endings come out as single newlines and
     * non-empty output ends with one.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, encode));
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
    
	/**
	 * Tabs and newlines go first so only the replacements below create line breaks. Closing p and
	 * h4 tags become one break; item, tit_pos and txt openings become two; trans and idiom_num
	 * tags become one; all other tags vanish. The loop takes the first '<' and first '>' and
	 * replaces every identical copy of that tag until no '<' or no '>' remains. For example, an h4
	 * tit_pos heading around "noun" becomes two breaks, "noun", one break. Null or blank input
	 * returns null.
	 */
	private String ripHtmlTag(String htmlTag){
		
		if(htmlTag == null || htmlTag.trim().equals("") ) return null;
		
		htmlTag = htmlTag.replaceAll("	", "");
		htmlTag = htmlTag.replaceAll("\n", "");
		htmlTag = htmlTag.replaceAll("</p>", "\n");
		htmlTag = htmlTag.replaceAll("</h4>", "\n");
		
		for(;;){
			int startPos= htmlTag.indexOf("<"); 
			int endPos = htmlTag.indexOf(">");
			if(startPos >= 0 && endPos >= 0 ){
				String tag = htmlTag.substring(startPos,endPos + 1).trim();
				
				if(tag.equals("<div class=\"item\">")){
					htmlTag = htmlTag.replace(tag, "\n\n");
				} else if(tag.equals("<h4 class=\"tit_pos\">")){
					htmlTag = htmlTag.replace(tag, "\n\n");
				} else if(tag.equals("<div class=\"txt\">")){
					htmlTag = htmlTag.replace(tag, "\n\n");
				} else if(tag.equals("<div class=\"trans\">")){
					htmlTag = htmlTag.replace(tag, "\n");
				} else if(tag.indexOf("idiom_num") > -1){
					htmlTag = htmlTag.replace(tag, "\n");	
				} else
					htmlTag = htmlTag.replace(tag, "");
				continue;
			}
			break;
		}
		
		// Turns non-breaking space entities into spaces and drops a fixed marker string.
		htmlTag = htmlTag.replaceAll("&nbsp;", " ");
		htmlTag = htmlTag.replaceAll("\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd", "");
		
		return htmlTag;
	}
	
	public boolean isExample() {
		return isExample;
	}
	
	
	public void setExample(boolean isExample) {
		this.isExample = isExample;
	}
	
}

/*
 * Downloads pronunciation mp3 files for a list of words on a new background thread, one word at a
 * time, into Main2.NO_MEDIA_PATH, with each file named after the lowercased word. start takes
 * plain words, and startA takes WordInfo entries and can also fetch a Korean spoken meaning saved
 * under the entry's id. Both call the listener before each item and stop before the next item once
 * setCancelDownload(true) is set. setOnDownloadListener must be called first, since every item
 * calls the listener. execDownload does the blocking HTTP GET for each file.
 */
package com.vallador.wordtalk.common;

import android.content.Context;

import com.vallador.wordtalk.Main2;
import com.vallador.wordtalk.WordInfo;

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
    private Context context;
    private String FILE_URL;
    private boolean isCancelDownload = false;
    /**
     * Called on the worker thread, not the UI thread, with a 1-based index.
     */
    private onDownloadListener downloadListener;

    public void setOnDownloadListener(onDownloadListener listener){
        downloadListener = listener;
    }

    public interface onDownloadListener{
        void onDownload(String word, int index, int total);
    }

    public void setCancelDownload(boolean isCancel){
        isCancelDownload = isCancel;
    }

    public void start(final ArrayList<String> fileList){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked only before each item starts, so a download already
                // running always finishes.
                for(int i = 0 ; i < fileList.size(); i++){

                    if(isCancelDownload){
                        break;
                    }else{
                        String fileName = fileList.get(i).toLowerCase();
                        String FILE_URL = "http://www.gstatic.com/dictionary/static/sounds/de/0/" + fileName + ".mp3";
                        String savePath = Main2.NO_MEDIA_PATH + "/" + fileName +".mp3";

                        File fp = new File(savePath);
                        // Reports the word in its original case, while the saved file uses the
                        // lowercased name.
                        downloadListener.onDownload(fileList.get(i),i+1,fileList.size());
                        String encodeKey="";
                        try {
                            encodeKey = URLEncoder.encode(fileName, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The URL built above always begins with this prefix, so every file in
                        // start comes from the translate_tts address; for example "ice cream" is
                        // sent as q=ice+cream.
                        if(FILE_URL.startsWith("http://www.gstatic")) FILE_URL = "http://translate.google.com/translate_tts?ie=UTF-8&q=" + encodeKey + "&tl=en&prev=input";
                        // An existing file is skipped, so a rerun continues where an earlier run
                        // stopped.
                        if(fp.exists() == false){
                            execDownload(FILE_URL,savePath);
                        }

                    }
                }
            }
        });
        thread.start();
    }

    public void startA(final ArrayList<WordInfo> wordList, final String soundType, final boolean isMeanDown, final boolean isNewDown){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0 ; i < wordList.size(); i++){
                    WordInfo info = wordList.get(i);

                    if(isCancelDownload){
                        break;
                    }else{
                        String id = info._id;
                        String word = info.word.toLowerCase();
                        // Each digit becomes ", " so numbered senses are read as a list; for
                        // example "1x2y" becomes ", x, y".
                        String mean = info.mean.replaceAll("[0-9]",", ");
                        downloadListener.onDownload(word,i+1, wordList.size());
                        String FILE_URL = "http://www.gstatic.com/dictionary/static/sounds/de/0/" + word + ".mp3";
                        String savePath = Main2.NO_MEDIA_PATH + "/" + word +".mp3";

                        File fp = new File(savePath);

                        String encodeKey="";
                        try {
                            encodeKey = URLEncoder.encode(word, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The dictionary URL is kept only for single words when soundType is not
                        // "sound01"; "ice cream" has a space at index 3 after trimming, so it goes
                        // to translate_tts.
                        if(soundType.equals("sound01") || word.trim().indexOf(" ") > 0){
                            FILE_URL = "http://translate.google.com/translate_tts?ie=UTF-8&q=" + encodeKey + "&tl=en&prev=input";
                        }

                        // isNewDown overwrites even an existing file; otherwise existing files are
                        // skipped as in start.
                        if(isNewDown) { //최신 버전으로 재 다운로드
                            execDownload(FILE_URL, savePath);
                        }else{
                            if(fp.exists() == false) {
                                execDownload(FILE_URL, savePath);
                            }
                        }

                        //뜻
                        String meanSavePath = Main2.NO_MEDIA_PATH + "/" + id +".mp3";
                        // encodeKey is reused here, now holding the encoded meaning instead of the
                        // word.
                        try {
                            encodeKey = URLEncoder.encode(mean, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String meanFile_url = "http://translate.google.com/translate_tts?ie=UTF-8&q=" + encodeKey + "&tl=ko";
                        // The meaning has no existence check, so it is downloaded again on every
                        // run while isMeanDown is true.
                        if(isMeanDown) {
                            execDownload(meanFile_url, meanSavePath);
                        }
                    }

                }
            }
        });
        thread.start();

    }

    /**
     * Blocks until the whole body is written, so it runs only on the worker threads above; any
     * failure is printed and not reported to the caller.
     */
    private void execDownload(String FILE_URL,String savePath){
        boolean isDownload = false;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;

        try{
            //서버와 접속하는 클라이언트 객체 생성
            URL url = new URL(FILE_URL);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.connect();

            //inputStream 값 가져오기
            InputStream is = conn.getInputStream();
            in = new BufferedInputStream(is);
            out = new FileOutputStream(savePath);

            // Copies the body in chunks of up to 2048 bytes until read returns -1 at the end of
            // the stream.
            byte[] buf = new byte[2048];

            while(true) {
                int act = in.read(buf);
                if(act == -1) {
                    break;
                }
                out.write(buf, 0, act);
            }

            out.flush();
            out.close();
            in.close();
            // Set only after both streams have closed without error, so a failure at any earlier
            // step triggers the cleanup below.
            isDownload = true;
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        catch(ProtocolException e){
            e.printStackTrace();
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Closes what the failed download left open. Only a file this call opened is deleted, so a
        // failure before that keeps an earlier download.
        if(isDownload == false){
            try {
                if(out != null) out.close();
                if(in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(conn != null) conn.disconnect();
            File fp = new File(savePath);
            if(out != null && fp.exists()) fp.delete();
        }
    }

}

/*
 * Serves the word-study screens in several ways: it keeps the app preference file and its editor
 * in static fields, and moves words into special wordbooks through DBMaster while writing study
 * history. It also wraps small platform tasks such as toasts, dictionary lookups, network checks,
 * service and package checks, and sharing dialogs. Each constructor sets the static myPref, editor
 * and the two special wordbook names from resources, so static users of those fields rely on a
 * MyHelper having been built first. Methods that touch the database call dbhelper.open()
 * themselves, and only some of them close it again.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallador.wordtalk.common.KakaoLinkHelper;
import com.vallador.wordtalk.dic.Word;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyHelper {

    /**
     * These are static, so each new MyHelper replaces the preference file and editor seen by every
     * other instance and by static callers.
     */
    public static SharedPreferences myPref;
    public static SharedPreferences.Editor editor;
    public static String DIFF_WORDBOOK_NAME; // 잘 외워지지 않는 단어장
    public static String IMPO_WORDBOOK_NAME; // 중요한 단어장
    private static final String TAG = "MyHelper";
    /**
     * Always true, so wl always logs.
     */
    private final boolean isDebug = true ;

    private Context context;
    private DBMaster dbhelper;

    private SharedPreferences settingPref;

    private int[] fontSizeList = new int[] {15, 20, 30, 40, 50};
    private float[] spanFontSizeList = new float[] {0.6f, 0.8f, 1.0f, 1.5f, 1.8f};

    /**
     * colorNames and colors are parallel arrays of 22 entries each: the name at an index labels
     * the color at the same index, and getColor reads colors by that index.
     */
    public static String[] colorNames = new String[] {"Black",
            "Dark gray", "Gray", "Brown",
            "Red", "Yellow",
            "Navy", "Blue", "Sky blue",
            "Green", "Light green",
            "Purple", "Pink",
            "Orange", "White",
            "Silver(배경)", "Orange(배경)",
            "Green(배경)", "Blue(배경)", "Purple(배경)",
            "Hot Pink(배경)", "Grayblue(배경)"};

    public static int[] colors = new int[] {Color.rgb(0,	0,	0),
            Color.rgb(102,	102,	102), Color.rgb(153,	153,	153),
            Color.rgb(165,	42,	42),
            Color.rgb(255,	0,	0), Color.rgb(255,	255,	0),
            Color.rgb(0,	0,	128), Color.rgb(0,	51,	255), Color.rgb(153,	204,	255),
            Color.rgb(120,	204,	0), Color.rgb(102,	255,	51),
            Color.rgb(204,	0,	255), Color.rgb(255,	153,	255),
            Color.rgb(255,	204,	0), Color.rgb(255,	255	,255),
            Color.rgb(249,	249,	249), Color.rgb(252,	171,	144),
            Color.rgb(205,	252,	161), Color.rgb(157,	206,	254),
            Color.rgb(235,	170,	254), Color.rgb(253,	178,	216),
            Color.rgb(176,	188,	205)};

    /**
     * widgetColorNames and widgetColors are parallel arrays of 7 entries each, paired by index in
     * the same way.
     */
    public static String[] widgetColorNames = new String[] {
            "Black",
            "Pink",
            "Green",
            "Blue",
            "Purple",
            "Orange",
            "White"};

    public static int[] widgetColors = new int[] {
            Color.rgb(0, 0, 0),
            Color.rgb(255,	153,	255),
            Color.rgb(120,	204,	0),
            Color.rgb(0,	0,	128),
            Color.rgb(204,	0,	255),
            Color.rgb(252,	171,	144),
            Color.rgb(255,	255,	255)};

    public static final int DOC_TYPE_XLS = 0;
    public static final int DOC_TYPE_XLSX = 1;

    /**
     * Status codes stored with each history row by insertHistory. markComplete writes ST_COMPLETE
     * or ST_COMPLETE_CANCEL, and goOXQuize writes ST_INCORRECT_QUIZE.
     */
    public static final int ST_STUDY = 0;
    public static final int ST_COMPLETE = 1;
    public static final int ST_INCORRECT_QUIZE = 2;
    public static final int ST_COMPLETE_CANCEL = 3;

    /**
     * Selectors passed as the type argument of searchDic.
     */
    public final static int DIC_GOOGLE = 0;
    public final static int DIC_DAUM = 1;
    public final static int DIC_NAVER = 2;
    public static final String PRO_PKG_NAME = "com.vallador.wordtalk.pro";
    public static boolean isUseAd = true;

    /**
     * Leaves dbhelper null, so the methods that use the database need an instance built with the
     * two-argument constructor.
     */
    public MyHelper(Context context) {
        this.context = context;
        settingPref = PreferenceManager.getDefaultSharedPreferences(context);
        myPref = context.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);
        editor = myPref.edit();
        DIFF_WORDBOOK_NAME = context.getResources().getString(R.string.diff_wordbook);
        IMPO_WORDBOOK_NAME = context.getResources().getString(R.string.impo_wordbook);
    }

    public MyHelper(Context context, DBMaster dbhelper) {
        this.context = context;
        settingPref = PreferenceManager.getDefaultSharedPreferences(context);
        myPref = context.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);
        editor = myPref.edit();
        this.dbhelper = dbhelper;
        DIFF_WORDBOOK_NAME = context.getString(R.string.diff_wordbook);
        IMPO_WORDBOOK_NAME = context.getString(R.string.impo_wordbook);
    }


    /**
     * Writes the same pair under both the play keys and the study keys and commits synchronously.
     * Right afterwards, getLastPlayInfo returns the same value for either pair of keys.
     */
    public void setLastPlayInfo(String last_play_activity, String last_play_wordbook) {
        editor.putString("last_play_activity", last_play_activity);
        editor.putString("last_play_wordbook", last_play_wordbook);

        // 저장 액티비티 정보 재활용
        editor.putString("last_study_activity", last_play_activity);
        editor.putString("last_study_wordbook", last_play_wordbook);
        editor.commit();
    }


    /**
     * Only String values are stored; any other type puts nothing but still commits and returns the
     * result of commit. A null info throws from getClass.
     */
    public boolean setMyPref(String key, Object info) {
        if (info.getClass().equals(String.class)) {
            editor.putString(key, (String) info);
        }
        return editor.commit();
    }

    /**
     * A key that was never stored returns an empty string rather than null.
     */
    public String getLastPlayInfo(String key) {
        return myPref.getString(key, "") ;
    }

    /**
     * The index must lie between 0 and 21; anything else throws ArrayIndexOutOfBoundsException.
     */
    public int getColor(int index) {
        return colors[index];
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // 외움/안외움 표시
    public void markComplete(WordInfo wordInfo, String isMarked) {

        // isMarked must not be null. "Y" records ST_COMPLETE, and any other value records
        // ST_COMPLETE_CANCEL. The history row is written before the word row is updated, and the
        // database stays open afterwards.
        dbhelper.open();

        wordInfo.check_yn = isMarked;
        if (isMarked.equals("Y")) {
            insertHistory(wordInfo, MyHelper.ST_COMPLETE);
        } else {
            insertHistory(wordInfo, MyHelper.ST_COMPLETE_CANCEL);
        }

        dbhelper.markComplete(wordInfo, isMarked);

    }

    /**
     * Opens the database for a single lookup and closes it on both branches.
     */
    public boolean isExistWord(String wordBookName, String word) {
        dbhelper.open();
        if (dbhelper.existWord(wordBookName, word)) {
            dbhelper.close();
            return true;
        } else {
            dbhelper.close();
            return false;
        }
    }

    /**
     * Toggles the word in the important wordbook, then shows the checked icon after an add and the
     * plain icon after a removal.
     */
    public void goImportant(Button btn, WordInfo wordInfo) {

        boolean isSaved = goImportant(wordInfo);
        if (isSaved) {
            setButtonState(btn, true);
        } else {
            setButtonState(btn, false);
        }

    }

    /**
     * Toggles membership: it returns true when the word was just added and false when it was
     * removed. The database is left open. The caller's WordInfo keeps its own wordbook.
     */
    public boolean goImportant(WordInfo wordInfo) {
        // All three database calls below key on the copy's wordbook, IMPO_WORDBOOK_NAME, together
        // with the word text, and the insert carries the source word's _id.
        wordInfo = copyTo(IMPO_WORDBOOK_NAME, wordInfo);

        dbhelper.open() ;

        if (dbhelper.existWord(wordInfo.wordbook, wordInfo.word)) {
            dbhelper.deleteWord(wordInfo.wordbook, wordInfo.word);
            return false;
        } else {
            dbhelper.insertWord(wordInfo);
            return true;
        }
    }

    /**
     * Same toggle as the important-wordbook one, applied to the difficult wordbook, with the
     * button icon updated to match.
     */
    public void goDiffMemorize(Button btn, WordInfo wordInfo) {

        boolean isSaved = goDiffMemorize(wordInfo);
        if (isSaved) {
            setButtonState(btn, true);
        } else {
            setButtonState(btn, false);
        }

    }

    /**
     * Returns true when the word was added to DIFF_WORDBOOK_NAME and false when it was removed.
     * The database is left open, and the caller's WordInfo is not modified.
     */
    public boolean goDiffMemorize(WordInfo wordInfo) {
        wordInfo = copyTo(DIFF_WORDBOOK_NAME, wordInfo); // 잘 외워지지 않는 단어장 이동

        dbhelper.open();

        if (dbhelper.existWord(wordInfo.wordbook, wordInfo.word)) {
            dbhelper.deleteWord(wordInfo.wordbook, wordInfo.word);
            return false;
        } else {
            dbhelper.insertWord(wordInfo);
            return true;
        }
    }

    /**
     * Builds a new WordInfo in which every field except wordbook is taken from w.
     */
    private static WordInfo copyTo(String wordbook, WordInfo w) {
        return new WordInfo(w._id, wordbook, w.word, w.mean, w.check_yn, w.user, w.phonetic, w.memo);
    }

    /**
     * Picks the checked or plain tag icon by the button's id, and a button with any other id is
     * left unchanged. setBounds is needed because setCompoundDrawables, unlike its
     * WithIntrinsicBounds variant, draws nothing when the drawable has no bounds.
     */
    public void setButtonState(Button btn, boolean isSelected) {

        if (btn.getId() == R.id.btn_go_important) {

            Drawable icon = null;

            if (isSelected) {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_purple_checked_42);
            } else {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_purple_42);
            }

            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setCompoundDrawables(icon, null, null, null);

        }

        if (btn.getId() == R.id.btn_go_diff_memorize) {

            Drawable icon = null;

            if (isSelected) {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_blue_checked_42);
            } else {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_blue_42);
            }

            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            btn.setCompoundDrawables(icon, null, null, null);

        }

    }

    /**
     * Uses the same id-to-icon mapping as the Button overload, but sets the icon as the view's
     * image.
     */
    public void setButtonState(ImageView imgBtn, boolean isSelected) {

        if (imgBtn.getId() == R.id.btn_go_important) {
            if (isSelected) {
                imgBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_tag_purple_checked_42));
            } else {
                imgBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_tag_purple_42));
            }
        }

        if (imgBtn.getId() == R.id.btn_go_diff_memorize) {

            Drawable icon = null;

            if (isSelected) {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_blue_checked_42);
            } else {
                icon = context.getResources().getDrawable(R.drawable.ic_menu_tag_blue_42);
            }

            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            imgBtn.setImageDrawable(icon);
        }


    }

    public void goOXQuize(WordInfo word) {

        // A copy, so the caller's word keeps its own wordbook.
        WordInfo wordInfo = copyTo(context.getResources().getString(R.string.ox_wordbook), word);

        // Every call adds an ST_INCORRECT_QUIZE history row, even when the word is already in the
        // quiz wordbook. The word row itself is inserted only the first time.
        dbhelper.open() ;
        insertHistory(wordInfo, MyHelper.ST_INCORRECT_QUIZE);
        if (dbhelper.existWord(wordInfo.wordbook, wordInfo.word)) {
            // TODO 이미 존재하는 단어의 경우 어떻게 처리할 것인가? (틀린 횟수만 추가)
        } else {
            dbhelper.insertWord(wordInfo) ;
        }

    }

    /**
     * Wraps a dictionary Word into a WordInfo for the search wordbook. The _id, check_yn and user
     * fields are left as the no-argument constructor sets them.
     */
    public void goSearchWord(Word word) {

        WordInfo info = new WordInfo();
        info.wordbook = context.getString(R.string.search_wordbook) ;
        info.word = word.getWord();
        info.phonetic = word.getPhonetic();
        info.mean = word.getMean();
        info.memo = null;

        goSearchWord(info);

    }

    /**
     * Unlike the toggles, this method only adds: an existing word is left alone, and the database
     * is closed on both paths. The caller's info is changed in place, because its wordbook is
     * overwritten.
     */
    public void goSearchWord(WordInfo info) {

        info.wordbook = context.getString(R.string.search_wordbook) ;

        dbhelper.open() ;

        if (dbhelper.existWord(info.wordbook, info.word)) {
            // 이미 존재하는 단어는 아무 처리 안함
            dbhelper.close();
        } else {
            dbhelper.insertWord(info) ;
            dbhelper.close();
        }

    }

    /**
     * The word is URI-encoded into the URL. An unknown type leaves addr null.
     */
    public void searchDic(String word, int type) {

        String addr = null;
        Intent intent = null;

        // Uri.encode escapes spaces and reserved characters, so the phrase "look up" is sent as
        // look%20up.
        switch (type) {
            case DIC_GOOGLE:
                addr = "http://www.google.co.kr/dictionary?langpair=en%7Cko&q=" + Uri.encode(word) + "&hl=ko&aq=f";
                break;
            case DIC_DAUM:
                addr = "http://m.engdic.daum.net/dicen/mobile_search.do?endic_kind=all&m=all&q=" + Uri.encode(word);
                break;
            case DIC_NAVER:
                addr = "http://m.endic.naver.com/search.nhn?searchOption=all&query=" + Uri.encode(word);
                break;
        }

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));
        context.startActivity(intent);
    }

    /**
     * Finds wordbookName among the visible wordbooks of Main2.mSelectedFolder and returns its
     * neighbour, and any value other than "next" moves back. Moving forward past the end wraps to
     * the first book, but moving back from the first stays on the first. With books [a, b, c],
     * "next" from c gives a, and a backward move from a gives a. The method returns null when the
     * name is not in the list, including when the list is empty.
     */
    public String getRelativeWordbookName(String wordbookName, String next_or_pre) {

        dbhelper.open();
        ArrayList<WordInfo> wordbookList = dbhelper.selectShowWordbookList(Main2.mSelectedFolder);

        // 현재 단어장의 정보를 얻고, 다음 단어장을 얻어낸다.
        int i = 0;
        int curIndex = -1;
        for ( ; i < wordbookList.size(); i++) {
            if (wordbookList.get(i).wordbook.equals(wordbookName)) {
                curIndex = i;
                break;
            }
        }

        if (curIndex < 0) {
            return null;
        }

        if (next_or_pre.equals("next")) {
            curIndex += 1;
        }
        else {
            curIndex -= 1;
        }

        if (curIndex >= wordbookList.size()) {
            curIndex = 0;
        }

        if (curIndex < 0) {
            curIndex = 0;
        }

        return wordbookList.get(curIndex).wordbook;

    }

    /*******************
     * 외운 단어 이력 입력하기
     *******************/
    public void insertHistory(WordInfo wordInfo, int status) {

        // today is the same instant formatted as zero-padded year-month-day in the device's
        // default time zone, stored beside the millisecond timestamp.
        long now = System.currentTimeMillis();
        Time time = new android.text.format.Time();
        time.set(now);
        String today = time.format("%Y-%m-%d");
        dbhelper.open();
        dbhelper.insertHistory(wordInfo, now, today, status);

    }

    /**
     * Returns the text between the first <text> and </text> inside PronunciationGroup, or null if
     * a tag is missing.
     */
    public String getPhonetic(String word) {

        // getDicData makes a blocking network request, so this method must not run on the main
        // thread.
        String dicData = getDicData(word) ;
        if (dicData == null) {
            return null;
        }

        String phonetic;
        try {
            // The first cut narrows the data to the PronunciationGroup element, so the <text>
            // found next belongs to it. A missing group makes indexOf return -1, and substring
            // then throws, which is caught below.
            dicData = dicData.substring(dicData.indexOf("<PronunciationGroup"), dicData.indexOf("</PronunciationGroup>"));

            phonetic = dicData.substring(dicData.indexOf("<text>") + "<text>".length(), dicData.indexOf("</text>"));
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }
        Log.d(TAG, "phonetic " + word + "/" + phonetic);

        return phonetic;
    }

    /**
     * fontSizeIndex is a numeric string from 0 to 4. For example, "2" gives 30 here and 1.0f in
     * getSpanFontSize. Non-numeric input throws NumberFormatException, and an index outside that
     * range throws ArrayIndexOutOfBoundsException.
     */
    public int getFontSize(String fontSizeIndex) {
        int fontSize = fontSizeList[Integer.parseInt(fontSizeIndex)] ;
        return fontSize;
    }

    public float getSpanFontSize(String fontSizeIndex) {
        float fontSize = spanFontSizeList[Integer.parseInt(fontSizeIndex)] ;
        return fontSize;
    }

    /**
     * Reads the whole response body as UTF-8 into a string, 1024 characters at a time. Any failure
     * is printed and gives null, including an HTTP error status, since getInputStream throws for
     * those.
     */
    public String getDicData(String query) {

        String link = "http://www.google.com/dictionary/feeds?client=ig&restrict=pr,al&langpair=en%7Cko&q=" + Uri.encode(query) + "&hl=ko" ;

        try {

            URL url = new URL(link);

            InputStream in;
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            urlCon.connect();

            in = new BufferedInputStream(urlCon.getInputStream());

            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(in, "utf-8"));
                int n;
                while ((n = reader.read(buffer)) > -1) {
                    writer.write(buffer, 0, n);
                }

            } finally {
                // Runs even when a read throws, and that exception then reaches the catch blocks
                // below.
                in.close();
            }

            String response = writer.toString();

            return response;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 only when the active network is both available and connected, and -1 otherwise.
     * Any exception from the connectivity service also leaves -1.
     */
    public int chkNetworkState() {
        int cnctType = -1; // 디폴트로 -1 을 넣음
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            if(activeNetwork != null){
                if(activeNetwork.isAvailable() && activeNetwork.isConnected()){
                    cnctType = 0; // 네트워크 연결됨
                }
            }
        } catch (Exception e) {
        }
        return cnctType;
    }

    /*******************
     * Logger
     *******************/
    public void wl(String tag, String log) {
        // The tag argument is ignored, and every message is logged under TAG.
        if (isDebug) {
            Log.d(TAG, log);
        }
    }

    /**
     * Compares svcName with the fully qualified class name of each running service, so a simple
     * class name never matches.
     */
    public boolean isServiceRunning(String svcName){
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if(runningServiceInfo.service.getClassName().equals(svcName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a single-choice dialog with the first item preselected. By position, the three items
     * send the word as a question, send the word with its meaning as an answer, or send a
     * recommendation link. Picking any item sends at once and closes the dialog, and an exception
     * from the helper is only printed.
     */
    public void sendKakaotalk(final WordInfo wordInfo) {

        String[] items = {"문제 전송", "해답 전송", "워드톡 추천"};

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle("카카오톡 전송 옵션");
        ad.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    KakaoLinkHelper helper = new KakaoLinkHelper(context);
                    switch (which) {
                        case 0:
                            helper.sendQuestion("Question : \n  " + wordInfo.word + "\n\n");
                            break;
                        case 1:
                            helper.sendAnswer("Answer : \n  " + wordInfo.word + "\n\n" + wordInfo.mean);
                            break;
                        case 2:
                            helper.sendKakaoTalkLink();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        AlertDialog aDialog = ad.create();
        aDialog.show();

    }

    /**
     * Starts SoundDownActivity for the given wordbook with request code 96, which the calling
     * Activity's onActivityResult must check for. context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public void alertSoundDown(String wordbookName, int isNextShow) {
        // 오디오 파일이 있다면 다운로드 받는다.
        Intent intent = new Intent(context, SoundDownActivity.class);
        intent.putExtra("wordbook", wordbookName);
        intent.putExtra("key_is_next_show", isNextShow); // 음성파일 다운 후 다음단어보기 여부
        ((Activity) context).startActivityForResult(intent, 96);

    }

    /**
     * Scans every installed application for an exact package-name match, and returns false when
     * none matches.
     */
    public boolean isInstalled(String app) {

        boolean isInstalled = false ;
        List packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (Iterator iter = packages.iterator(); iter.hasNext(); ) {
            ApplicationInfo packageInfo = (ApplicationInfo) iter.next();
            if (app.equals(packageInfo.packageName)) {
                isInstalled = true ;
                break;
            }
        }

        return isInstalled;
    }


    // 화면 너비 체크
    @SuppressLint("NewApi")
    public static boolean isWideScreen(Activity act ) {

        // The width is in pixels and belongs to the current orientation, so the same device can
        // give different answers in portrait and landscape. Any width of 720 or more counts as
        // wide.
        int displayWidth = 0 ;
        int displayHeight = 0 ;

        Point size = new Point();
        WindowManager w = act.getWindowManager();

        // getSize exists from API level 13, and older devices fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            w.getDefaultDisplay().getSize(size);

            displayWidth = size.x;
            displayHeight = size.y;
        }
        else{
            Display d = w.getDefaultDisplay();

            displayWidth = d.getWidth();
            displayHeight = d.getHeight();
        }

        Log.d(TAG, "isWideScreen "+displayWidth+"/"+displayHeight) ;
        if (displayWidth >= 720) {
            return true ;
        } else {
            return false ;
        }

    }

    /**
     * Formats the timestamp as a 24-hour date-time in the device's default time zone. A new
     * SimpleDateFormat is created on each call, so concurrent callers never share one.
     */
    public static String getStringDate(long timeStamp) {
        //Date형변수에 저장된 long형 날자정보를 Date 형을 이용해서 출력
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return dfm.format(new Date(timeStamp));
    }

}

/*
 * Drives the app's screens and helpers that talk to the server started by StandInServer:
 * dictionary lookup, Korean suggestions, word import, sound downloads and playback, web pages and
 * the update check. setUp starts the server and empties the media folder before each test.
 * Activities are then built with Robolectric, and await pumps the main looper while background
 * threads finish. Wordbook contents go in and come out through DBMaster, using addWords and
 * wordsOf. The daily sound-download count is kept in default shared preferences under one key,
 * which usedToday reads.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallador.wordtalk.common.SuggestItem;
import com.vallador.wordtalk.common.WordSoundManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The dictionary, sound, web and update jobs, against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The Robolectric application context, used for intents, preferences and DBMaster.
     */
    private Context app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Main2's paths are fixed once per class loader, so files stay from earlier tests
        File media = new File(Main2.NO_MEDIA_PATH);
        media.mkdirs();
        // Only direct children are deleted, so a non-empty subfolder would stay.
        for (File f : media.listFiles()) f.delete();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
        // posted results and AsyncTask callbacks run, and the sleep gives background threads time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the final check. A condition that is still
        // false then fails the test with "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void addWords(String wordbook, String... words) {
        DBMaster db = new DBMaster(app);
        db.open();
        // Each word is inserted with only its wordbook and text filled in. The other fields are
        // empty, "N" or "0".
        for (String w : words) db.insertWord(new WordInfo(wordbook, w, "", "N", "0", "", ""));
        db.close();
    }

    private ArrayList<WordInfo> wordsOf(String wordbook) {
        DBMaster db = new DBMaster(app);
        db.open();
        ArrayList<WordInfo> list = db.getWordList(wordbook, null);
        db.close();
        return list;
    }

    @Test
    public void googleDicShowsTheMeaningAndTakesKoreanThroughKoreaWordSuggest() throws Exception {
        // GoogleDic looks the keyword extra up on create, and the meaning field stays empty until
        // the reply arrives.
        GoogleDic dic = Robolectric.buildActivity(GoogleDic.class,
                new Intent(app, GoogleDic.class).putExtra("com.vallador.wordtalk.KEY_KEYWORD", "book")).setup().get();
        await(() -> !text(dic, R.id.tv_mean).isEmpty());
        assertEquals("명사\n책\n\n동사\n예약하다", text(dic, R.id.tv_mean));
        assertEquals("[buk]", text(dic, R.id.tv_phonetic));

        ((TextView) dic.findViewById(R.id.et_keyword)).setText("사과");
        dic.findViewById(R.id.btn_search).performClick();
        Intent ask = shadowOf(dic).getNextStartedActivity();
        assertEquals(KoreaWordSuggest.class.getName(), ask.getComponent().getClassName());
        KoreaWordSuggest suggest = Robolectric.buildActivity(KoreaWordSuggest.class, ask).setup().get();
        ListView list = suggest.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(suggest).getResultCode());
        assertEquals("apple", shadowOf(suggest).getResultIntent().getStringExtra("KEW_SEARCH_WORD"));

        // Delivering that result back to GoogleDic makes it look up the returned word, so the word
        // field then shows apple.
        shadowOf(dic).receiveResult(ask, Activity.RESULT_OK, shadowOf(suggest).getResultIntent());
        await(() -> text(dic, R.id.tv_mean).equals("명사\n사과"));
        assertEquals("apple", text(dic, R.id.tv_word));
    }

    @Test
    public void googleDicAddsTheFoundWordToTheWordbookMemoListNames() throws Exception {
        MemoList memoList = Robolectric.buildActivity(MemoList.class,
                new Intent(app, MemoList.class).putExtra("wordbook", "toeic")).setup().get();
        // The add button opens the dictionary in insert mode with row_id "-1". The word then lands
        // in toeic, the wordbook MemoList was opened with.
        memoList.findViewById(R.id.btn_add).performClick();
        Intent ask = shadowOf(memoList).getNextStartedActivity();
        assertEquals("-1", ask.getStringExtra("row_id"));
        assertEquals("insert", ask.getStringExtra("work_mode"));

        GoogleDic dic = Robolectric.buildActivity(GoogleDic.class, ask).setup().get();
        ((TextView) dic.findViewById(R.id.et_keyword)).setText("water");
        dic.findViewById(R.id.btn_search).performClick();
        await(() -> !text(dic, R.id.tv_mean).isEmpty());
        // Adding stores the word, meaning and phonetic, then finishes with RESULT_OK.
        dic.findViewById(R.id.btn_add).performClick();

        ArrayList<WordInfo> words = wordsOf("toeic");
        assertEquals(1, words.size());
        assertEquals("water", words.get(0).word);
        assertEquals("명사\n물", words.get(0).mean);
        assertEquals("wɔ́ːtər", words.get(0).phonetic);
        assertEquals(Activity.RESULT_OK, shadowOf(dic).getResultCode());
        assertTrue(dic.isFinishing());
    }

    @Test
    public void smartWordAddSuggestsWhileTyping() throws Exception {
        SmartWordAdd add = Robolectric.buildActivity(SmartWordAdd.class).setup().get();
        AutoCompleteTextView content = add.findViewById(R.id.et_content);
        // Two typed letters are enough to ask for suggestions. The adapter appears only once the
        // reply is in.
        content.setText("ap");
        await(() -> content.getAdapter() != null);
        ListAdapter suggestions = content.getAdapter();
        assertEquals(2, suggestions.getCount());
        assertEquals("apple", ((SuggestItem) suggestions.getItem(0)).getWord());
        assertEquals("신청하다, 적용하다", ((SuggestItem) suggestions.getItem(1)).getMean());
    }

    @Test
    public void smartWordAddLooksUpThreeWordsUnpaidAndOpensMemoForOne() throws Exception {
        SmartWordAdd add = Robolectric.buildActivity(SmartWordAdd.class).setup().get();
        ((TextView) add.findViewById(R.id.et_content)).setText("apple book apple zzz cherry");
        add.findViewById(R.id.btn_start).performClick();
        ListView list = add.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("apple", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("명사\n사과", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_phonetic)).getText().toString().contains("ǽpl"));
        // For zzz, this fixed text takes the place of a meaning.
        assertEquals("검색된 자료가 없습니다.",
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_content)).getText().toString());

        // Select all, then add all. Without the paid version this shows a dialog whose message
        // contains the checked text, and nothing reaches the database.
        add.findViewById(R.id.btn_selectAll).performClick();
        add.findViewById(R.id.btn_addAll).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("업그레"));
        DBMaster db = new DBMaster(app);
        db.open();
        assertTrue(db.getWordList().isEmpty());
        db.close();

        // The row's edit button still works unpaid. It opens Memo in insert_word_from_dic mode
        // with the word and its phonetic.
        row.findViewById(R.id.btn_edit).performClick();
        Intent memo = shadowOf(add).getNextStartedActivity();
        assertEquals(Memo.class.getName(), memo.getComponent().getClassName());
        assertEquals("insert_word_from_dic", memo.getStringExtra("work_mode"));
        assertEquals("apple", memo.getStringExtra("word"));
        assertEquals("ǽpl", memo.getStringExtra("phonetic"));
    }

    private SoundDownActivity soundDown(String wordbook) {
        return Robolectric.buildActivity(SoundDownActivity.class,
                new Intent(app, SoundDownActivity.class).putExtra("wordbook", wordbook)).setup().get();
    }

    private String usedToday() {
        // The stored value is a yyyyMMdd date, a slash and that day's download count, or null
        // before any run.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_TODAY_DOWN_PHONETIC_FILE_CNT", null);
    }

    private static String today() {
        // Today's date as yyyyMMdd, the prefix expected on the stored count.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @Test
    public void smartWordRowsShowOnlyTheirOwnPhoneticAndCheckAllPassesEmptySlots() {
        ArrayList<WordInfo> words = new ArrayList<>();
        words.add(new WordInfo("tempwordbook", "apple", "명사\n사과", "N", "0", "ǽpl", null));
        words.add(new WordInfo("tempwordbook", "zzz", "검색된 자료가 없습니다.", "N", "0", "", ""));
        // The null third slot checks that setCheckedAll passes over empty slots.
        words.add(null);
        SmartWordAdapter adapter = new SmartWordAdapter(app, R.layout.smartwordlistitem, words);
        // Row 0's view is reused for row 1. Row 1 has an empty phonetic, so a leftover "ǽpl" would
        // fail the check.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_phonetic)).getText().toString());
        // setCheckedAll writes the strings "true" or "false" into each WordInfo's user field.
        adapter.setCheckedAll(true);
        assertEquals("true", words.get(1).user);
        adapter.setCheckedAll(false);
        assertEquals("false", words.get(0).user);
    }

    @Test
    public void soundDownFetchesTheWordbooksSoundsAndSkipsThemNextTime() throws Exception {
        // The capitalised "Apple" still yields apple.mp3, and zzz gets no file, so the day's count
        // becomes 2.
        addWords("toeic", "Apple", "banana", "zzz");
        soundDown("toeic").findViewById(R.id.btn_ok).performClick();
        await(() -> usedToday() != null);
        File apple = new File(Main2.NO_MEDIA_PATH, "apple.mp3");
        // The first four bytes are what the server sends for apple.
        assertEquals("RIFF", new String(Files.readAllBytes(apple.toPath()), 0, 4, "US-ASCII"));
        assertTrue(new File(Main2.NO_MEDIA_PATH, "banana.mp3").exists());
        assertFalse(new File(Main2.NO_MEDIA_PATH, "zzz.mp3").exists());
        assertEquals(today() + "/2", usedToday());

        // Apple is shrunk to one byte and the count is cleared. A second run must leave existing
        // files alone, so the size stays 1 and the count ends at /0.
        Files.write(apple.toPath(), new byte[] {1});
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("KEY_TODAY_DOWN_PHONETIC_FILE_CNT").commit();
        soundDown("toeic").findViewById(R.id.btn_ok).performClick();
        await(() -> usedToday() != null);
        assertEquals(1, apple.length());
        assertEquals(today() + "/0", usedToday());
    }

    @Test
    public void soundDownStopsAtTheDailyQuota() throws Exception {
        addWords("toeic", "apple", "banana", "cherry");
        // Starting the day at 49 leaves room for one more file before the limit of 50 named in the
        // later toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("KEY_TODAY_DOWN_PHONETIC_FILE_CNT", today() + "/49").commit();
        soundDown("toeic").findViewById(R.id.btn_ok).performClick();
        // Waits for the count to move off 49. Exactly one file then sits in the media folder.
        await(() -> !usedToday().endsWith("/49"));
        assertEquals(today() + "/50", usedToday());
        assertEquals(1, new File(Main2.NO_MEDIA_PATH).list().length);

        // A run at 50 downloads nothing and only shows a toast.
        soundDown("toeic").findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("50개"));
    }

    @Test
    public void soundDownloaderReportsTheEndOnceWhenTheQuotaStopsIt() throws Exception {
        addWords("toeic", "apple", "banana");
        AtomicInteger ends = new AtomicInteger();
        FileDownloader downloader = new FileDownloader();
        downloader.setOnDownloadListener(new FileDownloader.onDownloadListener() {
            public void onDownloadStart(int total) {}
            public void onDownloadEnd(int success) { ends.incrementAndGet(); }
            public void onDownload(String filename, int ing, int state) {}
        });
        // With 1 as the last argument only one sound is fetched, and the end listener must fire
        // exactly once even though a word is left over.
        downloader.startB(wordsOf("toeic"), false, 1);
        await(() -> ends.get() > 0);
        // The extra 300 ms gives a second onDownloadEnd time to arrive before the count is read.
        Thread.sleep(300);
        assertEquals(1, ends.get());

        // cutReplies breaks server replies off, and closing it at the end of the block restores
        // them.
        try (AutoCloseable cut = QuizJobsTest.cutReplies()) { // banana's reply breaks off midway
            downloader.startB(wordsOf("toeic"), false, 5);
            await(() -> ends.get() > 1);
        }
        assertFalse(new File(Main2.NO_MEDIA_PATH, "banana.mp3").exists()); // so a later run fetches it
    }

    @Test
    public void memoListPlayButtonFetchesAMissingSoundElseSpeaks() throws Exception {
        addWords("toeic", "cherry", "zzz");
        String path = Main2.NO_MEDIA_PATH + "/cherry.mp3";
        // A minute-long clip: the waits below move the clock by far less, so it is still playing when read.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MemoList memoList = Robolectric.buildActivity(MemoList.class,
                new Intent(app, MemoList.class).putExtra("wordbook", "toeic")).setup().get();
        ListView list = memoList.findViewById(R.id.list);
        MemoAdapter adapter = (MemoAdapter) list.getAdapter();
        // Cherry has no file yet, so tapping its sound button downloads it on a background thread.
        adapter.getView(0, null, list).findViewById(R.id.btn_sound).performClick();
        // Polls for about two seconds without idling the looper, then waits a little more. A
        // player made off the main thread would exist by now.
        for (int i = 0; i < 100 && !new File(path).exists(); i++) Thread.sleep(20);
        Thread.sleep(300);
        assertNull("the player is made on the main thread only", adapter.mPlayer);
        // Idling the looper lets the posted step create and start the player.
        await(() -> adapter.mPlayer != null);
        assertTrue(new File(path).exists());
        assertEquals(DataSource.toDataSource(path), shadowOf(adapter.mPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(adapter.mPlayer).getState());

        // The server has no sound for zzz, so the button speaks the word with text-to-speech and
        // leaves no file.
        adapter.getView(1, null, list).findViewById(R.id.btn_sound).performClick();
        await(() -> "zzz".equals(ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        assertFalse(new File(Main2.NO_MEDIA_PATH, "zzz.mp3").exists());
        // getSoundUrl percent-encodes the word, turning a space into %20 and & into %26.
        assertTrue(WordSoundManager.getSoundUrl("salt & pepper").contains("?m=salt%20%26%20pepper&p="));
    }

    @Test
    public void webPagesGetTheUrlAndScriptForTheWord() throws Exception {
        // With default dictionary "1", the word is appended to that dictionary's search URL as q.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_dafult_dic", "1").commit();
        WebDic webDic = Robolectric.buildActivity(WebDic.class,
                new Intent(app, WebDic.class).putExtra(WebDic.KEY_SEARCH_KEYWORD, "apple")).setup().get();
        assertEquals("https://dic.daum.net/search.do?q=apple",
                shadowOf((WebView) webDic.findViewById(R.id.wv_dic)).getLastLoadedUrl());

        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, new Intent(app, TranslateActivity.class)
                .putExtra(TranslateActivity.KEY_TRANSLATE_SENTENCE, "I run fast.")).setup().get();
        WebView tv = translate.findViewById(R.id.webView);
        // The translator page loads first. Only when onPageFinished runs is a javascript URL
        // loaded, carrying the sentence.
        assertEquals("http://www.bing.com/translator", shadowOf(tv).getLastLoadedUrl());
        shadowOf(tv).getWebViewClient().onPageFinished(tv, "http://www.bing.com/translator");
        assertTrue(shadowOf(tv).getLastLoadedUrl().contains("getElementById('InputTextArea').value = transVar"));
        assertTrue(shadowOf(tv).getLastLoadedUrl().contains("'I run fast.'"));

        PronunceSearchActivity pronounce = Robolectric.buildActivity(PronunceSearchActivity.class,
                new Intent(app, PronunceSearchActivity.class).putExtra("KEY_KEYWORD", "사과")).setup().get();
        // The Korean keyword is URL-encoded in EUC-KR.
        assertEquals("http://slab.nate.com/transliteration/index.html?q=" + URLEncoder.encode("사과", "euc-kr"),
                shadowOf((WebView) pronounce.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void webDicWithoutAWordOpensOxford() {
        // With setting "0" and no keyword, that dictionary's base URL loads with no word.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_dafult_dic", "0").commit();
        WebDic webDic = Robolectric.buildActivity(WebDic.class, new Intent(app, WebDic.class)).setup().get();
        assertEquals("https://www.oxforddictionaries.com/definition/english/",
                shadowOf((WebView) webDic.findViewById(R.id.wv_dic)).getLastLoadedUrl());
    }

    @Test
    public void translateKeepsApostrophesBackslashesAndLineBreaksInsideTheScript() {
        TranslateActivity translate = Robolectric.buildActivity(TranslateActivity.class, new Intent(app, TranslateActivity.class)
                .putExtra(TranslateActivity.KEY_TRANSLATE_SENTENCE, "Don't stop.\nGo on\\off.")).setup().get();
        WebView tv = translate.findViewById(R.id.webView);
        shadowOf(tv).getWebViewClient().onPageFinished(tv, "http://www.bing.com/translator");
        // Inside single quotes the script escapes an apostrophe as \', a line break as \n and a
        // backslash as \\. Java source doubles each backslash again.
        assertTrue(shadowOf(tv).getLastLoadedUrl().contains("var transVar = 'Don\\'t stop.\\nGo on\\\\off.'; "));
    }

    @Test
    public void webViewerLooksUpASelectedWordAndKeepsItInTheSearchWordbook() throws Exception {
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, new Intent(app, WebViewer.class)
                .putExtra(WebViewer.KEY_SCRIPT_FILE, "http://news.example/a.html")).setup().get();
        WebView page = viewer.findViewById(R.id.webView);
        assertEquals("http://news.example/a.html", shadowOf(page).getLastLoadedUrl());
        // When the page finishes, the viewer loads a script that adds the selection handler.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://news.example/a.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("https://assets.example/app/wt/android.selection.js"));

        // A selection callback carrying "study" starts a lookup. Its result is shown and the word
        // is kept in the wordbook named by R.string.search_wordbook.
        viewer.tsjiSelectionChanged("", "study", "", "");
        await(() -> text(viewer, R.id.tv_word).equals("study"));
        assertEquals("동사\n공부하다\n\n명사\n연구, 서재", text(viewer, R.id.tv_mean));
        ArrayList<WordInfo> kept = wordsOf(app.getString(R.string.search_wordbook));
        assertEquals(1, kept.size());
        assertEquals("stʌ́di", kept.get(0).phonetic);
    }

    @Test
    public void updateDialogOnlyWhenThePageHasANewerVersion() throws Exception {
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        UpdateCheckAsyncTask same = new UpdateCheckAsyncTask();
        // get() waits for the background work, and the idle runs the main-thread follow-up.
        same.execute(main).get();
        ShadowLooper.idleMainLooper();
        // The page's version is not newer than the installed one, so no dialog opens.
        assertFalse(same.isShow);

        // With the installed versionCode set to 0, the version on the page counts as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        UpdateCheckAsyncTask newer = new UpdateCheckAsyncTask();
        newer.execute(main).get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clears earlier starts so the next started activity is the one the positive button
        // launches.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.vallador.wordtalk",
                shadowOf(main).getNextStartedActivity().getData().toString());
    }
}

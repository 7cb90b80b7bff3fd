/*
 * Robolectric tests that run the file explorer, Dropbox sync and the Daum wordbook download
 * through their own activities. setUp empties the download folder and backup fills it with
 * spreadsheets written by the app's ExcelHelper. The tests act through menus, dialogs and clicks,
 * and use await to pump the main looper until a toast or file shows that the background work is
 * done. Results are compared as strings of word|phonetic|mean|memo|check_yn; per row, built by
 * words from the database and by imported from a file.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.vallador.wordtalk.common.ExcelHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Download folder, Dropbox sync and the Daum wordbook download, each through its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilesJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Main2.DOWN_PATH is the folder FileExplorer lists and imports from. The tests place and check
     * their files here.
     */
    private final File down = new File(Main2.DOWN_PATH);

    @Before
    public void setUp() {
        // Runs before each test, so the screens' network requests have a server to answer them.
        StandInServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        down.mkdirs();
        // Deletes only the files at the top level, so item counts in each test start from zero.
        for (File f : down.listFiles()) f.delete();
    }

    /** Runs the main looper and the clock until the condition holds (workers and the stand-in server answer meanwhile). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 300 rounds. Each round advances the fake clock 30 ms and sleeps 30 ms of
        // real time, about 9 s real in all, which gives worker threads real time while posted
        // callbacks run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }
        // This last idle runs callbacks posted in the final round before the condition is checked
        // once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static ArrayList<WordInfo> backup(String file, WordInfo... words) {
        ArrayList<WordInfo> list = new ArrayList<>();
        for (WordInfo w : words) list.add(w);
        // Writes through the app's own export, so imports are tested on files the app itself
        // produces.
        new ExcelHelper(RuntimeEnvironment.getApplication()).exportWordbook(list, file);
        return list;
    }

    private static WordInfo word(String word, String mean, String mark, String phonetic, String memo) {
        // Every word built here is put in the wordbook backup. On import it is stored under the
        // name typed into the dialog instead.
        return new WordInfo("backup", word, mean, mark, "0", phonetic, memo);
    }

    /**
     * Lists a wordbook in input order. A wordbook with no rows gives "".
     */
    private static String words(DBMaster db, String wordbook) {
        StringBuilder s = new StringBuilder();
        db.open();
        for (WordInfo w : db.getWordList(wordbook, "INPUT_ASC")) s.append(w.word).append('|').append(w.phonetic)
                .append('|').append(w.mean).append('|').append(w.memo).append('|').append(w.check_yn).append(';');
        db.close();
        return s.toString();
    }

    private static RecyclerView.ViewHolder row(FileExplorer fe, int position) {
        RecyclerView list = fe.mListView;
        // Measures and lays out at 720x1280 px, which is w360dp-h640dp at xhdpi's factor of 2, so
        // findViewHolderForAdapterPosition has a bound holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The first checkbox click opens the action mode that the tests reach through fe.mMode.
     */
    private static void check(FileExplorer fe, int position) {
        ((CheckBox) row(fe, position).itemView.findViewById(R.id.checkbox)).performClick();
    }

    @Test
    public void fileExplorerListsImportsSharesSelectsAllAndDeletes() throws Exception {
        backup(down + "/Verbs.xls", word("run", "달리다", "Y", "rʌn", "빨리"), word("eat", "먹다", "N", "iːt", ""));
        backup(down + "/nouns.xlsx", word("cat", "고양이", "N", "kæt", ""));
        new File(down, "notes.txt").createNewFile();
        FileExplorer fe = Robolectric.buildActivity(FileExplorer.class).setup().get();
        // notes.txt is not listed, so there are 2 rows. Row 0 is nouns.xlsx, so row 1 is
        // Verbs.xls, the file that the import and share steps below use.
        assertEquals(2, fe.mAdapter.getItemCount());
        assertEquals("nouns.xlsx", ((TextView) row(fe, 0).itemView.findViewById(R.id.tv_fileName)).getText().toString());
        RunApp.shoot(fe.getWindow().getDecorView(), "file_explorer");

        check(fe, 1);
        assertEquals("1개", fe.mMode.getTitle().toString());
        fe.mMode.getMenu().performIdentifierAction(R.id.action_import, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The dialog proposes the file name without its extension.
        assertEquals("Verbs", name.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Import finishes asynchronously, so the test waits for the success toast before reading
        // the database.
        await(() -> "단어장이 등록되었습니다. 내단어장에서 확인하세요.".equals(ShadowToast.getTextOfLatestToast()));
        // Marks, phonetics and memos survive the round trip from export to import, and eat's empty
        // memo stays empty.
        assertEquals("run|rʌn|달리다|빨리|Y;eat|iːt|먹다||N;", words(new DBMaster(app), "Verbs"));

        fe.mMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser. The intent it wraps in EXTRA_INTENT lists the selected files as
        // EXTRA_STREAM URIs, here only Verbs.xls.
        Intent share = shadowOf(fe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(down, "Verbs.xls")), streams.get(0));
        assertEquals(1, streams.size());

        // Select all takes both spreadsheets. Delete then removes them from disk, while notes.txt,
        // never listed, stays.
        fe.mMode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(2, fe.mAdapter.getSelectItems().size());
        fe.mMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertFalse(new File(down, "Verbs.xls").exists());
        assertFalse(new File(down, "nouns.xlsx").exists());
        assertTrue(new File(down, "notes.txt").exists());
        assertEquals(0, fe.mAdapter.getItemCount());
    }

    /** A name in use is refused; a file that is no spreadsheet registers nothing. */
    @Test
    public void importRefusesAUsedNameAndSkipsAnUnreadableFile() throws Exception {
        backup(down + "/a.xls", word("run", "달리다", "N", "", ""));
        Files.write(new File(down, "b.xls").toPath(), "not a sheet".getBytes());
        DBMaster db = new DBMaster(app);
        db.open();
        db.insertWord(new WordInfo("a", "old", "옛", "N", null, "", ""));
        db.close();
        FileExplorer fe = Robolectric.buildActivity(FileExplorer.class).setup().get();
        // Row 0 is a.xls, whose proposed name a already belongs to a wordbook.
        check(fe, 0);
        fe.mMode.getMenu().performIdentifierAction(R.id.action_import, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("이미 존재하는 단어장 이름입니다", ShadowToast.getTextOfLatestToast());
        // The refused import leaves the existing wordbook a untouched.
        assertEquals("old||옛||N;", words(db, "a"));

        // Ending the action mode clears the selection, so the next check selects only b.xls.
        fe.finishActionMode();
        check(fe, 1);
        fe.mMode.getMenu().performIdentifierAction(R.id.action_import, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast still appears for a file that is not a spreadsheet, but wordbook b
        // gets no words.
        await(() -> "단어장이 등록되었습니다. 내단어장에서 확인하세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", words(db, "b"));
    }

    @Test
    public void dropboxSyncUploadsPhoneOnlyFilesAndDownloadsDropboxOnlyFiles() throws Exception {
        backup(down + "/Phone Words.xls", word("run", "달리다", "Y", "rʌn", ""));
        // The sync reads its access token from this preference. The same token later opens the
        // client that checks the upload.
        app.getSharedPreferences("wordtalkPref", 0).edit().putString("KEY_DROPBOX_ACCESS_TOKEN", "token-w9").commit();
        FileExplorer fe = Robolectric.buildActivity(FileExplorer.class).setup().get();
        assertEquals(1, fe.mAdapter.getItemCount());

        fe.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_bar_dropbox));
        File cloud = new File(down, "Cloud Fruits.xls");
        // Waits for three things: Cloud Fruits.xls, present only in Dropbox, lands in the folder,
        // the explorer refreshes to 2 items, and the file parses to rows.
        await(() -> cloud.exists() && fe.mAdapter.getItemCount() == 2 && !imported(cloud).isEmpty());
        assertEquals("cherry|tʃéri|체리||Y;lemon|lémən|레몬|신맛|N;", imported(cloud));

        DbxClientV2 client = new DbxClientV2(new DbxRequestConfig("test"), "token-w9");
        List<String> names = new ArrayList<>();
        for (Metadata m : client.files().listFolder("").getEntries()) names.add(m.getName());
        assertTrue(names.toString(), names.contains("Phone Words.xls"));
        ByteArrayOutputStream up = new ByteArrayOutputStream();
        // The lower-case path still finds Phone Words.xls because Dropbox matches paths
        // case-insensitively. Equal byte lengths show the whole local file was uploaded.
        client.files().download("/phone words.xls").download(up);
        assertEquals(new File(down, "Phone Words.xls").length(), up.size());
    }

    private String imported(File file) {
        StringBuilder s = new StringBuilder();
        // Produces the same row format as words, so file contents compare as plain strings.
        for (WordInfo w : new ExcelHelper(app).getData(file.getPath(), "x")) s.append(w.word).append('|').append(w.phonetic)
                .append('|').append(w.mean).append('|').append(w.memo).append('|').append(w.check_yn).append(';');
        return s.toString();
    }

    @Test
    public void importReadsTheRowsAfterABlankRowOfXlsAndXlsx() throws Exception {
        // Writes the same sheet with Apache POI in both formats, HSSF for .xls and XSSF for .xlsx,
        // and checks each.
        for (Workbook book : new Workbook[] {new HSSFWorkbook(), new XSSFWorkbook()}) {
            Sheet sheet = book.createSheet();
            // Row 0 is a header that the import skips. Rows 1 and 3 hold words and row 2 is never
            // created, so reading must go past the gap and return two words, each with empty
            // phonetic, mean and memo and the mark N.
            sheet.createRow(0).createCell(0).setCellValue("단어");
            sheet.createRow(1).createCell(0).setCellValue("apple");
            sheet.createRow(3).createCell(0).setCellValue("ice cream");   // row 2 left blank
            File file = new File(down, book instanceof HSSFWorkbook ? "gap.xls" : "gap.xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            assertEquals(file.getName(), "apple||||N;ice cream||||N;", imported(file));
        }
    }

    @Test
    public void daumWordbookPageDownloadsItsXlsAndWordStarOpensWordbookPages() throws Exception {
        // The id of 1001 in this wordbook.do address is what the download dialog turns into the
        // name wordbook_1001.
        String page = "https://wordbook.daum.net/open/wordbook.do?id=1001&type=dic";
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, new Intent().putExtra("daum_url", page)).setup().get();
        WebView web = browser.findViewById(R.id.wv_daum);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        View button = browser.findViewById(R.id.btn_down);
        android.webkit.CookieSyncManager.createInstance(browser); // the WebView constructor allows getInstance on a device
        // Called by hand because no page really loads. A wordbook.do page shows the download
        // button, and the list.do page later hides it.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wordbook_1001", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "다운로드가 완료되었습니다. 다운로드함에서 확인 한세요.".equals(ShadowToast.getTextOfLatestToast()));
        // The downloaded xls in the download folder parses with phonetics, memos and marks intact.
        assertEquals("apple|ǽpl|사과|과일|Y;banana|bənǽnə|바나나||N;book|buk|책|읽다|N;", imported(new File(down, "wordbook_1001.xls")));

        shadowOf(web).getWebViewClient().onPageStarted(web, "https://wordbook.daum.net/open/list.do", null);
        assertEquals(View.GONE, button.getVisibility());

        // The first options item opens WordStar. Its intent is then used to build a WordStar
        // activity.
        Menu menu = new RoboMenu(browser);
        browser.onCreateOptionsMenu(menu);
        browser.onOptionsItemSelected(menu.getItem(0));
        Intent star = shadowOf(browser).getNextStartedActivity();
        WordStar wordStar = Robolectric.buildActivity(WordStar.class, star).setup().get();
        ListView stars = wordStar.findViewById(android.R.id.list);
        // WordStar lists 12 entries. Clicking position 3 opens WebBrowser with that entry's user
        // page in daum_url.
        assertEquals(12, stars.getAdapter().getCount());
        stars.performItemClick(null, 3, 3);
        Intent open = shadowOf(wordStar).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals("http://wordbook.daum.net/user/info.do?userid=sampleuser04.", open.getStringExtra("daum_url"));
    }

    /** A wordbook id the server does not know leaves no file behind and reports the failure. */
    @Test
    public void daumDownloadOfAnUnknownWordbookFails() throws Exception {
        // id 999 is one the server does not know.
        String page = "https://wordbook.daum.net/my/wordbook.do?id=999";
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, new Intent().putExtra("daum_url", page)).setup().get();
        WebView web = browser.findViewById(R.id.wv_daum);
        android.webkit.CookieSyncManager.createInstance(browser);
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        browser.findViewById(R.id.btn_down).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "다운로드 실패.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves no partial wordbook_999.xls behind.
        assertFalse(new File(down, "wordbook_999.xls").exists());
    }
}

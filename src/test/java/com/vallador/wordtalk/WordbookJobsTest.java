/*
 * Drives Main2 and the screens it starts under Robolectric to check wordbook, word, picture and
 * history jobs end to end against the real DBMaster database. Each test first seeds rows through
 * seed or MyHelper. It then builds activities, taps views, alerts and action-mode items as a user
 * would, and reads results back from the shown lists and from the database through books and
 * marks. Work the app finishes later is awaited with until, which pumps the paused main looper
 * until a condition holds or sixty seconds pass. Started activities are taken from the starting
 * activity's shadow and their results handed back with receiveResult, so each step relies on the
 * step before having queued its intent or dialog.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.vallador.wordtalk.common.ExcelHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Wordbooks, words and history as a user runs them from Main2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordbookJobsTest {

    /**
     * One database helper over the Robolectric application serves every helper and test; each
     * helper opens it and closes it around its own queries, so it can be called between app steps
     * without leaving it open.
     */
    private final DBMaster db = new DBMaster(RuntimeEnvironment.getApplication());

    /** Adds words to a wordbook in a folder; a word ending in '*' is stored memorised. */
    private void seed(String book, String folder, String... words) {
        db.open();
        for (String w : words) {
            // The '*' is only this test's marker and is stripped, so "apple*" is stored as the
            // word "apple" with the meaning "apple 뜻".
            String word = w.replace("*", "");
            db.insertWord(new WordInfo(book, word, word + " 뜻", "N", null, null, null));
            // Runs after the insert so the row exists: seed("toeic", null, "apple*", "banana")
            // leaves apple at Y and banana at N.
            if (w.endsWith("*")) db.markComplete(new WordInfo(book, word, null, null));
        }
        // With a null folder the call is skipped and the wordbook keeps no folder.
        if (folder != null) db.setFolderName(book, folder);
        db.close();
    }

    /** The shown wordbooks of a folder. */
    private String books(String folder) {
        db.open();
        ArrayList<String> n = new ArrayList<>();
        // Hidden wordbooks are not returned here, so after hiding "a" among a, b and c,
        // books("전체") gives "[b, c]".
        for (WordInfo b : db.selectShowWordbookList(folder)) n.add(b.wordbook);
        db.close();
        // ArrayList.toString gives the "[a, b]" form the tests compare against.
        return n.toString();
    }

    /** The words of a wordbook in input order, each with its memorised mark. */
    private String marks(String book) {
        db.open();
        StringBuilder b = new StringBuilder();
        // INPUT_ASC keeps insertion order and the check flag follows each word directly, so
        // seeding "banana", "apple*" reads "bananaN appleY".
        for (WordInfo w : db.getWordList(book, "INPUT_ASC")) b.append(w.word).append(w.check_yn).append(' ');
        db.close();
        // trim drops the trailing space; a wordbook with no words gives "", which the emptied
        // difficult-words check relies on.
        return b.toString().trim();
    }

    /** Runs the main looper (and so the app's worker threads' messages) until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls for up to 60 s of wall time, sleeping 10 ms between passes; each pass advances the
        // paused main looper by 50 ms so posted and delayed tasks get to run.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked only after idling, so even a condition that already holds
            // costs one looper pass.
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Runs the looper until actual gives expected; fails with the last value. */
    static void until(String expected, Callable<String> actual) throws Exception {
        // On timeout actual is called once more and asserted, so the failure shows the expected
        // text against the last value instead of only "timed out".
        try {
            until(() -> expected.equals(actual.call()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.call());
        }
    }

    /**
     * The cast to TextView also covers CheckBox and RadioButton, which extend it, as the label
     * check of cbx_move uses.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(AdapterView<?> list, int position) {
        // A fresh row is built from the adapter with no convertView, so it shows the adapter's
        // data now rather than what the list last drew, and clicks on it act through the listeners
        // the adapter attached to that view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the given view in each row ("[]" while the list loads). */
    static String texts(AdapterView<?> list, int id) {
        ArrayList<String> t = new ArrayList<>();
        // The null-adapter check in the loop condition yields "[]" while the fragment's list is
        // still loading, so until keeps polling instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) t.add(text(row(list, i), id));
        return t.toString();
    }

    /** Taps the view of the row whose key view shows the text. */
    static void tap(AdapterView<?> list, int key, String text, int id) {
        // The scan does not stop at a match: every row whose key text matches gets the click, and
        // a text no row shows taps nothing.
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            View row = row(list, r);
            if (text(row, key).equals(text)) row.findViewById(id).performClick();
        }
    }

    static AdapterView<?> list(Main2 main, String tag) {
        // The fragment must already be added and have its view, or findFragmentByTag gives null
        // and this throws.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
    }

    /** Taps a dashboard button of Main2 and waits for the list of the fragment it adds. */
    static Main2 open(int button, String tag) throws Exception {
        // The storage permission is granted before the activity is built, so its setup already
        // sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        main.findViewById(button).performClick();
        // Waits for both the fragment to be added and its list to get an adapter, since the
        // dashboard click does neither at once.
        until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null && list(main, tag).getAdapter() != null);
        return main;
    }

    static AlertDialog alert() {
        // ProgressDialog is also an AlertDialog, so the latest alert can be a progress alert; the
        // backup step filters it out for that reason.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses OK on the latest alert. */
    static void ok() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the button posted to the main looper before the
        // caller reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the alert's text field and presses OK. */
    static void answer(String text) {
        ((TextView) shadowOf(alert()).getView()).setText(text);
        // The alert's custom view is taken to be the text field itself, and the text must be set
        // before OK reads it.
        ok();
    }

    /** True when no dialog is showing. */
    static boolean idle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed last dialog counts as idle just as no dialog at all does.
        return d == null || !d.isShowing();
    }

    static String started(Activity from, String... keys) {
        // getNextStartedActivity removes the intent, so each call consumes one started screen in
        // order.
        Intent next = shadowOf(from).getNextStartedActivity();
        // getShortClassName is relative to the package, hence names like ".MemoList"; each key
        // then adds ":" and its string extra, or "null" when absent.
        StringBuilder s = new StringBuilder(next.getComponent().getShortClassName());
        for (String key : keys) s.append(':').append(next.getStringExtra(key));
        return s.toString();
    }

    @Test
    public void wordbookListShowsTheChosenFolderWithMemorisedOfTotal() throws Exception {
        // toeic has 1 of 3 words memorised and no folder; daily has 2 of 2 and sits in folder A.
        seed("toeic", null, "apple*", "banana", "cherry");
        seed("daily", "A", "dog*", "egg*");
        Main2 main = open(R.id.btn_wordbook, "TAG_WORDBOOK");
        AdapterView<?> list = list(main, "TAG_WORDBOOK");
        // Rows come sorted by name, with progress as memorised/total: daily 2/2, toeic 1/3.
        assertEquals("[daily, toeic]", texts(list, R.id.tv_wordbook));
        assertEquals("[2/2, 1/3]", texts(list, R.id.tv_progress));
        // With no folder chosen yet the header shows 전체 and both wordbooks appear.
        assertEquals("전체", text(main.findViewById(R.id.content_frame), R.id.tv_folderName));

        main.findViewById(R.id.folder_container).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // FolderView is built from the intent Main2 started, so it gets the same extras.
        FolderView folders = Robolectric.buildActivity(FolderView.class, pick).setup().get();
        until(() -> folders.mGrid.getAdapter() != null);
        assertEquals("[전체, 미지정, A]", texts(folders.mGrid, R.id.folderName));
        // Position 2 is "A", after the fixed 전체 and 미지정 entries.
        folders.mGrid.performItemClick(null, 2, 0);
        // FolderView's result is handed back under the same intent, as the answer to Main2's
        // request.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        until("[daily]", () -> texts(list(main, "TAG_WORDBOOK"), R.id.tv_wordbook));
        assertEquals("A", text(main.findViewById(R.id.content_frame), R.id.tv_folderName));
        // The choice persists in Main2.myPref under "selected_folder", not only in the header.
        assertEquals("A", Main2.myPref.getString("selected_folder", null));
    }

    /** Taps the first wordbook of the list and picks the option of its menu. */
    static void menu(Main2 main, int option) {
        AdapterView<?> list = list(main, "TAG_WORDBOOK");
        // Row 0 is the first wordbook by name; tapping it opens the option list, whose indices the
        // tests use as 0 study, 1 word list, 2 sound download, 3 sound memo, 4 duplicate removal,
        // 5 backup, 6 divide, 7 rename.
        list.performItemClick(row(list, 0), 0, 0);
        shadowOf(alert()).clickOnItem(option);
    }

    @Test
    public void wordbookMenuRenamesDividesBacksUpOpensScreensAndGatesDuplicateRemoval() throws Exception {
        // "apple" is in both wordbooks, which is what duplicate removal acts on.
        seed("toeic", null, "apple", "banana", "cherry", "dates", "egg");
        seed("zoo", null, "apple", "lion");
        Main2 main = open(R.id.btn_wordbook, "TAG_WORDBOOK");
        // Option 0 passes the wordbook under KEY_START_WORDBOOK, the other three under "wordbook".
        String[] screens = {".StartStudyActivity:toeic", ".MemoList:toeic", ".SoundDownActivity:toeic", ".SoundMemoActivity:toeic"};
        for (int option = 0; option < 4; option++) {
            menu(main, option);
            assertEquals(screens[option], started(main, option == 0 ? "KEY_START_WORDBOOK" : "wordbook"));
        }

        menu(main, 4);   // remove duplicates, unpaid: the purchase answers "not purchased"
        // Two alerts must be confirmed before the unpaid path reports its toast.
        ok();
        ok();
        assertEquals("구매하지 않았습니다: not purchased", ShadowToast.getTextOfLatestToast());
        assertEquals(false, Main2.mIsPurchaseAdFree);
        // Unpaid, zoo still holds both its words.
        assertEquals("appleN lionN", marks("zoo"));
        Main2.mIsPurchaseAdFree = true;   // paid: the other wordbook loses "apple"
        menu(main, 4);
        ok();
        // toeic keeps all 5 words while zoo drops from 2 to 1: the shared word leaves the other
        // wordbook, not the one chosen.
        until("[0/5, 0/1]", () -> texts(list(main, "TAG_WORDBOOK"), R.id.tv_progress));
        // The static flag is cleared so the paid state does not carry into the later menu steps.
        Main2.mIsPurchaseAdFree = false;

        menu(main, 7);   // rename
        answer("verbs");
        // The renamed wordbook is re-sorted with the rest.
        until("[verbs, zoo]", () -> texts(list(main, "TAG_WORDBOOK"), R.id.tv_wordbook));

        menu(main, 6);   // divide: 2 words a part into the new folder "parts"
        Intent divide = shadowOf(main).getNextStartedActivity();
        WordbookDivideActivity d = Robolectric.buildActivity(WordbookDivideActivity.class, divide).setup().get();
        // The divide screen preselects the wordbook it was opened for.
        assertEquals("verbs", ((ListPreference) d.findPreference("key_divide_wordbook_name")).getValue());
        ((EditTextPreference) d.findPreference("key_divide_word_cnt")).setText("2");
        ((ListPreference) d.findPreference("key_folder_name")).setValue("새폴더");
        ((EditTextPreference) d.findPreference("key_new_folder_name_input")).setText("parts");
        ListAdapter prefs = d.getListView().getAdapter();
        // The last preference row is the action that runs the division.
        prefs.getView(prefs.getCount() - 1, null, d.getListView()).performClick();   // 나누기
        until(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // Five words at 2 a part give three parts, numbered with two digits into the new folder.
        assertEquals("[verbs[01], verbs[02], verbs[03]]", books("parts"));
        // The last part holds only the fifth word, so input order carries into the parts.
        assertEquals("eggN", marks("verbs[03]"));

        menu(main, 5);   // backup: a blank name writes nothing, "verbs" writes verbs.xls
        answer("");
        menu(main, 5);
        answer("verbs");
        File xls = new File(Main2.DOWN_PATH, "verbs.xls");
        // The progress alert shows while the export runs; waiting past it reaches the completion
        // alert.
        until(() -> alert().isShowing() && !(alert() instanceof ProgressDialog));   // "backup done", not the progress alert
        ok();
        // Confirming the completion alert opens the file browser.
        assertEquals(".FileExplorer", started(main));
        // The blank name wrote no file named only by its extension.
        assertEquals(false, new File(Main2.DOWN_PATH, ".xls").exists());
        // The "back" sheet reads back five rows, one per word of verbs, which dividing left in
        // place.
        assertEquals(5, new ExcelHelper(main).getData(xls.getPath(), "back").size());
    }

    /** Waits for the manage list, checks the named wordbooks and picks an item of the action mode. */
    static void act(Main2 main, int item, String... books) throws Exception {
        // The previous action's dialog must be gone and the list reloaded before rows are checked,
        // or taps would hit stale rows.
        until(() -> idle() && list(main, "TAG_MANAGE").getAdapter() != null);
        ManageFragment f = (ManageFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_MANAGE");
        AdapterView<?> list = list(main, "TAG_MANAGE");
        for (String book : books) tap(list, R.id.tv_wordbook, book, R.id.cb_check);
        // The action-mode title counts the checked wordbooks, e.g. "2개 선택" for a and b.
        assertEquals(books.length + "개 선택", f.mMode.getTitle());
        // The item is run as if picked from the action bar.
        f.mMode.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void manageWordbooksHidesMovesMergesDeletesAndSearches() throws Exception {
        // a has 1 of 3 memorised, b 1 of 2, c 0 of 1.
        seed("a", null, "apple*", "ant", "axe");
        seed("b", null, "banana*", "bee");
        seed("c", null, "cat");
        Main2 main = open(R.id.btn_manage_wordbook, "TAG_MANAGE");
        act(main, R.id.item_hide, "a");
        // Hiding shows a dialog, so the check waits until it closes.
        until(WordbookJobsTest::idle);
        assertEquals("[b, c]", books("전체"));
        act(main, R.id.item_show, "a");
        act(main, R.id.item_folder, "a", "b");
        answer("F");
        // Rows stay sorted by wordbook, so a, b, c show folders F, F and 미지정.
        until("[F, F, 미지정]", () -> texts(list(main, "TAG_MANAGE"), R.id.tv_folderName));
        assertEquals("[a, b]", books("F"));

        String[] merged = {"all", "todo", "done"};   // mearge_option_values: all, only 'N', only 'Y'
        for (int option = 0; option < 3; option++) {
            act(main, R.id.item_mearge, "a", "b");
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.et_wordbook_name)).setText(merged[option]);
            ((Spinner) d.findViewById(R.id.sp_mearge_option)).setSelection(option);
            d.findViewById(R.id.btn_ok).performClick();
        }
        until("[1/3, 2/5, 1/2, 0/1, 2/2, 0/3]", () -> texts(list(main, "TAG_MANAGE"), R.id.tv_progress));
        assertEquals("[a, all, b, c, done, todo]", texts(list(main, "TAG_MANAGE"), R.id.tv_wordbook));

        act(main, R.id.item_delete, "c");
        // Deleting asks for confirmation first.
        ok();
        until("[a, all, b, done, todo]", () -> texts(list(main, "TAG_MANAGE"), R.id.tv_wordbook));

        act(main, R.id.item_search_wordbook, "a");
        SearchWordbook s = Robolectric.buildActivity(SearchWordbook.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AdapterView<?> found = s.findViewById(android.R.id.list);
        ((TextView) s.findViewById(R.id.et_keyword)).setText("ba");
        s.findViewById(R.id.btn_search).performClick();
        assertEquals("[banana, banana, banana]", texts(found, android.R.id.text1));
        ((RadioButton) s.findViewById(R.id.rb_mean)).setChecked(true);
        ((TextView) s.findViewById(R.id.et_keyword)).setText("xe 뜻");
        s.findViewById(R.id.btn_search).performClick();
        assertEquals("[[a] axe 뜻, [all] axe 뜻, [todo] axe 뜻]", texts(found, android.R.id.text2));
    }

    static MemoList memoList(String book) {
        // MemoList reads the wordbook to show from the "wordbook" extra.
        return Robolectric.buildActivity(MemoList.class,
                new Intent(RuntimeEnvironment.getApplication(), MemoList.class).putExtra("wordbook", book)).setup().get();
    }

    @Test
    public void wordListSearchesSortsMarksAndActsOnRows() throws Exception {
        // Input order banana, apple, cherry differs from name order, so the sorts below can be
        // told apart.
        seed("toeic", null, "banana", "apple*", "cherry");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);   // the selection shows out of touch mode
        MemoList m = memoList("toeic");
        AdapterView<?> list = m.findViewById(R.id.list);
        assertEquals("[apple, banana, cherry]", texts(list, R.id.tv_title));
        m.findViewById(R.id.btn_search).performClick();
        ((TextView) m.findViewById(R.id.et_keyword)).setText("CH");
        // Typing "CH" selects cherry at position 2 even though the case differs.
        assertEquals(2, list.getSelectedItemPosition());

        // Sort options 0 to 3 give name ascending, name descending, input order and reverse input
        // order; option 4 is random and its order is not checked.
        String[] orders = {"[apple, banana, cherry]", "[cherry, banana, apple]", "[banana, apple, cherry]", "[cherry, apple, banana]"};
        for (int option = 0; option < 5; option++) {
            shadowOf(m).clickMenuItem(R.id.item_sort);
            shadowOf(alert()).clickOnItem(option);
            if (option < 4) assertEquals(orders[option], texts(list, R.id.tv_title));
        }
        // The last sort choice is saved as "random" under memolist_order in wordtalkPref.
        assertEquals("random", m.getSharedPreferences("wordtalkPref", 0).getString("memolist_order", null));
        // The random order still shows all three words.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(m).clickMenuItem(R.id.item_complete_change);
        shadowOf(alert()).clickOnItem(0);   // all memorised
        assertEquals("bananaY appleY cherryY", marks("toeic"));
        shadowOf(m).clickMenuItem(R.id.item_complete_change);
        shadowOf(alert()).clickOnItem(1);   // none memorised
        assertEquals("bananaN appleN cherryN", marks("toeic"));

        // Tapping a row's button copies the word into the important or difficult wordbook with the
        // mark N.
        tap(list, R.id.tv_title, "apple", R.id.btn_go_important);
        tap(list, R.id.tv_title, "apple", R.id.btn_go_diff_memorize);
        tap(list, R.id.tv_title, "cherry", R.id.btn_go_important);
        assertEquals("appleN cherryN", marks(MyHelper.IMPO_WORDBOOK_NAME));
        assertEquals("appleN", marks(MyHelper.DIFF_WORDBOOK_NAME));
        tap(list, R.id.tv_title, "apple", R.id.btn_complete);   // still the word of "toeic"
        // Marking apple memorised changes only toeic's row, not the copies.
        assertEquals("bananaN appleY cherryN", marks("toeic"));
        tap(list, R.id.tv_title, "apple", R.id.btn_go_important);
        tap(list, R.id.tv_title, "apple", R.id.btn_go_diff_memorize);
        // A second tap on a button removes the word again, so each button toggles.
        assertEquals("cherryN", marks(MyHelper.IMPO_WORDBOOK_NAME));
        assertEquals("", marks(MyHelper.DIFF_WORDBOOK_NAME));

        tap(list, R.id.tv_title, "banana", R.id.btn_more);
        shadowOf(alert()).clickOnItem(0);   // edit
        // peek leaves the intent queued so started() can consume it below.
        Intent edit = shadowOf(m).peekNextStartedActivity();
        db.open();
        // The row_id extra names banana's own row.
        assertEquals("banana", db.getWord(edit.getStringExtra("row_id")).word);
        db.close();
        assertEquals(".Memo:update", started(m, "work_mode"));
        tap(list, R.id.tv_title, "banana", R.id.btn_more);
        shadowOf(alert()).clickOnItem(1);   // delete
        ok();
        // Deleting from the more menu asks for confirmation; only banana leaves toeic.
        assertEquals("appleY cherryN", marks("toeic"));

        m.findViewById(R.id.btn_add).performClick();
        // Adding starts GoogleDic with row_id "-1", insert mode and the current wordbook.
        assertEquals(".GoogleDic:-1:insert:toeic", started(m, "row_id", "work_mode", "insert_wordbook"));
    }

    /** Drags the word list's seek bar from its left end to its right end. */
    static void drag(MemoList m) {
        SeekBar bar = m.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        // The press lands at the bar's left end and the release at its full width, with both
        // events at the same time.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f, 0));
    }

    @Test
    public void wordListSeekBarOnAnEmptyOrShrunkWordbookDoesNotCrash() throws Exception {
        // An empty wordbook has no word for the bar to reach.
        drag(memoList("empty"));
        seed("toeic", null, "apple", "banana");
        MemoList m = memoList("toeic");
        AdapterView<?> list = m.findViewById(R.id.list);
        tap(list, R.id.tv_title, "banana", R.id.btn_more);
        shadowOf(alert()).clickOnItem(1);   // delete: the bar still reaches a second word
        ok();
        drag(m);
        // After release the balloon that names a word is hidden.
        assertEquals(View.GONE, m.findViewById(R.id.tv_ballon).getVisibility());
    }

    static Memo memo(String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Memo.class);
        // Extras are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(Memo.class, i).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void memoAddsUpdatesAndCopiesAWord() throws Exception {
        seed("toeic", null, "banana");
        seed("daily", null, "dog");
        Memo add = memo("work_mode", "insert", "insert_wordbook", "toeic");
        add.findViewById(R.id.btn_more).performClick();   // pick the wordbook: [새 단어장, daily, toeic]
        // Item 1 is daily, overriding the toeic the screen was opened with.
        shadowOf(alert()).clickOnItem(1);
        type(add, R.id.et_title, "apple");
        type(add, R.id.et_content, "사과");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        db.open();
        // The word lands in daily, the wordbook picked, not the one passed in.
        WordInfo apple = db.getWordList("daily", null).get(0);
        assertEquals("apple 사과", apple.word + " " + apple.mean);
        // The phonetic is set directly in the database, since the screen only shows it.
        db.setPhonetic("apple", "ˈæpəl");
        db.close();

        Memo edit = memo("work_mode", "update", "row_id", apple._id);
        // The phonetic is shown wrapped in brackets.
        assertEquals("[ˈæpəl]", text(edit.getWindow().getDecorView(), R.id.tv_phonetic));
        type(edit, R.id.et_content, "사과나무");
        type(edit, R.id.et_word_memo, "an apple a day");
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(edit.isFinishing());

        Memo copy = memo("work_mode", "update", "row_id", apple._id);
        type(copy, R.id.et_wordbook, "toeic");
        ((CheckBox) copy.findViewById(R.id.cbx_move)).setChecked(true);
        // With the box checked, a different wordbook and this label mark a copy rather than a
        // move.
        assertEquals("단어복사", text(copy.getWindow().getDecorView(), R.id.cbx_move));
        copy.findViewById(R.id.btn_save).performClick();
        db.open();
        for (String book : new String[] {"daily", "toeic"}) {
            WordInfo w = db.getWordList(book, null).get(0);
            // Both wordbooks hold the same row, phonetic and memo included; the wordbook name is
            // the assertion message.
            assertEquals(book, "apple 사과나무 ˈæpəl an apple a day", w.word + " " + w.mean + " " + w.phonetic + " " + w.memo);
        }
        db.close();
        // daily keeps apple after dog, so the copy left the source in place.
        assertEquals("dogN appleN", marks("daily"));
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size is enough, as only the saved dimensions are
        // checked.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String size(String word) {
        // Reads the picture saved for a word under NO_MEDIA_PATH as "<word>.png".
        Bitmap b = BitmapFactory.decodeFile(Main2.NO_MEDIA_PATH + "/" + word + ".png");
        return b.getWidth() + "x" + b.getHeight();
    }

    /** Runs the crop screen MemoList started, presses its OK and hands the result back. */
    static void crop(MemoList m) {
        Intent crop = shadowOf(m).getNextStartedActivity();
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The crop result is handed back under the same intent, so MemoList treats it as the
        // answer to its crop request.
        shadowOf(m).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    /**
     * The media store as this targetSdk-23 app sees it on a device: a row keeps its file path in
     * _data (the host's own fake provider refuses _data, as for apps of targetSdk 29+).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The path at index i belongs to id i + 1.
         */
        final ArrayList<String> paths = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            paths.add(v.getAsString("_data"));
            // The first insert gets id 1, matching the index rule above.
            return ContentUris.withAppendedId(uri, paths.size());
        }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
            for (int i = 0; i < paths.size(); i++) {
                // With selection args a row is matched by its path; without them by the id at the
                // end of the uri, so .../1 yields (1, first path).
                if (args != null ? paths.get(i).equals(args[0]) : ContentUris.parseId(uri) == i + 1) c.addRow(new Object[] {i + 1, paths.get(i)});
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file behind the uri's id for read and write, so a camera can write through
            // an EXTRA_OUTPUT uri.
            return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.MODE_READ_WRITE);
        }
        /**
         * Every uri is reported as a PNG.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void wordPictureIsPickedCroppedAndSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture code needs mounted external storage and an existing folder to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Main2.NO_MEDIA_PATH).mkdirs();
        SelectImageActivity s = Robolectric.buildActivity(SelectImageActivity.class, new Intent()
                .putExtra("com.vallador.wordtalk.KEY_WORD", "apple")).setup().get();
        // The picker first loads an image search for the word it was given.
        assertEquals("https://www.google.com/search?tbm=isch&q=apple", shadowOf(s.mWebView).getLastLoadedUrl());
        String tapped = "data:image/png;base64," + Base64.encodeToString(png(400, 300), Base64.NO_WRAP);
        // A tapped data uri is caught by the web view client instead of being loaded, and the crop
        // pane appears.
        assertTrue(shadowOf(s.mWebView).getWebViewClient().shouldOverrideUrlLoading(s.mWebView, tapped));
        assertEquals(View.VISIBLE, s.mCropPane.getVisibility());
        s.mSave.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(Main2.NO_MEDIA_PATH + "/apple.png", shadowOf(s).getResultIntent().getStringExtra("outImgPath"));
        // The saved picture is 240x180 here whatever the input: 400x300, 64x64 and 80x60 all end
        // there.
        assertEquals("240x180", size("apple"));

        seed("toeic", null, "banana", "cherry");
        // Registered under the "media" authority, so MediaStore image uris resolve to this
        // provider.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        MemoList m = memoList("toeic");
        AdapterView<?> list = m.findViewById(R.id.list);
        tap(list, R.id.tv_title, "banana", R.id.btn_image);
        shadowOf(alert()).clickOnItem(1);   // gallery
        File gallery = new File(Main2.NO_MEDIA_PATH, "picked.png");
        Files.write(gallery.toPath(), png(64, 64));
        ContentValues row = new ContentValues();
        row.put("_data", gallery.getPath());
        // The gallery answer is the uri of the inserted row, the form a gallery returns.
        Intent picked = new Intent().setData(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // The crop screen is started later, not during receiveResult, hence the wait.
        until(() -> shadowOf(m).peekNextStartedActivity() != null);
        crop(m);
        assertEquals("240x180", size("banana"));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        // Without an activity that resolves the capture intent the camera option would have
        // nothing to start.
        shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(list, R.id.tv_title, "cherry", R.id.btn_image);
        shadowOf(alert()).clickOnItem(2);   // camera: it writes its shot to EXTRA_OUTPUT
        Intent shot = shadowOf(m).getNextStartedActivity();
        // The test writes the shot through the EXTRA_OUTPUT uri, as a camera app would.
        try (OutputStream out = m.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(80, 60));
        }
        // The result carries no data, since the shot is already at the output uri.
        shadowOf(m).receiveResult(shot, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        crop(m);
        assertEquals("240x180", size("cherry"));
    }

    @Test
    public void historyListsNinetyDaysDeletesADayAndBuildsReviewWordbooks() throws Exception {
        MyHelper helper = new MyHelper(RuntimeEnvironment.getApplication(), db);
        // These three entries are stamped with today's date, each with a different study state.
        helper.insertHistory(new WordInfo("toeic", "apple", "사과", "N"), MyHelper.ST_STUDY);
        helper.insertHistory(new WordInfo("toeic", "banana", "바나나", "Y"), MyHelper.ST_COMPLETE);
        helper.insertHistory(new WordInfo("toeic", "cherry", "체리", "N"), MyHelper.ST_INCORRECT_QUIZE);
        Time yesterday = new Time();
        // Yesterday's entry is written directly so it can carry an earlier time and date string.
        yesterday.set(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        db.open();
        db.insertHistory(new WordInfo("toeic", "dog", "개", "N"), yesterday.toMillis(false), yesterday.format("%Y-%m-%d"), MyHelper.ST_STUDY);
        db.close();

        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        // Options menu item 1 opens the study history.
        shadowOf(main).clickMenuItem(1);   // 학습 기록
        until(() -> main.getSupportFragmentManager().findFragmentByTag("TAG_HISTORY") != null && list(main, "TAG_HISTORY").getAdapter() != null);
        HistoryFragment h = (HistoryFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
        AdapterView<?> days = list(main, "TAG_HISTORY");
        // One row per day over ninety days, newest first, so yesterday is row 1.
        assertEquals(90, days.getAdapter().getCount());
        assertEquals(yesterday.format("%Y-%m-%d"), text(row(days, 1), R.id.tv_wordbook));
        assertTrue(text(row(days, 0), R.id.tv_progress).startsWith("단어 : 3"));
        assertTrue(text(row(days, 1), R.id.tv_progress).startsWith("단어 : 1"));
        // A day with no history cannot be checked.
        assertEquals(false, row(days, 2).findViewById(R.id.cb_check).isEnabled());

        row(days, 0).findViewById(R.id.cb_check).performClick();
        row(days, 1).findViewById(R.id.cb_check).performClick();
        // Checking two days starts the action mode titled with the count.
        assertEquals("2개 선택", h.mMode.getTitle());
        String[] books = {"all", "done", "wrong"};   // create_reviewbook_option_values: all, memorised, quiz-wrong
        for (int option = 0; option < 3; option++) {
            h.mMode.getMenu().performIdentifierAction(R.id.item_reivew_wordbook, 0);
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.et_wordbook_name)).setText(books[option]);
            ((Spinner) d.findViewById(R.id.sp_option)).setSelection(option);
            d.findViewById(R.id.btn_ok).performClick();
            until(WordbookJobsTest::idle);
        }
        assertEquals("[all, done, wrong]", books("전체"));
        // "all" gets every word of both days with marks reset to N, banana included.
        assertEquals("appleN bananaN cherryN dogN", marks("all"));
        // "done" keeps only banana, the word recorded as completed.
        assertEquals("bananaN", marks("done"));
        // "wrong" keeps only cherry, the word recorded as a wrong quiz answer.
        assertEquals("cherryN", marks("wrong"));

        // The mode is ended first so the delete works on a fresh selection of one day.
        h.mMode.finish();
        row(days, 1).findViewById(R.id.cb_check).performClick();
        h.mMode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        ok();
        // Once yesterday is deleted its row has no history and its check box is disabled.
        until("false", () -> "" + row(days, 1).findViewById(R.id.cb_check).isEnabled());
        db.open();
        // A single entry with today's three words still stored shows the deleted day is gone from
        // the data, not only from the list.
        assertEquals(1, db.selectHistory().size());
        db.close();
    }
}

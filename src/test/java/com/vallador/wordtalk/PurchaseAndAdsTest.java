/*
 * Checks which paid features an unpaid user is refused and which open once the user is marked as
 * paid. The features covered are duplicate removal, SmartWordAdd, the step option in WordListFree
 * and SoundDownActivity's daily download limit. Ad handling is also checked on FileExplorer,
 * WordListCard and StudyActivity. setUp seeds three "toeic" words plus one "other" word that
 * repeats "apple". pay() marks the user as paid through both the "wordtalkPref" flag and the
 * static Main2.mIsPurchaseAdFree, and unpaid() clears the static after every test.
 * removeDuplicates and smartAdd drive the UI from Main2 and return the screen that later
 * assertions inspect.
 */
package com.vallador.wordtalk;

import static com.vallador.wordtalk.FilesJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.vallador.wordtalk.common.PrefKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The billing stand-in answers "not purchased", so every paid feature stays gated; only these tests
 * make the user paid (Main2.mIsPurchaseAdFree and its pref) to see the gates open.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.start();
        // Granted before any activity is built, so every screen runs with the storage permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DBMaster db = new DBMaster(app);
        db.open();
        // Three "toeic" rows whose meanings are the word plus a suffix.
        for (String w : new String[] {"apple", "banana", "cherry"}) db.insertWord(new WordInfo("toeic", w, w + " 뜻", "N", null, "", ""));
        // Repeats "apple" from "toeic", so a successful duplicate removal leaves "other" with 0
        // words and "toeic" with 3.
        db.insertWord(new WordInfo("other", "apple", "사과", "N", null, "", ""));
        db.close();
    }

    @After
    public void unpaid() {
        // The flag is static and outlives the test instance, so it is reset here; the pref that
        // pay() writes is not reset by this method.
        Main2.mIsPurchaseAdFree = false;
    }

    /** Test code only: what a completed purchase would leave behind. */
    private void pay() {
        // commit writes synchronously, so the flag is stored before removeDuplicates builds Main2
        // and reads it.
        app.getSharedPreferences("wordtalkPref", 0).edit().putBoolean(PrefKey.KEY_IS_PURCHASE_AD_FREE, true).commit();
        Main2.mIsPurchaseAdFree = true;
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing, so contains or
        // startsWith simply fails.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button handler posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dashboard → my wordbooks → "toeic" → duplicate removal; returns the hosting Main2. */
    private Main2 removeDuplicates() throws Exception {
        Main2 main = WordbookJobsTest.open(R.id.btn_wordbook, "TAG_WORDBOOK");   // waits for the list the worker loads
        AdapterView<?> list = WordbookJobsTest.list(main, "TAG_WORDBOOK");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks each row whose wordbook is "toeic", which opens that wordbook's item dialog.
            if ("toeic".equals(((WordbookListAdapter) list.getAdapter()).getWordInfo(i).wordbook)) list.performItemClick(null, i, i);
        }
        // Item 4 of that dialog is duplicate removal, and the OK click confirms it; for an unpaid
        // user this leads to the upgrade dialog instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        return main;
    }

    private static int wordCount(Application app, String wordbook) {
        DBMaster db = new DBMaster(app);
        db.open();
        // Counts by loading the whole list in "INPUT_ASC" order and taking its size; a fresh
        // DBMaster is opened and closed on every call.
        int n = db.getWordList(wordbook, "INPUT_ASC").size();
        db.close();
        return n;
    }

    /** SmartWordAdd from Main2's menu: looks up "apple banana book cherry", selects all and adds all; returns the screen. */
    private SmartWordAdd smartAdd(Main2 main) throws Exception {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The menu item is found by its Korean title, not by id, so a changed title makes the
            // helper select nothing.
            if ("스마트 단어 추가".contentEquals(menu.getItem(i).getTitle())) main.onOptionsItemSelected(menu.getItem(i));
        }
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(open.requestCode >= 0); // else no answer comes back
        SmartWordAdd smart = Robolectric.buildActivity(SmartWordAdd.class, open.intent).setup().get();
        ((EditText) smart.findViewById(R.id.et_content)).setText("apple banana book cherry");
        ((EditText) smart.findViewById(R.id.et_wordbook)).setText("smart");
        smart.findViewById(R.id.btn_start).performClick();
        ListView list = smart.findViewById(android.R.id.list);
        // The lookup runs in the background; the list is read only once it has rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        smart.findViewById(R.id.btn_selectAll).performClick();
        smart.findViewById(R.id.btn_addAll).performClick();
        return smart;
    }

    @Test
    public void unpaidUserFindsEveryPaidFeatureGated() throws Exception {
        Main2 main = removeDuplicates();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // After duplicate removal, an unpaid user gets the upgrade offer.
        assertTrue(message(upgrade).contains("광고없이 모든 기능을 이용해보세요"));
        clickOk(upgrade);
        // OK on the offer asks for the purchase, which comes back as not purchased.
        assertEquals("구매하지 않았습니다: not purchased", ShadowToast.getTextOfLatestToast());
        assertFalse(Main2.mIsPurchaseAdFree);
        assertFalse(main.getSharedPreferences("wordtalkPref", 0).getBoolean(PrefKey.KEY_IS_PURCHASE_AD_FREE, false));
        // "other" still holds its word, so the removal did not run.
        assertEquals(1, wordCount(app, "other"));

        SmartWordAdd smart = smartAdd(main);
        // Unpaid, the lookup shows 3 of the 4 entered words together with the tv_msg notice; the
        // paid test expects 4 and no notice.
        assertEquals(3, ((ListView) smart.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, smart.findViewById(R.id.tv_msg).getVisibility());
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, wordCount(app, "smart"));
        // Clears earlier toasts, so the next assertion sees only a toast raised by Main2 handling
        // the SmartWordAdd result.
        ShadowToast.reset();
        shadowOf(main).receiveResult(smart.getIntent(), Activity.RESULT_OK, shadowOf(smart).getResultIntent());
        assertEquals("구매하지 않았습니다: not purchased", ShadowToast.getTextOfLatestToast());

        WordListFree free = Robolectric.buildActivity(WordListFree.class, new Intent().putExtra("wordbook", "toeic")).setup().get();
        free.findViewById(R.id.btn_step).performClick();
        // Item 1 of the step dialog is the gated option: here it answers with the upgrade message,
        // and in the paid test it opens a view holding sp_step1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("업그레드이가 필요한 기능입니다"));

        SoundDownActivity sound = Robolectric.buildActivity(SoundDownActivity.class, new Intent().putExtra("wordbook", "toeic")).setup().get();
        // The limit is read from resources, so the expected text follows the configured value;
        // paid users get phonetic_down_limit_pro instead.
        int limit = app.getResources().getInteger(R.integer.phonetic_down_limit);
        assertTrue(((TextView) sound.findViewById(R.id.tv_notice_down_limit)).getText().toString().startsWith("* 하루 " + limit + "개씩"));

        ActivityController<FileExplorer> files = Robolectric.buildActivity(FileExplorer.class).setup();
        ViewGroup strip = files.get().findViewById(R.id.adParent);
        assertTrue(strip.getChildAt(0) instanceof AdView);
        assertEquals("AD", ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getText().toString());
        // strip was taken before destroy, so the next line checks that tearing the screen down
        // emptied the AdView.
        files.pause().stop().destroy();
        assertEquals(0, ((ViewGroup) strip.getChildAt(0)).getChildCount());
    }

    @Test
    public void paidUserFindsTheGatesOpen() throws Exception {
        pay();
        Main2 main = removeDuplicates();
        // Removal finishes asynchronously, so the count is polled; the "toeic" words are
        // untouched.
        await(() -> wordCount(app, "other") == 0);
        assertEquals(3, wordCount(app, "toeic"));

        SmartWordAdd smart = smartAdd(main);
        assertEquals(4, ((ListView) smart.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.GONE, smart.findViewById(R.id.tv_msg).getVisibility());
        assertEquals(View.GONE, smart.findViewById(R.id.adParent).getVisibility());
        // All four looked-up words are eventually added to "smart".
        await(() -> wordCount(app, "smart") == 4);

        WordListFree free = Robolectric.buildActivity(WordListFree.class, new Intent().putExtra("wordbook", "toeic")).setup().get();
        free.findViewById(R.id.btn_step).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.sp_step1) != null);

        SoundDownActivity sound = Robolectric.buildActivity(SoundDownActivity.class, new Intent().putExtra("wordbook", "toeic")).setup().get();
        int limit = app.getResources().getInteger(R.integer.phonetic_down_limit_pro);
        assertEquals("* 하루 " + limit + "개씩 다운로드 가능합니다.  ", ((TextView) sound.findViewById(R.id.tv_notice_down_limit)).getText().toString());
        assertEquals(View.INVISIBLE, sound.findViewById(R.id.btn_upgrade).getVisibility());

        FileExplorer files = Robolectric.buildActivity(FileExplorer.class).setup().get();
        assertEquals(View.GONE, files.findViewById(R.id.adParent).getVisibility());
        assertEquals(0, ((ViewGroup) files.findViewById(R.id.adParent)).getChildCount());
    }

    @Test
    public void studyScreensShowTheBannerOrHideItForAFullScreenAdAtTheEnd() throws Exception {
        // With KEY_IS_AFTER_AD_VIEW false, WordListCard shows a banner AdView.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_sound_all", false).putBoolean("KEY_IS_AFTER_AD_VIEW", false).commit();
        ActivityController<WordListCard> banner = Robolectric.buildActivity(WordListCard.class, new Intent().putExtra("wordbook", "toeic")).setup();
        await(() -> ((ViewGroup) banner.get().findViewById(R.id.adParent)).getChildCount() > 0);
        assertTrue(((ViewGroup) banner.get().findViewById(R.id.adParent)).getChildAt(0) instanceof AdView);
        banner.pause().stop().destroy();

        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("KEY_IS_AFTER_AD_VIEW", true).commit();
        ActivityController<WordListCard> card = Robolectric.buildActivity(WordListCard.class, new Intent().putExtra("wordbook", "toeic")).setup();
        await(() -> card.get().findViewById(R.id.adParent).getVisibility() == View.INVISIBLE);
        assertEquals(0, ((ViewGroup) card.get().findViewById(R.id.adParent)).getChildCount());
        // Drops earlier launches, so the next started activity is the one launched while the card
        // screen is destroyed.
        shadowOf(app).clearNextStartedActivities();
        card.pause().stop().destroy();
        assertEquals(com.google.android.gms.ads.AdActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ActivityController<StudyActivity> study = Robolectric.buildActivity(StudyActivity.class, new Intent().putExtra(StudyActivity.KEY_STUDY_TYPE, 0)).setup();
        View large = ((ViewGroup) study.get().findViewById(R.id.adParent)).getChildAt(0);
        study.pause().stop().destroy();
        // Measuring with 0 for both specs means UNSPECIFIED, so the view reports its own height.
        // That height is expected to be 100 dp in pixels, for example 200 at density 2.0.
        large.measure(0, 0);
        assertEquals((int) (100 * app.getResources().getDisplayMetrics().density), large.getMeasuredHeight());
    }
}

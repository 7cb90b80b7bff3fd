/*
 * Robolectric tests that launch the app's activities on a fresh database. The first seeds study
 * history for today and yesterday, then checks the dashboard's thirty-day chart and the word list
 * shown when a day is tapped. The second starts every activity in the manifest with the intent
 * extras its callers pass, and requires each one to build without throwing and to show a content
 * view.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vallador.wordtalk.view.HorizontalListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * One day in milliseconds: the 1000L factor makes the product a long, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void dashboardChartsThirtyDaysAndListsTheWordsOfATappedDay() {
        DBMaster db = new DBMaster(RuntimeEnvironment.getApplication());
        MyHelper helper = new MyHelper(RuntimeEnvironment.getApplication(), db);
        // These two rows, added through MyHelper with 0 as the last argument, are expected under
        // today, giving the count of 2 asserted for position 0.
        helper.insertHistory(new WordInfo("toeic", "apple", "사과", "N"), 0);
        helper.insertHistory(new WordInfo("toeic", "banana", "바나나", "N"), 0);
        Time yesterday = new Time();
        yesterday.set(System.currentTimeMillis() - DAY);
        db.open();
        // DBMaster.insertHistory takes the time and its %Y-%m-%d day string explicitly, which lets
        // this row be dated yesterday. The same string reappears in the word-count label checked
        // after the click.
        db.insertHistory(new WordInfo("toeic", "cherry", "체리", "N"), yesterday.toMillis(false),
                yesterday.format("%Y-%m-%d"), 0);
        db.close();

        // setup() runs create, start and resume, so the chart adapter is filled by the time it is
        // read.
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        HorizontalListView chart = main.findViewById(R.id.chartListview);
        ListAdapter days = chart.getAdapter();
        // Thirty rows, newest first: position 0 is today with 2 words, position 1 is yesterday
        // with 1, and position 2, with no history, shows the empty label.
        assertEquals(30, days.getCount());
        View today = days.getView(0, null, chart);
        assertEquals("오늘", ((TextView) today.findViewById(R.id.title)).getText().toString());
        assertEquals("2", ((TextView) today.findViewById(R.id.labelWord)).getText().toString());
        View dayBefore = days.getView(1, null, chart);
        assertEquals("1", ((TextView) dayBefore.findViewById(R.id.labelWord)).getText().toString());
        assertEquals("기록없음", ((TextView) days.getView(2, null, chart).findViewById(R.id.labelWord)).getText().toString());

        // Tapping yesterday's row is expected to rewrite tv_wordCnt as the date plus the count 1,
        // and to fill wordListview with that day's word.
        dayBefore.performClick();
        TextView count = main.findViewById(R.id.tv_wordCnt);
        assertEquals(yesterday.format("%Y-%m-%d") + "  단어수 : 1", count.getText().toString());
        HorizontalListView words = main.findViewById(R.id.wordListview);
        View first = words.getAdapter().getView(0, null, words);
        assertEquals("cherry", ((TextView) first.findViewById(R.id.tv_word)).getText().toString());
    }

    /** Opens every activity of the manifest with the extras its callers pass. */
    @Test
    public void everyScreenOfTheManifestOpensWithContent() throws Exception {
        // Six words in the toeic wordbook give the list, quiz and game screens data. The first _id
        // read back becomes the row_id that the Memo screen edits.
        DBMaster db = new DBMaster(RuntimeEnvironment.getApplication());
        db.open();
        for (String w : new String[] {"apple", "banana", "cherry", "grape", "lemon", "melon"}) {
            db.insertWord(new WordInfo("toeic", w, w + " 뜻", "N", null, "", ""));
        }
        String rowId = db.selectWordbookA("toeic", "_id").get(0)._id;
        db.close();

        // Keyed by each activity's simple class name. An activity with no entry starts with an
        // intent that carries no extras.
        Map<String, Bundle> extras = new HashMap<>();
        for (String study : new String[] {"WordListCard", "WordList", "WordListFree",
                "BackgroundStudyActivity", "WordOXQuiz", "Word4Quiz", "WordPuzzle", "WordDictation",
                "WordGame", "MemoList", "SoundMemoActivity", "SoundDownActivity", "WordbookDivideActivity"}) {
            extras.put(study, bundle("wordbook", "toeic"));
        }
        // MemoList takes the wordbook bundle from the loop plus an int edit mode, so its bundle is
        // changed in place afterwards.
        extras.get("MemoList").putInt("KEY_EDIT_MODE", 1);
        extras.put("StartStudyActivity", bundle("KEY_START_WORDBOOK", "toeic"));
        extras.put("Memo", bundle("work_mode", "update", "row_id", rowId));
        extras.put("GoogleDic", bundle("row_id", "-1", "work_mode", "insert", "insert_wordbook", "toeic"));
        extras.put("KoreaWordSuggest", bundle("KEW_SEARCH_WORD", "사과"));
        extras.put("SelectImageActivity", bundle("com.vallador.wordtalk.KEY_WORD", "apple"));
        extras.put("DailyQuizActivity", bundle(DailyQuizActivity.KEY_QUIZ_ID, "1",
                DailyQuizActivity.KEY_QUIZ_NAME, "quiz", DailyQuizActivity.KEY_QUIZ_STATUS, "1"));
        // The score screen gets the very same Bundle object as the quiz screen, not a copy.
        extras.put("DailyQuizScoreActivity", extras.get("DailyQuizActivity"));
        Bundle score = bundle(DailyQuizActivity.KEY_QUIZ_ID, "1", DailyQuizActivity.KEY_SCORE2, "00:12.4");
        score.putInt(DailyQuizActivity.KEY_SCORE, 62);
        extras.put("RegisterScoreActivity", score);
        extras.put("TranslateActivity", bundle("KEY_TRANSLATE_SENTENCE", "an apple"));
        extras.put("PronunceSearchActivity", bundle("KEY_KEYWORD", "apple"));
        extras.put("WebDic", bundle("search_word", "apple"));
        extras.put("WebViewer", bundle(WebViewer.KEY_SCRIPT_TITLE, "script",
                WebViewer.KEY_SCRIPT_FILE, "file:///android_asset/none.html"));
        Bundle study = new Bundle();
        study.putInt(StudyActivity.KEY_STUDY_TYPE, 0);
        extras.put("StudyActivity", study);
        Bundle widget = new Bundle();
        widget.putInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        extras.put("WidgetConfigure", widget);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo("com.vallador.wordtalk",
                PackageManager.GET_ACTIVITIES).activities;
        // Rules out a manifest that reads as nearly empty, which would let the loop below pass
        // with almost nothing checked.
        assertTrue(activities.length > 40);
        for (ActivityInfo info : activities) {
            if (info.name.startsWith("com.dropbox.")) continue; // the Dropbox SDK's own sign-in screen
            // asSubclass throws ClassCastException for a manifest entry that is not an Activity,
            // which fails the test.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            Bundle b = extras.get(type.getSimpleName());
            if (b != null) intent.putExtras(b);
            Activity activity;
            // Any Throwable from building the activity, or from work it posted to the main looper,
            // is rethrown with the activity's name so the failure names the screen.
            try {
                activity = Robolectric.buildActivity(type, intent).setup().get();
                // Runs the tasks posted during setup, so crashes in them surface inside this try.
                ShadowLooper.idleMainLooper();
            } catch (Throwable e) {
                throw new AssertionError(info.name + " throws", e);
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            // android.R.id.content is the frame that setContentView fills, so zero children means
            // the screen set no layout.
            assertTrue(info.name + " shows no content", content.getChildCount() > 0);
        }
    }

    /**
     * Reads alternating keys and values, so callers pass an even number of strings. For example,
     * ("a", "1", "b", "2") stores a=1 and b=2.
     */
    private static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }
}

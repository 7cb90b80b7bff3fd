/*
 * Robolectric tests that drive each study screen of the word app end to end. Each test seeds words
 * into the app's SQLite database and sets default preferences. It then builds activities or the
 * background service with a "wordbook" extra and reads results back from views, the shadow
 * text-to-speech, preferences and direct SQL queries. Screen timers are advanced by waitFor, which
 * idles the main looper between real 30 ms sleeps, so the tests depend on both looper time and
 * wall-clock time. Launcher flows pass each screen's result intent by hand to the previous
 * activity, because Robolectric records started activities but never runs them.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallador.wordtalk.common.PrefKey;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The study launcher, the nine study modes and background play, each through its own screen. */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    /**
     * The order matters to the assertions: apple is position 0 and "1/6", lemon is position 4 and
     * "5/6", and melon is the last card at position 5.
     */
    private static final String[] WORDS = {"apple", "banana", "cherry", "grape", "lemon", "melon"};
    /**
     * Context for every database, preference and broadcast call in the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each screen finds six "toeic" words with one-second word and
     * meaning phases and sound waits off; tests override single keys afterwards.
     */
    @Before
    public void sixWordsAndQuickTimes() {
        addWords("toeic", WORDS);
        // Times are stored as strings, which is how the quick settings later write them. commit()
        // is synchronous, so the activities built next read these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_autoview_word_time", "1").putString("key_autoview_mean_time", "1")
                .putBoolean("key_sound_all", false).putInt("key_step_term", 1).commit();
    }

    /**
     * Covers the chain Main2 → StartStudyActivity → each study screen, and the download snackbar →
     * SoundDownActivity → upgrade result back to Main2.
     */
    @Test
    public void launcherStartsEveryStudyTypeAndItsSnackbarOpensSoundDownload() {
        // The launcher's last wordbook lives in the separate "wordtalkPref" file, not in the
        // default preferences the other keys use.
        app.getSharedPreferences("wordtalkPref", 0).edit().putString("last_play_wordbook", "toeic").commit();
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        main.findViewById(R.id.btn_play).performClick();
        // Two seconds of looper time let any delayed launch after the play click run before
        // started() drains the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toStart = started(main, StartStudyActivity.class);
        StartStudyActivity start = Robolectric.buildActivity(StartStudyActivity.class, toStart).setup().get();
        String[] types = start.getResources().getStringArray(R.array.study_type_array);
        // The array entries are class simple names: item i must start "com.vallador.wordtalk." +
        // types[i], so adding a type means adding both an entry and a class.
        assertEquals(9, types.length);
        for (int i = 0; i < types.length; i++) {
            // Each pass reopens the type chooser, picks item i and taps start;
            // getNextStartedActivity consumes the intent, so the next pass sees only its own
            // launch.
            start.findViewById(R.id.btn_studyType).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            start.findViewById(R.id.btn_start).performClick();
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals("com.vallador.wordtalk." + types[i], next.getComponent().getClassName());
            assertEquals("toeic", next.getStringExtra("wordbook"));
        }
        // The snackbar is found by its action label and waited for because it is not present right
        // after setup.
        View action = waitFor(() -> find(start.getWindow().getDecorView(), "발음받기"));
        // The count 6 equals all seeded words, since none of them has a downloaded sound.
        assertTrue(find(start.getWindow().getDecorView(), "발음다운로드가 필요한 단어가 6개 있습니다.") != null);
        action.performClick();
        ShadowActivity.IntentForResult open = shadowOf(start).getNextStartedActivityForResult();
        assertTrue(open.requestCode >= 0); // else no answer comes back
        Intent down = open.intent;
        assertEquals(SoundDownActivity.class.getName(), down.getComponent().getClassName());
        assertEquals("toeic", down.getStringExtra("wordbook"));

        // its upgrade answer goes back through the launcher to Main2's purchase
        SoundDownActivity sound = Robolectric.buildActivity(SoundDownActivity.class, down).setup().get();
        // The upgrade button sets SoundDownActivity's result intent, which is then delivered by
        // hand below.
        sound.findViewById(R.id.btn_upgrade).performClick();
        // Delivering that result to the launcher must make it finish and hand the answer on.
        shadowOf(start).receiveResult(down, Activity.RESULT_OK, shadowOf(sound).getResultIntent());
        assertTrue(start.isFinishing());
        // Main2 turns the forwarded answer into its purchase path; in the test no purchase
        // completes, so the toast starting "구매하지 않았습니다" proves the answer arrived.
        shadowOf(main).receiveResult(toStart, Activity.RESULT_OK, shadowOf(start).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("구매하지 않았습니다"));
    }

    /**
     * Card screen: word first then meaning, navigation, the completed mark and its history row,
     * and quick settings written to preferences.
     */
    @Test
    public void cardShowsWordThenMeaningMovesMarksAndSavesQuickSettings() {
        // The long meaning time keeps the automatic run from advancing while the card is
        // inspected.
        pref().edit().putString("key_autoview_mean_time", "9").commit(); // next word after 10 s
        WordListCard card = Robolectric.buildActivity(WordListCard.class, study(WordListCard.class)).setup().get();
        TextView word = card.findViewById(R.id.tv_question), mean = card.findViewById(R.id.tv_mean);
        // The first word is shown asynchronously after setup, so the test polls until the question
        // has text.
        waitFor(() -> word.getText().length() > 0 ? word : null);
        assertEquals(PrefKey.DEFAULT_WORD_COLOR, word.getCurrentTextColor());
        // The play button toggles between automatic and manual; from here only taps and seeks move
        // the card.
        card.findViewById(R.id.btn_play).performClick(); // manual mode
        // Seeking to 0 redraws apple with the meaning cleared and speaks the word; the meaning
        // then appears after the one-second word time set in the @Before.
        seekTo(card.findViewById(R.id.seekbar), 0);
        assertEquals("apple", word.getText().toString());
        assertEquals("", mean.getText().toString());
        assertEquals("apple", lastSpoken());
        waitFor(() -> mean.getText().toString().equals("apple 뜻") ? mean : null); // after one second
        card.findViewById(R.id.btn_next).performClick();
        assertEquals("banana", word.getText().toString());
        card.findViewById(R.id.btn_previous).performClick();
        assertEquals("apple", word.getText().toString());
        // Progress 4 is the zero-based position of lemon; tv_progress shows it one-based as "5/6".
        seekTo(card.findViewById(R.id.seekbar), 4);
        assertEquals("lemon", word.getText().toString());
        assertEquals("5/6", ((TextView) card.findViewById(R.id.tv_progress)).getText().toString());
        // Completing marks the word's check_yn as "Y" in toeic and adds a history row with gbn 1.
        card.findViewById(R.id.btn_complete).performClick();
        assertEquals("[toeic lemon 1]", history("lemon", 1));
        assertEquals("Y", stored("lemon"));

        // The quick settings dialog is driven by the quickSettings helper; spinner item 3 is
        // stored as the word time "3".
        card.findViewById(R.id.btn_quick_setting).performClick();
        quickSettings(card, R.id.sp_word_time);
        assertEquals("3", pref().getString("key_autoview_word_time", null));
    }

    /**
     * Meaning-first card mode, copying the last word to the important wordbook, and per-book
     * position saving when automatic play runs past the end.
     */
    @Test
    public void cardKeepsTheMeaningInMeanFirstAddsTheLastWordAndKeepsEachBooksPosition() {
        // A second wordbook gives automatic play somewhere to go after toeic's last card.
        addWords("zoo", "zebra");
        pref().edit().putBoolean("key_autoview_mean_first", true).putString("key_autostart_option", "2").commit();
        WordListCard card = Robolectric.buildActivity(WordListCard.class, study(WordListCard.class)).setup().get();
        TextView word = card.findViewById(R.id.tv_question), mean = card.findViewById(R.id.tv_mean);
        // In meaning-first mode the meaning is already present when the word appears, as the next
        // assertion checks.
        waitFor(() -> "apple".equals(word.getText().toString()) ? word : null); // the word half
        assertEquals("apple 뜻", mean.getText().toString());
        card.findViewById(R.id.btn_play).performClick(); // manual mode
        // Progress 5 is melon, the last card, so resuming play next runs past the end.
        seekTo(card.findViewById(R.id.seekbar), 5);
        // The important-book button copies melon into the wordbook named by
        // R.string.impo_wordbook; the two-argument stored() checks only that the row exists there.
        card.findViewById(R.id.btn_go_important).performClick();
        assertEquals("Y", stored(app.getString(R.string.impo_wordbook), "melon"));
        card.findViewById(R.id.btn_play).performClick(); // auto again: past the last card comes the next book
        // The progress restarting at "1/" marks the move to the next book's first card.
        waitFor(() -> ((TextView) card.findViewById(R.id.tv_progress)).getText().toString().startsWith("1/") ? card : null);
        // The toeic position is saved under "wordlistcard_toeic" as 5, melon's zero-based index,
        // before the screen leaves the book.
        assertEquals(5, pref().getInt("wordlistcard_toeic", -1));
    }

    /** A call, an engine error and an unplug in manual mode, on each of the three timed screens. */
    @Test
    public void timedScreensGoOnAfterACallOrASpeechErrorAndStayManualOnUnplug() {
        // Fields tm, isAuto, qTimer, tts and mIsPlayback are read by reflection, so renaming them
        // in the three screens breaks this test.
        for (Class<? extends Activity> type : java.util.Arrays.asList(WordList.class, WordListCard.class, WordListFree.class)) {
            Activity a = Robolectric.buildActivity(type, study(type)).setup().get();
            // The telephony manager is assigned after setup, so the test waits until the field is
            // set.
            waitFor(() -> ReflectionHelpers.getField(a, "tm") != null ? a : null);
            android.telephony.TelephonyManager tm = ReflectionHelpers.getField(a, "tm");
            // Ringing and then idle simulates a call that ends; the screen must be back in
            // automatic mode with a live timer.
            shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
            shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
            assertTrue(type.getSimpleName(), ReflectionHelpers.getField(a, "isAuto"));
            assertNotNull(type.getSimpleName(), ReflectionHelpers.getField(a, "qTimer"));

            TextToSpeech tts = ReflectionHelpers.getField(a, "tts");
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Setting the flag first makes the assertion below prove that the utterance error
            // handler cleared it.
            ReflectionHelpers.setField(a, "mIsPlayback", true);
            shadowOf(tts).getUtteranceProgressListener().onError("apple");
            assertFalse(type.getSimpleName(), ReflectionHelpers.getField(a, "mIsPlayback"));

            a.findViewById(R.id.btn_play).performClick(); // manual mode
            // State 1 then 0 is a headset plug followed by an unplug; in manual mode the unplug
            // must not switch automatic play back on.
            for (int state : new int[] {1, 0}) app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(type.getSimpleName(), ReflectionHelpers.getField(a, "isAuto"));
        }
    }

    /** With sound waits on: an unreadable recording, a speech engine that fails, a spelled word ending in a dot. */
    @Test
    public void timedScreensGoOnWhenASoundCannotPlay() throws Exception {
        // apple gets a sound file whose bytes are not audio, so with sound waits on the list must
        // move past apple even though playback of that file fails.
        File dir = new File(Main2.NO_MEDIA_PATH);
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "apple.mp3").toPath(), new byte[] {1, 2, 3});
        // Sound waits make the timed screens hold a word until its sound ends or fails.
        pref().edit().putBoolean("key_sound_all", true).commit();
        WordList list = Robolectric.buildActivity(WordList.class, study(WordList.class)).setup().get();
        shadowOf((TextToSpeech) ReflectionHelpers.getField(list, "tts")).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextView listProgress = list.findViewById(R.id.tv_progress);
        // Reaching "2/6" shows the list left apple; the file is then deleted so later screens find
        // no recording for apple.
        waitFor(() -> listProgress.getText().toString().equals("2/6") ? list : null);
        new File(dir, "apple.mp3").delete();

        pref().edit().putBoolean("key_sound_all", false).commit();
        WordListCard card = Robolectric.buildActivity(WordListCard.class, study(WordListCard.class)).setup().get();
        TextToSpeech tts = ReflectionHelpers.getField(card, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.shutdown(); // every request fails from now on
        TextView word = card.findViewById(R.id.tv_question);
        // With sound waits off the card reaches banana; turning them on while it runs must still
        // let it reach cherry although every speech request fails after shutdown.
        waitFor(() -> "banana".equals(word.getText().toString()) ? word : null);
        pref().edit().putBoolean("key_sound_all", true).commit();
        waitFor(() -> "cherry".equals(word.getText().toString()) ? word : null);

        // The "abbr" book holds a word ending in a dot followed by zoo.
        addWords("abbr", "etc.", "zoo");
        // These step settings drive WordListFree for this run; the check below relies on the
        // spelled letters of "etc." being spoken just before zoo.
        pref().edit().putBoolean("key_sound_all", false).putString("key_setp_string", "1500000000").putInt("key_step_term", 3).commit();
        WordListFree free = Robolectric.buildActivity(WordListFree.class, new Intent(app, WordListFree.class)
                .putExtra("wordbook", "abbr")).setup().get();
        shadowOf((TextToSpeech) ReflectionHelpers.getField(free, "tts")).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TextView freeWord = free.findViewById(R.id.tv_question);
        waitFor(() -> "zoo".equals(freeWord.getText().toString()) ? freeWord : null);
        // The utterance just before zoo is the spelled c of "etc.", so spelling ended at the last
        // letter and nothing was spoken for the dot before the free screen moved on.
        assertEquals("zettytts_c", spoken().get(spoken().indexOf("zoo") - 1));
    }

    /**
     * List screen in meaning-first mode: the word row is hidden at first, and the word is voiced
     * only once the meaning time has passed.
     */
    @Test
    public void listShowsMeaningFirstThenVoicesTheWordAfterTheMeanTime() {
        // A nine-second meaning time makes the voicing moment measurable in looper time.
        pref().edit().putBoolean("key_autoview_mean_first", true).putString("key_autoview_mean_time", "9").commit();
        WordList list = Robolectric.buildActivity(WordList.class, study(WordList.class)).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // The test waits until the adapter holds exactly two rows before reading them.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2 ? rows : null);
        list.findViewById(R.id.btn_play).performClick(); // manual mode
        // Right after switching to manual, row 1's word view is hidden in meaning-first mode.
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.tv_question).getVisibility());
        waitFor(() -> row(rows, 1).findViewById(R.id.tv_question).getVisibility() == View.VISIBLE ? rows : null);
        assertNotEquals("apple", lastSpoken());
        // Worked timing with a meaning time of 9: after 8500 ms apple is not yet spoken, and after
        // 8500 + 600 = 9100 ms it has been.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8500));
        assertNotEquals("apple", lastSpoken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("apple", lastSpoken());

        list.findViewById(R.id.btn_next).performClick();
        list.findViewById(R.id.btn_previous).performClick();
        // After one step forward and one back, row 3 shows apple and progress is back at "1/6".
        assertEquals("apple", ((TextView) row(rows, 3).findViewById(R.id.tv_question)).getText().toString());
        assertEquals("1/6", ((TextView) list.findViewById(R.id.tv_progress)).getText().toString());
        // The complete button inside the row marks apple the same way the card's button marks
        // lemon.
        row(rows, 1).findViewById(R.id.btn_complete).performClick();
        assertEquals("Y", stored("apple"));
        assertEquals("[toeic apple 1]", history("apple", 1));

        list.findViewById(R.id.btn_quick_setting).performClick();
        quickSettings(list, R.id.sp_mean_time);
        assertEquals("3", pref().getString("key_autoview_mean_time", null));
    }

    /**
     * Free study stepping through its per-word steps, per-screen position keys, and a paid step
     * style that finishes the screen with an upgrade answer routed to Main2.
     */
    @Test
    public void freeStudyRunsItsStepsAndItsPaidStylesSendTheUpgradeToMain() {
        WordListFree free = Robolectric.buildActivity(WordListFree.class, study(WordListFree.class)).setup().get();
        // Both views are polled because the steps advance on a timer until manual mode is set.
        TextView word = free.findViewById(R.id.tv_question), mean = free.findViewById(R.id.tv_mean);
        // default steps 1,1,2,3: word, word, meaning alone, word with meaning; one second each
        waitFor(() -> "apple".equals(word.getText().toString()) ? word : null);
        // Waiting for the meaning shows the automatic run reached a step that shows the meaning.
        waitFor(() -> mean.getVisibility() == View.VISIBLE ? mean : null);
        free.findViewById(R.id.btn_play).performClick(); // manual mode
        free.findViewById(R.id.btn_previous).performClick(); // apple, step 1
        assertEquals(View.GONE, mean.getVisibility());
        // From step 1 two nexts reach the third step (2), where the word is hidden and only the
        // meaning shows.
        free.findViewById(R.id.btn_next).performClick();
        free.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, word.getVisibility());
        assertEquals("apple 뜻", mean.getText().toString());
        // The fourth step (3) shows the word again together with the meaning.
        free.findViewById(R.id.btn_next).performClick();
        assertEquals(View.VISIBLE, word.getVisibility());
        // Next past the last step moves to banana's first step, where the meaning is hidden again.
        free.findViewById(R.id.btn_next).performClick();
        assertEquals("banana", word.getText().toString());
        assertEquals(View.GONE, mean.getVisibility());
        free.findViewById(R.id.btn_complete).performClick();
        assertEquals("Y", stored("banana"));
        // Free study saves banana's index 1 under its own key "wordlistfree_toeic"; the card key
        // stays at the -1 default, so the screens do not share positions.
        assertEquals(1, pref().getInt("wordlistfree_toeic", -1));
        assertEquals(-1, pref().getInt("wordlistcard_toeic", -1));

        // style 2 is paid: the upgrade answer goes back through the launcher to Main2
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        main.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toStart = started(main, StartStudyActivity.class);
        StartStudyActivity start = Robolectric.buildActivity(StartStudyActivity.class, toStart).setup().get();
        start.findViewById(R.id.btn_studyType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        start.findViewById(R.id.btn_start).performClick();
        // The intent to WordListFree is taken from the launcher so that free's result can be
        // delivered against it.
        Intent toFree = started(start, WordListFree.class);
        // Choosing item 1 in the step dialog and confirming makes free finish with an upgrade
        // result instead of changing steps.
        free.findViewById(R.id.btn_step).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        positive();
        assertTrue(free.isFinishing());
        // The result is passed back down the chain by hand: free → launcher, which finishes, →
        // Main2, which shows the purchase toast.
        shadowOf(start).receiveResult(toFree, Activity.RESULT_OK, shadowOf(free).getResultIntent());
        assertTrue(start.isFinishing());
        shadowOf(main).receiveResult(toStart, Activity.RESULT_OK, shadowOf(start).getResultIntent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("구매하지 않았습니다"));
    }

    /**
     * OX quiz and four-choice quiz: score text, wrong answers logged and copied, replayed sound,
     * random meanings, saved positions and the end dialog.
     */
    @Test
    public void quizzesCountAnswersKeepWrongWordsAndTheirOwnPositions() {
        // The controller is kept so that the OX screen can be destroyed before the four-choice
        // screen is built.
        ActivityController<WordOXQuiz> oxc = Robolectric.buildActivity(WordOXQuiz.class, study(WordOXQuiz.class)).setup();
        WordOXQuiz ox = oxc.get();
        TextView score = ox.findViewById(R.id.tv_correct);
        // answerOX reads the screen's expected answer field, so the click is right or wrong
        // regardless of which meaning was drawn.
        answerOX(ox, true);
        assertEquals("정답 : 1 오답 : 0", score.getText().toString());
        // A wrong answer vibrates for 80 ms, adds a gbn 2 history row under the OX wordbook and
        // copies banana into it.
        answerOX(ox, false);
        assertEquals("정답 : 1 오답 : 1", score.getText().toString());
        assertEquals(80, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        assertEquals("[" + app.getString(R.string.ox_wordbook) + " banana 2]", history("banana", 2));
        assertEquals("Y", stored(app.getString(R.string.ox_wordbook), "banana"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // shake, then the answer
        // Confirming the answer dialog moves the quiz on to cherry.
        positive();
        assertEquals("cherry", ((TextView) ox.findViewById(R.id.tv_question)).getText().toString());
        // Clearing the shadow's last text makes lastSpoken reflect only the play button.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        ox.findViewById(R.id.btn_play).performClick();
        assertEquals("cherry", lastSpoken());
        ox.findViewById(R.id.btn_previous).performClick(); // banana again, still of its own wordbook
        // banana's gbn 0 rows stay under toeic, not under the OX wordbook it was copied into.
        assertEquals("[toeic banana 0, toeic banana 0]", history("banana", 0));
        // Each round steps back and forward again, landing on banana so its meaning is chosen once
        // more; "O" must mean banana's own meaning is shown and "X" another word's.
        for (int i = 0; i < 100; i++) { // banana's own meaning is always O, another's always X
            ox.findViewById(R.id.btn_previous).performClick();
            ox.findViewById(R.id.btn_next).performClick();
            boolean own = ((TextView) ox.findViewById(R.id.tv_mean)).getText().toString().equals("banana 뜻");
            assertEquals(own, "O".equals(ReflectionHelpers.getField(ox, "answer")));
        }
        // Destroying the OX screen before the next one is built.
        oxc.pause().stop().destroy();

        Word4Quiz four = Robolectric.buildActivity(Word4Quiz.class, study(Word4Quiz.class)).setup().get();
        assertEquals("apple", ((TextView) four.findViewById(R.id.tv_question)).getText().toString());
        int[] means = {R.id.btn_mean1, R.id.btn_mean2, R.id.btn_mean3, R.id.btn_mean4};
        // answer is the 0 to 3 index of the correct meaning button; (answer + 1) % 4 always picks
        // another button, for example 3 picks button 0.
        int answer = ReflectionHelpers.getField(four, "answer");
        four.findViewById(means[(answer + 1) % 4]).performClick();
        assertEquals("정답 : 0 오답 : 1", ((TextView) four.findViewById(R.id.tv_correct)).getText().toString());
        // A wrong four-choice answer logs gbn 2 under the OX wordbook, just like the OX quiz.
        assertEquals("[" + app.getString(R.string.ox_wordbook) + " apple 2]", history("apple", 2));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        four.findViewById(R.id.btn_play).performClick();
        assertEquals("apple", lastSpoken());
        // Five nexts go from apple to melon, stored as 5 under "Word4Quiz" + "toeic"; the OX key
        // still holds 1 from where that quiz stopped on banana.
        for (int i = 0; i < 5; i++) four.findViewById(R.id.btn_next).performClick();
        assertEquals(5, pref().getInt("Word4Quiz" + "toeic", -1));
        assertEquals(1, pref().getInt("WordOXQuiz" + "toeic", -1));
        // Next on the last word opens the end dialog with the totals, here 0 right and 1 wrong.
        four.findViewById(R.id.btn_next).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("정답 : 0개, 오답 : 1개"));
    }

    /**
     * Puzzle keyboard: masked answer, right and wrong spelling, a wrong word logged to the OX
     * book, letter and word hints, and sound after pause and resume.
     */
    @Test
    public void puzzleKeyboardSpellsWordsSendsWrongOnesToOXAndGivesHints() {
        ActivityController<WordPuzzle> c = Robolectric.buildActivity(WordPuzzle.class, study(WordPuzzle.class)).setup();
        WordPuzzle puzzle = c.get();
        TextView answer = puzzle.findViewById(R.id.tv_answer);
        // The mask has one star per letter: five for apple, then six for banana after apple is
        // spelled right.
        assertEquals("*****", answer.getText().toString());
        type(puzzle, "apple");
        assertEquals("******", answer.getText().toString()); // banana
        // A wrong spelling shows a message starting "오답입니다." and logs a gbn 2 row under the OX
        // wordbook.
        type(puzzle, "bananb");
        assertTrue(((TextView) puzzle.findViewById(R.id.tv_mean)).getText().toString().startsWith("오답입니다."));
        assertEquals("[" + app.getString(R.string.ox_wordbook) + " banana 2]", history("banana", 2));
        type(puzzle, "x"); // any key goes on
        assertEquals("cherry 뜻", ((TextView) puzzle.findViewById(R.id.tv_mean)).getText().toString());
        // The first hint colours the key for cherry's first letter red and leaves unrelated keys
        // such as z black.
        puzzle.findViewById(R.id.btn_hint).performClick();
        assertEquals(Color.RED, key(puzzle, "c").getCurrentTextColor());
        assertEquals(Color.BLACK, key(puzzle, "z").getCurrentTextColor());
        // The second hint shows the whole word in a toast.
        puzzle.findViewById(R.id.btn_hint2).performClick();
        assertEquals("cherry", ShadowToast.getTextOfLatestToast());
        c.pause().resume(); // the sound still plays after the screen comes back
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        puzzle.findViewById(R.id.btn_sound).performClick();
        assertEquals("cherry", lastSpoken());
    }

    @Test
    public void dictationAsksAgainAfterAWrongSpellingAndGameRunsItsLifeBar() {
        WordDictation dict = Robolectric.buildActivity(WordDictation.class, study(WordDictation.class)).setup().get();
        // The first word is spoken as soon as the screen starts.
        assertEquals("apple", lastSpoken());
        send(dict, "aple");
        assertEquals("Oops Spelling is not correct", lastSpoken());
        waitFor(() -> "apple".equals(lastSpoken()) ? dict : null); // asked again after two seconds
        // A wrong spelling leaves progress at "1/6"; "Apple" is then accepted despite the capital
        // letter.
        assertEquals("1/6", ((TextView) dict.findViewById(R.id.tv_progress)).getText().toString());
        send(dict, "Apple");
        assertEquals("banana", lastSpoken());
        assertEquals("2/6", ((TextView) dict.findViewById(R.id.tv_progress)).getText().toString());

        pref().edit().putString("key_game_word_time", "0").commit(); // a word each 10 s
        WordGame game = Robolectric.buildActivity(WordGame.class, study(WordGame.class)).setup().get();
        ProgressBar life = game.findViewById(R.id.life_progressbar);
        TextView progress = game.findViewById(R.id.tv_progress);
        // The check returns a value once progress is no longer "0/6", that is, when the first word
        // has arrived.
        waitFor(() -> progress.getText().toString().equals("0/6") ? null : game); // apple arrives
        // A right answer is voiced "Nice" and a wrong one "Oops".
        send(game, "apple");
        assertEquals("Nice", lastSpoken());
        send(game, "zebra");
        assertEquals("Oops", lastSpoken());
        waitFor(() -> progress.getText().toString().equals("2/6") ? game : null); // banana arrives
        // While banana waits, the next-word label already shows cherry.
        assertEquals("cherry", ((TextView) game.findViewById(R.id.tv_next_word)).getText().toString());
        assertEquals(5, life.getProgress()); // six lives, banana waiting
    }

    /** The first word is asked before the speech engine is ready; once it is, a word without a sound file is spoken. */
    @Test
    public void studyScreensSpeakTheFirstWordOnceTheEngineIsReady() {
        // Each screen is started before its engine reports ready, so the first word is asked too
        // early.
        for (Class<? extends Activity> type : java.util.Arrays.asList(Word4Quiz.class, WordOXQuiz.class, WordDictation.class,
                WordPuzzle.class, WordGame.class)) {
            Robolectric.buildActivity(type, study(type)).setup();
            // The shadow records apple from that early request.
            waitFor(() -> "apple".equals(lastSpoken()) ? type : null);
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
            // After clearing, the ready signal must make the screen speak apple again; the seeded
            // words have no sound files, so speech is the only source.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals(type.getSimpleName(), "apple", lastSpoken());
        }
    }

    /**
     * The key-press popup must be attached to a window, and a book with no usable word must leave
     * the keys and hint idle.
     */
    @Test
    public void puzzleKeyPopupHasAWindowAndNoUsableWordsLeavesKeysIdle() {
        WordPuzzle puzzle = Robolectric.buildActivity(WordPuzzle.class, study(WordPuzzle.class)).setup().get();
        // Pressing a key shows mPopup; a non-null token in its root layout params means it was
        // attached to a window.
        key(puzzle, "a").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.widget.PopupWindow popup = ReflectionHelpers.getField(puzzle, "mPopup");
        assertTrue(popup.isShowing());
        assertNotNull(((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
        // Releasing the key after the check.
        key(puzzle, "a").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

        // The only word in "phrases" contains a space.
        addWords("phrases", "ice cream");
        WordPuzzle none = Robolectric.buildActivity(WordPuzzle.class, new Intent(app, WordPuzzle.class)
                .putExtra("wordbook", "phrases")).setup().get();
        // Neither typing nor the hint changes the answer, which stays empty.
        type(none, "a");
        none.findViewById(R.id.btn_hint).performClick();
        assertEquals("", ((TextView) none.findViewById(R.id.tv_answer)).getText().toString());
    }

    /**
     * A wrong final dictation answer schedules a retry; the right answer ends the quiz first, and
     * the retry must not restart it. The game must resume after pause and stop its words when play
     * is tapped.
     */
    @Test
    public void dictationDropsARetryAfterTheQuizEndedAndGamePausesAndResumes() throws Exception {
        WordDictation dict = Robolectric.buildActivity(WordDictation.class, study(WordDictation.class)).setup().get();
        // Five right answers leave melon as the last word.
        for (String w : new String[] {"apple", "banana", "cherry", "grape", "lemon"}) send(dict, w);
        send(dict, "melo");
        send(dict, "melon"); // within two seconds: the quiz ends before the retry
        // Real time past the two-second retry delay, then an idle, runs any due retry; "Start" and
        // "6/6" show the ended quiz stayed ended.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", ((Button) dict.findViewById(R.id.bt_send)).getText().toString());
        assertEquals("6/6", ((TextView) dict.findViewById(R.id.tv_progress)).getText().toString());

        pref().edit().putString("key_game_word_time", "4").commit(); // a word each 1.5 s
        ActivityController<WordGame> gc = Robolectric.buildActivity(WordGame.class, study(WordGame.class)).setup();
        TextView progress = gc.get().findViewById(R.id.tv_progress);
        // Waiting for the first word, then pausing and resuming, then waiting for the second
        // proves the word timer was restarted.
        waitFor(() -> progress.getText().toString().equals("1/6") ? progress : null);
        gc.pause().resume(); // the words go on after the screen comes back
        waitFor(() -> progress.getText().toString().equals("2/6") ? progress : null);
        gc.get().findViewById(R.id.btn_play).performClick(); // the first tap pauses
        // Two seconds is longer than the 1.5 s interval, so an unchanged "2/6" shows the tap
        // paused the words.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/6", progress.getText().toString());
        gc.pause().stop().destroy();
    }

    /**
     * The background screen sends play and stop commands to BackgroundPlayService; the service
     * speaks word then meaning and manages its notification.
     */
    @Test
    public void backgroundPlayReadsTheWordbookAndStopEndsServiceAndNotification() {
        // A word time of "0" and speech for meanings make "apple 뜻" a spoken utterance that can be
        // checked.
        pref().edit().putString("key_autoview_word_time", "0").putBoolean("key_background_mean_sound_use_tts", true).commit();
        BackgroundStudyActivity screen = Robolectric.buildActivity(BackgroundStudyActivity.class,
                study(BackgroundStudyActivity.class)).setup().get();
        assertTrue(((CheckBox) screen.findViewById(R.id.cbx_meanSound_tts)).isChecked()); // the stored choice
        Button start = screen.findViewById(R.id.btn_start);
        start.performClick();
        // Robolectric only records started services, so the service is built and fed the same
        // intent by hand.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayService.ACTION_PLAY, play.getAction());
        ServiceController<BackgroundPlayService> sc = Robolectric.buildService(BackgroundPlayService.class, play).create();
        // The engine is made ready before the play command.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        sc.withIntent(play).startCommand(0, 1);
        BackgroundPlayService service = sc.get();
        // While playing, the service runs in the foreground with an ongoing notification.
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen's button changes to the stop label once playing.
        assertEquals("학습중지", start.getText().toString());
        waitFor(() -> spoken().contains("apple 뜻") ? service : null);
        // The word is spoken immediately before its meaning.
        assertEquals("apple", spoken().get(spoken().indexOf("apple 뜻") - 1));

        // The same button now sends ACTION_STOP.
        start.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayService.ACTION_STOP, stop.getAction());
        sc.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping makes the service stop itself, the button returns to the start label, and
        // notification 1 is reposted without the ongoing flag.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("학습시작", start.getText().toString());
        Notification last = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals(0, last.flags & Notification.FLAG_ONGOING_EVENT);
    }

    /**
     * The background service waits for its engine, spells a word letter by letter, and starts
     * again at the first word after stop and play.
     */
    @Test
    public void backgroundPlayWaitsForSpeechSpellsAWordEndingInADotAndRestartsFromTheFirstWord() throws Exception {
        // Spell reading is on and the book starts with a word ending in a dot.
        addWords("abbr", "etc.", "ice cream");
        pref().edit().putString("key_autoview_word_time", "0").putBoolean("key_background_spell_reading", true).commit();
        Intent play = new Intent(app, BackgroundPlayService.class).setAction(BackgroundPlayService.ACTION_PLAY)
                .putExtra(BackgroundPlayService.KEY_WORDBOOK, "abbr");
        ServiceController<BackgroundPlayService> sc = Robolectric.buildService(BackgroundPlayService.class, play).create();
        sc.startCommand(0, 1);
        // 1.5 s of real time with no ready signal must produce no speech at all.
        Thread.sleep(1500); // speech not ready yet
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spoken().isEmpty());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> spoken().contains("etc. 뜻") ? sc : null); // spelled e, t, c, then the meaning
        // The full sequence: the word, its letters e, t and c with no entry for the dot, then the
        // meaning.
        assertEquals("[etc., zettytts_e, zettytts_t, zettytts_c, etc. 뜻]", spoken().toString());

        sc.withIntent(new Intent(BackgroundPlayService.ACTION_STOP)).startCommand(0, 2);
        // After stop, a new play must start again with "etc.", the book's first word, not resume
        // where it stopped.
        int before = spoken().size();
        sc.withIntent(play).startCommand(0, 3);
        waitFor(() -> spoken().size() > before ? sc : null);
        assertEquals("etc.", spoken().get(before));
        sc.withIntent(new Intent(BackgroundPlayService.ACTION_STOP)).startCommand(0, 4);
    }

    // ---- helpers ----

    /** Stores each word in the wordbook with the meaning "word 뜻". */
    private void addWords(String wordbook, String... words) {
        // Each word is inserted with "N" as the fourth WordInfo value.
        DBMaster db = new DBMaster(app);
        db.open();
        for (String w : words) db.insertWord(new WordInfo(wordbook, w, w + " 뜻", "N", null, "", ""));
        db.close();
    }

    /**
     * Every study screen reads its wordbook from the "wordbook" extra; these tests use toeic.
     */
    private Intent study(Class<?> type) {
        return new Intent(app, type).putExtra("wordbook", "toeic");
    }

    private android.content.SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Polls for up to 15 s of wall-clock time and returns the first non-null result of check. Each
     * pass idles the main looper and sleeps 30 ms so real-time timers and other threads can
     * progress; when time runs out it throws AssertionError("timed out").
     */
    private static <T> T waitFor(Supplier<T> check) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = check.get();
            if (found != null) return found;
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Clicks the positive button of the newest alert dialog and idles so its handler's posted work
     * runs.
     */
    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the activity's started-intent queue until an intent for type appears. Intents before
     * the match are consumed and lost, and an empty queue fails the test.
     */
    private static Intent started(Activity from, Class<?> type) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /**
     * Reads from the most recently created TextToSpeech, so only the screen or service built last
     * is observed.
     */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; buttons are
     * TextViews, so keys and snackbar actions are found too.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Asks the adapter for a new view of the row each time, so the result reflects current adapter
     * data rather than the view on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Calls start and stop tracking around setProgress to act like a user drag.
     */
    private static void seekTo(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    /** Sound off, random order on, the given time spinner to 3 s; all land in the preferences. */
    private void quickSettings(Activity screen, int timeSpinner) {
        // The quick settings dialog is the latest dialog shown. The checkbox and spinner changes
        // are idled so their listeners write preferences before it is dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_sound)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cb_random)).setChecked(true);
        ((Spinner) dialog.findViewById(timeSpinner)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dismiss();
        assertFalse(pref().getBoolean("key_autoview_sound", true));
        assertTrue(pref().getBoolean("key_random", false));
    }

    /**
     * Clicks O when the expected answer equals "O" and right is true, or when it differs and right
     * is false. For example, expected "O" with right false clicks X.
     */
    private static void answerOX(WordOXQuiz ox, boolean right) {
        String answer = ReflectionHelpers.getField(ox, "answer");
        boolean o = answer.equals("O") == right;
        ox.findViewById(o ? R.id.btn_quiz_o : R.id.btn_quiz_x).performClick();
    }

    /**
     * Keys are looked up by their label inside the keyboard container.
     */
    private static Button key(Activity puzzle, String letter) {
        return (Button) find(puzzle.findViewById(R.id.keyboard_container), letter);
    }

    /**
     * One key click per character, so each letter needs a matching key label.
     */
    private static void type(Activity puzzle, String word) {
        for (char ch : word.toCharArray()) key(puzzle, String.valueOf(ch)).performClick();
    }

    /**
     * Fills the input and taps send, the entry path shared by dictation and the game.
     */
    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_input)).setText(text);
        screen.findViewById(R.id.bt_send).performClick();
    }

    /** check_yn of a word of toeic. */
    private String stored(String word) {
        // get(0) throws if the word is missing from toeic, so the call also asserts the word
        // exists.
        return query("select check_yn from wordbook where wordbook = 'toeic' and word = ?", word).get(0);
    }

    /**
     * Returns "Y" when the word has any row in the wordbook, whatever its check_yn.
     */
    private String stored(String wordbook, String word) {
        return query("select 'Y' from wordbook where wordbook = ? and word = ?", wordbook, word).isEmpty() ? "N" : "Y";
    }

    /** History rows of a word with the given gbn, as "wordbook word gbn". */
    private String history(String word, int gbn) {
        // Ordering by _id gives insertion order. The result is a List's toString, such as "[toeic
        // lemon 1]", or "[]" when there is no row.
        return query("select wordbook || ' ' || word || ' ' || gbn from history where word = ? and gbn = ? order by _id",
                word, String.valueOf(gbn)).toString();
    }

    /**
     * Opens a separate read-only connection to wordtalk.db for each call and closes it in finally.
     * Column 0 of every row is returned as a string.
     */
    private List<String> query(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("wordtalk.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            db.close();
        }
        return out;
    }
}

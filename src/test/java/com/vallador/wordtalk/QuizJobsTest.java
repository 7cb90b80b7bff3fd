/*
 * Exercises the daily quiz list, quiz taking and score registration, the quiz push handled by
 * MyFirebaseMessagingService, the expression study in StudyActivity, and sharing through
 * KakaoLinkHelper. StandInServer is started before each test. The server data is expected to hold
 * quiz 102 as open, 101 as closed and 999 as empty. Replies arrive off the main thread, so checks
 * go through the local await, which idles the main looper every 20 ms for up to 10 s. Failure
 * paths replace the JVM-wide ProxySelector, either with one that sends every connection to port 1
 * on loopback or with cutReplies. The previous selector is restored afterwards, so later tests
 * keep normal networking.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallador.wordtalk.common.AccountPref;
import com.vallador.wordtalk.common.KakaoLinkHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** Daily quiz, its push notification, the expression study and Kakao sharing, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuizJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StandInServer.start();
    }

    @Test
    public void quizListMenuTakesShowsScoresAndSharesAQuiz() throws Exception {
        DailyQuizListActvity list = Robolectric.buildActivity(DailyQuizListActvity.class).setup().get();
        ListView lv = list.findViewById(R.id.list);
        // The list adapter is set only when the server reply has been handled.
        await(() -> lv.getAdapter() != null);
        // Rows are expected newest quiz first.
        assertEquals(Arrays.asList("3월 둘째 주 퀴즈", "3월 첫째 주 퀴즈"), texts(lv.getAdapter(), lv, R.id.tv_quizName));
        RunApp.shoot(list.getWindow().getDecorView(), "quiz_list");

        // Row 1 is the closed quiz, whose menu opens with "보기"; row 0, the open quiz, opens with
        // "도전". Each menu call clicks the row again and returns a new dialog.
        assertEquals("보기", menu(list, lv, 1).getListView().getAdapter().getItem(0));
        AlertDialog menu = menu(list, lv, 0);
        assertEquals("도전", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        Intent take = shadowOf(list).getNextStartedActivity();
        assertEquals(DailyQuizActivity.class.getName(), take.getComponent().getClassName());
        assertEquals("102", take.getStringExtra(DailyQuizActivity.KEY_QUIZ_ID));
        // Status "0" marks the open quiz, matching the "0" and "1" that openQuiz passes for open
        // and closed quizzes.
        assertEquals("0", take.getStringExtra(DailyQuizActivity.KEY_QUIZ_STATUS));
        shadowOf(menu(list, lv, 0)).clickOnItem(1);
        Intent scores = shadowOf(list).getNextStartedActivity();
        assertEquals(DailyQuizScoreActivity.class.getName(), scores.getComponent().getClassName());
        assertEquals("102", scores.getStringExtra(DailyQuizActivity.KEY_QUIZ_ID));
        shadowOf(menu(list, lv, 0)).clickOnItem(2);
        // Item 2 shares the quiz; sharedText unwraps the chooser to read the sent text.
        assertTrue(sharedText(shadowOf(list).getNextStartedActivity()).contains("3월 둘째 주 퀴즈\nQuiz ID : 102"));
    }

    @Test
    public void allRightOnAnOpenQuizRegistersTheScoreThatTheListThenShows() throws Exception {
        // Stores a signed-in user, without which RegisterScoreActivity sends the user to
        // LoginActivity instead.
        new AccountPref(app).loginProgress("tester@example.com", "token", "tester", "");
        DailyQuizActivity quiz = openQuiz("102", "0");
        answer(quiz, "apple", "library", "brave");
        quiz.findViewById(R.id.btn_ok).performClick();
        // The positive button of the all-correct dialog leads to registration; the idle runs the
        // handler that starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent reg = shadowOf(quiz).getNextStartedActivity();
        assertEquals(RegisterScoreActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("102", reg.getStringExtra(DailyQuizActivity.KEY_QUIZ_ID));
        String shown = ((TextView) quiz.findViewById(R.id.tv_timer)).getText().toString();
        // KEY_SCORE2 carries exactly the time string shown on the timer.
        assertEquals(shown, reg.getStringExtra(DailyQuizActivity.KEY_SCORE2));
        int ticks = reg.getIntExtra(DailyQuizActivity.KEY_SCORE, -1);
        // KEY_SCORE is a separate integer counter; the upper bound only checks that it stayed
        // small during a quick run.
        assertTrue(ticks >= 0 && ticks < 150);

        RegisterScoreActivity register = Robolectric.buildActivity(RegisterScoreActivity.class, reg).setup().get();
        assertEquals("tester@example.com", ((TextView) register.findViewById(R.id.tv_user)).getText().toString());
        ((EditText) register.findViewById(R.id.et_comment)).setText("quiz test " + ticks);
        register.findViewById(R.id.btn_register).performClick();
        // The activity finishes once the server accepts the score.
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        Intent open = new Intent(app, DailyQuizScoreActivity.class).putExtra(DailyQuizActivity.KEY_QUIZ_ID, "102");
        DailyQuizScoreActivity scores = Robolectric.buildActivity(DailyQuizScoreActivity.class, open).setup().get();
        ListView lv = scores.findViewById(R.id.list);
        await(() -> lv.getAdapter() != null);
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("1. ", ((TextView) first.findViewById(R.id.tv_rank)).getText().toString());
        // The score row is the shown time followed by the user in masked form.
        assertEquals(shown + " (tes********)", ((TextView) first.findViewById(R.id.tv_score)).getText().toString());
        assertEquals("quiz test " + ticks, ((TextView) first.findViewById(R.id.tv_comment)).getText().toString());
        // The list also holds the other comments expected from the server data.
        assertTrue(texts(lv.getAdapter(), lv, R.id.tv_comment).containsAll(Arrays.asList("쉬웠어요", "다음엔 더 빨리")));
        RunApp.shoot(scores.getWindow().getDecorView(), "quiz_scores");
    }

    @Test
    public void aWrongAnswerOrAClosedQuizRegistersNothing() throws Exception {
        DailyQuizActivity quiz = openQuiz("102", "0");
        // "kitchen" is the one wrong choice, so 2 of 3 answers are right and no registration
        // dialog appears.
        answer(quiz, "apple", "kitchen", "brave");
        quiz.findViewById(R.id.btn_ok).performClick();
        assertEquals("3문제 중 2문제 맞추었습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView lv = quiz.findViewById(android.R.id.list);
        // Checked rows are marked Correct or Incorrect one by one.
        assertTrue(texts(lv.getAdapter(), lv, R.id.tv_solvedState).containsAll(Arrays.asList("Correct", "Incorrect")));
        RunApp.shoot(quiz.getWindow().getDecorView(), "quiz_checked");

        DailyQuizActivity closed = openQuiz("101", "1");
        // Even with answers given, a quiz opened with status "1" offers no dialog and starts
        // nothing.
        answer(closed, "borrow", "weather");
        closed.findViewById(R.id.btn_ok).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    /** A quiz whose server data is empty ends the loading, and OK then offers no registration. */
    @Test
    public void anEmptyQuizEndsTheSpinnerAndOkRegistersNothing() throws Exception {
        DailyQuizActivity empty = openQuiz("999", "0");
        // The empty quiz still gets an adapter, with no rows, so openQuiz's wait ends.
        assertEquals(0, ((ListView) empty.findViewById(android.R.id.list)).getAdapter().getCount());
        empty.findViewById(R.id.btn_ok).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** With no network the list and the quiz end their loading, and OK on the empty quiz does not crash. */
    @Test
    public void aFailedLoadEndsTheSpinnerAndOkStaysSafe() throws Exception {
        ProxySelector direct = ProxySelector.getDefault();
        // Sends every connection through a proxy at port 1 on loopback, so each request fails
        // before reaching any server.
        ProxySelector.setDefault(new ProxySelector() { // every connection is refused
            public List<Proxy> select(URI uri) { return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            DailyQuizListActvity list = Robolectric.buildActivity(DailyQuizListActvity.class).setup().get();
            // pd is each screen's progress dialog; waiting until it is no longer showing checks
            // that a failed load still ends the loading.
            await(() -> !list.pd.isShowing());
            Intent open = new Intent(app, DailyQuizActivity.class).putExtra(DailyQuizActivity.KEY_QUIZ_ID, "102");
            DailyQuizActivity quiz = Robolectric.buildActivity(DailyQuizActivity.class, open).setup().get();
            // OK is pressed on a quiz that never received any data.
            quiz.findViewById(R.id.btn_ok).performClick();
            await(() -> !quiz.pd.isShowing());
            Intent expressions = new Intent(app, StudyActivity.class).putExtra(StudyActivity.KEY_STUDY_TYPE, StudyActivity.STUDY_RECENT1);
            StudyActivity study = Robolectric.buildActivity(StudyActivity.class, expressions).setup().get();
            await(() -> !study.pd.isShowing());
            Intent korean = new Intent(app, KoreaWordSuggest.class).putExtra("KEW_SEARCH_WORD", "사과");
            KoreaWordSuggest suggest = Robolectric.buildActivity(KoreaWordSuggest.class, korean).setup().get();
            await(() -> !suggest.pd.isShowing());
        } finally {
            // Restored in finally, so a timed-out await cannot leave the selector in place for
            // later tests.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void registeringNeedsASignedInUserAndAScoreTheServerAccepts() throws Exception {
        // Quiz 101 is the closed one, so the server is expected to refuse this score.
        Intent reg = new Intent(app, RegisterScoreActivity.class).putExtra(DailyQuizActivity.KEY_QUIZ_ID, "101")
                .putExtra(DailyQuizActivity.KEY_SCORE, 40).putExtra(DailyQuizActivity.KEY_SCORE2, "00:08.0");
        RegisterScoreActivity noUser = Robolectric.buildActivity(RegisterScoreActivity.class, reg).setup().get();
        // With no signed-in user, setup itself starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(noUser).getNextStartedActivity().getComponent().getClassName());

        new AccountPref(app).loginProgress("tester@example.com", "token", "tester", "");
        RegisterScoreActivity closedQuiz = Robolectric.buildActivity(RegisterScoreActivity.class, reg).setup().get();
        closedQuiz.findViewById(R.id.btn_register).performClick();
        // The button is enabled again once the refused request has come back, which ends the wait.
        await(() -> closedQuiz.findViewById(R.id.btn_register).isEnabled());
        assertEquals("등록할 수 없는 기록입니다.", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(closedQuiz.isFinishing());
    }

    @Test
    public void quizPushBecomesANotificationThatOpensTheQuiz() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("102", "3월 둘째 주 퀴즈");
        // Taken from index 0, so the check depends on this push being the first notification
        // posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("오늘의 퀴즈", n.extras.getString(Notification.EXTRA_TITLE));
        // The text is notiMsg with quizName appended.
        assertEquals("새 퀴즈: 3월 둘째 주 퀴즈", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent opens DailyQuizActivity on the pushed quiz id.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DailyQuizActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra(DailyQuizActivity.KEY_QUIZ_ID));
        // The default channel is created with vibration on.
        assertTrue(nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id)).shouldVibrate());
    }

    @Test
    public void aRepeatedPushNotifiesOnceAndTheSettingSilencesPushes() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("102", "3월 둘째 주 퀴즈");
        nm.cancelAll();
        // The same quiz id pushed again posts nothing even after cancelAll, so ids that were
        // already notified are remembered.
        push("102", "3월 둘째 주 퀴즈");
        assertEquals(0, shadowOf(nm).size());
        // A new id posts again.
        push("103", "3월 셋째 주 퀴즈");
        assertEquals(1, shadowOf(nm).size());
        nm.cancelAll();
        // Turning "key_quiz_noti_yn" off silences every later push.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_quiz_noti_yn", false).commit();
        push("104", "3월 넷째 주 퀴즈");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void expressionStudyRebuildsTheSentenceAndPlaysItsSound() throws Exception {
        // The directory the sound file is written into must exist first.
        new File(Main2.NO_MEDIA_PATH).mkdirs();
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports a 250 ms duration and no preparation delay, so playback
        // reaches STARTED without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(250, 0));
        // Records each MediaPlayer as it is created, so later plays can be checked in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent start = new Intent(app, StudyActivity.class).putExtra(StudyActivity.KEY_STUDY_TYPE, StudyActivity.STUDY_RECENT1);
        StudyActivity study = Robolectric.buildActivity(StudyActivity.class, start).setup().get();
        TextView mean = study.findViewById(R.id.tv_mean);
        await(() -> mean.getText().length() > 0);
        assertEquals("오늘 어떻게 지내세요?", mean.getText().toString());
        // The study opens on the first of three expressions.
        assertEquals("1 / 3", ((TextView) study.findViewById(R.id.tv_progress)).getText().toString());

        Button[] buttons = {study.findViewById(R.id.btn_input1), study.findViewById(R.id.btn_input2),
                study.findViewById(R.id.btn_input3), study.findViewById(R.id.btn_input4)};
        TextView sentence = study.findViewById(R.id.tv_expression);
        String[] words = {"how", "are", "you", "doing", "today"};
        for (int i = 0; i < words.length; i++) {
            // Clicks whichever of the four buttons shows the next word; a word on no button is
            // skipped, and the container check that follows then fails.
            for (Button b : buttons) if (b.getText().toString().equals(words[i])) { b.performClick(); break; }
            // After two words the sentence reads "How are", with its first letter capitalised.
            if (i == 1) assertEquals("How are", sentence.getText().toString());
        }
        assertEquals(View.VISIBLE, study.findViewById(R.id.clearQuestionContainer).getVisibility());

        File sound = new File(Main2.NO_MEDIA_PATH, "expnat1.mp3");
        await(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        // The downloaded file begins with the same four bytes as the truncated reply, so the check
        // holds for both the whole file and a cut one.
        assertEquals("RIFF", new String(Files.readAllBytes(sound.toPath()), 0, 4, "US-ASCII"));
        // The player was given the file's path as its data source.
        assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
        RunApp.shoot(study.getWindow().getDecorView(), "expression_study");

        sound.delete();
        // Closing the resource restores the selector and shuts the socket.
        try (AutoCloseable cut = cutReplies()) {
            study.findViewById(R.id.btn_sound).performClick();
            File part = new File(sound.getPath() + ".part");
            // Waits until the download has begun, either as the ".part" file or as the final file.
            await(() -> part.exists() || sound.exists());
            // Gives the broken reply time to end before checking that the final name was never
            // created.
            Thread.sleep(300);
            assertFalse(sound.exists()); // no partial sound to be played from then on
        }
        study.findViewById(R.id.btn_sound).performClick(); // fetched again, whole
        await(() -> players.size() > 1 && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        // More than the 4 bytes the truncated reply carries, so this copy came through whole.
        assertTrue(sound.length() > 4);
    }

    @Test
    public void kakaoSharesHandKakaoTalkTheTextOrFallBackToAChooser() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KakaoLinkHelper kakao = new KakaoLinkHelper(host);
        kakao.sendQuestion("apple");
        // With nothing installed to take the share, sendQuestion starts a chooser wrapping an
        // ACTION_SEND.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("apple", sharedText(chooser.getParcelableExtra(Intent.EXTRA_INTENT)));

        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
        // Registers an activity in the com.kakao.talk package with a SEND filter for text/plain,
        // so the helper can address that package directly.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, filter);
        String market = "https://play.google.com/store/apps/details?id=com.vallador.wordtalk";
        String name = app.getString(R.string.app_name);
        kakao.sendQuestion("apple");
        kakao.sendAnswer("사과");
        kakao.sendKakaoTalkLink();
        kakao.sendDailyQuiz("102", "3월 둘째 주 퀴즈");
        // started activities come back latest first
        for (String text : new String[] {name + " - 3월 둘째 주 퀴즈\nQuiz ID : 102\n" + market, name + "\n" + market, "사과", "apple"}) {
            Intent send = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("com.kakao.talk", send.getPackage());
            assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private void push(String quizId, String quizName) {
        // "jobId" "A" is the job the quiz push uses; notiMsg is the prefix that quizName is
        // appended to in the notification text.
        Intent data = new Intent(app, MyFirebaseMessagingService.class).putExtra("jobId", "A").putExtra("quizId", quizId)
                .putExtra("quizName", quizName).putExtra("notiTitle", "오늘의 퀴즈").putExtra("notiMsg", "새 퀴즈: ");
        // create and startCommand run the service synchronously on the test thread, so the
        // notification exists as soon as push returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1);
    }

    private DailyQuizActivity openQuiz(String id, String status) throws Exception {
        Intent open = new Intent(app, DailyQuizActivity.class).putExtra(DailyQuizActivity.KEY_QUIZ_ID, id)
                .putExtra(DailyQuizActivity.KEY_QUIZ_NAME, "quiz").putExtra(DailyQuizActivity.KEY_QUIZ_STATUS, status);
        DailyQuizActivity quiz = Robolectric.buildActivity(DailyQuizActivity.class, open).setup().get();
        ListView lv = quiz.findViewById(android.R.id.list);
        // Returns only after the adapter is set, so the caller can read the rows at once.
        await(() -> lv.getAdapter() != null);
        return quiz;
    }

    /** Taps the choices with these texts. */
    private static void answer(DailyQuizActivity quiz, String... choices) {
        ListView lv = quiz.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row view is rebuilt from the adapter; rows without rb_exam are skipped, and
            // every radio button whose text is one of the given choices is clicked.
            RadioButton rb = lv.getAdapter().getView(i, null, lv).findViewById(R.id.rb_exam);
            if (rb != null && Arrays.asList(choices).contains(rb.getText().toString())) rb.performClick();
        }
    }

    private static AlertDialog menu(Activity list, ListView lv, int row) {
        // Clicks a freshly built view for the row at that position with id 0, then returns the
        // latest dialog, which the click is expected to have opened.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> texts(ListAdapter adapter, ListView lv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows without a view of this id add nothing, so the result can be shorter than the
            // adapter's count.
            TextView tv = adapter.getView(i, null, lv).findViewById(id);
            if (tv != null) out.add(tv.getText().toString());
        }
        return out;
    }

    private static String sharedText(Intent intent) {
        assertNotNull(intent);
        // A chooser carries the real share intent in EXTRA_INTENT; any other intent is read as it
        // is.
        Intent send = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Sends every request to a server whose replies break off after four bytes, until closed. */
    static AutoCloseable cutReplies() throws IOException {
        // Port 0 takes any free local port.
        ServerSocket cut = new ServerSocket(0);
        new Thread(() -> {
            // Accepts connections until the socket is closed; the IOException that accept throws
            // on close is caught and ends the loop through the isClosed check.
            while (!cut.isClosed()) try (Socket s = cut.accept()) {
                // One read of up to 4096 bytes takes in the request head, which is then ignored.
                s.getInputStream().read(new byte[4096]);
                // The chunk header announces 0x400 bytes, but only 4 follow before
                // try-with-resources closes the socket, so the client sees the body end early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nRIFF".getBytes("US-ASCII"));
            } catch (IOException e) {
            }
        }).start();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // Every URI goes through this server as an HTTP proxy, whatever host it names.
            public List<Proxy> select(URI uri) { return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", cut.getLocalPort()))); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        // The previous selector is restored before the socket is closed.
        return () -> { ProxySelector.setDefault(direct); cut.close(); };
    }

    /** Runs the main looper until the condition holds (OkHttp answers on its own threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline is 10 s, with 20 ms between checks; a condition that is already true returns
        // without idling.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            // Fails with "timed out" when the deadline passes before the condition holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}

/*
 * Exercises the settings screen, the notification toolbar service, home-screen widgets, the
 * permission list and the voice-memo screen under Robolectric. The helpers act as a user would.
 * tap finds a preference by key in the list adapter and clicks its row, pick chooses an entry in
 * the latest list dialog, and run hands every queued service start to a WidgetService controller.
 * await idles the main looper in 10 ms steps until a condition holds. Services are driven by
 * passing intents to ServiceController.startCommand, and results are read from notifications,
 * widget views, shared preferences and started intents.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.vallador.wordtalk.common.PermissionListActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Settings, the notification toolbar, widgets, permissions and voice memos. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Namespace for reading android: attributes from the widget provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the preference with this key in the settings list, as the user does. */
    private static void tap(Setting s, String key) {
        ListView list = s.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicking the row goes through the same path as a user's tap. The idle then lets
                // the dialogs and intents it causes settle.
                list.performItemClick(null, i, a.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown key fails the test at once rather than passing without a click.
        throw new AssertionError("no preference " + key);
    }

    /** Idles the main looper until the condition holds (background threads and AsyncTasks). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 500 steps of 10 ms, about five seconds, idling the main looper each time.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Picks an entry of the list dialog a ListPreference opened. */
    private static void pick(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        // Each call takes one queued start, so the calls pair up in order with the taps before
        // them.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingSummariesFollowValuesAndLinksOpenTheirScreens() {
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // Summaries show the stored values as soon as the screen opens. Here they are the
        // defaults.
        assertEquals("3초", s.findPreference("key_detiction_word_time").getSummary().toString());
        assertEquals("보통", s.findPreference("key_game_word_time").getSummary().toString());

        tap(s, "key_game_word_time");
        // Picking index 4 of the game-speed list and index 5 of the auto-view list updates each
        // summary straight away.
        pick(4);
        assertEquals("매우빠르게", s.findPreference("key_game_word_time").getSummary().toString());
        tap(s, "key_autoview_word_time");
        pick(5);
        assertEquals("6 초", s.findPreference("key_autoview_word_time").getSummary().toString());

        tap(s, "key_help");
        assertEquals(Uri.parse("http://help.example/m/post/view/id/13"), nextActivity().getData());
        tap(s, "key_privacy_notice");
        assertEquals(Uri.parse("http://help.example/m/433"), nextActivity().getData());
        tap(s, "key_app_info");
        assertEquals(About.class.getName(), nextActivity().getComponent().getClassName());
        tap(s, "btn_popstudy_setting");
        Intent pop = nextActivity();
        assertEquals(PopStduySettings.class.getName(), pop.getComponent().getClassName());

        // pop-study boxes: a free one is stored, the pro spell reading stays off unpaid
        PopStduySettings settings = Robolectric.buildActivity(PopStduySettings.class, pop).setup().get();
        // A free box is saved to default preferences on click.
        settings.findViewById(R.id.cbx_random).performClick();
        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(pref.getBoolean("key_background_random", false));
        CheckBox spell = settings.findViewById(R.id.cbx_spellReading);
        // Without the paid version, the spell-reading box unchecks itself and nothing is stored.
        spell.performClick();
        assertFalse(spell.isChecked());
        assertFalse(pref.getBoolean("key_background_spell_reading", false));
    }

    @Test
    public void quickStartSwitchShowsAndRemovesTheToolbarNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        ServiceController<WTToolbarService> svc = Robolectric.buildService(WTToolbarService.class).create();
        svc.withIntent(new Intent()).startCommand(0, 1);
        // 1234 is the notification id the toolbar uses.
        assertNotNull(shadowOf(nm).getNotification(1234));

        tap(s, "key_dic_quick_start"); // on -> off
        // Tapping the switch starts the service with the new value as an extra. The test then
        // delivers that intent to the controller itself.
        Intent off = shadowOf(app).getNextStartedService();
        assertFalse(off.getBooleanExtra("key_dic_quick_start", true));
        svc.withIntent(off).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(1234));
        tap(s, "key_dic_quick_start"); // off -> on
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertNotNull(shadowOf(nm).getNotification(1234));
    }

    @Test
    public void deleteSoundAndImageFilesRemoveOnlyTheirKind() throws Exception {
        File dir = new File(Main2.NO_MEDIA_PATH);
        dir.mkdirs();
        // "12.MP3" has an upper-case extension and still counts as a sound, so the toast reports
        // two files.
        File wordMp3 = new File(dir, "apple.mp3"), meanMp3 = new File(dir, "12.MP3"), png = new File(dir, "apple.png");
        for (File f : new File[] {wordMp3, meanMp3, png}) assertTrue(f.createNewFile());
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();

        tap(s, "key_delete_sound_file");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the latest dialog is the progress dialog, and its closing marks the
        // end of the delete.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertEquals("2개 파일 삭제.", ShadowToast.getTextOfLatestToast());
        assertFalse(wordMp3.exists() || meanMp3.exists());
        // Only sound files go. The png stays until the image delete runs.
        assertTrue(png.exists());

        tap(s, "key_delete_image_file");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog progress2 = ShadowDialog.getLatestDialog();
        await(() -> !progress2.isShowing());
        assertFalse(png.exists());
    }

    @Test
    public void toolbarButtonsOpenDictionaryRecentWordsCameraCalculatorAndMemo() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Registering an activity for image capture gives the camera button somewhere to go.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MyHelper helper = new MyHelper(app, new DBMaster(app));
        helper.insertHistory(new WordInfo("toeic", "apple", "사과", "N"), MyHelper.ST_STUDY);
        // There is one studying entry and one completed entry, and only apple shows in the recent
        // list.
        helper.insertHistory(new WordInfo("toeic", "pear", "배", "N"), MyHelper.ST_COMPLETE);

        Robolectric.buildService(WTToolbarService.class).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        // Applying the notification's RemoteViews to a real parent gives views whose clicks fire
        // their pending intents.
        View bar = n.contentView.apply(app, new FrameLayout(app));

        bar.findViewById(R.id.btn_dic).performClick();
        assertEquals(GoogleDic.class.getName(), nextActivity().getComponent().getClassName());
        bar.findViewById(R.id.btn_camera).performClick();
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.Shoot"), nextActivity().getComponent());
        bar.findViewById(R.id.btn_calc).performClick();
        assertEquals("com.android.calculator2.Calculator", nextActivity().getComponent().getClassName());
        bar.findViewById(R.id.btn_add_word).performClick();
        assertEquals(Memo.class.getName(), nextActivity().getComponent().getClassName());

        bar.findViewById(R.id.btn_study_history).performClick();
        Intent recent = nextActivity();
        assertEquals(RecentStudyActivity.class.getName(), recent.getComponent().getClassName());
        RecentStudyActivity r = Robolectric.buildActivity(RecentStudyActivity.class, recent).setup().get();
        // Idling lets the recent list load before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = r.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("apple", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    private static void words(String... words) {
        DBMaster db = new DBMaster(RuntimeEnvironment.getApplication());
        db.open();
        // Each meaning is the word plus " 뜻", so the widget's meaning text can be predicted.
        for (String w : words) db.insertWord(new WordInfo("toeic", w, w + " 뜻", "N", null, "", ""));
        db.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Hands the service every start request the app made (configure screen, widget buttons). */
    private void run(ServiceController<WidgetService> svc) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes queued service starts until none remain, delivering each one with startId 0.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) svc.withIntent(i).startCommand(0, 0);
    }

    @Test
    public void studyWidgetIsConfiguredThenShowsAndStepsThroughTheWordbook() throws Exception {
        words("apple", "banana", "cherry");
        ComponentName provider = new ComponentName(app, WordTalkWidgetProvider.class);
        XmlResourceParser info = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the provider element that holds the attributes.
        while (info.next() != XmlResourceParser.START_TAG) { }
        assertEquals(R.layout.widget, info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        assertEquals(WidgetConfigure.class.getName(), info.getAttributeValue(ANDROID, "configure"));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WordTalkWidgetProvider.class, R.layout.widget);

        WidgetConfigure conf = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The wordbook field opens a list dialog, and item 0 is toeic, the only wordbook.
        conf.findViewById(R.id.et_wordbook).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((CheckBox) conf.findViewById(R.id.cb_random)).setChecked(false);
        ((CheckBox) conf.findViewById(R.id.cb_sound)).setChecked(true);
        ((Spinner) conf.findViewById(R.id.sp_word_time)).setSelection(0);
        ((Spinner) conf.findViewById(R.id.sp_bg_color)).setSelection(1);
        // OK stores the choices in "wordtalkPref" and returns the widget id as the result.
        conf.findViewById(R.id.btn_ok).performClick();
        SharedPreferences pref = app.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);
        assertEquals("toeic", pref.getString("widget_wordbook", null));
        assertFalse(pref.getBoolean("key_widget_random", true));
        assertTrue(pref.getBoolean("key_widget_sound", false));
        assertEquals(0, pref.getInt("key_widget_word_show_time", -1));
        assertEquals(1, pref.getInt("key_widget_bg_color_new", -1));
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        ServiceController<WidgetService> svc = Robolectric.buildService(WidgetService.class).create();
        // The next button's pending intent asks for WidgetService, and run delivers it.
        widgets.getViewFor(id).findViewById(R.id.btn_next).performClick();
        run(svc);
        View view = widgets.getViewFor(id);
        assertEquals("apple", text(view, R.id.tv_question));
        assertEquals("apple 뜻", text(view, R.id.tv_mean));
        assertEquals("1/3", text(view, R.id.tv_progress));
        // With sound on, the shown word is also spoken.
        assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        svc.withIntent(new Intent(WidgetService.WIDGET_ACTION_SERVICE_NEXT)).startCommand(0, 2);
        assertEquals("2/3", text(widgets.getViewFor(id), R.id.tv_progress));
        // Previous from 2/3 goes back to apple.
        svc.withIntent(new Intent(WidgetService.WIDGET_ACTION_SERVICE_PRE)).startCommand(0, 3);
        assertEquals("apple", text(widgets.getViewFor(id), R.id.tv_question));

        // Play sets the auto-play flag. With show time index 0, the widget reaches 2/3 on its own
        // within await's five seconds.
        widgets.getViewFor(id).findViewById(R.id.iv_play).performClick();
        run(svc);
        assertTrue(pref.getBoolean("widget_is_auto_play", false));
        await(() -> "2/3".equals(text(widgets.getViewFor(id), R.id.tv_progress)));
        svc.destroy();
    }

    @Test
    public void studyWidgetWithoutAWordbookSaysSoOnNextPreviousAndAutoPlay() {
        ServiceController<WidgetService> svc = Robolectric.buildService(WidgetService.class).create();
        // The auto-play flag is set but no wordbook is configured, so each of the three actions
        // shows the same toast.
        app.getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE).edit().putBoolean("widget_is_auto_play", true).commit();
        for (String action : new String[] {WidgetService.WIDGET_ACTION_SERVICE_NEXT, WidgetService.WIDGET_ACTION_SERVICE_PRE,
                WidgetService.WIDGET_ACTION_SERVICE_IS_AUTO_PLAY}) {
            // Resetting makes each check read the toast from its own action.
            ShadowToast.reset();
            svc.withIntent(new Intent(action)).startCommand(0, 1);
            assertEquals("학습할 단어가 없습니다. 모두 암기된 단어장일수 있습니다.", ShadowToast.getTextOfLatestToast());
        }
        svc.destroy();
    }

    @Test
    public void searchWidgetOpensTheDictionaryAndTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View view = widgets.getViewFor(widgets.createWidget(WidgetSearchProvider.class, R.layout.widget_search));
        view.findViewById(R.id.tv_keyword).performClick();
        assertEquals(GoogleDic.class.getName(), nextActivity().getComponent().getClassName());
        view.findViewById(R.id.btn_wordtalk).performClick();
        assertEquals(Main2.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void permissionListShowsWhatIsMissingAndAllowingMakesTheFolders() throws Exception {
        File down = new File(Main2.DOWN_PATH), media = new File(Main2.NO_MEDIA_PATH);
        // File.delete only removes empty folders. Allowing the permissions later must leave both
        // folders present.
        down.delete();
        media.delete();
        // Phone state is granted in advance, so only two missing permissions are listed.
        shadowOf(app).grantPermissions(PermissionListActivity.PERMISSION_READ_PHONE_STATE);
        PermissionListActivity p = Robolectric.buildActivity(PermissionListActivity.class).setup().get();
        RecyclerView rv = p.findViewById(R.id.recyclerView);
        await(() -> rv.getAdapter() != null);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The RecyclerView needs a layout with room before getChildAt returns rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 720, 1280);
        assertEquals("저장공간 및 파일사용 권한", text(rv.getChildAt(0), R.id.tv_title));
        assertEquals("오디오 녹음", text(rv.getChildAt(1), R.id.tv_title));

        p.findViewById(R.id.btn_allow).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        assertEquals(Arrays.asList(PermissionListActivity.PERMISSION_WRITE_EXTERNAL_STORAGE,
                PermissionListActivity.PERMISSION_RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // After granting, the test calls the result callback by hand.
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once the permissions are in, the activity makes DOWN_PATH and NO_MEDIA_PATH and
        // finishes.
        await(p::isFinishing);
        assertTrue(down.isDirectory() && media.isDirectory());
    }

    @Test
    public void soundMemoRecordsPlaysAndDeletesTheClipsOfEachWord() throws Exception {
        words("apple", "banana");
        new File(Main2.NO_MEDIA_PATH).mkdirs();
        ActivityController<SoundMemoActivity> screen = Robolectric.buildActivity(SoundMemoActivity.class,
                new Intent().putExtra("wordbook", "toeic")).setup();
        SoundMemoActivity a = screen.get();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals("apple", text(pager.getChildAt(0), R.id.tv_word));
        View play = a.findViewById(R.id.btn_wordPlay), del = a.findViewById(R.id.btn_wordDel);
        // No clips exist yet, so word play, word delete and meaning play all start disabled.
        assertFalse(play.isEnabled() || del.isEnabled() || a.findViewById(R.id.btn_meanPlay).isEnabled());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1's view comes from the adapter's registered fragment, since pager children are not
        // indexed by page.
        assertEquals("banana", text(a.mAdapter.getRegisteredFragment(1).getView(), R.id.tv_word));
        assertEquals("2/2", text(a.getWindow().getDecorView(), R.id.tv_progress));
        pager.setCurrentItem(0);

        a.findViewById(R.id.btn_wordRec).performClick();
        // A second of looper time lets the recording start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File clip = new File(Main2.NO_MEDIA_PATH, "apple.mp3");
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(
                ReflectionHelpers.getField(a, "mRecMicToMp3"), "mRecorder"));
        // A word clip is named after the word. A meaning clip, as checked further down, is named
        // after the row's _id.
        assertEquals(clip.getPath(), rec.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals("녹음 중...", text(a.getWindow().getDecorView(), R.id.tv_status));
        Files.write(clip.toPath(), new byte[] {1, 2, 3}); // the host's microphone wrote nothing
        a.findViewById(R.id.btn_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("녹음 종료.", text(a.getWindow().getDecorView(), R.id.tv_status));
        assertTrue(play.isEnabled() && del.isEnabled());

        // A 500 ms length lets the player start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        play.performClick();
        MediaPlayer player = ReflectionHelpers.getField(a, "mPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player).getDataSource());
        // Delete removes the clip and disables play again.
        del.performClick();
        assertFalse(clip.exists() || play.isEnabled());

        a.findViewById(R.id.btn_meanRec).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String id = ((WordInfo) ((java.util.List<?>) ReflectionHelpers.getField(a, "mWordList")).get(0))._id;
        assertEquals(new File(Main2.NO_MEDIA_PATH, id + ".mp3").getPath(), shadowOf((MediaRecorder) ReflectionHelpers.getField(
                ReflectionHelpers.getField(a, "mRecMicToMp3"), "mRecorder")).getOutputPath());
        screen.pause().stop().destroy(); // closing while recording frees the microphone and the player
        assertFalse(((RecMicToMp3) ReflectionHelpers.getField(a, "mRecMicToMp3")).isRecording());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Without a wordbook extra the word list is empty. Record, play and delete must then do
        // nothing, and no recording starts.
        SoundMemoActivity none = Robolectric.buildActivity(SoundMemoActivity.class).setup().get(); // no wordbook given
        for (int button : new int[] {R.id.btn_wordRec, R.id.btn_wordPlay, R.id.btn_meanDel})
            none.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((RecMicToMp3) ReflectionHelpers.getField(none, "mRecMicToMp3")).isRecording());
    }
}

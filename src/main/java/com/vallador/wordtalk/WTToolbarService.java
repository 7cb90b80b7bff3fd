/*
 * Keeps or removes an ongoing notification toolbar whose buttons open parts of the app and some
 * system apps. Each start command reads the key_dic_quick_start preference, lets a boolean extra
 * of the same name in the start intent override it, and then either posts the notification with id
 * 1234 or cancels that id. The custom RemoteViews layout gets one launch PendingIntent per button
 * from getActionIntent, while tapping the notification body opens Main2. The service does not
 * support binding.
 */
package com.vallador.wordtalk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class WTToolbarService extends Service {

    private String TAG = "ScreenLockService";
    public static final String NOTI_ACTION_DIC = "NOTI_ACTION_DIC";
    public static final String NOTI_ACTION_STUDY_HISTORY = "NOTI_ACTION_STUDY_HISTORY";
    public static final String NOTI_ACTION_CAMERA = "NOTI_ACTION_CAMERA";
    public static final String NOTI_ACTION_CALC = "NOTI_ACTION_CALC";
    public static final String NOTI_ACTION_ADD_WORD = "NOTI_ACTION_ADD_WORD";
    public static final String NOTI_ACTION_AD = "NOTI_ACTION_AD";


    public WTToolbarService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 옵션에 따른 온/오프
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isOn = sharedPreferences.getBoolean("key_dic_quick_start", true);
        // A start intent can switch the toolbar on or off without changing the stored preference;
        // a null intent leaves the preference value alone.
        if (intent != null) isOn = intent.getBooleanExtra("key_dic_quick_start", isOn);
        if (isOn == true) {


            // 노티보여주기
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.noti_toolbar);
            Intent i=new Intent(this, Main2.class);
            PendingIntent pi= PendingIntent.getActivity(this, 0,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it
            // leaves it in place.
            builder.setContentTitle("워드톡 툴바")
                    .setContentText("위드톡 툴바")
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.ic_noti_quick_mode)
                    .setContentIntent(pi)
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .build();

            remoteViews.setOnClickPendingIntent(R.id.btn_dic, getActionIntent(NOTI_ACTION_DIC));
            remoteViews.setOnClickPendingIntent(R.id.btn_study_history, getActionIntent(NOTI_ACTION_STUDY_HISTORY));
            remoteViews.setOnClickPendingIntent(R.id.btn_camera, getActionIntent(NOTI_ACTION_CAMERA));
            remoteViews.setOnClickPendingIntent(R.id.btn_calc, getActionIntent(NOTI_ACTION_CALC));
            remoteViews.setOnClickPendingIntent(R.id.btn_add_word, getActionIntent(NOTI_ACTION_ADD_WORD));

            // Posting with the same id replaces an existing toolbar rather than adding a second
            // one, and the cancel below removes exactly that one.
            mNM.notify(1234, builder.build());
        } else {
            mNM.cancel(1234);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private PendingIntent getActionIntent(String action) {
        Intent intent = null;
        int action_code = -1;

        // First maps the action string to a code from 0 to 5; any other string leaves -1, and
        // neither -1 nor the ad code 5 builds an intent.
        switch (action) {
            case NOTI_ACTION_AD : action_code = 5; break;
            case NOTI_ACTION_ADD_WORD : action_code = 4; break;
            case NOTI_ACTION_CALC : action_code = 3; break;
            case NOTI_ACTION_CAMERA : action_code = 2; break;
            case NOTI_ACTION_STUDY_HISTORY : action_code = 1; break;
            case NOTI_ACTION_DIC : action_code = 0; break;
        }
        switch (action_code) {
            case 5 : //ad

                break;
            case 4 : //add word
                intent = new Intent(this, Memo.class);
                break;
            case 3 : // calc
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Targets the calculator activity by explicit package and class name.
                intent.setComponent(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"));
                break;
            case 2: // camera
                try {
                    Intent tmpintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Finds whichever activity handles image capture, then launches it by
                    // component as a launcher entry rather than as a capture request; any failure
                    // is printed, and the intent may be left unset or empty.
                    ResolveInfo mInfo = getPackageManager().resolveActivity(tmpintent, 0);

                    intent = new Intent();
                    intent.setComponent(new ComponentName(mInfo.activityInfo.packageName, mInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1: // study history
                intent = new Intent(this, RecentStudyActivity.class);
                break;
            case 0: // dic
                intent = new Intent(this, GoogleDic.class);
                break;
        }

        // Every button uses request code 0 and flags 0; their PendingIntents stay separate because
        // each intent names a different component.
        return PendingIntent.getActivity(this, 0, intent, 0);
    }
}

/*
 * Receives push messages and turns data messages whose jobId is "A" into a quiz notification that
 * opens DailyQuizActivity with the quiz id and name. onMessageReceived reads the data map and
 * passes the fields to sendQuizNoti. sendQuizNoti checks the user's notification and vibration
 * switches in the default preferences and skips a quiz that was already announced.
 * sendNewBgNotification then builds and posts the notification. The preference key
 * key_last_noti_job_id is the only state kept between messages, and the other overrides only log.
 */
package com.vallador.wordtalk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallador.wordtalk.common.QuizInfo;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {
        Log.d(TAG, "MyFirebaseMessagingService...");
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
        Log.d(TAG, "onSendError : " + msgId + "/" + e.getMessage());
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.d(TAG, "onMessageSent : " + msgId);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages : ");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload is read. A message whose map has no jobId, or an empty one,
        // returns at the check below without posting anything.
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "remoteMessage : " + data);

        if (data != null) {

            String jobId = data.get("jobId");
            if (TextUtils.isEmpty(jobId)) {
                return;
            }

            // quizId and quizName stay empty unless the quiz branch fills them. Any jobId other
            // than "A" falls through without a notification.
            String quizId = "";
            String quizName = "";

            // 퀴즈
            if (jobId.equals("A")) {
                quizId = data.get("quizId");
                quizName = data.get("quizName");

                String notiTitle = data.get("notiTitle");
                String notiMsg = data.get("notiMsg");
                // noti 송출
                sendQuizNoti(jobId, notiTitle, notiMsg, quizId, quizName);
            }

        }

    }

    /**
     * Both switches default to true when they were never set. Duplicates are blocked by
     * remembering the last posted jobId plus quizId. For example, jobId "A" with quizId "7" is
     * stored as "A7", so a repeat of that pair posts nothing, while a different quiz posts and
     * overwrites the key. The shown text is notiMsg with quizName appended directly, with no
     * separator.
     */
    private void sendQuizNoti(String jobId, String notiTitle, String notiMsg, String quizId, String quizName) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean isNotiOn = pref.getBoolean("key_quiz_noti_yn", true);
        boolean isVibOn = pref.getBoolean("key_quiz_noti_vib_yn", true);

        if (isNotiOn) {

            QuizInfo quizInfo = new QuizInfo();
            quizInfo.quizId = quizId;
            quizInfo.quizName = quizName ;
            String lastNotiJobId = pref.getString("key_last_noti_job_id", "dummyId");
            if (lastNotiJobId != null) {
                if (!lastNotiJobId.equals(jobId + quizId)) {
                    sendNewBgNotification(notiTitle, notiMsg + quizName, isVibOn, quizInfo);

                    // Written only after a notification was posted, so a blocked duplicate leaves
                    // the stored key unchanged. apply saves in the background.
                    pref.edit().putString("key_last_noti_job_id", jobId + quizId).apply();
                }
            }
        }

    }

    /**
     * The fixed notification id 1 means each new quiz notification replaces the previous one
     * rather than stacking beside it.
     */
    private void sendNewBgNotification(String notiTitle, String messageBody, boolean isVibOn, QuizInfo quizInfo) {

        Log.d(TAG, "sendNewBgNotification " + messageBody);

        NotificationManager  notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent   intent;
        intent = new Intent(this, DailyQuizActivity.class);
        intent.putExtra("KEY_QUIZ_ID", quizInfo.quizId) ;
        intent.putExtra("KEY_QUIZ_NAME", quizInfo.quizName) ;
        // If DailyQuizActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens the latest quiz id and name.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_quiz_noti)
                .setContentTitle(notiTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (isVibOn) {
            // The pattern alternates wait and vibrate times in milliseconds, starting with a wait.
            // Here that gives a 500 ms wait followed by two 500 ms pulses.
            notificationBuilder.setVibrate(new long[] {500, 500, 500, 500, 500});
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            // From Oreo the channel, not the builder, decides whether the notification vibrates.
            if (isVibOn) {
                channel.setVibrationPattern(new long[] {500, 500, 500, 500, 500});
            }
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());

    }

    /**
     * Posts a generic notification that opens Main2 and plays the default notification sound. Its
     * id 0 keeps it separate from the quiz notification with id 1, and FLAG_ONE_SHOT lets its
     * PendingIntent fire only once.
     */
    private void sendNotification(String messageBody) {

        Log.d(TAG, "sendNotification " + messageBody);

        Intent intent = new Intent(this, Main2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_quiz_noti)
                .setContentTitle("워드톡 메세지")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}

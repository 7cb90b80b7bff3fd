package com.vallador.wordtalk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shares plain text to KakaoTalk (package com.kakao.talk). When KakaoTalk is not installed the
 * system chooser is shown instead.
 */
public class KakaoLinkHelper {
    private static final String KAKAO_PACKAGE = "com.kakao.talk";

    private final Context mContext;

    public KakaoLinkHelper(Context context) {
        mContext = context;
    }

    public void sendQuestion(String question) {
        send(question);
    }

    public void sendAnswer(String answer) {
        send(answer);
    }

    /** Recommends the app: its name and store link. */
    public void sendKakaoTalkLink() {
        send(getAppName() + "\n" + getMarketLink());
    }

    /** Shares a daily quiz: its name, its id and the app's store link. */
    public void sendDailyQuiz(String quizId, String quizName) {
        send(getAppName() + " - " + quizName + "\nQuiz ID : " + quizId + "\n" + getMarketLink());
    }

    private String getAppName() {
        return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }

    private String getMarketLink() {
        return "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
    }

    private void send(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(KAKAO_PACKAGE);
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            intent.setPackage(null);
            intent = Intent.createChooser(intent, null);
        }
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}

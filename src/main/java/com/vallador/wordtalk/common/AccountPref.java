/*
 * Stores the signed-in account's email, token, nickname and image URL in a private
 * SharedPreferences file named "account_pref". Being logged in depends only on a non-empty stored
 * email. loginProgress writes all four values with a synchronous commit, the single-value setters
 * use the asynchronous apply, and logoutPrgoress removes email, nickname and image URL.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

public class AccountPref {
    public final static String KEY_UESER_NICK = "KEY_UESER_NICK";
    public final static String KEY_UESER_EMAIL = "KEY_UESER_EMAIL";
    public static final String KEY_USER_IMAGE_URL = "KEY_USER_IMAGE_URL";
    private final String accountPref = "account_pref";
    public static final String KEY_TOKEN = "KEY_TOKEN";

    private SharedPreferences myPref;
    private Editor editor;

    /**
     * Returns false when the email is null (never stored or removed at logout) or "".
     */
    public Boolean getIsLogin() {
        String userEmail = getUserEmail();
        if ( TextUtils.isEmpty(userEmail) ) return false;
        return true;
    }

    public AccountPref(Context _AppRef) {
        myPref = _AppRef.getSharedPreferences(accountPref,
                Context.MODE_PRIVATE);
        // One Editor is shared by every write method, so each commit or apply flushes whatever
        // edits it has pending.
        editor = myPref.edit();
    }

    public void loginProgress(String email, String token, String nick,
                              String image_url) {
        editor.putString(KEY_UESER_EMAIL, email);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_UESER_NICK, nick);
        editor.putString(KEY_USER_IMAGE_URL, image_url);
        editor.commit();
    }

    public void logoutPrgoress() {
        editor.remove(KEY_UESER_EMAIL);
        editor.remove(KEY_UESER_NICK);
        editor.remove(KEY_USER_IMAGE_URL);
        editor.commit();
    }

    public String getUserEmail() {
        return myPref.getString(KEY_UESER_EMAIL, null);
    }

    public String getUserImageUrl() {
        return myPref.getString(KEY_USER_IMAGE_URL, null);
    }

    public void setUserEmail(String email) {
        editor.putString(KEY_UESER_EMAIL, email);
        editor.apply();
    }


    public String getUserNick() {
        return myPref.getString(KEY_UESER_NICK, null);
    }

    public void setUserNick(String nick) {
        editor.putString(KEY_UESER_NICK, nick);
        editor.apply();
    }

}

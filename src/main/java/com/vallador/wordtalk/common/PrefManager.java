/*
 * Gives typed access to a private preferences file, plus static copies of settings from the
 * default preference file. Getters return fixed defaults when a key was never written, and setters
 * go through one shared Editor and apply. Until syncDefaultPref runs, the static fields keep their
 * initializers rather than the user's choices.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Wraps the private "MyPrefs" file. The static fields are filled from the default preference file
 * by syncDefaultPref.
 */
public class PrefManager {
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    Context context;
    public static final String myPrefs = "MyPrefs",
            KEY_DRAW_COLOR = "KEY_DRAW_COLOR",
            KEY_CURRENT_LEVEL = "KEY_CURRENT_LEVEL",
            KEY_IS_SHOW_HINT_IMAGE = "KEY_IS_SHOW_HINT_IMAGE",
            KEY_IS_SHOW_HINT_MAIN = "KEY_IS_SHOW_HINT_MAIN",
            KEY_MAX_OPEN_LEVEL = "KEY_MAX_OPEN_LEVEL";
    /**
     * Only mIsAutoSound starts true; mIsAutoKeyboard defaults to false.
     */
    public static boolean mIsAutoKeyboard, mIsAutoSound = true;
    /**
     * The initializer is "kr", but syncDefaultPref falls back to "ko" when no language is stored,
     * so the value changes after syncing even with no saved setting.
     */
    public static String mLanguage = "kr";
    public static int mRepeatCnt = 2;
    public static boolean mUseAutoAction;     //자동 시작과 클릭
    /**
     * An instance field, unlike its neighbours, so syncDefaultPref updates only this object's
     * copy.
     */
    public boolean mIsUseFXSound = true;
    public PrefManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
        // One editor is kept for every setter; apply updates memory at once and writes to disk in
        // the background.
        editor = pref.edit();
    }

    public int getDrawColor() {
        // Falls back to Color.BLACK until a colour has been saved.
        return pref.getInt(KEY_DRAW_COLOR, Color.BLACK);
    }

    public void setDrawColor(int colorCode) {
        editor.putInt(KEY_DRAW_COLOR, colorCode).apply();
    }

    public int getCurrentLevel() {
        return pref.getInt(KEY_CURRENT_LEVEL, 0);
    }

    public void setCurrentLevel(int level) {
        editor.putInt(KEY_CURRENT_LEVEL, level).apply();
    }
    public int getMaxOpenLevel() {
        return pref.getInt(KEY_MAX_OPEN_LEVEL, 0);
    }

    /**
     * Writes the same key getMaxOpenLevel reads.
     */
    public void setMaxLevel(int level) {
        editor.putInt(KEY_MAX_OPEN_LEVEL, level).apply();
    }
    public void syncDefaultPref() {
        mLanguage = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_language", "ko");
        mIsUseFXSound = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_sound_effect", true);
        mIsAutoSound = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_auto_sound_play",true);
        // The repeat count is stored as a string and parsed here; a non-numeric stored value
        // throws NumberFormatException, and a missing one gives 2.
        mRepeatCnt = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_sound_repeat_cnt",
                        "2"));
        mIsAutoKeyboard = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_auto_keyboard", false);

    }

}

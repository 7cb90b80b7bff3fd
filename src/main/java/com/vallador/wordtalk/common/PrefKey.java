/*
 * Holds shared-preference key names and default colour values in one place. Most keys are final
 * String constants, but a few are plain static fields that other code could reassign. The key
 * strings, not the constant names, are what SharedPreferences stores.
 */
package com.vallador.wordtalk.common;

import android.graphics.Color;

public class PrefKey {
	/**
	 * Not final, so reassigning any of these at runtime changes the key every later reader and
	 * writer uses.
	 */
	public static String KEY_IS_PURCHASE_AD_FREE = "KEY_IS_PURCHASE_AD_FREE",
			KEY_REQ_JOB_CODE = "KEY_REQ_JOB_CODE",
			KEY_SAVE_IMAGE_CNT = "KEY_SAVE_IMAGE_CNT";
    public static String KEY_START_INAPP = "KEY_START_INAPP";
	public static final String KEY_WIDGET_BG_COLOR = "key_widget_bg_color_new";
	public static final String KEY_WIDGET_AUTO_PLAY = "widget_is_auto_play";
	public static final String KEY_WIDGET_WORDBOOK = "widget_wordbook";

	public static final String KEY_CURRENT_WORD = "KEY_CURRENT_WORD";
	/**
	 * The stored key is the string value, so renaming the constant keeps saved data, while editing
	 * the string would leave earlier values unreachable.
	 */
	public static final String KEY_SEARCH_WORD = "KEW_SEARCH_WORD";
	public static final String KEY_AUTO_WEB_DIC = "KEY_AUTO_WEB_DIC";


	public static final String KEY_NEW_WORD_COLOR = "KEY_NEW_WORD_COLOR",
			KEY_NEW_MEAN_COLOR = "KEY_NEW_MEAN_COLOR",
			KEY_NEW_MEMO_COLOR = "KEY_NEW_MEMO_COLOR",
			KEY_4QUIZ_ANSWER_COLOR = "KEY_4QUIZ_ANSWER_COLOR",
			KEY_SHOW_REMIND_IMAGE = "KEY_SHOW_REMIND_IMAGE",
			KEY_SHOW_REMIND_IMAGE_MEMOLIST= "KEY_SHOW_REMIND_IMAGE_MEMOLIST",
			KEY_NEW_BG_COLOR = "KEY_NEW_BG_COLOR";
	public static final String KEY_KEYPAD_TYPE = "KEY_KEYPAD_TYPE";
	public static final String KEY_IMAGE_LIST = "KEY_IMAGE_LIST",
			KEY_IMAGE_POSITION = "KEY_IMAGE_POSITION";
	/**
	 * Color.parseColor gives an ARGB int, and a six-digit #RRGGBB gets full alpha, e.g. "#666666"
	 * becomes 0xFF666666.
	 */
	public static final int DEFAULT_BG_COLOR = Color.parseColor("#666666"),
			DEFAULT_WORD_COLOR = Color.parseColor("#EFEFEF"),
			DEFAULT_MEAN_COLOR = Color.parseColor("#CCCCCC"),
			DEFAULT_MEMO_COLOR = Color.parseColor("#CCCCCC"),
			DEFAULT_4QUIZ_ANSWER_COLOR = Color.parseColor("#FFBC6B");

	public static final String KEY_TODAY_DOWN_PHONETIC_FILE_CNT = "KEY_TODAY_DOWN_PHONETIC_FILE_CNT";

}

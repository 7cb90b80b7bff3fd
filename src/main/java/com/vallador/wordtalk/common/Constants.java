/*
 * Shared key strings for preferences or extras, an image-save count limit and file-name prefixes.
 */
package com.vallador.wordtalk.common;

public class Constants {

    public static final String KEY_WORD = "com.vallador.wordtalk.KEY_WORD";
    /**
     * Unlike the other keys this is not final, so any code can reassign it.
     */
    public static String KEY_PLAY_AUTO_SOUND = "com.vallador.zettygmp.KEY_PLAY_AUTO_SOUND";
    public static final int LIMIT_IMAGE_SAVE_CNT = 30;
    public static final String KEY_DROPBOX_ACCESS_TOKEN = "KEY_DROPBOX_ACCESS_TOKEN";
    public static final String KEY_LAST_STUDY_AD_VIEW = "KEY_LAST_STUDY_AD_VIEW";
    public static final String KEY_IS_AFTER_AD_VIEW = "KEY_IS_AFTER_AD_VIEW";
    public static final String KEY_IMAGE_SEARCH_CNT = "KEY_IMAGE_SEARCH_CNT";
    public static final String REC_FILE_PREFIX = "exprec";
    public static final String NATIVE_FILE_PREFIX = "expnat";
}

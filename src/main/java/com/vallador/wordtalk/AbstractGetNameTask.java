package com.vallador.wordtalk;

/**
 * Holds the signed-in Google user's profile as JSON (keys "picture" and "name"); null when no
 * profile has been fetched.
 */
public abstract class AbstractGetNameTask {
    public static String GOOGLE_USER_DATA;
}

// Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_EMAIL = "com.firebase.ui.auth.EXTRA_EMAIL";

    private final String mEmail;

    private IdpResponse(String email) {
        mEmail = email;
    }

    /** Null when the sign-in screen was left without signing in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_EMAIL));
    }
}

// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public FirebaseUser(String email, String displayName, Uri photoUrl) {
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** May be null: the stand-in screen asks for no photo. */
    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}

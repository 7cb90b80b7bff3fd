// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): no sign-in service;
// the signed-in user is the one entered in com.firebase.ui.auth.AuthStandInActivity, kept in
// memory until signOut().
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private static FirebaseUser sCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until a user is signed in. */
    public FirebaseUser getCurrentUser() {
        return sCurrentUser;
    }

    public void signOut() {
        sCurrentUser = null;
    }

    /** Stand-in only: called by the sign-in stand-in screen. */
    public void signInStandIn(FirebaseUser user) {
        sCurrentUser = user;
    }
}

// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): the sign-in intent opens
// AuthStandInActivity, a plain email/name form, instead of the Google/Facebook providers.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** Signs out at once; the returned task is already complete. */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {

        private IdpConfig() {
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        /** The providers are ignored: the stand-in screen is the only one. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        /**
         * Explicit intent for AuthStandInActivity. The package comes from the running
         * application (the real library gets it from FirebaseApp's context).
         */
        public Intent build() {
            Intent intent = new Intent();
            intent.setClassName(currentPackageName(), AuthStandInActivity.class.getName());
            return intent;
        }
    }

    private static String currentPackageName() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getPackageName();
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}

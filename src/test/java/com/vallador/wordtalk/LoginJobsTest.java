/*
 * Drives LoginActivity and UserProfileActivity under Robolectric and checks their views, their
 * toasts and what AccountPref ends up holding. Before each test StandInServer is started and
 * FirebaseAuth is signed out. Sign-in is completed by handing LoginActivity a result for the
 * request it started during setup. That result comes either from filling and submitting
 * AuthStandInActivity's form, or from calling signInStandIn directly and answering RESULT_OK with
 * an empty intent. Work that finishes off the main thread is polled with FilesJobsTest.await.
 * Photos are compared by one pixel rather than by drawable identity.
 */
package com.vallador.wordtalk;

import static com.vallador.wordtalk.FilesJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.auth.AuthStandInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.vallador.wordtalk.common.AccountPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Sign-in through the sign-in stand-in, registration on the stand-in server, sign-out; the profile screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginJobsTest {

    /**
     * Built on the same application context as the activities, so it reads the values they stored;
     * each assertion on it checks state left behind by the code under test.
     */
    private final AccountPref account = new AccountPref(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Called before every test so each activity built afterwards has a server to register
        // against.
        StandInServer.start();
        // Clears any user a previous test left in the FirebaseAuth instance, so every test starts
        // signed out.
        FirebaseAuth.getInstance().signOut();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Precondition: the drawable must be a BitmapDrawable, or the cast throws. Only the colour at
     * (10, 10) is read, which is enough to tell the placeholder from a loaded photo.
     */
    private static int pixel(Drawable d) {
        return ((BitmapDrawable) d).getBitmap().getPixel(10, 10);
    }

    /** The sign-in form's user has no photo: registered, shown with the placeholder, stored, then signed out. */
    @Test
    public void signInRegistersShowsAndStoresTheUserAndSignOutClearsIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity starts the sign-in request during setup. The captured intent is both the
        // form's launch intent and the key that receiveResult matches back to that request.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        AuthStandInActivity form = Robolectric.buildActivity(AuthStandInActivity.class, signIn.intent).setup().get();
        // The form's views sit in the first child of the content view, in the order e-mail field,
        // name field, submit button; the child indexes below depend on that order.
        ViewGroup fields = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("kim@example.com");
        ((EditText) fields.getChildAt(1)).setText("Kim");
        fields.getChildAt(2).performClick();
        // Returns the form's own result code and data to LoginActivity as if the form had
        // finished, which starts registration.
        shadowOf(login).receiveResult(signIn.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // Registration answers off the main thread, so nothing else is checked until the e-mail
        // text appears.
        await(() -> "kim@example.com".equals(text(login, R.id.tv_email)));
        assertEquals(login.getString(R.string.msg_login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Kim", text(login, R.id.tv_name));
        assertEquals(View.GONE, login.findViewById(R.id.sign_in_button).getVisibility());
        ImageView photo = login.findViewById(R.id.iv_user_image);
        // The user has no photo URL, so the image view must show ic_unknown_user.
        assertEquals(pixel(login.getDrawable(R.drawable.ic_unknown_user)), pixel(photo.getDrawable()));
        RunApp.shoot(login.getWindow().getDecorView(), "login");
        assertEquals("kim@example.com", account.getUserEmail());
        assertEquals("Kim", account.getUserNick());

        login.findViewById(R.id.sign_out_button).performClick();
        // Sign-out work is posted to the main looper; idling runs it before the pref, FirebaseAuth
        // and the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.getIsLogin());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.tv_email).getVisibility());
        login.onBackPressed();
        // After sign-out, back yields RESULT_CANCELED, while the photo test, still signed in,
        // expects RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void aUserWithAPhotoSeesItLoadedAndStored() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        String url = "https://api.example/photo.png?u=lee";
        // Signs the user in without the form, so the result intent carries nothing and
        // LoginActivity has to read the user from FirebaseAuth.
        FirebaseAuth.getInstance().signInStandIn(new FirebaseUser("lee@example.com", "Lee", Uri.parse(url)));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        ImageView photo = login.findViewById(R.id.iv_user_image);
        // The width check stops the wait from ending on the placeholder, which is a BitmapDrawable
        // too. The wait ends only once a 64-pixel-wide bitmap is shown.
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
        // The expected colour is the low 24 bits of the hashCode of the URL's "u" value, with the
        // alpha byte forced to 0xff. This ties the pixel to the user that the URL names.
        assertEquals(0xff000000 | ("lee".hashCode() & 0xffffff), pixel(photo.getDrawable()));
        assertEquals(url, account.getUserImageUrl());
        login.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Leaving the sign-in form without signing in keeps the signed-out screen and stores nobody. */
    @Test
    public void cancelledSignInStaysSignedOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // A cancelled form returns a null data intent, and LoginActivity has to handle it.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.sign_out_and_disconnect).getVisibility());
        assertFalse(account.getIsLogin());
    }

    /** A provider account without an e-mail is refused by the server: no crash, still signed out. */
    @Test
    public void aUserWithoutAnEmailStaysSignedOut() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // A user with neither an e-mail nor a photo, whom registration is expected to refuse.
        FirebaseAuth.getInstance().signInStandIn(new FirebaseUser(null, "Choi", null));
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // No view changes on refusal, so there is nothing to await; the sleep gives the request
        // time to come back, and the idle then runs its callback.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_button).getVisibility());
        assertFalse(account.getIsLogin());
    }

    @Test
    public void userProfileShowsTheProfileFromItsExtrasAndLogsOut() throws Exception {
        // The static JSON is set before the activity is built, so the profile takes its name and
        // picture URL from it.
        AbstractGetNameTask.GOOGLE_USER_DATA = "{\"name\":\"Park\",\"picture\":\"https://api.example/photo.png?u=park\"}";
        Intent extras = new Intent().putExtra("email_id", "park@example.com").putExtra("token", "tk1");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, extras).setup().get();
        assertEquals("park@example.com", text(profile, R.id.tv_email)); // the token is not shown
        assertEquals("Park", text(profile, R.id.tv_name));
        assertEquals("park@example.com", account.getUserEmail());
        ImageView photo = profile.findViewById(R.id.iv_profileIamge);
        await(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xff000000 | ("park".hashCode() & 0xffffff), pixel(photo.getDrawable()));

        profile.findViewById(R.id.btn_logout).performClick();
        // Logout is checked only through the toast text it raises.
        await(() -> "clear token ddd".equals(ShadowToast.getTextOfLatestToast()));
    }
}

/*
 * Signs the user in through FirebaseUI with Google or Facebook, registers the account with a
 * remote server, and shows the signed-in profile. onCreate shows the profile at once when Firebase
 * already has a user; otherwise it launches the sign-in flow. onActivityResult then posts the
 * e-mail and photo URL in registerUser, and updateUI(true) is called only when the first result in
 * the reply has a non-negative rtnCode. updateUI(true) also records the login in AccountPref, and
 * the result returned to the caller is read from that same preference, so the stored flag links
 * this screen to its caller.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.vallador.wordtalk.common.AccountPref;
import com.vallador.wordtalk.common.ModelJobResult;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code that ties the FirebaseUI launch in signIn to the check in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    Context mContext = null;
    private final String TAG = "LoginActivity";
    @BindView(R.id.sign_in_button) Button mSignInButton;
    @BindView(R.id.iv_user_image) CircleImageView iv_userImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_actvity);

        // ButterKnife fills mSignInButton and iv_userImage and wires the sign-in and sign-out
        // clicks, so it must run before signIn or updateUI use those views.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("로그인");

        mContext = this;

        mAccountPref = new AccountPref(mContext);

        // Views
        mTv_name = (TextView) findViewById(R.id.tv_name);
        mTv_email = (TextView) findViewById(R.id.tv_email);
        mTv_notice = (TextView) findViewById(R.id.tv_notice);

        mSignOutButton = (Button) findViewById(R.id.sign_out_button);
        mDisconnectButton = (Button) findViewById(R.id.disconnect_button);

        // Firebase auth
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            signIn();
        } else {
            updateUI(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            setResuldCode();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResuldCode();
        super.onBackPressed();
    }

    void setResuldCode() {
        // Both the Up arrow and Back report RESULT_OK only when AccountPref holds a login,
        // returning the starting intent. A failed or skipped sign-in gives RESULT_CANCELED.
        if (mAccountPref.getIsLogin())
            setResult(RESULT_OK, getIntent());
        else
            setResult(RESULT_CANCELED, getIntent());
    }

    /**
     * Providers offered on the FirebaseUI sign-in screen, in this order: Google, then Facebook.
     */
    List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.GoogleBuilder().build(),
            new AuthUI.IdpConfig.FacebookBuilder().build()
    );

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult 9001");

        // RC_SIGN_IN is the request code you passed into startActivityForResult(...) when starting the sign in flow.
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                String photoUrl = "";
                // If reading the photo URL throws, for example when getPhotoUrl gives null,
                // photoUrl stays empty and registration goes on.
                try { photoUrl = user.getPhotoUrl().toString(); } catch(Exception nex) { nex.printStackTrace(); }
                registerUser(user.getEmail(), photoUrl);
                return;
            } else {
                updateUI(false);
            }
        }
    }

    @OnClick(R.id.sign_in_button)
    void signIn() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build(),
                RC_SIGN_IN);
    }

    @OnClick(R.id.sign_out_button)
    void signOut() {
        // Local login state is cleared and the avatar reset right away. The signed-out views
        // appear only when the Firebase sign-out task completes.
        mAccountPref.logoutPrgoress();
        // Firebase sign out
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(false);
                    }
                });
        Drawable dr = ContextCompat.getDrawable(mContext, R.drawable.ic_unknown_user);
        iv_userImage.setImageDrawable(dr);
    }

    private void updateUI(boolean signedIn) {
        // The signed-in branch needs a current Firebase user. It also saves the e-mail, display
        // name and photo URL to AccountPref, passing null as the second value.
        if (signedIn) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();

            String photoUrl = "";
            try { photoUrl = user.getPhotoUrl().toString(); } catch(Exception nex) { nex.printStackTrace(); }

            mTv_email.setText(user.getEmail());
            mTv_name.setText(user.getDisplayName());

            // Picasso rejects an empty URL, so a user without a photo gets the placeholder icon.
            if (!TextUtils.isEmpty(photoUrl))
                Picasso.with(mContext).load(photoUrl).error(R.drawable.ic_unknown_user).into(iv_userImage);
            else
                iv_userImage.setImageResource(R.drawable.ic_unknown_user);
            mSignInButton.setVisibility(View.GONE);
            mTv_email.setVisibility(View.VISIBLE);
            mTv_name.setVisibility(View.VISIBLE);
            mTv_notice.setVisibility(View.INVISIBLE);

            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
            // Saving here, after the views switch, is what makes setResuldCode report RESULT_OK on
            // the way out.
            mAccountPref.loginProgress(user.getEmail(), null, user.getDisplayName(), photoUrl);
        } else {
            mSignInButton.setVisibility(View.VISIBLE);
            mTv_email.setVisibility(View.INVISIBLE);
            mTv_name.setVisibility(View.INVISIBLE);
            mTv_notice.setVisibility(View.VISIBLE);

            // The signed-out branch does not touch AccountPref, so a stored login is cleared only
            // by signOut.
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    private TextView mTv_name;
    private TextView mTv_email;
    private TextView mTv_notice;
    private Button mSignOutButton;
    private Button mDisconnectButton;
    AccountPref mAccountPref;

    void registerUser(String userInfo, String photoUrl) {
        // Posts the e-mail as ui and the photo URL as pu; the reply is read as a JSON array of
        // ModelJobResult.
        String addr = "https://api.example/voapod/rest/eb/RegUser.php";

        // FormBody needs non-null values, so a null e-mail or URL becomes an empty string.
        if (TextUtils.isEmpty(userInfo))
            userInfo = "";
        if (TextUtils.isEmpty(photoUrl))
            photoUrl = "";

        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("ui", userInfo)
                .add("pu", photoUrl)
                .build();
        Request request = new Request.Builder().post(body).url(addr).build();

        client.newCall(
                request
        ).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs this callback off the main thread, so the toast is posted to the
                // main looper. The view state stays as it was.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, "가져오기 실패. 네트워크 상태등을 확인해 주세요.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strJson = response.body().string();
                try {
                    Gson gson = new GsonBuilder().create();
                    // Acceptance needs a non-null list whose first element has an rtnCode of zero
                    // or more; any other parsed reply leaves the screen as it was.
                    ArrayList<ModelJobResult> resultList = gson.fromJson(strJson, new TypeToken<ArrayList<ModelJobResult>>() {}.getType());
                    if ((resultList != null) &&
                            (resultList.get(0).rtnCode >= 0)) {
                        // Posting to the main looper lets updateUI change views and show the
                        // success toast from this background callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.msg_login_success, Toast.LENGTH_LONG).show();
                                updateUI(true);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A reply that cannot be read as this array, such as one that is not JSON,
                    // lands here and its exception message is shown as a toast.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // The anonymous Runnable may capture ex because it is effectively final.
                            Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    ex.printStackTrace();
                }
            }
        });
    }
}

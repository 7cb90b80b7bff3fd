// Stand-in for FirebaseUI Auth's sign-in screens (com.firebaseui:firebase-ui-auth): a plain form
// built in code. OK signs the entered user in and returns RESULT_OK; back returns RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Builds an email and name form in code; any non-empty email signs in with no password or provider
 * check, unlike FirebaseUI, which authenticates through the chosen identity provider.
 */
public class AuthStandInActivity extends Activity {

    private EditText mEmail;
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mEmail = new EditText(this);
        mEmail.setHint("Email");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmail);

        mName = new EditText(this);
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mName);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(ok);

        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            mEmail.setError("Email");
            return;
        }
        String name = mName.getText().toString().trim();
        FirebaseAuth.getInstance().signInStandIn(new FirebaseUser(email, name, null));

        Intent data = new Intent();
        data.putExtra(IdpResponse.EXTRA_EMAIL, email);
        setResult(RESULT_OK, data);
        finish();
    }
}

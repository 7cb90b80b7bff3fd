/*
 * Shows the signed-in user's profile and lets the user drop their auth token. The email and token
 * come from the launching intent, while the name and picture URL are read from the JSON string
 * held in AbstractGetNameTask.GOOGLE_USER_DATA. GetImageFromUrl fetches the picture off the UI
 * thread and places it in the ImageView when done. init also records the email and token through
 * AccountPref.loginProgress, and the logout button runs ClearTokenTask, which invalidates mToken
 * in the AccountManager and shows a toast.
 */
package com.vallador.wordtalk;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.AccountPref;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {


    ImageView mIv_profileImage;
    TextView mTv_email, mTv_name;
    String userEmail;
    String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_user_profile);

        init();
    }

    void init() {
        mIv_profileImage = (ImageView) findViewById(R.id.iv_profileIamge);
        mTv_name = (TextView) findViewById(R.id.tv_name);
        mTv_email = (TextView) findViewById(R.id.tv_email);

        Button btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array only satisfies execute; the task reads the mToken field instead of its
                // params.
                new ClearTokenTask().execute(new String[]{mToken, null, null});
            }
        });

        Intent intent = getIntent();
        userEmail = intent.getStringExtra("email_id");
        mToken = intent.getStringExtra("token");

        mTv_email.setText(userEmail);

        try {

            // Both keys are optional, and a missing one leaves its view untouched; a parse failure
            // skips the rest of this block, including the AccountPref call.
            JSONObject jo_userData = new JSONObject(AbstractGetNameTask.GOOGLE_USER_DATA);
            if(jo_userData.has("picture")) {
                String profile_image_url = jo_userData.getString("picture");
                new GetImageFromUrl().execute(profile_image_url);
            }

            if (jo_userData.has("name")) {
                mTv_name.setText(jo_userData.getString("name"));
            }

            AccountPref accountPref = new AccountPref(getApplicationContext());
            accountPref.loginProgress(userEmail, mToken, null, null);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* back button pressed */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home finishes the activity and still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    public class GetImageFromUrl extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // With several URLs each one is downloaded in turn, and only the last bitmap is kept.
            for (String src : params) {
                bitmap = downloadImage(src);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download yields null here, which clears the image view.
            mIv_profileImage.setImageBitmap(result);
        }

        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            InputStream stream = null;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution, without downscaling.
            bmOptions.inSampleSize = 1;

            try {
                stream = getHttpConnection(url);
                bitmap = BitmapFactory.
                        decodeStream(stream, null, bmOptions);
                // the stream is null when the request did not succeed
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        private InputStream getHttpConnection(String urlString)
                throws IOException {
            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            try {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET");
                httpConn.connect();

                // Only an HTTP 200 response yields a stream; other codes and connection errors
                // return null, and errors are printed.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConn.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }
    }


    public class ClearTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            AccountManager mgr = AccountManager.get(UserProfileActivity.this);
            // The token comes from the field set from the intent, not from the task's params.
            mgr.invalidateAuthToken("com.google", mToken);

            return "ddd";
        }

        @Override
        protected void onPostExecute(String msg) {
            // The toast text appends the fixed string returned by doInBackground.
            Toast.makeText(UserProfileActivity.this, "clear token " + msg, Toast.LENGTH_SHORT).show();
        }
    }
}

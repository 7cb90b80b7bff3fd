/*
 * Checks in the background whether a newer build of the app has been published and, if so, offers
 * an upgrade dialog on the caller's screen. doInBackground takes the Main2 activity as its first
 * argument. checkVersion then tests connectivity, reads the installed versionCode and compares it
 * with a six-digit code that getVersionCode scrapes from a web page. The isShow flag carries the
 * result from the worker thread to onPostExecute, which runs on the UI thread and builds the
 * dialog only while the activity is still alive.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateCheckAsyncTask extends AsyncTask<Object, Boolean, String>{

    private final String TAG = UpdateCheckAsyncTask.class.getSimpleName();
    private final String VER_URL = "http://updates.example/m/post/view/id/2";
    private final String VER_KEYWORD = "com.vallador.wordtalk.vc";
    /**
     * Set only in the background step and read in onPostExecute; it stays false on any failure.
     */
    boolean isShow = false;
    /**
     * Assigned in doInBackground, where the first argument is cast to Main2.
     */
    Main2 mCallerActivity;


    public void checkVersion() {
        int netState = chkNetworkState();
        // chkNetworkState returns -1 when offline, so no request is made and isShow stays false.
        if (netState < 0) return;

        try {
            PackageInfo info = mCallerActivity.getPackageManager().getPackageInfo(mCallerActivity.getPackageName(), 0);
            int vc = info.versionCode;
            int verCode = getVersionCode();
            // getVersionCode returns -1 on any failure, which is below any positive installed
            // versionCode, so no dialog follows.
            if (vc < verCode) {
                isShow = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public int getVersionCode() {
        try {
            URL url = new URL(VER_URL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                int n;
                // Copies the whole response body into the writer, 1024 chars at a time, until read
                // returns -1.
                while ((n = reader.read(buffer)) > -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }


            String html = writer.toString();
            int indexVerKeyword = html.indexOf(VER_KEYWORD);
            // A keyword that is absent, or found at index 0, counts as not found.
            if (indexVerKeyword < 1) return -1;

            String verCode = null;
            // 6자리 버전코드
            verCode = html.substring(indexVerKeyword + VER_KEYWORD.length() + 1);
            verCode = verCode.substring(0, 6);

            return Integer.parseInt(verCode);

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    private int chkNetworkState() {
        int result = -1;
        try {
            ConnectivityManager cn = (ConnectivityManager) mCallerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null; the resulting exception is
            // caught and the result stays -1.
            if( cn.getActiveNetworkInfo().isConnectedOrConnecting() ) {
                result = 0;
            }

        } catch (Exception e) {}

        return result;
    }

    @Override
    protected String doInBackground(Object... objects) {
        mCallerActivity = (Main2)objects[0];
        checkVersion();
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // The isFinishing check keeps the dialog from being attached to an activity that is
        // closing.
        if (isShow && mCallerActivity != null && !mCallerActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity);
            // Not cancelable, so the dialog closes only through one of its two buttons.
            builder.setTitle("업그레이드 정보")
                    .setMessage("워드톡 새로운 버전이 나왔습니다. 지금 업그레이드하시겠습니까?")
                    .setCancelable(false)
                    .setPositiveButton("예", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the store listing for this app's own package name.
                            Uri uri = Uri.parse("market://details?id=" + mCallerActivity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            mCallerActivity.startActivity(goToMarket);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("나중에", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
}

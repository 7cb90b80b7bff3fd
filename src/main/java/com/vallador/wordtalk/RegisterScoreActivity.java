package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.vallador.wordtalk.common.AccountPref;
import com.vallador.wordtalk.common.ModelJobResult;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers a finished daily quiz score (user id, comment, ticks and shown time) on the quiz
 * server; without a stored login it first opens LoginActivity.
 */
public class RegisterScoreActivity extends AppCompatActivity {

    private String TAG = "RegisterScoreActivity";

    private static final int REQ_LOGIN = 1;

    Context mContext;
    private String mQuizId;
    private int mScore;
    private String mDuration;

    private TextView tv_user;
    private EditText et_comment;
    private Button btn_register;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_score);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("기록 등록");
        mContext = this;

        mQuizId = getIntent().getStringExtra(DailyQuizActivity.KEY_QUIZ_ID);
        mScore = getIntent().getIntExtra(DailyQuizActivity.KEY_SCORE, 0);
        mDuration = getIntent().getStringExtra(DailyQuizActivity.KEY_SCORE2);
        if (mDuration == null)
            mDuration = "";

        ((TextView) findViewById(R.id.tv_score)).setText(mDuration);
        tv_user = (TextView) findViewById(R.id.tv_user);
        et_comment = (EditText) findViewById(R.id.et_comment);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        String userId = new AccountPref(mContext).getUserEmail();
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(mContext, "기록을 등록하려면 로그인하세요.", Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(mContext, LoginActivity.class), REQ_LOGIN);
        } else {
            tv_user.setText(userId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            String userId = new AccountPref(mContext).getUserEmail();
            if (TextUtils.isEmpty(userId)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                tv_user.setText(userId);
            }
        }
    }

    private void register() {
        String userId = new AccountPref(mContext).getUserEmail();
        if (TextUtils.isEmpty(userId)) {
            startActivityForResult(new Intent(mContext, LoginActivity.class), REQ_LOGIN);
            return;
        }

        String addr = "https://quiz-api.example/voapod/rest/WTQuizScoreReg.php";
        FormBody body = new FormBody.Builder()
                .add("quizId", mQuizId == null ? "" : mQuizId)
                .add("userId", userId)
                .add("comment", et_comment.getText().toString().trim())
                .add("score", String.valueOf(mScore))
                .add("duration", mDuration)
                .build();
        Request request = new Request.Builder().post(body).url(addr).build();

        btn_register.setEnabled(false);
        progressbar.setVisibility(View.VISIBLE);
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(false, "등록 실패. 네트워크 상태등을 확인해 주세요.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String strJson = response.body().string();
                if (!response.isSuccessful()) {
                    done(false, "등록 실패 (" + response.code() + ")");
                    return;
                }
                // Answered like RegUser: a list of job results; an unreadable body on a 2xx
                // answer still counts as registered.
                try {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<ModelJobResult> resultList = gson.fromJson(strJson, new TypeToken<ArrayList<ModelJobResult>>() {}.getType());
                    if (resultList != null && !resultList.isEmpty() && resultList.get(0).rtnCode < 0) {
                        done(false, TextUtils.isEmpty(resultList.get(0).msg) ? "등록 실패" : resultList.get(0).msg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                done(true, "기록이 등록되었습니다.");
            }
        });
    }

    private void done(final boolean ok, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                progressbar.setVisibility(View.GONE);
                btn_register.setEnabled(true);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                if (ok) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

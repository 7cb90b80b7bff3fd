/*
 * A quiz screen that downloads a list of expressions with their meanings and has the user rebuild
 * each expression word by word by tapping one of up to four option buttons. onCreate reads the
 * study type, init binds the views, and getData fetches the questions in the background, fills
 * mScriptList, and then calls genQuestion on the UI thread. genQuestion splits the current
 * expression into words; setQuestion shows its meaning and progress, and setExam offers choices.
 * Each correct tap in checkAnswer advances mAnswerIndex until the expression is complete. Sound
 * comes from a cached mp3 or is downloaded once and then played.
 */
package com.vallador.wordtalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.vallador.wordtalk.common.Constants;
import com.vallador.wordtalk.common.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the answer, navigation, replay and sound buttons, and onClick
 * dispatches on the view id.
 */
public class StudyActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "StudyActivity";
    /**
     * onCreate reads this extra, and its int is sent as the st query parameter of the
     * question-list request; it defaults to 0.
     */
    public static final String KEY_STUDY_TYPE     = "com.vallador.zettygmp.KEY_STUDY_TYPE";
    /**
     * Values for KEY_STUDY_TYPE; within this class the chosen value is only passed on to the
     * server.
     */
    public static final int STUDY_RANDOM1 = 10;
    public static final int STUDY_RANDOM2 = 11;
    public static final int STUDY_RECENT1 = 0;
    public static final int STUDY_RECENT2 = 1;
    public static final int STUDY_RECENT0 = 3;
    int mStudyType = 0;

    Button mBtn_replay, mBtn_next2;
    ImageButton mBtn_previous, mBtn_next;
    TextView mTv_mean, mTv_expression, mTv_answerReview, mTv_progress;
    Button mBtn_in1, mBtn_in2, mBtn_in3, mBtn_in4;
    Button[] mButtons;
    ProgressDialog pd;

    /**
     * Holds questions in server order; filled on the network thread, then read by mCurrentIndex on
     * the UI thread.
     */
    ArrayList<Script> mScriptList = new ArrayList<Script>();

    private Context mContext;

    /**
     * mCurrentIndex selects the shown script; mAnswerIndex counts the words placed so far and is
     * also the index of the next expected word.
     */
    int mCurrentIndex = 0;
    int mExamIndex = 0;
    int mAnswerIndex = 0;
    /**
     * Holds the non-empty words of the current expression, in order.
     */
    String[] mCurQuestion;
    List<Integer> mRandomList = new ArrayList<Integer>();
    private MediaPlayer mPlayer;

    /**
     * Incremented on every question display, including replays and navigation; onDestroy compares
     * it with 1.
     */
    int mPlayCnt = 0;

    InterstitialAd interstitialAd;

    boolean mIsPlaySound = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.StudyTheme);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_study);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no study type, so the screen closes at once.
        if (bundle == null) {
            finish();
            return;
        }
        mStudyType = bundle.getInt(KEY_STUDY_TYPE, 0);

        // init must run before getData, because getData builds its dialog with mContext, which
        // init sets.
        init();
        getData();

        new AdManager3(this, AdSize.LARGE_BANNER);
    }


    /**
     * Starts the download and returns immediately; the result is always 1 whatever happens to the
     * request.
     */
    private int getData() {

        String url = "http://quiz-server.example/voapod/rest/GMPExpQuestionList.php?ak=YOUR_ACCESS_KEY&st="+String.valueOf(mStudyType);
        pd = new ProgressDialog(mContext);
        pd.setMessage("문제 다운로드 중");
        pd.show();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(url).build();

        // OkHttp calls these methods on a background thread, so the failure toast is posted to the
        // UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "문제를 가져올 수 없습니다. 네트워크 상태를 확인하세요.", Toast.LENGTH_LONG).show();
                        pd.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // On an HTTP error the dialog closes and no questions are loaded, leaving the
                // screen empty.
                if (!response.isSuccessful()) {
                    pd.dismiss();
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(response.body().string());
                    JSONArray jsonArray = jo.getJSONArray("data");

                    // When the data array is empty, no question is generated.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Script item = new Script();
                            // Each entry needs _id, expression and mean; a missing key throws
                            // JSONException, which stops the loop and keeps the entries already
                            // added, but no question is shown.
                            item.id             = obj.getInt("_id");
                            item.expression = obj.getString("expression");
                            item.mean         = obj.getString("mean");
                            mScriptList.add(item);
                        }
                        // views may only be touched on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                genQuestion(mCurrentIndex);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.d("StudyActivity", "JSONException " + e.getMessage());
                    e.printStackTrace();
                    if(pd != null) {
                        pd.cancel();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    if(pd != null) {
                        pd.cancel();
                    }
                }

                // Reached after success and after either catch, so the dialog is dismissed on
                // every path through this method.
                if(pd != null) {
                    pd.dismiss();
                }
            }
        });


        return 1;
    }

    private void init() {
        mContext = this;

        // The auto-play setting defaults to on when the preference has never been saved.
        mIsPlaySound = getSharedPreferences("wordtalkPref", MODE_PRIVATE).getBoolean(Constants.KEY_PLAY_AUTO_SOUND, true);

        mTv_mean                    = (TextView) findViewById(R.id.tv_mean);
        mTv_expression         = (TextView) findViewById(R.id.tv_expression);
        mTv_answerReview  = (TextView) findViewById(R.id.tv_answer_review);
        mTv_progress            = (TextView) findViewById(R.id.tv_progress);
        mBtn_in1                     = (Button) findViewById(R.id.btn_input1);
        mBtn_in2                     = (Button) findViewById(R.id.btn_input2);
        mBtn_in3                     = (Button) findViewById(R.id.btn_input3);
        mBtn_in4                     = (Button) findViewById(R.id.btn_input4);
        // The array order matches the indexes 0 to 3 that onClick passes to checkAnswer.
        mButtons                   = new Button[]{mBtn_in1, mBtn_in2, mBtn_in3, mBtn_in4};
        mBtn_in1.setOnClickListener(this);
        mBtn_in2.setOnClickListener(this);
        mBtn_in3.setOnClickListener(this);
        mBtn_in4.setOnClickListener(this);
        findViewById(R.id.btn_sound).setOnClickListener(this);

        mBtn_next                = (ImageButton) findViewById(R.id.btn_next);
        mBtn_previous         = (ImageButton) findViewById(R.id.btn_previous);
        mBtn_next2                = (Button) findViewById(R.id.btn_next2);
        mBtn_replay              = (Button) findViewById(R.id.btn_replay);
        mBtn_next.setOnClickListener(this);
        mBtn_previous.setOnClickListener(this);
        mBtn_next2.setOnClickListener(this);
        mBtn_replay.setOnClickListener(this);

    }


    /**
     * Resets per-question progress; mTv_answerReview is left alone.
     */
    private void initVar() {
        mAnswerIndex = 0;
        mRandomList.clear();
        mTv_mean.setText("");
        mTv_expression.setText("");
    }

    /**
     * Example: "How  are you?" splits into "How", "", "are", "you?"; empty tokens are skipped, so
     * realTokCount is 3 and mCurQuestion becomes {"How", "are", "you?"}.
     */
    private void genQuestion(final int index) {
        initVar();
        // Hides the completion pane left from the previous question.
        showClearNoticPane(false, false);
        String origSet = mScriptList.get(index).expression;
        String[] tok = origSet.split(" ");
        int realTokCount = 0;
        for (int j = 0; j < tok.length; j++) {
            if (!TextUtils.isEmpty(tok[j])) {
                realTokCount++;
            }
        }
        mCurQuestion = new String[realTokCount];
        for (int i = 0; i < realTokCount; i++) {
            mRandomList.add(i);
        }
        Collections.shuffle(mRandomList);
        int filled = 0;
        for (int i = 0; i < tok.length; i++) {
            if (!TextUtils.isEmpty(tok[i])) {
                mCurQuestion[filled++] = tok[i];
            }
        }
        setQuestion();
    }


    /**
     * Example: with mCurrentIndex 2 of 10 questions the progress reads "3 / 10"; since initVar
     * reset mAnswerIndex, the first word's options are offered.
     */
    private void setQuestion() {
        mTv_mean.setText(mScriptList.get(mCurrentIndex).mean);
        mTv_answerReview.setText(mScriptList.get(mCurrentIndex).expression);
        mTv_progress.setText((mCurrentIndex+1)+" / "+mScriptList.size());
        setExam(mAnswerIndex);
        if(mIsPlaySound) {
            checkNativeSound();
        }
        mPlayCnt++;
    }

    /**
     * Clears all option buttons, then fills and enables one per option.
     */
    private void setExam(int index) {
        // When fewer than four options remain, the unused buttons stay blank and disabled.
        List<String> examList = getExam(index);
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i].setText("");
            mButtons[i].setEnabled(false);
        }
        for (int i = 0; i < examList.size(); i++) {
            mButtons[i].setText(ripChar(examList.get(i)));
            mButtons[i].setEnabled(true);
        }
    }

    /**
     * Returns the word at index plus up to 3 of the following words, shuffled.
     */
    private List<String> getExam(int index) {
        List<String> exam = new ArrayList<String>();
        exam.add(mCurQuestion[index]);
        List<String> tmpExam = new ArrayList<String>();
        for (int i = index + 1; i < mCurQuestion.length; i++) {
            tmpExam.add(mCurQuestion[i]);
        }
        Collections.shuffle(tmpExam);
        // Example: answering word 1 of 6 leaves 4 later words, shuffled, and the first 3 are
        // taken, so 4 buttons show; at the last word tmpExam is empty and only the answer is
        // offered.
        int count = tmpExam.size() > 2 ? 3 : tmpExam.size();
        for (int i = 0; i < count; i++) {
            exam.add(tmpExam.get(i));
        }
        // Shuffled again so the correct word does not always sit on the first button.
        Collections.shuffle(exam);
        return exam;
    }

    private void checkAnswer(int index) {

        // Both sides pass through ripChar, so case and the removed punctuation don't matter; a
        // wrong pick changes nothing.
        if (mButtons[index].getText().toString().equals(ripChar(mCurQuestion[mAnswerIndex]))) {
            setAnswer(mAnswerIndex);
            mAnswerIndex++;
            // At the final word getExam offered only the answer, so clearing this one button
            // leaves no options showing.
            if (mAnswerIndex == mCurQuestion.length) {
                mButtons[index].setText("");
                mButtons[index].setEnabled(false);
                clearQuestion();
            } else {
                setExam(mAnswerIndex);
            }
        }
    }

    /**
     * Rebuilds the placed prefix from the original tokens; for answerIndex 1 on {"How", "are",
     * "you?"} the text becomes "How are".
     */
    private void setAnswer(int answerIndex) {
        String s = " ";
        for (int i = 0; i < answerIndex + 1; i++) {
            s += " " + mCurQuestion[i];
        }
        mTv_expression.setText(s.trim());
    }

    /**
     * initVar clears the built sentence and resets mAnswerIndex before the completion pane
     * appears.
     */
    private void clearQuestion() {
        initVar();
        // On the last question the pane's button is switched to close the screen.
        if (mCurrentIndex == mScriptList.size() - 1) {
            showClearNoticPane(true, true);
        } else {
            showClearNoticPane(true, false);
        }
    }

    /**
     * Also reached from the pane's next button, unless showClearNoticPane has replaced its
     * listener.
     */
    private void nextQusetion() {
        if (mCurrentIndex == mScriptList.size() - 1) {
            Toast.makeText(mContext, "마지막 문제입니다", Toast.LENGTH_SHORT).show();
            return;
        }
        mCurrentIndex++;
        genQuestion(mCurrentIndex);
    }

    private void previousQuestion() {
        if (mCurrentIndex == 0) {
            Toast.makeText(mContext, "첫 문제입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        mCurrentIndex--;
        genQuestion(mCurrentIndex);
    }

    private void replay() {
        genQuestion(mCurrentIndex);
    }

    /**
     * Nothing in this class sets the listener back, so once the last question is cleared,
     * mBtn_next2 closes the screen from then on.
     */
    private void showClearNoticPane(boolean isVisible, boolean isLastQuestion) {
        RelativeLayout clearContainer = (RelativeLayout) findViewById(R.id.clearQuestionContainer);
        clearContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isLastQuestion) {
            mBtn_next2.setText("종료");
            mBtn_next2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Example: "You?" becomes "you"; only periods, commas and question marks are removed.
     */
    private String ripChar(String r) {
        r = r.replaceAll("\\.", "");
        r = r.replaceAll(",", "");
        r = r.replaceAll("\\?", "");
        return r.toLowerCase();
    }

    private void checkNativeSound() {

        // The cache file is named from the script id, expnat<id>.mp3 under Main2.NO_MEDIA_PATH; if
        // it exists, no request is made.
        int expId = mScriptList.get(mCurrentIndex).id;
        File localFile = new File(Main2.NO_MEDIA_PATH + "/expnat"+ expId +".mp3");
        if(localFile.exists()) {
            playSound(localFile.getAbsolutePath());
            return;
        }

        String url = "http://quiz-server.example/voapod/rest/GMPExpSound.php?m=" + expId +"&p=YOUR_SOUND_KEY";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On an HTTP error the method exits by throwing, so nothing is written or played.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                BufferedSource source = body.source();
                // Written beside the sound and renamed when whole, so a broken download leaves no
                // partial sound that would be played from then on.
                File file = new File(localFile.getAbsolutePath() + ".part");
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                long totalBytesRead = 0L;
                long bytesRead = 0;
                while ((bytesRead = source.read(sink.buffer(), 2048)) != -1) {
                    totalBytesRead += bytesRead;
                    long progress = (100 * totalBytesRead) / contentLength;
                }
                sink.writeAll(source);
                sink.flush();
                sink.close();
                // After the rename, later calls find the file and play it without downloading.
                file.renameTo(localFile);

                playSound(localFile.getAbsolutePath());
            }
        });
    }

    /**
     * Releases any earlier player first so only one sound plays; start waits for onPrepared
     * because prepareAsync returns before the player is ready.
     */
    private void playSound(String path) {
        if(mPlayer != null){
            mPlayer.release();
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                }
            });
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e){

        }

    }

    @Override
    public void onClick(View v) {
        // The four option buttons map to indexes 0 to 3 of mButtons; btn_next and btn_next2 both
        // advance.
        switch (v.getId()) {
            case R.id.btn_input1:
                checkAnswer(0);
                break;
            case R.id.btn_input2:
                checkAnswer(1);
                break;
            case R.id.btn_input3:
                checkAnswer(2);
                break;
            case R.id.btn_input4:
                checkAnswer(3);
                break;
            case R.id.btn_next:
                nextQusetion();
                break;
            case R.id.btn_previous:
                previousQuestion();
                break;
            case R.id.btn_replay:
                replay();
                break;
            case R.id.btn_next2:
                nextQusetion();
                break;
            case R.id.btn_sound:
                checkNativeSound();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home item closes the screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad is shown only after more than one question display, and only if showFullAd finds
        // a loaded interstitial.
        if(mPlayCnt > 1){
            showFullAd();
        }
    }

    private void initFullAd(){
        interstitialAd = new InterstitialAd(mContext);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "Admob full ad onAdFailedToLoad : " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Admob full ad onAdLoaded");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void showFullAd(){
        // Does nothing unless interstitialAd has been created and has finished loading.
        if(interstitialAd != null && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

}

/*
 * Runs one timed multiple-choice quiz. onCreate reads the quiz id, name and status from the
 * launching intent, starts a 200 ms tick timer and requests the questions over HTTP. The network
 * callback turns each question into a header row plus four choice rows in mQuizList. Closing the
 * loading dialog is what attaches MyAdapter, so the adapter only ever sees a list that already
 * exists. Radio clicks set isSelected on those shared rows. The OK button runs checkAnswer, which
 * marks the rows and redraws; on a full score it stops the timer and may open
 * RegisterScoreActivity with the elapsed time.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.Quiz;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyQuizActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {

    static final String TAG = "DailyQuizActivity";
    Context mContext;

    ArrayList<Quiz> mQuizList;

    ObservableListView mListView;
    MyAdapter mAdapter;

    /**
     * Loading dialog shown during the fetch. Its dismiss listener, set in getData, is what
     * triggers setData, so every path that closes it also decides whether the list gets attached.
     */
    TransparentDialog pd = null;

    /**
     * Extra keys shared with the quiz list screen and RegisterScoreActivity. KEY_SCORE carries the
     * raw tick count and KEY_SCORE2 carries the formatted timer text.
     */
    public static final String KEY_QUIZ_ID = "KEY_QUIZ_ID";
    public static final String KEY_QUIZ_NAME = "KEY_QUIZ_NAME";
    public static final String KEY_QUIZ_STATUS = "KEY_QUIZ_STATUS";
    public static final String KEY_SCORE = "KEY_SCORE";
    public static final String KEY_SCORE2 = "KEY_SCORE2";

    private String mQuizId;
    private String mQuizName;
    /**
     * Status "0" is the only value that lets a full score offer score registration. onCreate
     * substitutes "0" when the extra is missing or empty.
     */
    private String mQuizStatus;

    private Timer quizTimer;
    private QuizTimerTask quizTimerTask;

    /**
     * mTick counts timer firings and mTickTerm is the period in milliseconds, so elapsed time is
     * mTick * mTickTerm. mTick is written on the timer thread and read on the UI thread.
     */
    private int mTick = 0;
    private int mTickTerm = 200;
    TextView mTv_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_daily_quiz);
        setTitle(getString(R.string.ns_quiz));

        // Extras may be absent, which leaves id, name and status null; the title then stays the
        // generic quiz string.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mQuizId = extras.getString(KEY_QUIZ_ID);
            mQuizName = extras.getString(KEY_QUIZ_NAME);
            mQuizStatus = extras.getString(KEY_QUIZ_STATUS);
            setTitle(mQuizName);
        }

        if(TextUtils.isEmpty(mQuizStatus)){
            mQuizStatus = "0";
        }

        // mContext must be set before init, because MyAdapter's constructor and the loading dialog
        // in getData both use it.
        mContext = this;
        init();
        getData();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Hides the action bar when a gesture ends scrolling up and shows it again when one ends
     * scrolling down; any other state leaves it as it is.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the clock as soon as the views are found, so time spent loading questions counts
     * toward the score. The adapter is created here but is only attached later, by setData.
     */
    void init(){
        mTv_timer = (TextView)findViewById(R.id.tv_timer);
        startTimer();

        mAdapter = new MyAdapter(R.layout.daily_quiz_question);

        mListView = (ObservableListView) findViewById(android.R.id.list);

        Button btn = (Button)findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer();
            }
        });
        mListView.setScrollViewCallbacks(this);
    }


    /**
     * Marks each row with solvedState -1 (not chosen), 1 (chosen and correct) or 0 (chosen and
     * wrong), then redraws. Success needs the correct count to equal the last row's quizNum, so
     * question numbers must run 1..N in order. Does nothing until questions have arrived. Always
     * returns false.
     */
    boolean checkAnswer(){
        if (mQuizList == null || mQuizList.isEmpty()) {
            return false;
        }
        int totalCount = 0;
        int correctCount = 0;

        // Every row, header or choice, is reset first, so marks from an earlier check don't remain
        // on rows that are no longer selected.
        for(int i=0; i<mQuizList.size(); i++){
            mQuizList.get(i).solvedState = Quiz.SOLVED_NONE;
            Quiz quiz = mQuizList.get(i);
            if(quiz.isSelected) {
                if (quiz.isAnswer) {
                    mQuizList.get(i).solvedState = Quiz.SOLVED_CORRECT;
                    correctCount++;
                }else{
                    mQuizList.get(i).solvedState = Quiz.SOLVED_INCORRECT;
                }
            }
            // the last quiz number is taken as the number of questions
            totalCount = quiz.quizNum;
        }
        mAdapter.notifyDataSetChanged();

        // Radio clicks leave at most one selected row per quizNum, so the counts match only when
        // every question has its correct choice chosen. For example, five questions numbered 1 to
        // 5 give 25 rows, and success needs correctCount to be 5.
        if(totalCount == correctCount) {
            // Freezing the timer here keeps mTick and the timer text fixed while the registration
            // dialog is open.
            stopTimer();

            // Only status "0" quizzes offer registration; any other status just stops the clock.
            if(mQuizStatus.equals("0")) {
                Toast.makeText(mContext, "문제를 모두 맞추었습니다. 기록을 등록하실 수 있어요~", Toast.LENGTH_SHORT).show();

                new AlertDialog.Builder(this)
                        .setMessage("문제를 모두 맞추었습니다. 기록을 남겨주세요")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                intent = new Intent(mContext, RegisterScoreActivity.class);

                                intent.putExtra(KEY_QUIZ_ID, mQuizId);
                                intent.putExtra(KEY_SCORE, mTick);
                                intent.putExtra(KEY_SCORE2, mTv_timer.getText().toString());

                                startActivityForResult(intent, 0);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }

        }else{
            // Partial result: the toast shows how many of the totalCount questions were answered
            // correctly, and the timer keeps running.
            Toast.makeText(mContext, totalCount+"문제 중 "+correctCount+"문제 맞추었습니다.", Toast.LENGTH_SHORT).show();

        }

        return false;
    }

    /**
     * Fetches the questions for mQuizId asynchronously. Every outcome ends by dismissing or
     * cancelling pd. That fires the dismiss listener and so setData, which attaches the adapter
     * only if a list was created.
     */
    void getData() {
        String url = "https://quiz.example/voapod/rest/WTQuizList.php?quizId="+mQuizId;

        pd = new TransparentDialog(mContext);
        pd.show();
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setData();
            }
        });

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // The callbacks run on OkHttp's background thread, so they only build data and close the
        // dialog; touching views waits for the dismiss listener.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // After a network failure mQuizList stays as it was, so on a first load setData
                // attaches nothing.
                if (pd != null)
                    pd.dismiss();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The list is created before parsing, so a parse error partway through keeps
                    // the rows read so far, and cancelling the dialog then attaches them.
                    mQuizList = new ArrayList<Quiz>();

                    JSONArray jsonArray;
                    JSONObject json_obj;
                    JSONObject jObject;
                    try {
                        json_obj = new JSONObject(response.body().string());

                        jsonArray = json_obj.getJSONArray("data");
                        // An empty "data" array attaches an empty list.
                        if (jsonArray.length() > 0) {
                            int quizNum;
                            String exam;
                            int answerNum;
                            boolean isAnswer;

                            // Each entry becomes five consecutive rows sharing its quiz_num: the
                            // header from mean, then exam1 to exam4. Only the choice whose
                            // position equals answer_num is flagged as the answer; answer_num 3
                            // flags exam3 alone, and a value outside 1 to 4 flags none.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jObject = jsonArray.getJSONObject(i);

                                quizNum = jObject.getInt("quiz_num");
                                answerNum = jObject.getInt("answer_num");

                                exam = jObject.getString("mean");
                                isAnswer = false;
                                addQuizItem(Quiz.TYPE_HEADER, quizNum, exam, isAnswer);

                                exam = jObject.getString("exam1");
                                isAnswer = answerNum == 1;
                                addQuizItem(Quiz.TYPE_ITEM, quizNum, exam, isAnswer);

                                exam = jObject.getString("exam2");
                                isAnswer = answerNum == 2;
                                addQuizItem(Quiz.TYPE_ITEM, quizNum, exam, isAnswer);

                                exam = jObject.getString("exam3");
                                isAnswer = answerNum == 3;
                                addQuizItem(Quiz.TYPE_ITEM, quizNum, exam, isAnswer);

                                exam = jObject.getString("exam4");
                                isAnswer = answerNum == 4;
                                addQuizItem(Quiz.TYPE_ITEM, quizNum, exam, isAnswer);
                            }
                        }

                        if (pd != null)
                            pd.dismiss();

                    } catch (JSONException e) {
                        // Cancelling still dismisses the dialog, so setData runs and shows
                        // whatever rows were parsed.
                        Log.e(TAG, "JSONException " + e.getMessage());
                        e.printStackTrace();
                        if (pd != null)
                            pd.cancel();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception " + e.getMessage());
                        e.printStackTrace();
                        if (pd != null)
                            pd.cancel();
                    }

                }else{
                    // A non-success HTTP status skips parsing and leaves mQuizList untouched.
                    pd.dismiss();
                }

            }

        });
    }

    /**
     * Appends one row. The null check means rows are only added after onResponse has created the
     * list.
     */
    private void addQuizItem(int type, int quizNum, String exam, boolean isAnswer) {
        if (mQuizList == null) {
            return;
        }

        Quiz item = new Quiz(type, quizNum, exam, isAnswer);
        mQuizList.add(item);
    }

    /**
     * Runs from the loading dialog's dismiss listener. The null guard matters because
     * MyAdapter.getCount reads mQuizList.size().
     */
    private void setData(){
        if (mQuizList == null) {
            return;
        }

        mListView.setAdapter(mAdapter);
    }

    /**
     * Cancels any running timer first, so two tasks never increment mTick together. The first tick
     * fires after one period and then every mTickTerm ms. mTick is not reset, so a restart
     * continues the count.
     */
    void startTimer(){
        if(quizTimer != null){
            quizTimer.cancel();
            quizTimer = null;
        }

        quizTimer = new Timer();
        quizTimerTask = new QuizTimerTask();
        quizTimer.schedule(quizTimerTask, mTickTerm, mTickTerm);
    }

    /**
     * Timer.cancel discards the scheduled task, so mTick stops changing after this call.
     */
    void stopTimer(){
        if(quizTimer != null){
            quizTimer.cancel();
            quizTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping here keeps the timer thread from posting text updates to a destroyed screen.
        stopTimer();
    }

    /**
     * Converts ticks to mm:ss.d. With the 200 ms period, tick 37 gives 7400 ms, which is 0
     * minutes, 7 seconds and tenths digit 4, shown as 00:07.4. Tick 310 gives 62000 ms, shown as
     * 01:02.0. Minutes are not capped at 59.
     */
    private String getDurationString(int tick) {
        int millis = (tick * mTickTerm);

        int minutes = millis / (1000 * 60);
        int seconds = (millis / 1000) % 60;
        int dec = (millis / 100) % 10;

        return String.format("%02d:%02d.%d", minutes, seconds, dec);
    }

    /**
     * Pads 0 to 9 to two digits, so 7 becomes 07 and 42 stays 42.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Runs on the Timer's own thread. It increments mTick there, then posts the label update to
     * the UI thread, the only thread that may touch views.
     */
    class QuizTimerTask extends TimerTask {
        @Override
        public void run() {
            mTick++;

            runOnUiThread(new Runnable() {
                public void run() {
                    mTv_timer.setText( getDurationString(mTick));
                }
            });
        }
    }

    /**
     * Presents mQuizList as two kinds of row, headers and choices. It must be attached only after
     * mQuizList exists, because getCount reads its size.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int layout;

        public MyAdapter(int layoutId) {
            layout = layoutId;
            inflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return mQuizList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so tapping the question text does nothing; only choice
            // rows respond.
            return mQuizList.get(position).rowType != Quiz.TYPE_HEADER;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mQuizList.get(position).rowType == Quiz.TYPE_HEADER ? Quiz.TYPE_HEADER : Quiz.TYPE_ITEM;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Quiz quiz = mQuizList.get(position);
            int type = getItemViewType(position);

            // A recycled view always matches this row's type, because ListView only reuses views
            // of the type getItemViewType reports; new views are inflated per type.
            if (convertView == null) {
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (type) {
                    case Quiz.TYPE_ITEM:
                        convertView = inflater.inflate(R.layout.daily_quiz_exam, parent, false);
                        break;

                    case Quiz.TYPE_HEADER:
                        convertView = inflater.inflate(R.layout.daily_quiz_question, parent, false);

                }
            }

            switch (type) {
                case Quiz.TYPE_ITEM: {
                    TextView tv_solvedState = (TextView)convertView.findViewById(R.id.tv_solvedState);
                    final RadioButton rbtn = (RadioButton)convertView.findViewById(R.id.rb_exam);
                    ImageView iv_search = (ImageView)convertView.findViewById(R.id.iv_search);

                    // Choice rows show a badge only after checkAnswer has marked them: green for
                    // Correct, orange for Incorrect.
                    if(quiz.solvedState == Quiz.SOLVED_NONE){
                        tv_solvedState.setVisibility(View.GONE);
                    }else{
                        tv_solvedState.setVisibility(View.VISIBLE);
                        if(quiz.solvedState == Quiz.SOLVED_CORRECT){
                            tv_solvedState.setText("Correct");
                            tv_solvedState.setTextColor(Color.argb(255, 153, 204, 0));

                        }else{
                            tv_solvedState.setText("Incorrect");
                            tv_solvedState.setTextColor(Color.argb(255, 255, 102, 51));
                        }
                    }

                    // Listeners are reattached on every bind because the view may be recycled from
                    // another row and must capture this position and quiz.
                    rbtn.setText(quiz.exam);
                    rbtn.setChecked(quiz.isSelected);
                    rbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Makes a question's four choices act as one radio group. Every row
                            // sharing this quizNum is cleared before this row is set, so at most
                            // one choice per question stays selected, which checkAnswer relies on.
                            for(int i=0; i<mQuizList.size(); i++){
                                if(mQuizList.get(i).quizNum == quiz.quizNum){
                                    mQuizList.get(i).isSelected = false;
                                }
                            }
                            mQuizList.get(position).isSelected = !rbtn.isSelected();
                            // Redraws so every row's checked state is rebound from isSelected.
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    // Opens GoogleDic to look up this choice's text.
                    iv_search.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent;
                            intent = new Intent(mContext, GoogleDic.class);

                            intent.putExtra("com.vallador.wordtalk.KEY_KEYWORD", quiz.exam);

                            startActivityForResult(intent, 0);
                        }
                    });

                    break;
                }

                case Quiz.TYPE_HEADER: {
                    TextView tv_msg = (TextView)convertView.findViewById(R.id.tv_question);
                    // Header text is the number followed by the meaning; quizNum 3 with mean X
                    // renders as "3. X".
                    String msg = quiz.quizNum + ". "+quiz.exam;

                    tv_msg.setText( msg );
                    break;
                }
            }

            return convertView;
        }
    }

}

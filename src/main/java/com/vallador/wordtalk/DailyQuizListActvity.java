/*
 * Lists the available daily quizzes and routes a tapped quiz to playing, scores or sharing. init
 * fetches the quiz index over HTTP into mQuizInfos on OkHttp's thread, and closing the loading
 * dialog attaches the adapter through setData. Tapping a row opens a three-item menu. Its choices
 * start DailyQuizActivity, start DailyQuizScoreActivity, or share the quiz through
 * KakaoLinkHelper. The quiz's id, name and status travel to the two activities as intent extras.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallador.wordtalk.common.KakaoLinkHelper;
import com.vallador.wordtalk.common.QuizInfo;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyQuizListActvity extends AppCompatActivity {

    private final String TAG = "DailyQuizListActvity";
    private Context mContext;

    /**
     * Filled by the network callback and null until a response arrives. The adapter reads its
     * size, so it is attached only after that.
     */
    ArrayList<QuizInfo> mQuizInfos;

    ListView mListView;
    MyAdapter mAdapter;

    TransparentDialog pd = null;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_daily_quiz_list);
        setTitle(getString(R.string.ns_quiz));

        init();
    }

    private void init(){
        // mContext is assigned first because MyAdapter's constructor and the loading dialog in
        // getData both use it.
        mContext = this;
        mAdapter = new MyAdapter(R.layout.activity_daily_quiz_list_item);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes mQuizInfos directly, since the adapter shows the list
                // in order with no extra rows.
                QuizInfo quiz = mQuizInfos.get(i);
                showOptionMenu(quiz);
            }
        });

        getData();
    }

    private void showOptionMenu(final QuizInfo quiz){
        String items[] = { "도전", "기록", "친구에게"};
        // Status "1" relabels only the first entry. The mapping from position to action is
        // unchanged, so that entry still opens the quiz.
        if(quiz.quizStatus.equals("1")){
            items[0] = "보기";
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items);

        // Wraps the context so the dialog uses the Main2.THEME_ALERT theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, Main2.THEME_ALERT);
        AlertDialog.Builder ab = new AlertDialog.Builder(ctw);

        ab.setTitle( quiz.quizName )
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The cases follow the order of items, so reordering that array changes which
                // action runs.
                switch( id ) {
                    case 0:
                        startQuizActivity(quiz);
                        break;
                    case 1:
                        startScoreActivity(quiz);
                        break;
                    case 2:
                        sendKakao(quiz);
                        break;
                }

                dialog.dismiss();
            }
        })
        .show()
        ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the quiz index. The dismiss listener is set before the request is sent, so whichever
     * callback closes the dialog also calls setData.
     */
    private void getData() {
        String url = "https://quiz.example/voapod/rest/WTQuizInfoList.php";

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

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (pd != null)
                    pd.dismiss();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The list is created before parsing, whatever the HTTP status. Once any response
                // arrives, setData attaches the adapter, possibly with zero or only partly parsed
                // entries.
                mQuizInfos = new ArrayList<QuizInfo>();

                JSONArray jsonArray;
                JSONObject json_obj;
                JSONObject jObject;
                try {
                    json_obj = new JSONObject(response.body().string());

                    jsonArray = json_obj.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jObject = jsonArray.getJSONObject(i);

                            QuizInfo quizInfo = new QuizInfo();
                            // Each entry needs quiz_id, quiz_name and quiz_status. A missing key
                            // throws JSONException and stops parsing at that entry, keeping the
                            // earlier ones.
                            quizInfo.quizId = jObject.getString("quiz_id");
                            quizInfo.quizName = jObject.getString("quiz_name");
                            quizInfo.quizStatus = jObject.getString("quiz_status");

                            mQuizInfos.add(quizInfo);
                        }
                    }

                } catch (JSONException e) {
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

                // Runs after a normal parse and after either catch, closing the dialog and so
                // triggering setData.
                if (pd != null)
                    pd.dismiss();
            }

        });
    }

    /**
     * Called from the dismiss listener. A failed request leaves mQuizInfos null, so nothing is
     * attached.
     */
    private void setData(){
        if (mQuizInfos == null) {
            return;
        }

        mListView.setAdapter(mAdapter);
    }

    /**
     * DailyQuizActivity reads these three extras in onCreate. A status of "0" there is what lets a
     * full score open score registration.
     */
    private void startQuizActivity(QuizInfo quiz){
        Intent intent;
        intent = new Intent(mContext, DailyQuizActivity.class);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_ID, quiz.quizId);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_NAME, quiz.quizName);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_STATUS, quiz.quizStatus);

        startActivityForResult(intent, 0);
    }

    /**
     * Passes the same extras under DailyQuizActivity's key names.
     */
    private void startScoreActivity(QuizInfo quiz){
        Intent intent;
        intent = new Intent(mContext, DailyQuizScoreActivity.class);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_ID, quiz.quizId);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_NAME, quiz.quizName);
        intent.putExtra(DailyQuizActivity.KEY_QUIZ_STATUS, quiz.quizStatus);

        startActivityForResult(intent, 0);
    }

    /**
     * Any exception from building or sending the link is printed and swallowed, so a failed share
     * leaves the list screen running.
     */
    private void sendKakao(QuizInfo quiz){
        try {
            KakaoLinkHelper kakao = new KakaoLinkHelper(mContext);
            kakao.sendDailyQuiz(quiz.quizId, quiz.quizName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int layout;

        public MyAdapter(int layout) {
            this.layout = layout;
            inflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return mQuizInfos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Creates the holder only for a newly inflated row and takes it from the tag otherwise, so
         * findViewById runs once per view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);

                vh = new ViewHolder();
                vh.tv_quizName = (TextView) convertView.findViewById(R.id.tv_quizName);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final QuizInfo quiz = mQuizInfos.get(position);

            vh.tv_quizName.setText(quiz.quizName);

            // Status "1" quizzes are drawn in a translucent grey, all others in opaque green.
            if(quiz.quizStatus.equals("1")) {
                vh.tv_quizName.setTextColor( Color.argb(180, 51, 51, 51));
            }else{
                vh.tv_quizName.setTextColor( Color.argb(255, 102, 153, 0));
            }

            return convertView;
        }

    }

    class ViewHolder {
        TextView tv_quizName;
        Button btn_go;
        Button btn_score;
        Button btn_share;
    }
}

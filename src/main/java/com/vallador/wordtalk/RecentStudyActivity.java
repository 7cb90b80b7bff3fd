package com.vallador.wordtalk;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 30 latest history words of one kind: studied, memorised, wrong in a quiz, or unmarked.
 */
public class RecentStudyActivity extends AppCompatActivity {

    private String TAG = "RecentStudyActivity";

    Context mContext;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_study);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("최근 학습 단어");
        mContext = this;

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setEmptyView(findViewById(R.id.tv_empty));

        // Positions match the history gbn: MyHelper.ST_STUDY, ST_COMPLETE, ST_INCORRECT_QUIZE,
        // ST_COMPLETE_CANCEL.
        Spinner sp_gbn = (Spinner) findViewById(R.id.sp_gbn);
        ArrayAdapter<String> gbnAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item,
                new String[]{"학습한 단어", "외운 단어", "퀴즈에서 틀린 단어", "외움 취소한 단어"});
        gbnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_gbn.setAdapter(gbnAdapter);
        sp_gbn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadList(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner reports its first selection (position 0) once laid out, which loads the list.
    }

    private void loadList(String gbn) {
        DBMaster dbhelper = new DBMaster(mContext);
        dbhelper.open();
        ArrayList<WordInfo> list = dbhelper.getRecentWordList(gbn);
        dbhelper.close();

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (WordInfo info : list) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("word", info.word);
            row.put("mean", info.mean);
            rows.add(row);
        }
        mListView.setAdapter(new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
                new String[]{"word", "mean"}, new int[]{android.R.id.text1, android.R.id.text2}));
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

/*
 * Lets the user search saved words across wordbooks and open one for editing. search reads the
 * trimmed keyword and the radio choice, asks DBMaster.searchWordbook for matching WordInfo rows,
 * keeps them in mWordList and shows each as two lines: the word, and the wordbook name in brackets
 * before the meaning. A row tap sends that entry's _id to Memo in update mode, so list positions
 * must line up with mWordList.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches every wordbook by word prefix or by meaning; a tapped row opens the word in Memo.
 */
public class SearchWordbook extends AppCompatActivity {

    private String TAG = "SearchWordbook";

    Context mContext;
    private EditText et_keyword;
    private RadioGroup rg_gbn;
    private ListView mListView;
    /**
     * Replaced on each search and used to build that search's adapter rows in the same order, so a
     * tapped position indexes the matching entry.
     */
    private ArrayList<WordInfo> mWordList = new ArrayList<WordInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_wordbook);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("단어장 검색");
        mContext = this;

        et_keyword = (EditText) findViewById(R.id.et_keyword);
        rg_gbn = (RadioGroup) findViewById(R.id.rg_gbn);
        mListView = (ListView) findViewById(android.R.id.list);
        // tv_empty shows while the list has no rows, and also before the first search, when no
        // adapter is set yet.
        mListView.setEmptyView(findViewById(R.id.tv_empty));

        ((Button) findViewById(R.id.btn_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; other actions return false so
                // the default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, Memo.class);
                intent.putExtra("row_id", mWordList.get(position)._id);
                intent.putExtra("work_mode", "update");
                startActivity(intent);
            }
        });
    }

    private void search() {
        String keyword = et_keyword.getText().toString().trim();
        // A blank or all-space keyword shows a toast and stops, leaving the previous results on
        // screen.
        if (keyword.equals("")) {
            Toast.makeText(mContext, "검색어를 입력하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // gbn 0: words starting with the keyword; 1: meanings containing it.
        int gbn = rg_gbn.getCheckedRadioButtonId() == R.id.rb_mean ? 1 : 0;

        // A fresh DBMaster is opened and closed around each query; the returned list is kept and
        // used after close.
        DBMaster dbhelper = new DBMaster(mContext);
        dbhelper.open();
        mWordList = dbhelper.searchWordbook(gbn, keyword);
        dbhelper.close();

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (WordInfo info : mWordList) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("word", info.word);
            // A null meaning shows as empty text; example: word "apple", wordbook "Fruit", mean
            // null gives text2 "[Fruit] ".
            row.put("mean", "[" + info.wordbook + "] " + (info.mean == null ? "" : info.mean));
            rows.add(row);
        }
        // A new adapter is set on each search; the keys "word" and "mean" fill text1 and text2 of
        // the two-line row layout.
        mListView.setAdapter(new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
                new String[]{"word", "mean"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

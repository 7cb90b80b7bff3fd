package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.dic.GoogleTranslateHelper;
import com.vallador.wordtalk.dic.Word;

/**
 * Dictionary screen: looks a word up on the dictionary server, sends Korean input through
 * KoreaWordSuggest, opens WebDic, and adds the word to the insert_wordbook extra (then closes with
 * RESULT_OK) or, without that extra, to the search wordbook.
 */
public class GoogleDic extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "GoogleDic";

    private static final int REQ_KOREA_WORD = 1;

    Context mContext;
    private EditText et_keyword;
    private TextView tv_word, tv_phonetic, tv_mean;
    private ProgressBar progressbar;

    private String mInsertWordbook;
    private Word mWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_dic);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("사전");
        mContext = this;

        et_keyword = (EditText) findViewById(R.id.et_keyword);
        tv_word = (TextView) findViewById(R.id.tv_word);
        tv_phonetic = (TextView) findViewById(R.id.tv_phonetic);
        tv_mean = (TextView) findViewById(R.id.tv_mean);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_web_dic).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);

        et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mInsertWordbook = bundle.getString("insert_wordbook");
            String keyword = bundle.getString("com.vallador.wordtalk.KEY_KEYWORD");
            if (!TextUtils.isEmpty(keyword)) {
                et_keyword.setText(keyword);
                search();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                search();
                break;
            case R.id.btn_web_dic: {
                Intent intent = new Intent(mContext, WebDic.class);
                intent.putExtra(WebDic.KEY_SEARCH_KEYWORD, et_keyword.getText().toString().trim());
                startActivity(intent);
                break;
            }
            case R.id.btn_add:
                addWord();
                break;
        }
    }

    private void search() {
        final String keyword = et_keyword.getText().toString().trim();
        if (keyword.equals("")) {
            Toast.makeText(mContext, "검색할 단어를 입력하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(et_keyword.getWindowToken(), 0);

        // Korean input is turned into English words first; the picked word comes back as a result.
        if (keyword.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣].*")) {
            Intent intent = new Intent(mContext, KoreaWordSuggest.class);
            intent.putExtra("KEW_SEARCH_WORD", keyword);
            startActivityForResult(intent, REQ_KOREA_WORD);
            return;
        }

        mWord = null;
        progressbar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Word word = new GoogleTranslateHelper(mContext).query(keyword);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        progressbar.setVisibility(View.GONE);
                        showWord(keyword, word);
                    }
                });
            }
        }).start();
    }

    private void showWord(String keyword, Word word) {
        mWord = word;
        tv_word.setText(keyword);
        if (word == null) {
            tv_phonetic.setText("");
            tv_mean.setText("검색된 자료가 없습니다.");
            return;
        }
        tv_phonetic.setText(TextUtils.isEmpty(word.getPhonetic()) ? "" : "[" + word.getPhonetic() + "]");
        tv_mean.setText(word.getMean() == null ? "" : word.getMean());
    }

    private void addWord() {
        if (mWord == null) {
            Toast.makeText(mContext, "먼저 단어를 검색하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        String wordbook = mInsertWordbook != null ? mInsertWordbook : getString(R.string.search_wordbook);

        DBMaster dbhelper = new DBMaster(mContext);
        dbhelper.open();
        boolean exist = dbhelper.existWord(wordbook, mWord.getWord());
        if (!exist)
            dbhelper.insertWord(new WordInfo(wordbook, mWord.getWord(),
                    mWord.getMean() == null ? "" : mWord.getMean(), "N", "0", mWord.getPhonetic(), ""));
        dbhelper.close();

        if (exist) {
            Toast.makeText(mContext, "이미 [" + wordbook + "]에 있는 단어입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext, "[" + wordbook + "]에 추가했습니다.", Toast.LENGTH_SHORT).show();
        if (mInsertWordbook != null) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_KOREA_WORD && resultCode == RESULT_OK && data != null) {
            String word = data.getStringExtra("KEW_SEARCH_WORD");
            if (!TextUtils.isEmpty(word)) {
                et_keyword.setText(word);
                search();
            }
        }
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

/*
 * Lets the user choose a wordbook and a study method, then opens the study screen that matches
 * that method. Both choices start from the last played values that MyHelper stores, and a
 * non-empty intent extra can replace the wordbook. Each time a wordbook is set, a background task
 * counts its words that have no local mp3 file and, if any are missing, shows a snackbar that
 * links to the download screen. The two checkboxes save their booleans to the default
 * SharedPreferences as soon as they change. When a study screen returns job code 100, this screen
 * returns the same code to its own caller and closes.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallador.wordtalk.common.KakaoLinkHelper;
import com.vallador.wordtalk.common.PrefKey;

import java.io.File;
import java.util.ArrayList;

/**
 * A single onClick handles the wordbook, study type and start buttons by view id; the share button
 * has its own listener.
 */
public class StartStudyActivity extends AppCompatActivity implements View.OnClickListener {
	private final String TAG = "StartStudyActivity";
	/**
	 * init reads this extra, and a non-empty value replaces the last played wordbook.
	 */
	public static final String KEY_START_WORDBOOK = "KEY_START_WORDBOOK";

    private Context mContext;
	private Button mbtn_wordbook, mBtn_studyType,mBtn_start;
	private CheckBox mCbx_sort,mCbx_preAdView;
	private LinearLayout mAdOptionContainer;
	/**
	 * Holds a key from study_type_array, not the label shown to the user; setStudyType changes an
	 * empty value to "WordListCard".
	 */
	private String mStudyType;
	private DBMaster mDb;
	private MyHelper myHelper;
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	/**
	 * Null or empty means no wordbook has been chosen, and checkStartStudy will not start study
	 * until one is.
	 */
	private String mWordbook;
	
	/**
	 * Kept so that picking another wordbook can dismiss the indefinite snackbar left by the
	 * previous one.
	 */
	private Snackbar mSnackbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies when the layout is
        // inflated.
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_study_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        

        mContext = this;
		mDb = new DBMaster(mContext);
		myHelper = new MyHelper(mContext);
        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is shared, and both checkbox listeners commit through it.
        editor = myPref.edit();

		this.setTitle("학습방법 설정");
		// init depends on myPref, myHelper and mDb, which are all set above.
		init();
	}
	
	private void init(){

        mbtn_wordbook = (Button) findViewById(R.id.btn_wordbook);
        mBtn_studyType = (Button) findViewById(R.id.btn_studyType);
        mBtn_start = (Button) findViewById(R.id.btn_start);
        mCbx_sort = (CheckBox) findViewById(R.id.cbx_sort);
        mCbx_preAdView = (CheckBox) findViewById(R.id.cbx_preAdView);
        mAdOptionContainer = (LinearLayout) findViewById(R.id.adOptionContainer);

        Button btnKakao = (Button) findViewById(R.id.btn_kakao);
        btnKakao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KakaoLinkHelper kakao = new KakaoLinkHelper(mContext);
                kakao.sendKakaoTalkLink();
            }
        });

        mbtn_wordbook.setOnClickListener(this);
        mBtn_studyType.setOnClickListener(this);
        mBtn_start.setOnClickListener(this);

		// Defaults to checked when the key has never been saved.
		mCbx_sort.setChecked(myPref.getBoolean("key_random",true));
		mCbx_sort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("key_random",isChecked);
                // commit writes synchronously, so the new value is stored before the next read.
                editor.commit();
            }
        });

        mCbx_preAdView.setChecked(myPref.getBoolean("KEY_IS_AFTER_AD_VIEW",true));
        mCbx_preAdView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("KEY_IS_AFTER_AD_VIEW",isChecked);
                editor.commit();
                if(isChecked)Toast.makeText(mContext, "학습종료 후 광고가 나타납니다.", Toast.LENGTH_SHORT).show();
                else Toast.makeText(mContext, "학습 중 조그만 배너가 나타납니다.", Toast.LENGTH_SHORT).show();
            }
        });

        // Both start from the last played session; only the wordbook can be replaced by the intent
        // extra.
        mWordbook = myHelper.getLastPlayInfo("last_play_wordbook");
        mStudyType = myHelper.getLastPlayInfo("last_study_activity");

        Bundle data = getIntent().getExtras();
        if(data != null){
            String wordbook = data.getString(KEY_START_WORDBOOK);
            if(!TextUtils.isEmpty(wordbook))mWordbook = wordbook;
        }

        Log.d(TAG, "mStudyType " +mStudyType);

        // setWordbookName may start SoundDownCheckTask, and setStudyType fills in the default type
        // and sets whether the ad option is visible.
        setWordbookName();
        setStudyType();

	}


    private void showWordbookDialog(){
        // The dialog preselects the last played wordbook from MyHelper, not the current mWordbook.
        String lastWordbook = myHelper.getLastPlayInfo("last_play_wordbook");
        // The database is opened only for this query and closed right after it.
        mDb.open();
        ArrayList<WordInfo> selectWordbookList = new ArrayList<WordInfo>();
        selectWordbookList = mDb.selectShowWordbookList("전체");
        mDb.close();

        int length = selectWordbookList.size();
        int selectedIdx = 0;

        // With no wordbooks, only a toast is shown and no dialog opens.
        if(length < 1){
            Toast.makeText(mContext,"선택할 수 있는 단어장이 없습니다.",Toast.LENGTH_SHORT).show();
            return;
        }

        final String[] items = new String[selectWordbookList.size()];
        int idx = 0;
        for(WordInfo info : selectWordbookList){
            items[idx] = info.wordbook;
            // When nothing matches, selectedIdx stays 0 and the first wordbook is preselected.
            if(lastWordbook.equals(items[idx]))selectedIdx = idx;
            idx++;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setSingleChoiceItems(items,
                selectedIdx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // which indexes items, which keeps the order of the query result.
                        mWordbook = items[which];
                        setWordbookName();
                        dialog.dismiss();
                    }
                }
        );

        alert.create().show();
    }

    private void showStudyTypeDialog(){
        String lastStudyActivity = myHelper.getLastPlayInfo("last_study_activity");
        // The two arrays are read by the same index: items holds the keys that startStudy matches,
        // and itemNames holds the labels shown in the dialog.
        final String[] items = getResources().getStringArray(R.array.study_type_array);
        final String[] itemNames = getResources().getStringArray(R.array.study_type_array_values);
        int selectedIdx = 0;

        for(int i=0;i<items.length;++i){
            // If the stored key is the second entry, selectedIdx becomes 1; when keys repeat, the
            // last match is used.
            if(lastStudyActivity.equals(items[i]))selectedIdx = i;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setSingleChoiceItems(itemNames,
                selectedIdx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // The key is stored, not the label, because startStudy and setPreAdOption
                        // compare keys.
                        mStudyType = items[which];
                        setStudyType();
                        dialog.dismiss();
                    }
                }
        );

        alert.create().show();
    }

    private void setWordbookName(){
        if(TextUtils.isEmpty(mWordbook))
            mbtn_wordbook.setText("단어장을 선택하세요.");
        else {
            mbtn_wordbook.setText("단어장 : " + mWordbook);
            // An old missing-file count is removed before a new task checks this wordbook.
            if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();
            new SoundDownCheckTask().execute(mWordbook);
        }

    }

    private void setStudyType(){
        if(TextUtils.isEmpty(mStudyType)) mStudyType = "WordListCard";
        mBtn_studyType.setText("학습방법 : "+getStudyTypeName(mStudyType));
        setPreAdOption();
    }

    /**
     * Linear search over the parallel arrays; returns null when the key is not in
     * study_type_array.
     */
    private String getStudyTypeName(String key){
        String[] items = getResources().getStringArray(R.array.study_type_array);
        String[] itemNames = getResources().getStringArray(R.array.study_type_array_values);
        for(int i=0;i<items.length;++i){
            if(items[i].equals(key)) return itemNames[i];
        }
        return null;
    }



	/**
	 * Only the wordbook is checked here, because setStudyType has already replaced an empty
	 * studyType with the default.
	 */
	private void checkStartStudy(final String wordbook, final String studyType){
        if(TextUtils.isEmpty(wordbook)){
            Toast.makeText(mContext, "단어장을 선택하세요",Toast.LENGTH_SHORT).show();
			return;
		}

		startStudy(wordbook, studyType, false);

	}
	
	/**
	 * Each known study key maps to its activity class, and the wordbook name is passed as the
	 * "wordbook" extra.
	 */
	public void startStudy(String wordbook, String studyType, boolean adminMode){
		Intent intent = null;
		if (studyType.equals("WordListCard"))intent = new Intent(mContext, WordListCard.class);
		if (studyType.equals("WordList"))intent = new Intent(mContext, WordList.class);		
		if (studyType.equals("WordListFree"))intent = new Intent(mContext, WordListFree.class);	
		if (studyType.equals("BackgroundStudyActivity"))intent = new Intent(mContext, BackgroundStudyActivity.class);
		if (studyType.equals("WordOXQuiz"))intent = new Intent(mContext, WordOXQuiz.class);
		if (studyType.equals("Word4Quiz"))intent = new Intent(mContext, Word4Quiz.class);
		if (studyType.equals("WordPuzzle"))intent = new Intent(mContext, WordPuzzle.class);
		if (studyType.equals("WordDictation"))intent = new Intent(mContext, WordDictation.class);
        if (studyType.equals("WordGame"))intent = new Intent(mContext, WordGame.class);
		intent.putExtra("wordbook", wordbook);
		// Request code 0; the result is handled in onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The action bar's up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_wordbook:
            showWordbookDialog();
			break;
		case R.id.btn_studyType:
            showStudyTypeDialog();
			break;

		case R.id.btn_start:
            // Starts with the current selections, which may differ from the last played values.
            checkStartStudy(mWordbook, mStudyType);
			break;
		}

	}

    // Ad option is only offered for the word list study types
    private void setPreAdOption(){
        // mStudyType is never empty here, because setStudyType sets a default before calling this.
        if(mStudyType.equals("WordListCard") || mStudyType.equals("WordListFree") || mStudyType.equals("WordList")){
            mAdOptionContainer.setVisibility(View.VISIBLE);
        }else{
            mAdOptionContainer.setVisibility(View.GONE);
        }
    }
	
    // Counts the words of a wordbook whose pronunciation file is not downloaded yet
    class SoundDownCheckTask extends AsyncTask<Object, Void, Integer>{

        /**
         * Set in doInBackground and read in onPostExecute on the UI thread.
         */
        String wordbookName;
        @Override
        protected Integer doInBackground(Object... object) {

            // The wordbook name is the first argument passed to execute.
            wordbookName = object[0].toString();
            ArrayList<String> wordArr = new ArrayList<String>();
            int emptyFileCnt = 0;
            // The database is opened and closed on the background thread.
            mDb.open();
            wordArr = mDb.getWordList(wordbookName);
            mDb.close();
            if(wordArr.size() == 0)return 0;
            for(int i=0;i<wordArr.size();++i){
                // Example: a wordbook of 10 words with 3 of their mp3 files absent returns 3, and
                // the snackbar shows that count.
                File file = new File(Main2.NO_MEDIA_PATH+"/"+wordArr.get(i)+".mp3");
                boolean isExist = file.exists();
                if(!isExist)emptyFileCnt++;
            }
            return emptyFileCnt;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A result of 0 means either no files are missing or the wordbook has no words, and in
            // both cases no snackbar is shown.
            if(result > 0)showSoundDownAlert(wordbookName, result);

        }
    }

    public void showSoundDownAlert(final String wordbook, int emptyFileCnt){
        // The snackbar is attached to mainContainer; if that view is missing, nothing is shown.
        View mainContainer = findViewById(R.id.mainContainer);

        if(mainContainer != null){
            // The snackbar stays on screen until the user acts or setWordbookName dismisses it.
            mSnackbar = Snackbar.make(mainContainer, "발음다운로드가 필요한 단어가 "+ emptyFileCnt +"개 있습니다.", Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction("발음받기", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The download screen gets the same "wordbook" extra; its upgrade answer comes
                    // back to onActivityResult.
                    Intent intent = new Intent(mContext,SoundDownActivity.class);
                    intent.putExtra("wordbook", wordbook);
                    startActivityForResult(intent, 96);
                }
            });

            mSnackbar.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results without data, are ignored.
        if ((data != null) && (resultCode == RESULT_OK)) {
            int res = data.getIntExtra(PrefKey.KEY_REQ_JOB_CODE, -1);

            // Job code 100 is passed up the chain: this screen sets the same code as its own
            // result and finishes.
            if (res == 100) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(PrefKey.KEY_REQ_JOB_CODE,100);
                setResult(RESULT_OK,resultIntent);
                finish();
            }
        }
    }
}

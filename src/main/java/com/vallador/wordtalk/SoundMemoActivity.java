/*
 * Shows the words of the wordbook named by the "wordbook" intent extra as swipeable pages, and
 * lets the user record, play and delete two mp3 memos for each word: one for the word and one for
 * its meaning. getData loads the list once into mWordList, sorted by the "ALPHATBET_ASC" key, and
 * that list backs the pager adapter, the seek bar and every memo file lookup. The pager and the
 * seek bar follow each other's position. Each page change re-checks which memo files exist and
 * stops any running recording. Recording starts only when the controller's slide-in animation
 * ends; the stop button, back or home slide it out again.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SoundMemoActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "SoundMemoActivity";
    private Context mContext;
    private DBMaster mDb;
    MyAdapter mAdapter;
    private SeekBar mSeekBar;
    private TextView mTv_progress;
    private ViewPager mPager;
    private ImageButton mWordRec, mWordPlay, mWordDel, mMeanRec, mMeanPlay, mMeanDel, mStop;
    private LinearLayout mRecPanel;
    private RelativeLayout mRecController;
    private TextView mTv_msg, mTv_status;
    private String mWordbook;

    private RecMicToMp3 mRecMicToMp3;
    private MediaPlayer mPlayer;
    /**
     * The flag picks the memo file: FLAG_WORD_REC names it after the word text, FLAG_MEAN_REC
     * after the word's _id, both under Main2.NO_MEDIA_PATH.
     */
    private static final int FLAG_WORD_REC = 0;
    private static final int FLAG_MEAN_REC = 1;

    private ArrayList<WordInfo> mWordList = null;
    private AdManager2 adManager;
    private boolean mIsAdVisible = false;
    /**
     * True from the moment recording starts until stopRec runs; back and home check it so they
     * close the recorder before they leave the screen.
     */
    private boolean mIsRecControllerOpen = false;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    private LinearLayout mAdParent;
    private MyHelper mMyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_memo);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mWordbook = extras.getString("wordbook");
        }
        mContext = this;
        mDb = new DBMaster(this);
        mMyHelper = new MyHelper(mContext, mDb);
        // init must run before getData, because setData drives the pager, seek bar and buttons
        // that init looks up. The recorder is built before any page can change, since page changes
        // ask it whether it is recording.
        init();
        initRecoder();
        getData();
        mAdParent =((LinearLayout) findViewById(R.id.adParent));
        mAdParent.setVisibility(View.INVISIBLE);
    }

    private void init() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mTv_progress = (TextView) findViewById(R.id.tv_progress);
        mWordRec = (ImageButton) findViewById(R.id.btn_wordRec);
        mWordPlay = (ImageButton) findViewById(R.id.btn_wordPlay);
        mWordDel = (ImageButton) findViewById(R.id.btn_wordDel);
        mMeanRec = (ImageButton) findViewById(R.id.btn_meanRec);
        mMeanPlay = (ImageButton) findViewById(R.id.btn_meanPlay);
        mMeanDel = (ImageButton) findViewById(R.id.btn_meanDel);
        mStop = (ImageButton) findViewById(R.id.btn_stop);
        mRecPanel = (LinearLayout) findViewById(R.id.recPanel);
        mRecController = (RelativeLayout) findViewById(R.id.recController);
        mTv_msg = (TextView) findViewById(R.id.tv_msg);
        mTv_status = (TextView) findViewById(R.id.tv_status);
        mWordRec.setOnClickListener(this);
        mWordPlay.setOnClickListener(this);
        mWordDel.setOnClickListener(this);
        mMeanRec.setOnClickListener(this);
        mMeanPlay.setOnClickListener(this);
        mMeanDel.setOnClickListener(this);
        mStop.setOnClickListener(this);

        mTv_ballon = (TextView) findViewById(R.id.tv_ballon);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        // While dragging, the balloon shows the word under the thumb, but the pager moves only on
        // release, jumping straight to the chosen index.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTv_ballon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mTv_ballon.setVisibility(View.GONE);
                int index = seekBar.getProgress();
                mPager.setCurrentItem(index);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress also changes when code calls setProgress, so this guard keeps a missing
                // or empty list from being read. With progress 4 in a 10-word list, the balloon
                // shows the fifth word and the counter reads "5/10".
                if (mWordList == null || mWordList.isEmpty()) return;
                mTv_ballon.setText(mWordList.get(progress).word);
                mTv_progress.setText(progress + 1 + "/" + mWordList.size());
            }
        });
        ImageView iv_mic = (ImageView) findViewById(R.id.iv_mic);
        iv_mic.setBackgroundResource(R.drawable.rec_mic_animation);
        // The mic animation starts here and keeps looping while the recording controller is
        // hidden.
        AnimationDrawable ani_micController = (AnimationDrawable) iv_mic.getBackground();
        ani_micController.start();
    }

    private void initRecoder() {
        mRecMicToMp3 = new RecMicToMp3();
        // A Handler built with no arguments binds to the thread that creates it, here the main
        // thread, so recorder status messages arrive where views can be changed.
        mRecMicToMp3.setHandle(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Recorder status codes: 0 started, 1 stopped, 2-8 errors
                switch (msg.what) {
                    case 0:
                        mTv_status.setText("녹음 중...");
                        break;

                    case 1:
                        mTv_status.setText("녹음 종료.");
                        break;

                    case 2:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_GET_MIN_BUFFERSIZE", Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_CREATE_FILE", Toast.LENGTH_LONG).show();
                        break;

                    case 4:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_REC_START", Toast.LENGTH_LONG).show();
                        break;

                    case 5:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_AUDIO_RECORD", Toast.LENGTH_LONG).show();
                        break;

                    case 6:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_AUDIO_ENCODE", Toast.LENGTH_LONG).show();
                        break;

                    case 7:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_WRITE_FILE", Toast.LENGTH_LONG).show();
                        break;

                    case 8:
                        mTv_status.setText("");
                        Toast.makeText(SoundMemoActivity.this, "MSG_ERROR_CLOSE_FILE", Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        });
    }


    /**
     * Without a wordbook name it shows a toast and returns, leaving mWordList null. Otherwise the
     * database is opened only for this one query and closed before the pages are built.
     */
    private void getData() {
        if (TextUtils.isEmpty(mWordbook)) {
            Toast.makeText(mContext, "지정된 단어장이 없습니다. 설정에서 단어장을 지정해 주세요", Toast.LENGTH_SHORT).show();
            return;
        }
        mDb.open();
        mWordList = mDb.getWordList(mWordbook, "ALPHATBET_ASC");
        mDb.close();
        setData();
    }

    private void setData() {
        // A missing wordbook leaves mWordList null and no adapter is set; the buttons, the seek
        // bar and the dictionary menu then do nothing.
        if (mWordList == null) return;

        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);
        // Only a non-empty list has a word 0, so the file checks run only then; initController
        // would otherwise fail on get(0).
        if (mWordList.size() > 0) {
            setButtonState(0);
            initController();
        }
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // When the page change came from the seek bar, its progress already matches, so it
                // is not set again.
                mTv_progress.setText(position + 1 + "/" + mWordList.size());
                if (mSeekBar.getProgress() != position) {
                    mSeekBar.setProgress(position);
                }
                // The new word has its own memo files, so the play and delete buttons are re-read,
                // and any recording still running for the previous word is stopped.
                initController();
                initRecController();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Sets the counter and the seek bar range to match the list just loaded.
        setProgress();
    }

    /**
     * Stops the recorder only if it is recording, so a page change without a recording leaves the
     * controller alone.
     */
    private void initRecController() {
        if (mRecMicToMp3 == null) return;

        if (mRecMicToMp3.isRecording()) {
            stopRec();
        }
    }

    /**
     * The word and _id are read from the current page when the button is pressed, and the file is
     * set from them when the animation ends. For a word "apple" with _id "12", a word memo goes to
     * apple.mp3 and a meaning memo to 12.mp3.
     */
    private void startRec(int flag) {
        int index = mPager.getCurrentItem();
        WordInfo wordInfo = mWordList.get(index);
        final String word = wordInfo.word;
        final String wordId = wordInfo._id;

        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (flag == FLAG_WORD_REC) {
                    mTv_msg.setText("단어를 말씀하세요.");
                    mRecMicToMp3.setFile(Main2.NO_MEDIA_PATH + "/" + word + ".mp3", "wtw_" + word);
                } else {
                    mTv_msg.setText("뜻을 말씀하세요.");
                    mRecMicToMp3.setFile(Main2.NO_MEDIA_PATH + "/" + wordId + ".mp3", "wtm_" + word);
                }
                // The flag turns true only after start, so during the slide-in back and home still
                // act as if no recording were open.
                mRecMicToMp3.start();
                mIsRecControllerOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Setting the animation just before making the view visible plays the slide-in on it.
        mRecController.setAnimation(anim);
        mRecController.setVisibility(View.VISIBLE);

    }

    /**
     * Stopping the recording is followed by initController, so a file just written enables its
     * play and delete buttons.
     */
    private void stopRec() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
        mRecController.setAnimation(anim);
        mRecController.setVisibility(View.INVISIBLE);
        mRecMicToMp3.stop();
        mIsRecControllerOpen = false;
        initController();
    }

    /**
     * Play and delete are enabled for each memo only while its file exists on disk; this runs
     * after each page change, stop and deletion.
     */
    private void initController() {
        if (getCurrentFile(FLAG_WORD_REC).exists()) {
            mWordPlay.setEnabled(true);
            mWordDel.setEnabled(true);
        } else {
            mWordPlay.setEnabled(false);
            mWordDel.setEnabled(false);
        }

        if (getCurrentFile(FLAG_MEAN_REC).exists()) {
            mMeanPlay.setEnabled(true);
            mMeanDel.setEnabled(true);
        } else {
            mMeanPlay.setEnabled(false);
            mMeanDel.setEnabled(false);
        }
    }

    /**
     * Any earlier player is stopped and released first, so only one memo plays at a time. prepare
     * blocks until the file is ready; on an IOException the trace is printed and nothing plays,
     * and the new player is released on the next play or in onDestroy.
     */
    private void playSound(int flag) {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(getCurrentFile(flag).getAbsolutePath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result of delete is not checked; initController re-reads the disk, so the buttons follow
     * whatever is actually there.
     */
    private void deletFile(int flag) {
        if (flag == FLAG_WORD_REC) {
            File file = getCurrentFile(FLAG_WORD_REC);
            file.delete();
        } else {
            File file = getCurrentFile(FLAG_MEAN_REC);
            file.delete();
        }
        initController();
    }

    /**
     * The paths must match the ones startRec passes to setFile, or play and delete miss the
     * recording. Word memos are keyed by word text, so two entries with the same text share one
     * file; meaning memos are keyed by _id.
     */
    private File getCurrentFile(int flag) {
        int index = mPager.getCurrentItem();
        WordInfo wordInfo = mWordList.get(index);
        String word = wordInfo.word;
        String wordId = wordInfo._id;

        if (flag == FLAG_WORD_REC) {
            return new File(Main2.NO_MEDIA_PATH + "/" + word + ".mp3");
        } else {
            return new File(Main2.NO_MEDIA_PATH + "/" + wordId + ".mp3");
        }
    }

    private void setProgress() {
        mTv_progress.setText(mPager.getCurrentItem() + 1 + "/" + mWordList.size());
        // The maximum is size minus one so that progress values equal pager positions: 10 words
        // give 0 to 9.
        mSeekBar.setMax(mWordList.size() - 1);
        mSeekBar.setProgress(mPager.getCurrentItem());
    }

    @Override
    public void onClick(View view) {
        // Without a wordbook, or in an empty one, there is no word to record, play or delete.
        if (mWordList == null || mWordList.isEmpty()) return;
        switch (view.getId()) {
            case R.id.btn_wordRec:
                startRec(FLAG_WORD_REC);
                break;

            case R.id.btn_wordPlay:
                playSound(FLAG_WORD_REC);
                break;

            case R.id.btn_wordDel:
                deletFile(FLAG_WORD_REC);
                break;

            case R.id.btn_meanRec:
                startRec(FLAG_MEAN_REC);
                break;

            case R.id.btn_meanPlay:
                playSound(FLAG_MEAN_REC);
                break;

            case R.id.btn_meanDel:
                deletFile(FLAG_MEAN_REC);
                break;

            case R.id.btn_stop:
                stopRec();
                break;
        }

    }

    private void setButtonState(int index) {
        WordInfo wordInfo = mWordList.get(index);
        if (wordInfo.check_yn == null) {

        }
    }

    private TextView mTv_ballon;


    /**
     * Opens WebDic with the word on the current page passed as "search_word".
     */
    private void startWebDic() {
        if (mWordList == null || mWordList.isEmpty()) return;
        int index = mPager.getCurrentItem();
        WordInfo wordInfo = mWordList.get(index);
        final String word = wordInfo.word;

        Intent intent = new Intent(mContext, WebDic.class);
        intent.putExtra("search_word", word);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sound_memo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // With the recorder open, home only closes it and returns false, keeping the
                // screen; otherwise it finishes. Other items, and home after finishing, fall
                // through to the base class.
                if (mIsRecControllerOpen) {
                    stopRec();
                    return false;
                } else {
                    finish();
                }
                break;

            case R.id.action_search:
                Toast.makeText(mContext, "웹사전에서 발음을 듣고 따라해 보세요.", Toast.LENGTH_SHORT).show();
                startWebDic();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On the main thread runOnUiThread runs the task at once. The ad manager is made on the
        // first resume, and each later resume is passed on to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adManager == null) {
                    adManager = new AdManager2(SoundMemoActivity.this);
                } else {
                    adManager.onResume();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) {
            adManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.onDestroy();
        }
        // The microphone and the player are freed with the screen.
        mRecMicToMp3.stop();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * Builds a SoundMemoFragment for each position from mWordList; getCount reads the list size
     * each time it is asked. registeredFragments holds the fragments currently attached, keyed by
     * position: added in instantiateItem, removed in destroyItem.
     */
    class MyAdapter extends FragmentPagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SoundMemoFragment.newInstance(mWordList.get(position).word, mWordList.get(position).mean, mWordList.get(position).phonetic);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mWordList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open recorder; only a press with no recorder open leaves
        // the screen.
        if (mIsRecControllerOpen) {
            stopRec();
        } else {
            super.onBackPressed();
        }

    }
}

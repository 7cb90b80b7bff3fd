/*
 * Lets the user download pronunciation sound files for one wordbook while keeping a per-day quota
 * in the default SharedPreferences. onCreate reads the wordbook name from the intent extras. init
 * then picks the daily limit from resources according to Main2's ad-free purchase flag and wires
 * the buttons. Pressing OK runs downSound, which checks the remaining quota and the network, shows
 * a cancelable progress dialog, and reads the word list on a background thread before handing it
 * to FileDownloader. When the downloader reports its success count, the new running total is
 * written back as a date-stamped string.
 */
package com.vallador.wordtalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.PrefKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 발음 다운로드 액티비티
 */
public class SoundDownActivity extends AppCompatActivity {
    private Context mContext;
    private String mWordbookName;   // 발음 다운로드 할 단어장 명
    private MyHelper mMyHelper;

    private String TAG = "FileDownloader";
    private ProgressDialog progressDialog = null;

    int mFlag=0;

    /**
     * Chosen in init from one of two integer resources; every remaining-quota calculation
     * subtracts from it.
     */
    int mLimitDownCnt=0;  //최대 다운로드 개수(SoundDownActivity에서 초기화)
    /**
     * Set only when the stored record carries today's date; otherwise it keeps its value, which is
     * 0 in a fresh activity, so a new day counts from zero.
     */
    int mTotalUsedCnt=0;    // 오늘 현재까지의 다운로드 개수
    /**
     * Filled from the success count reported by onDownloadEnd, so failed files never count against
     * the quota.
     */
    int mUsedCnt=0;     // 이번다운로드에서 추가된 개수

    SharedPreferences mPref;
    SharedPreferences.Editor mEditor;


    private Handler mHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_down_sound);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.lb_sound_down));
        // Extras may be absent, which leaves mWordbookName null and mFlag at 0.
        Bundle data = getIntent().getExtras();
        if(data != null){
            mWordbookName = data.getString("wordbook");
            mFlag = data.getInt("key_is_next_show");
        }
        // Must be set before any click can reach getDownEnabledCount or saveDownloadCnt, both of
        // which read it.
        mPref = PreferenceManager.getDefaultSharedPreferences(SoundDownActivity.this);
        createHandler();
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void createHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

            }
        };
    }

    private void init(){
        mContext = this;
        mMyHelper = new MyHelper(mContext);
        final CheckBox cbSoundAllDown = (CheckBox) findViewById(R.id.cb_sound_all_down);
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnUpgrade = (Button) findViewById(R.id.btn_upgrade);
        TextView tvNoticeDownLimit = (TextView) findViewById(R.id.tv_notice_down_limit);

        // The static purchase flag is read only here, so the limit stays fixed for the life of
        // this activity.
        if(Main2.mIsPurchaseAdFree){ //광고 업그레이드 구매시
            mLimitDownCnt = getResources().getInteger(R.integer.phonetic_down_limit_pro);
            tvNoticeDownLimit.setText("* 하루 "+mLimitDownCnt+"개씩 다운로드 가능합니다.  ");
            btnUpgrade.setVisibility(View.INVISIBLE);
        }else{
            mLimitDownCnt = getResources().getInteger(R.integer.phonetic_down_limit);
            tvNoticeDownLimit.setText("* 하루 "+mLimitDownCnt+"개씩 다운로드 가능합니다.  더 많은 다운로드를 원하시면 발음받기 업그레이드를 진행하세요.");
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the checkbox state as isNewDown; downSound does not use the tag or
                // onlyDownNotExistSound arguments.
                downSound(mWordbookName, null, false, cbSoundAllDown.isChecked());
            }
        });

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with RESULT_OK and job code 100 under PrefKey.KEY_REQ_JOB_CODE, so the
                // calling screen can act on the upgrade request.
                Intent result = new Intent();
                result.putExtra(PrefKey.KEY_REQ_JOB_CODE, 100);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }


    /**
     * 발음 파일 다운로드 수행
     * @param wordbookName 다운로드 수행할 단어장 명
     * @param tag 특정 카테고리 단어들만 발음 다운로드 받기 (사용하지 않음)
     * @param onlyDownNotExistSound 사용하지 않음
     * @param isNewDown 전체 발음 받기 체크박스 값 (다운로더에 전달)
     */
    private void downSound(String wordbookName, String tag, boolean onlyDownNotExistSound, boolean isNewDown){
        // The remaining quota is checked before the network and later passed to startB along with
        // the word list.
        int enableCnt = getDownEnabledCount();
        Log.d(TAG, "downSound() enableCnt" + enableCnt);
        if(enableCnt <= 0){
            // 다운로드 한도개수 초과 했을 때 ,  업그레이드 안내 or  목록을 그냥 놔두고 내일 다운로드 받기 추천
            Toast.makeText(mContext, "오늘 가능한 수량("+mLimitDownCnt+"개)을 모두 사용하셨습니다. 발음받기 업그레이드를 하거나, 내일 추가로 다운로드 할 수 있습니다.", Toast.LENGTH_LONG).show();
            return;             // 다운로드 한도개수 초과
        }
        // A negative value from chkNetworkState means no usable connection, so nothing is started.
        int stateNet = mMyHelper.chkNetworkState();
        if(stateNet < 0) {
            Toast.makeText(mContext, "네트워크 사용불가. wifi나 3G상태를 확인하세요", Toast.LENGTH_LONG).show();
            return;
        }

        final FileDownloader downLoader = new FileDownloader();
        downLoader.setOnDownloadListener(new FileDownloader.onDownloadListener() {
            @Override
            public void onDownloadStart(int max) {
                if (progressDialog != null)
                    progressDialog.setMax(max);
            }

            @Override
            public void onDownload(String file, int currentFileCnt, int state) {
                if (progressDialog != null)
                    progressDialog.setProgress(currentFileCnt);
            }

            @Override
            public void onDownloadEnd(int successCnt) {
                // Stored before saving because saveDownloadCnt adds this to mTotalUsedCnt to get
                // the new daily total.
                mUsedCnt=successCnt;
                saveDownloadCnt();
                progressDialog.dismiss();
            }
        });

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("발음 파일 받기");
        progressDialog.setMessage("발음 파일을 받고 있습니다. 잠시 기다려 주세요...");
        progressDialog.setCancelable(true);
        // Cancelling only raises the downloader's cancel flag; the download thread itself is not
        // interrupted here.
        progressDialog.setButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downLoader.setCancelDownload(true);
            }
        });
        progressDialog.show();

        // The database read and the download run off the UI thread; the word list comes from the
        // mWordbookName field, not the wordbookName parameter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBMaster db = new DBMaster(mContext);
                db.open();
                ArrayList<WordInfo> wordList = new ArrayList<>();
                // The empty list created above is replaced by this result.
                wordList = db.getWordList(mWordbookName, null);

                db.close();
                downLoader.startB(wordList, isNewDown, enableCnt);
            }
        }).start();
    }

    /**
     * 금일 발음 파일 다운로드 가능개수 가져오기
     */
    private int getDownEnabledCount(){
        int result = 0;
        // The stored value is today's yyyyMMdd date, a slash, then the count used that day, as
        // written by saveDownloadCnt.
        String prefData = mPref.getString("KEY_TODAY_DOWN_PHONETIC_FILE_CNT", null);

        Log.d(TAG, "getDownEnabledCount() data -> "+prefData);

        if(!TextUtils.isEmpty(prefData)){
            String today = getToday();

            String prevDatetime = prefData.substring(0, prefData.indexOf("/"));
            // A different date means the stored count belongs to an earlier day, so the full limit
            // is returned.
            if(today.equals(prevDatetime)){
                // 오늘 날짜로 저장된 데이터가 있을 경우 사용한 개수만큼 차감한다.
                try{
                    mTotalUsedCnt = Integer.parseInt(prefData.substring(prefData.indexOf("/")+1)); // 사용한 개수 받아옴
                    // With a limit of 30 and 25 used today this returns 5; with 35 used it clamps
                    // to 0 instead of going negative.
                    int enableCnt = (mLimitDownCnt - mTotalUsedCnt)>0? mLimitDownCnt-mTotalUsedCnt : 0;
                    return enableCnt;
                }catch (IndexOutOfBoundsException ie){
                    ie.printStackTrace();
                }catch (NumberFormatException ne){
                    ne.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                // 오늘 날짜로 저장된 데이터가 없으므로 최대 값을 리턴한다.
                return mLimitDownCnt;
            }
        }else{
            // 한번도 발음받기 한적이 없으면 최대값을 리턴한다.
            return mLimitDownCnt;
        }
        // Reached only when today's record has an unreadable count, which yields 0, so downSound
        // refuses to start.
        return result;
    }

    /**
     * 횟수 저장하기
     * <br> 파일 다운로드 할 때, 문제가 생기면 의미 없을듯 .. <br>
     * 다운로드를 할 때마다(예 하루 3개씩 다운로드하여 2번 시행) 시간이 갱신되므로
     * 최대 제한개수에 도달하지 않을 수 있지않나? ..
     * <br> 동시 접속 하여 시도하면?.. 말이안되는걸까ㅋ
     */
    private void saveDownloadCnt(){
        SharedPreferences.Editor prefEdit;
        prefEdit = mPref.edit();

        // If 25 were used earlier today and 5 succeeded now, 30 is stored; when no record for
        // today was read, only this run's count is stored.
        int totalCnt = mTotalUsedCnt+mUsedCnt;    // 누적 사용개수

        String today = getToday();

        String result = today+"/"+totalCnt;
        prefEdit.putString("KEY_TODAY_DOWN_PHONETIC_FILE_CNT", result);
        // commit writes synchronously, so the next getDownEnabledCount sees the new total.
        prefEdit.commit();


        Log.d(TAG, "saveDownloadCnt "+result);
    }

    private String getToday(){
        // 현재시간 가져오기
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        Date nowDate = new Date();
        String today = sdfDate.format(nowDate);
        return today;
    }
}

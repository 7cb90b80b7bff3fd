/*
 * Lets the user set background-study options and start or stop a word-playback service for one
 * wordbook. Every option widget writes its value straight into default shared preferences as soon
 * as it changes, and init() restores the widgets from those same keys. Start and stop are sent as
 * actions to BackgroundPlayService. The service reports its state back through a broadcast, which
 * PlayerStateReceiver turns into the title and the play button text. mPlayerState is the one value
 * onClick reads to decide between play and stop.
 */
package com.vallador.wordtalk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

public class BackgroundStudyActivity extends AppCompatActivity implements View.OnClickListener{
	private static final String TAG = "BackgroundStudyActivity";

	public final static String 	ACTION_OPEN = "com.vallador.wordtalk.action.BackgroundStudyActivity.OPEN";

	private Context 		mContext;
	private AdManager2 		adManager;
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	private Button 			mBtn_start;
	private Button 			mbtn_repeatCnt;
	private CheckBox 		mCbx_meanSound;
	private CheckBox 		mCbx_meanSoundTTS;
	private CheckBox 		mCbx_headset;
	private CheckBox 		mCbx_random;
	private CheckBox 		mCbx_spellReading;

	private PlayerStateReceiver mStateReceiver;

	// 0 = playing, 1 = stopped
	private int mPlayerState = BackgroundPlayService.STATE_STOP;
	/**
	 * Wordbook name taken from the launching intent, then replaced by the name in each service
	 * broadcast; play() sends it to the service.
	 */
	private String mWordbook = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.background_study_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;

		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by every listener below, and each change is committed at once
		// rather than batched.
		editor 	= myPref.edit();

		// With no extras the title is left alone and mWordbook stays null, so play() sends a null
		// wordbook.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mWordbook = bundle.getString("wordbook");
			setTitle(mWordbook);
		}

		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void init(){
		mbtn_repeatCnt = (Button) findViewById(R.id.btn_repeatCnt);
		mBtn_start = (Button) findViewById(R.id.btn_start);
		mCbx_meanSound = (CheckBox) findViewById(R.id.cbx_meanSound);
		mCbx_meanSoundTTS = (CheckBox) findViewById(R.id.cbx_meanSound_tts);
		mCbx_headset = (CheckBox) findViewById(R.id.cbx_headset);
		mCbx_random = (CheckBox) findViewById(R.id.cbx_random);
		mCbx_spellReading = (CheckBox) findViewById(R.id.cbx_spellReading);

		mbtn_repeatCnt.setOnClickListener(this);
		mBtn_start.setOnClickListener(this);

		// Each checkbox listener mirrors its box into one preference key.
		mCbx_meanSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_background_mean_sound",isChecked);
				editor.commit();
			}
		});

		mCbx_meanSoundTTS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_background_mean_sound_use_tts",isChecked);
				editor.commit();
			}
		});

		mCbx_headset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_headset_detection",isChecked);
				editor.commit();
			}
		});

		mCbx_random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("key_background_random",isChecked);
				editor.commit();
			}
		});

		mCbx_spellReading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning spell reading on without the ad-free purchase flag shows an upgrade
				// prompt instead of saving.
				if(isChecked && !Main2.mIsPurchaseAdFree) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(getString(R.string.lb_dialog_title_noitce))
								.setMessage("프로버전 기능입니다. 이기능을 이용하려면 업그레이드가 필요합니다.")
								.setCancelable(true)
								.setPositiveButton("업그레이드", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse("market://details?id=com.vallador.wordtalk.pro"));
										startActivity(intent);
										dialog.dismiss();
									}
								})
								.setNegativeButton("나중에...",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						builder.create().show();
					} catch (ActivityNotFoundException anfe) {
						anfe.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}
					// Unchecking fires this listener again with false, which takes the else branch
					// and stores false.
					mCbx_spellReading.setChecked(false);
				}else {
					editor.putBoolean("key_background_spell_reading", isChecked);
					editor.commit();
				}
			}
		});

		
		// The stored value is the index chosen in showRepeatDialog, kept as a string; "3" is used
		// when nothing has been saved yet.
		String repeat_cnt = myPref.getString("key_background_repeat_cnt", "3");
		setRepeatLabel(repeat_cnt);
		// A setChecked that changes a box fires its listener above, so loading can write the same
		// value back. A stored spell-reading true without the purchase flag opens the prompt here.
		mCbx_meanSound.setChecked(myPref.getBoolean("key_background_mean_sound", true));
		mCbx_meanSoundTTS.setChecked(myPref.getBoolean("key_background_mean_sound_use_tts", true));
		mCbx_headset.setChecked(myPref.getBoolean("key_headset_detection", true));
		mCbx_random.setChecked(myPref.getBoolean("key_background_random", false));
		mCbx_spellReading.setChecked(myPref.getBoolean("key_background_spell_reading", false));


		// A running service is asked to broadcast its state so the button matches it. Otherwise
		// the button shows the stopped state held in mPlayerState.
		if(isServiceRunning()){
			Intent startIntent = new Intent(mContext, BackgroundPlayService.class);
			startIntent.setAction("com.vallador.wordtalk.BackgroundPlayService.action.ACTION_REQUEST_BROADCAST");
			startService(startIntent);
		}else{
			updatePlayButton(mPlayerState);
		}

		mStateReceiver = new PlayerStateReceiver();
		IntentFilter filter = new IntentFilter("com.vallador.wordtalk.BackgroundPlayService.action.ACTION_BROADCAST");
		mContext.registerReceiver(mStateReceiver, filter);
	}

	private void showRepeatDialog() {
		// The stored index preselects the dialog row, so it must parse as an int within the array
		// bounds.
		int _checked = Integer.parseInt(myPref.getString("key_background_repeat_cnt", "3"));
		String[] _repeatCntArray = getResources().getStringArray(R.array.repeat_cnt_array);
		AlertDialog.Builder _dialog = new AlertDialog.Builder(this);
		_dialog.setTitle("반복횟수")
				.setSingleChoiceItems(_repeatCntArray, _checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row index itself is stored, so picking the third row stores "2" and
						// the label then reads 2, not that row's text.
						editor.putString("key_background_repeat_cnt", String.valueOf(which));
						editor.commit();

						// Index 0 is treated as unlimited repeat, both in this toast and in
						// setRepeatLabel.
						if(which == 0)
							Toast.makeText(mContext, "학습이 무한 반복됩니다. 주의하세요.", Toast.LENGTH_SHORT).show();

						setRepeatLabel(String.valueOf(which));
						dialog.dismiss();
					}
				});

		AlertDialog _myAlert = _dialog.create();
		_myAlert.show();
	}

	private void setRepeatLabel(String repeat_cnt){
		if(repeat_cnt.equals("0"))
			mbtn_repeatCnt.setText("반복횟수 : 무한반복");
		else
			mbtn_repeatCnt.setText("반복횟수 : "+repeat_cnt+"회");
	}

	/**
	 * mPlayerState flips at once, before any broadcast arrives, so a second tap on the button
	 * sends stop.
	 */
	private void play(){
		mPlayerState = BackgroundPlayService.STATE_PLAY;

		Intent startIntent = new Intent(mContext, BackgroundPlayService.class);
		startIntent.setAction("com.vallador.wordtalk.BackgroundPlayService.action.PLAY");
		startIntent.putExtra("KEY_WORDBOOK", mWordbook);
		startService(startIntent);
	}


	private void stop(){
		mPlayerState = BackgroundPlayService.STATE_STOP;

		Intent startIntent = new Intent(mContext, BackgroundPlayService.class);
		startIntent.setAction("com.vallador.wordtalk.BackgroundPlayService.action.STOP");
		startService(startIntent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_repeatCnt:
				showRepeatDialog();
				break;
			case R.id.btn_start:
				if (mPlayerState == BackgroundPlayService.STATE_STOP) {
					play();
				}else{
					stop();
				}
				break;
		}
	}

	/**
	 * Only wordbook and playerState are applied; the other arguments are not used here.
	 */
	private void updateUi(String wordbook, String word, int wordListSize, int currIndx, int playerState){
		mWordbook = wordbook;
		mPlayerState = playerState;
		setTitle(mWordbook);
		updatePlayButton(mPlayerState);
	}

	private void updatePlayButton(int state){
		if (state == BackgroundPlayService.STATE_PLAY) {
			mBtn_start.setText("학습중지");
		}else{
			mBtn_start.setText("학습시작");
		}
	}

	/**
	 * Matches the service by its full class name among the services the system reports as running.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BackgroundPlayService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	class PlayerStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction().equals("com.vallador.wordtalk.BackgroundPlayService.action.ACTION_BROADCAST")){
				String wordbook 	= intent.getStringExtra("KEY_WORDBOOK");
				String word 		= intent.getStringExtra("KEY_WORD");
				int wordListSize 	= intent.getIntExtra("KEY_WORDLIST_SIZE", 0);
				int currIndx 		= intent.getIntExtra("KEY_CURRENT_INDEX", 0);
				// A broadcast without a state extra counts as stopped, so the button falls back to
				// the start label.
				int playerState 	= intent.getIntExtra("KEY_PLAY_STATE", BackgroundPlayService.STATE_STOP);
				Log.d(TAG, "PlayerStateReceiver "+word);
				updateUi(wordbook, word, wordListSize, currIndx, playerState);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The ad manager is created on the first resume that allows ads, and later resumes
				// only forward onResume to it.
				if( MyHelper.isUseAd ){
					if( adManager == null ){
						adManager = new AdManager2(BackgroundStudyActivity.this);
					}else{
						adManager.onResume();
					}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( adManager != null ){
			adManager.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver that init() registered on the same context.
		if (mStateReceiver != null)
			mContext.unregisterReceiver(mStateReceiver);

		if( adManager != null ){
			adManager.onDestroy();
		}
	}
	
}

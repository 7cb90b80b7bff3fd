/*
 * Runs a background word-study session: a play intent loads a wordbook's words from the database,
 * and a Timer task then fires once per second. On each tick it moves the current word through
 * three steps: reading the word, optionally spelling it letter by letter, and reading its meaning.
 * Each sound comes from a recorded mp3 when one exists and from text-to-speech otherwise. The
 * playback position, step and pass count are fields shared by the timer thread, the TTS callbacks
 * and the call-state and headset listeners. A play request only proceeds after onInit sets
 * misReadyTTS, and progress is reported to other components as ACTION_BROADCAST intents carrying
 * the KEY_ extras.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayService extends Service  implements TextToSpeech.OnInitListener {
	
	static final String TAG = "BackgroundPlayService";
	
	private Context mContext;
	
	/* Wordtalk TTS */
	private TextToSpeech tts;
	
	/* DB */
	private MyHelper mMyHelper;
	
	/* Notification */
	private Notification mNotification = null;
	private NotificationManager mNotificationManager;
	/**
	 * One id is used by startForeground, updateNotification and stopNotification, so each call
	 * replaces the same notification instead of adding a new one.
	 */
	private final int NOTIFICATION_ID = 1;
	private NotificationCompat.Builder mBuilder;
	
	/* Broadcast Action */
	public static final String ACTION_PLAY = "com.vallador.wordtalk.BackgroundPlayService.action.PLAY";
	public static final String ACTION_STOP = "com.vallador.wordtalk.BackgroundPlayService.action.STOP";
	public static final String ACTION_PAUSE = "com.vallador.wordtalk.BackgroundPlayService.action.PAUSE";
	/**
	 * A request intent with this action makes the service resend its current state as an
	 * ACTION_BROADCAST intent.
	 */
	public static final String ACTION_REQUEST_BROADCAST = "com.vallador.wordtalk.BackgroundPlayService.action.ACTION_REQUEST_BROADCAST";
	public static final String ACTION_BROADCAST = "com.vallador.wordtalk.BackgroundPlayService.action.ACTION_BROADCAST";
	
	/* Broadcast Value */
	public static final String KEY_WORD = "KEY_WORD";
	public static final String KEY_WORDBOOK = "KEY_WORDBOOK";
	public static final String KEY_WORDLIST_SIZE = "KEY_WORDLIST_SIZE";
	/**
	 * Carries a one-based position while playing, so the first word is reported as 1; stop sends
	 * 0.
	 */
	public static final String KEY_CURRENT_INDEX = "KEY_CURRENT_INDEX";
	public static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
	
	/* Playback data */
	private String mWordbook;
	private ArrayList<WordInfo> mWordList;
	/**
	 * curIndex is zero-based into mWordList; wordShowTime and meanShowTime count timer ticks,
	 * which are seconds; playCnt counts finished passes over the list; repeatCnt limits them, and
	 * 0 means no limit.
	 */
	private int curIndex, wordShowTime, meanShowTime, repeatCnt, playCnt;
	private String mWord;
	private MediaPlayer pPlayer;
	private boolean mIsMeanSound = false;
	private boolean mIsUseSpellReading = true;
	private boolean mIsPlayback = false;
	private boolean isUseMeanTTS = true;
	private boolean mIsUseHeadsetDetection = true;
	
	/* Preferences */
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	
	/* Handler */
	private Handler mHandler;
	
	/* Timer */
	private Timer qTimer;
	private QuestionTimer qTimerTask;

	/* Play states */
	public static final int STATE_PLAY = 0;
	public static final int STATE_STOP = 1;
	public static final int STATE_PAUSE = 2;
	
	/**
	 * Set by the utterance listener when the end-marked letter finishes, or directly by
	 * readingSpell when there is nothing to spell; step 1 of QuestionTimer reads and clears it.
	 */
	private boolean mIsSpellReadingCompleted = false;
	int mPlayState = STATE_STOP;
	/**
	 * Becomes true only in onInit, after the listeners and letter clips are registered;
	 * processPlayRequest returns early until then.
	 */
	boolean misReadyTTS = false;
	
	/*Phone State*/
	TelephonyManager tm;
	MyPhoneStateListener mPhoneStateListener;
	

	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		myPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		mMyHelper = new MyHelper(this);
		
		// Engine setup is asynchronous and reports back through onInit, so the service cannot
		// speak yet when onCreate returns.
		tts = new TextToSpeech(getApplicationContext(), this);
		
		createHanlder();
		 
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new MyPhoneStateListener();
		// The listener pauses playback during calls and resumes it afterwards.
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
         // Of these actions, the receiver acts only on intents that carry a "state" extra.
         IntentFilter filter = new IntentFilter();
         filter.addAction(Intent.ACTION_HEADSET_PLUG);
         filter.addAction(Intent.ACTION_MEDIA_BUTTON);
         filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
         filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
         filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
         mHeadsetStateReceiver = new HeadsetStateReceiver();
         registerReceiver(mHeadsetStateReceiver, filter);
	}
	
	/**
	 * Builds the handler on the thread running onCreate, so the timer thread can trigger the
	 * empty-wordbook toast by sending message 0 instead of touching the UI itself.
	 */
	private void createHanlder()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0)
					Toast.makeText(mContext, "\ud559\uc2b5\ud560 \ub2e8\uc5b4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
    /**
     * Pauses an active session when a call rings or is answered, and sets mIsReplay so that only a
     * pause it caused is resumed when the call state returns to idle.
     */
    class MyPhoneStateListener extends PhoneStateListener {
    	public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
    			case TelephonyManager.CALL_STATE_IDLE:
    				// Resume playback that was paused by a call
    				if(mIsReplay && mPlayState==STATE_PAUSE )
    				{
    					processResumeRequest();
    					mIsReplay = false;
    				}
    				break;
    			case TelephonyManager.CALL_STATE_OFFHOOK:
    				if (mPlayState==STATE_PLAY)
    				{
    					processPauseRequest();
    					mIsReplay = true;
    				}
    				break;
    			case TelephonyManager.CALL_STATE_RINGING:
    				if (mPlayState==STATE_PLAY)
    				{
    					processPauseRequest();
    					mIsReplay = true;
    				}
    				break;
    			default:
    				break;
    		}
        }
    };

    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_PLAY))
		{
			mWordbook = intent.getStringExtra(KEY_WORDBOOK);
			Log.d(TAG, "onStartCommand ACTION_PLAY " + mWordbook);
			// onInit may not have run yet. The delayed start makes one try after 900 ms;
			// processPlayRequest returns while misReadyTTS is false, and onInit then starts it.
			if(misReadyTTS)
				processPlayRequest();
			else
			{
				// TTS is still initializing, so start after a short delay
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						try {
							Thread.sleep(900);
							processPlayRequest();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		if(action.equals(ACTION_STOP))
		{
			processStopRequest();
		}
		if(action.equals(ACTION_REQUEST_BROADCAST))
		{
			processBroadcastRequest();
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so an
		// interrupted session is not restarted.
		return START_NOT_STICKY;
	}
	
	/**
	 * Resets only the position and step fields; the timing and repeat settings are read again on
	 * the next play.
	 */
	private void initVar()
	{
		curIndex = 0;
		playCnt = 0;
		mCurrentStep = 0;
		stepState = 0;
		mPassTime = 0;
		mIsSpellReadingCompleted = false;
	}
	
	private int getWordList()
	{
		boolean isRandomPlay = myPref.getBoolean("key_background_random", false);
		Log.d(TAG, "getWordList "+wordShowTime+"/"+meanShowTime+"/"+repeatCnt+"/"+isRandomPlay+"/"+mIsMeanSound);
		DBMaster dbMaster = new DBMaster(mContext);
		dbMaster.open();
		// The second argument is "random" when random play is on and null otherwise; the returned
		// list replaces any earlier one.
		mWordList= dbMaster.selectWordbookA(mWordbook,(isRandomPlay?"random":null));
		dbMaster.close();		
		return mWordList.size();
	}
	
	private synchronized void processPlayRequest()
	{
		// Guards against a second timer being scheduled when play is asked for while already
		// playing, and against playing before the speech engine is ready.
		if(mPlayState == STATE_PLAY || !misReadyTTS) return;
		Log.d(TAG, "processPlayRequest");
		// Settings are read again on every play, so changed preferences apply from the next
		// session; the numeric values are stored as strings and parsed here.
		mIsMeanSound = myPref.getBoolean("key_background_mean_sound", true);
		isUseMeanTTS = myPref.getBoolean("key_background_mean_sound_use_tts", true);
		wordShowTime = Integer.parseInt(myPref.getString("key_autoview_word_time", "2"));
		meanShowTime = Integer.parseInt(myPref.getString("key_autoview_mean_time", "2"));
		repeatCnt =  Integer.parseInt(myPref.getString("key_background_repeat_cnt", "3"));
		mIsUseSpellReading = myPref.getBoolean("key_background_spell_reading", false);
		mIsUseHeadsetDetection = myPref.getBoolean("key_headset_detection", true);
		mMyHelper.setLastPlayInfo("BackgroundStudyActivity", mWordbook);
	
		int wordcnt = getWordList();
		// An empty wordbook only shows the toast; the state, timer and notification are left
		// unchanged.
		if(wordcnt == 0)
		{
			mHandler.sendEmptyMessage(0);
			return;
		}
		mPlayState =  STATE_PLAY;
		
		qTimer = new Timer();
		qTimerTask = new QuestionTimer();
		// The first tick runs at once and the rest every 1000 ms; every tick adds one to
		// mPassTime, which is how the show times measure seconds.
		qTimer.schedule(qTimerTask, 0, 1000);
		setUpAsForeground("\ud559\uc2b5\uc2dc\uc791", "\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc774 \uc2dc\uc791\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
		
		processBroadcastRequest();
	}
	

	
	private void processStopRequest()
	{
		stop();
		processBroadcastRequest();
	}
	
	/**
	 * Keeps curIndex, mCurrentStep, stepState and mPassTime, so a resume continues from the step
	 * where the pause happened.
	 */
	private void processPauseRequest()
	{
		if(qTimer != null)
		{
			qTimer.cancel();
			qTimer = null;
		}
		mPlayState = STATE_PAUSE;
	}
	
	private void processResumeRequest()
	{
		if(qTimer == null)
		{
			// A cancelled Timer cannot be scheduled again, so resuming needs a new Timer and task;
			// the null check keeps a second timer from starting.
			qTimer = new Timer();
			qTimerTask = new QuestionTimer();
			qTimer.schedule(qTimerTask, 0, 1000);
		}
		mPlayState = STATE_PLAY;
	}
	
	private void processBroadcastRequest()
	{
		// Adds one to give the one-based index; before the first word has played, curIndex 0 is
		// reported as 1.
		sendBoradcast(mWordbook, mWord, mWordList == null ? 0 : mWordList.size(), curIndex+1, mPlayState);
	}
	
	/**
	 * Called from ACTION_STOP, from the timer thread when the last pass ends, and from the headset
	 * receiver.
	 */
	public void stop()
	{
		mPlayState = STATE_STOP;
		
		if(tts != null && tts.isSpeaking())
			tts.stop();	
		if(pPlayer != null && pPlayer.isPlaying())
			pPlayer.stop();
			
			if(qTimer != null)
			{
				qTimer.cancel();
				qTimer = null;
			}
			// Index 0 tells listeners that the session has stopped rather than reporting a word
			// position.
			sendBoradcast(mWordbook, mWord, mWordList == null ? 0 : mWordList.size(), 0, mPlayState);
			// The index, pass count and step state are reset, so the next play starts at the
			// first word.
			initVar();
			// stopNotification also calls stopSelf, so the service ends after every stop.
			stopNotification("\ud559\uc2b5\uc885\ub8cc", "\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
	}
	
	/**
	 * Puts the service in the foreground with an ongoing notification that opens
	 * BackgroundStudyActivity, and keeps mBuilder so later updates change the same notification.
	 */
	private void setUpAsForeground(String title, String text)
	{
		Intent notificationIntent = new Intent(this, BackgroundStudyActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 		 
	
		mBuilder = new NotificationCompat.Builder(this);
		mNotification = mBuilder.setContentTitle(title) 
				.setContentText(text) 
				.setTicker(title) 
				.setSmallIcon(R.drawable.ic_back_study_notify)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent)
				.setOngoing(true).build();
		startForeground(NOTIFICATION_ID, mNotification);
	}
	
	void updateNotification(String title, String text)
	{
		updateNotification(title, text, false);
	}
	
	void updateNotification(String title, String text, boolean isCanceled)
	{
		// Nothing is posted until setUpAsForeground has created the notification.
		if(mNotification == null)
			return;
		Intent notificationIntent = new Intent(this, BackgroundStudyActivity.class);
		notificationIntent.putExtra("foo_bar_extra_key", "foo_bar_extra_value");
		// A fresh action each time makes the intent differ from earlier ones, so a new
		// PendingIntent is built instead of an existing one being updated.
		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		mNotification = mBuilder
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_back_study_notify)
				.setOngoing(true)
				.setContentTitle(title) 
				.setContentText(text).build();
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	/**
	 * Replaces the ongoing notification with a dismissible one that opens Main2, and ends the
	 * service.
	 */
	void stopNotification(String title, String text)
	{
		if(mNotification == null)
			return;
		Intent notificationIntent = new Intent(this, Main2.class);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 	
		
		// The ongoing notification is cancelled before the finished one is posted under the same
		// id.
		mNotificationManager.cancel(NOTIFICATION_ID);
		mNotification = mBuilder
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_back_study_notify)
				.setAutoCancel(true)
				.setOngoing(false)
				.setContentTitle(title) 
				.setContentText(text)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.build();
				
		stopSelf();		

		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		
	}  

	

	
	// Plays the recorded mp3 if it exists, otherwise speaks the text with TTS
	private void playSound(String fileName, String state)
	{
		// fileName is the word, the meaning text or the word's _id, depending on the caller; the
		// same string is spoken when no mp3 with that name exists.
		String filePath = Main2.NO_MEDIA_PATH+"/"+fileName+".mp3";
		final FileInputStream fin;
		File soundFile = new File(filePath);
		setPlayback(true);
		if(soundFile.exists())
		{
			// The previous player is released before a new one is created.
			if(pPlayer != null)
				pPlayer.release();
			
			try {
				// Stops any speech first so the recording does not overlap it.
				if(tts != null && tts.isSpeaking())
					tts.stop();	
				pPlayer = new MediaPlayer();
				pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						setPlayback(false);		
					}
				});

				fin = new FileInputStream(filePath);
				pPlayer.setDataSource(fin.getFD());
				fin.close();
			
				pPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepare is synchronous, so the calling timer thread waits until the file is
				// ready.
				pPlayer.prepare();
				pPlayer.start();
				
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "playSound IllegalArgumentException");
			} catch (IllegalStateException e) {
				Log.d(TAG, "playSound IllegalStateException");
			} catch (IOException e) {
				Log.d(TAG, "playSound IOException");
			} catch (SecurityException e) {
				Log.d(TAG, "playSound SecurityException");
			}catch (Exception e) {
				Log.d(TAG, "playSound Exception");
			}
			
		}
		else
		{
			Log.d(TAG, "playSound : " + state + "/" + fileName);
			if(pPlayer != null && pPlayer.isPlaying())
				pPlayer.stop();
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			// The utterance id is the spoken text, so onDone clears mIsPlayback but does not mark
			// spelling as complete.
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, fileName);
			// Sets the rate back to 1 after readingSpell raised it to 6.
			tts.setSpeechRate(1);
			// QUEUE_FLUSH drops any spelled letters still queued.
			tts.speak(fileName, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
	}
		
	/**
	 * Queues one utterance per letter so the engine plays the sounds registered by addTTS.
	 * Characters other than letters and spaces are skipped, and only the last letter or space gets
	 * the "vallador_tts_end" id. A word with no letter or space counts as spelled at once.
	 */
	private void readingSpell(final String word)
	{
		String lowerWord = word.toLowerCase();
		// last is the index of the final letter or space after trailing runs of other characters
		// are removed; for "cat." the stripped text is "cat", so last is 2 and 't' gets the end
		// id.
		int last = lowerWord.replaceAll("[^a-zA-Z ]+$", "").length() - 1;
		String tts_code = "vallador_tts_end";
		String tts_msg = null;
		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, tts_code);
		tts.setSpeechRate(6);
		for(int i=0; i<lowerWord.length(); i++)
		{
			final String letter = lowerWord.substring(i, i+1);
			
			if(letter.matches("[a-zA-Z ]"))
			{
				if(letter.equals(" ")){
					// A space is spoken through the "blank" clip that addTTS registers.
					tts_msg = "blank";
				}
				else
					tts_msg = letter;
				
				// The last letter carries the end marker so completion can be detected
				if(i==last)
				{
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "vallador_tts_end");
					tts.speak("zettytts_" + tts_msg, TextToSpeech.QUEUE_ADD, myHashAlarm);
				}
				else{
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "zettytts_" + tts_msg);
					// These letters are queued without utterance parameters, so only the
					// end-marked letter carries an id for the listener.
					tts.speak("zettytts_" + tts_msg, TextToSpeech.QUEUE_ADD, null);
				}
			}
		}
		if(last < 0)
			mIsSpellReadingCompleted = true;
	}
	
	/**
	 * Registers each raw letter clip as the speech text "zettytts_<name>", so speaking that text
	 * plays the clip.
	 */
	private void addTTS()
	{
		int[] id = {R.raw.a_,R.raw.b_,R.raw.c_,R.raw.d_,R.raw.e_,R.raw.f_,R.raw.g_,R.raw.h_,R.raw.i_,R.raw.j_,
				R.raw.k_,R.raw.l_,R.raw.m_,R.raw.n_,R.raw.o_,R.raw.p_,R.raw.q_,R.raw.r_,R.raw.s_,R.raw.t_,
				R.raw.u_,R.raw.v_,R.raw.w_,R.raw.x_,R.raw.y_,R.raw.z_,R.raw.blank_};
		for(int i=0; i<id.length; i++)
		{
			String tts_name = getResources().getResourceName(id[i]);
			// Keeps the text after "/" and drops the trailing underscore: a name ending in
			// "raw/a_" becomes "a", and "blank_" becomes "blank", matching the tts_msg values in
			// readingSpell.
			tts_name = tts_name.substring(tts_name.indexOf("/")+1, tts_name.length() - 1);

			tts.addSpeech("zettytts_"+tts_name,getApplication().getPackageName(), id[i]);
		}		
	}
	private void setPlayback(boolean isPlayback)
	{
		mIsPlayback = isPlayback;	
	}
	  
	/**
	 * Sends the state as a broadcast that any registered receiver of ACTION_BROADCAST can read.
	 */
	private void sendBoradcast(String wordbook, String word, int wordcount, int index, int playstate)
	{
		Intent intent = new Intent(ACTION_BROADCAST);
		intent.putExtra(KEY_WORDBOOK,wordbook);
		intent.putExtra(KEY_WORD,word);
		intent.putExtra(KEY_WORDLIST_SIZE,wordcount);
		intent.putExtra(KEY_CURRENT_INDEX,index);
		intent.putExtra(KEY_PLAY_STATE,playstate);
		sendBroadcast(intent);
	}
	 
	/**
	 * Releases the speech engine, headset receiver, media player and call-state listener that were
	 * set up in onCreate and during playback.
	 */
	@Override
	public void onDestroy() {
		if(tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
		if(mHeadsetStateReceiver != null)
			unregisterReceiver(mHeadsetStateReceiver);
		if(pPlayer!=null)
		{
			pPlayer.stop();
			pPlayer.release();
			pPlayer = null;
		}
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	@SuppressLint("NewApi") 
	public void onInit(int status) {
		if(status==TextToSpeech.SUCCESS)
		{
	
			// The progress listener exists from ICE_CREAM_SANDWICH_MR1 on; older versions use the
			// completion listener, which has the same effect.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				int listenerResult
				    = tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
				    {
				        @Override
				        public void onDone(String utteranceId)
				        {
				        	if (utteranceId.equals("vallador_tts_end"))
				        	{
				        		mIsSpellReadingCompleted = true;
				        	}
				        	// Any finished utterance clears the playback flag, including word and
				        	// meaning speech.
				        	setPlayback(false);
				    		
				        }
				        @Override
				        public void onError(String utteranceId)
				        {
				 
				        }
				        @Override
				        public void onStart(String utteranceId)
				        {
				        	
				        }
				    });
				    if (listenerResult != TextToSpeech.SUCCESS)
				    {
				        Log.e(TAG, "failed to add utterance progress listener");
				    }
			}
			else
			{
				@SuppressWarnings("deprecation")
				int listenerResult = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
		            @Override
		            public void onUtteranceCompleted(String utteranceId) {
					    // Marks the spelling as finished, as the newer listener does.
					    if (utteranceId.equals("vallador_tts_end"))
					    {
					    	mIsSpellReadingCompleted = true;
					    }
				    	setPlayback(false);
		            }
                });

			    if (listenerResult != TextToSpeech.SUCCESS)
			    {
			        Log.e(TAG, "failed to add utterance completed listener");
			    }
			}
			// The letter clips are registered before the ready flag is set, so the first spelling
			// can already find them.
			addTTS();
			misReadyTTS = true;
			// A play request that came before the engine was ready starts now.
			if(mWordbook != null)
				processPlayRequest();
    	 }
	}		    	 
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	
	private HeadsetStateReceiver mHeadsetStateReceiver;

	/**
	 * A headset plug intent carries a "state" extra, where 0 means unplugged; other filtered
	 * intents lack it and are ignored.
	 */
	class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("state")) {
                // Stop playback when the headset is unplugged
                if (intent.getIntExtra("state", 0) == 0 && mPlayState == STATE_PLAY && mIsUseHeadsetDetection) {
                    stop();
                }
            }

        }
    }
	  
	  
	/**
	 * Left empty; start requests are handled in onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startid) {

	}
	
	/**
	 * True only while a pause made by the call-state listener is pending.
	 */
	boolean mIsReplay = false;
	
	/**
	 * Handles a whole word in one run: it plays the word, sleeps the word time on the timer
	 * thread, then plays the meaning.
	 */
	class QuestionTimer1 extends TimerTask {
		public void run() {
			
			if(curIndex >= mWordList.size())
			{
				playCnt++;
			
				if(repeatCnt !=0 && playCnt >= repeatCnt)
				{
					stop();
					return;
				}
				curIndex = 0;
				updateNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc911 ["+(playCnt+1)+"/"+(repeatCnt == 0? "\ubb34\ud55c\ubc18\ubcf5":repeatCnt)+"]", mWord);
			}
			
		

			if(mPlayState == STATE_PLAY)
			{
				mWord = mWordList.get(curIndex).word;
				sendBoradcast(mWordbook, mWord, mWordList.size(), curIndex + 1, mPlayState);
				updateNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc911 ["+(playCnt+1)+"/"+(repeatCnt != 0? repeatCnt:"\ubb34\ud55c\ubc18\ubcf5")+"]", "["+(curIndex+1)+"/"+mWordList.size()+"] " + mWord);
				playSound(mWord, "word");
		
				
				try {
					Thread.sleep(wordShowTime*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mPlayState == STATE_PLAY && mIsMeanSound)
					playSound(mWordList.get(curIndex)._id, "mean");
				curIndex++;
				
				Log.d(TAG, "timerTask curIndex " + curIndex);
			}		
				
			
		}
	};
	
	/**
	 * mPassTime counts ticks since the current step began; mCurrentStep is 0 for the word, 1 for
	 * spelling and 2 for the meaning; stepState 0 means the step's sound has not started yet.
	 */
	int mPassTime = 0;
	int mCurrentStep = 0;
	int stepState = 0;
		
	// Runs once per second: step 0 reads the word, step 1 spells it, step 2 reads the meaning
	class QuestionTimer extends TimerTask {
		public void run() {
			
			// Wraps to the first word after each pass; with repeatCnt 3, the third wrap makes
			// playCnt 3 and stops the session, and repeatCnt 0 never stops it.
			if(curIndex >= mWordList.size())
			{
				playCnt++;
			
				if(repeatCnt !=0 && playCnt >= repeatCnt)
				{
					stop();
					return;
				}
				curIndex = 0;
				updateNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc911 ["+(playCnt+1)+"/"+(repeatCnt == 0? "\ubb34\ud55c\ubc18\ubcf5":repeatCnt)+"]", mWord);
			}
			
			if(mPlayState == STATE_PLAY)
			{
			
			if (  mCurrentStep == 0)
			{
				if(stepState == 0)
				{
					stepState = 1;
					mWord = mWordList.get(curIndex).word;
					sendBoradcast(mWordbook, mWord, mWordList.size(), curIndex + 1, mPlayState);
					updateNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc911 ["+(playCnt+1)+"/"+(repeatCnt != 0? repeatCnt:"\ubb34\ud55c\ubc18\ubcf5")+"]", "["+(curIndex+1)+"/"+mWordList.size()+"] " + mWord);
					playSound(mWord, "word");
					Log.d(TAG, "\ub2e8\uc5b4\uc77d\uae30 " + mWord);
				}
				else if (mPassTime  > wordShowTime)
				{
					mCurrentStep = 1;
					mPassTime = 0;
					stepState  = 0;
				}

			}
			
			// The steps are not chained with else, so a step that finishes can hand over to the
			// next one within the same tick; with spelling off, the meaning starts on the same
			// tick that the word step ends.
			if (mCurrentStep == 1 )
			{
			
				if(stepState == 0 && mIsUseSpellReading)
				{
					Log.d(TAG, "\ucca0\uc790\uc77d\uae30 " + mWord);
					stepState = 1;
					readingSpell(mWord);		
				}
				else if(mIsSpellReadingCompleted || !mIsUseSpellReading)
				{
					mIsSpellReadingCompleted = false;
					mCurrentStep = 2;
					mPassTime = 0;
					stepState  = 0;						
				}
				
			}


			
			if (  mCurrentStep == 2)
			{
				File soundFile = new File(Main2.NO_MEDIA_PATH+"/"+mWordList.get(curIndex)._id+".mp3");
				// The meaning is skipped only when meaning TTS is off and either meaning sound is
				// off or no mp3 exists; with meaning TTS on, the meaning text is always played
				// whatever mIsMeanSound is.
				if( (!isUseMeanTTS) && (!mIsMeanSound || !soundFile.exists() ))
				{
					mCurrentStep = 0;
					mPassTime = 0;
					stepState  = 0;	
					// Moving past the last word is handled by the wrap check at the start of the
					// next tick.
					curIndex ++;
				}
				else if(stepState == 0 )
				{	
					Log.d(TAG, "\ub73b \uc77d\uae30 " + mWord);
					stepState = 1;
					if(isUseMeanTTS)
						playSound( mWordList.get(curIndex).mean, "mean");
					else
						playSound( mWordList.get(curIndex)._id, "mean");
				}
				else if (mPassTime  > meanShowTime)
				{
					mCurrentStep = 0;
					mPassTime = 0;
					stepState  = 0;	
					curIndex ++;
				}

			}
			
			
			// Counted on every tick, including one where a step was just reset, so a new step
			// leaves its first tick with mPassTime already at 1.
			mPassTime ++;
			}
		}
	};
}

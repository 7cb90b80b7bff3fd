/*
 * Runs as a foreground service that plays words from a selected wordbook for a home-screen widget,
 * one per widget button press or one per timer tick. Each word is played from an mp3 file if one
 * exists, otherwise spoken by text-to-speech, and its word, meaning and phonetic text are written
 * into every widget instance. onCreate loads settings and the word list through init, then
 * onStartCommand dispatches widget actions to next, previous, autoPlay or stop. All of these share
 * curIndex, mWordList and the single qTimer. A phone-state listener sets isPause so that timer
 * ticks play nothing during a call.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service implements TextToSpeech.OnInitListener{
	private String TAG = "WidgetService";
	private static final boolean D = true;	

	/**
	 * Intent actions sent to this service and matched against the action in onStartCommand.
	 */
	public static final String WIDGET_ACTION_CONFIGURE_OPEN = "com.vallador.wordtalk.widget.action.CONFIGURE_OPEN";
	public static final String WIDGET_ACTION_CONFIGURE_CHANGE = "com.vallador.wordtalk.widget.action.CONFIGURE_CHANGE";
	public static final String WIDGET_ACTION_CONFIGURE_DESTORY = "com.vallador.wordtalk.widget.action.CONFIGURE_DESTORY";
	public static final String WIDGET_ACTION_SERVICE_IS_AUTO_PLAY = "com.vallador.wordtalk.widget.action.ACTION_SERVICE_IS_AUTO_PLAY";
	public static final String WIDGET_ACTION_SERVICE_NEXT = "com.vallador.wordtalk.widget.action.ACTION_SERVICE_NEXT";
	public static final String WIDGET_ACTION_SERVICE_PRE = "com.vallador.wordtalk.widget.action.ACTION_SERVICE_PRE";
	public static final String WIDGET_ACTION_SERVICE_PLAY = "com.vallador.wordtalk.widget.action.ACTION_SERVICE_PLAY";
	public static final String WIDGET_ACTION_SERVICE_PAUSE = "com.vallador.wordtalk.widget.action.ACTION_SERVICE_PAUSE";
	
	private DBMaster dbHelper;
	/**
	 * Replaced wholesale by getWordList. It starts empty, so the size checks in playOne and
	 * startQuestion see zero words until a wordbook loads.
	 */
	private ArrayList<WordInfo> mWordList = new ArrayList<WordInfo>();
	private TextToSpeech tts;
	private MediaPlayer pPlayer;
	private Timer qTimer;
	private QuestionTimer qTimerTask;
	private SharedPreferences myPref;
	private SharedPreferences.Editor editor;
	private TelephonyManager tm;
	private MyPhoneStateListener phoneStateListener;
	
	/**
	 * Index of the word most recently played, or -1 before the first play. next() increments
	 * before playing, so -1 makes the first press play index 0.
	 */
	public int curIndex = -1;         
	private String callActivityName;
	
	private int wordShowTime = 0; // 문제 보여주는 시간입니다.
	private int meanShowTime = 2; // 뜻 보여주는 시간입니다.
	
    /**
     * A value of 0 means no limit, per the check in QuestionTimer.run.
     */
    private int repeatCnt = 1000; // 반복횟수입니다.
    private int playCnt = 0;
    
    private boolean isAutoPlay = false; //쿼리표시후 자동으로(수동으로) 넘기기 했나요 안 했나요
    private boolean isPause = false; //통화에 대비해  일시중지 해둡니다.
    private boolean isUseSound = true;
    private boolean isMeanSound = false; // 한글의미발음
    private PowerManager.WakeLock wl;
    private String mWordbook;
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification = null;
    private NotificationManager mNotificationManager;
    private final int NOTIFICATION_ID = 100;
    
    private File sdRoot = Environment.getExternalStorageDirectory();
	private String DOWN_PATH = sdRoot.getPath() + "/wordtalk";
	/**
	 * Directory where playSound looks for the per-word and per-meaning mp3 files.
	 */
	private String NO_MEDIA_PATH = sdRoot.getPath() + "/.wordtalk";
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Get NotificationManager reference
	    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
		// A partial wake lock keeps the CPU running so timer ticks continue with the screen off.
		// It is held until onDestroy releases it.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
		wl.acquire();
		
		myPref = getSharedPreferences("wordtalkPref", MODE_PRIVATE);
		editor = myPref.edit();
		
		// Call-state changes arrive in MyPhoneStateListener, which toggles isPause.
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new MyPhoneStateListener();
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Initialisation is asynchronous and finishes in onInit.
		tts = new TextToSpeech(getApplicationContext(), this);
		
		init();
	}
	
	/**
	 * Called again on a configuration change. It re-reads every widget preference, reloads the
	 * list, which resets curIndex to -1 when words exist, and posts the ongoing notification
	 * again.
	 */
	private void init() {
		isPause = false;
		meanShowTime = myPref.getInt("key_widget_word_show_time", 2);
		isUseSound = myPref.getBoolean("key_widget_sound", true);
		isMeanSound = myPref.getBoolean("key_widget_mean_sound", false);
		mWordbook = myPref.getString("widget_wordbook", "none");
		getWordList();
		setUpAsForeground("워드토크 위젯 학습중...", mWordbook);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. Each branch returns START_NOT_STICKY, and so does an unmatched
		// action.
		String action = intent.getAction();
		
		// This branch has no return of its own. It falls through the remaining checks, which
		// cannot match the same action, to the final return.
		if(action.equals(WIDGET_ACTION_SERVICE_IS_AUTO_PLAY)){
			isAutoPlay = myPref.getBoolean("widget_is_auto_play", false);
			
			if(isAutoPlay) {
				Toast.makeText(this, "자동으로 모두 재생합니다.", Toast.LENGTH_SHORT).show();
				autoPlay();
			} else {
				Toast.makeText(this, "한단어씩 재생합니다.", Toast.LENGTH_SHORT).show();
				stop();
			}
		}
		
		if(action.equals(WIDGET_ACTION_SERVICE_NEXT)){
			next();
			return START_NOT_STICKY;
		}
		
		if(action.equals(WIDGET_ACTION_SERVICE_PRE)){
			previous();
			return START_NOT_STICKY;
		}
		
		// Playback is stopped first so a running timer does not keep indexing the list that init
		// replaces.
		if(action.equals(WIDGET_ACTION_CONFIGURE_CHANGE)){
			stop();
			init();
			return START_NOT_STICKY;
		}
		
		if(action.equals(WIDGET_ACTION_SERVICE_PAUSE)){
			stop();
			return START_NOT_STICKY;
		}
		
		// stopNotification only acts once setUpAsForeground has built a notification, which init
		// does during onCreate.
		if(action.equals(WIDGET_ACTION_CONFIGURE_DESTORY)){
			stopNotification("", "");
			return START_NOT_STICKY;
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * Tapping the ongoing notification opens Main2. The fixed NOTIFICATION_ID means each call
	 * replaces the same notification.
	 */
	private void setUpAsForeground(String title, String text){
        Intent intent = new Intent(this, Main2.class);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(WidgetService.this);
        mNotification = mBuilder
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_widget_study_noti)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .build();
        
        startForeground(NOTIFICATION_ID, mNotification);
	}

	/**
	 * The title and text arguments are not read. It stops the service and removes the foreground
	 * notification.
	 */
	void stopNotification(String title, String text){
		if(mNotification == null) return;
		stopSelf();
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	@SuppressWarnings("deprecation")
	private void changeWordbook() {
		getWordList();
	}
	
	/**
	 * 단어장 수정되거나 선택했을때...
	 * @return 단어장의 단어수 return
	 */
	private int getWordList() {
		// "none" is the default when no wordbook preference exists. In that case mWordList and
		// curIndex stay as they were.
		if(mWordbook.equals("none")) {
			Toast.makeText(WidgetService.this, "설정에서 학습할 단어장을 선택하세요.", Toast.LENGTH_SHORT).show();
			return -1;
		}
		
		// The string passed to selectWordbookA is "random" only when the random-order preference
		// is set.
		String order = "null";
		if(myPref.getBoolean("key_widget_random", false)) {
			order = "random";
		}
		
		dbHelper = new DBMaster(WidgetService.this);
		mWordList = new ArrayList<WordInfo>();
		dbHelper.open();
		mWordList = dbHelper.selectWordbookA(mWordbook, order);
		dbHelper.close();
		// curIndex is reset only when words were loaded. An empty result leaves mWordList empty,
		// and later playback calls show a toast and return.
		if(mWordList.size() < 1) {
			Toast.makeText(WidgetService.this, "학습할 단어가 없습니다. 모두 암기된 단어장일수 있습니다.", Toast.LENGTH_SHORT).show();
			return -1;
		} else {
			curIndex = -1;
			return mWordList.size();
		}
	}
	
	/**
	 * 다음 문제를 재생
	 */
	private void next() {
		// While the timer is running in auto mode, the button is ignored. After stop() nulls
		// qTimer, it goes through to autoPlay again.
		if(qTimer != null && isAutoPlay) { //순차재생중이면 클릭시 작동x
			Toast.makeText(WidgetService.this, "순차 재생 중입니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mWordList == null || mWordList.size() < 1) getWordList();
		// This wraps at the end. With 3 words, curIndex 2 becomes 3, which is reset to 0.
		curIndex++;
		if(curIndex >= mWordList.size()) curIndex = 0;
		if(isAutoPlay) {
			autoPlay();
		} else {
			playOne(curIndex);
		}
	}
	
	/**
	 * 이전 문제를 재생
	 */
	private void previous() {
		if(qTimer != null && isAutoPlay) { //순차재생중이면 클릭시 작동x
			Toast.makeText(WidgetService.this, "순차 재생 중입니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mWordList == null || mWordList.size() < 1) getWordList();
		// This clamps instead of wrapping. From 0 it goes to -1 and back to 0, so the first word
		// replays.
		curIndex--;
		if(curIndex < 0) curIndex = 0;
		if(isAutoPlay) {
			autoPlay();
		} else {
			playOne(curIndex);
		}
	}
	
	/**
	 * 선택된 index의 단어 하나를 재생한다.
	 * @param index
	 */
	@SuppressWarnings("deprecation")
	private void playOne(int index) {
		if(mWordList.size() < 1) {
			Toast.makeText(getApplicationContext(), "학습할 단어가 없습니다. 모두 암기된 단어장일수 있습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only index == size is rejected as too large. The callers keep the index at or below the
		// size.
		if(index < 0 || mWordList.size() == index) {
			Toast.makeText(getApplicationContext(), "잘못된 index입니다. 단어장을 다시 선택해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Sound starts before the widget update. The "word" kind looks up the file by the word
		// text and may chain to the meaning sound.
		if(isUseSound) playSound(mWordList.get(index)._id, mWordList.get(index).word, "word");
		//Widget update
		updateWidget(mWordList.get(index).word, mWordList.get(index).mean, mWordList.get(index).phonetic);

	}
	
	private void updateWidget(String question, String mean, String phonetic) {
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		// Every placed instance of WordTalkWidgetProvider gets the same content.
		int[] appIds = manager.getAppWidgetIds(new ComponentName(getApplicationContext(), WordTalkWidgetProvider.class));
		for (int widgetId : appIds) {
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
			views.setTextViewText(R.id.tv_question, question);
			views.setTextViewText(R.id.tv_mean, mean);
			// Phonetic text is rendered as a bitmap through drawText, using the bundled font. An
			// empty or null phonetic hides the image but keeps its space (INVISIBLE, not GONE).
			if(phonetic != null && !phonetic.equals("")) {
				views.setImageViewBitmap(R.id.iv_phonetic, 
						drawText(getApplicationContext(), "[" + phonetic.trim() + "]"));
				views.setViewVisibility(R.id.iv_phonetic, View.VISIBLE);	
			} else {
				views.setViewVisibility(R.id.iv_phonetic, View.INVISIBLE);	
			}
			
			views.setTextViewText(R.id.tv_wordbookName, mWordbook);
			// Shows a 1-based position. For example, index 4 of 20 words displays "5/20".
			views.setTextViewText(R.id.tv_progress, (curIndex+1) + "/" + mWordList.size());
			manager.updateAppWidget(widgetId, views);
		}
	}
	
	private Bitmap drawText(Context context, String text) {
		Paint paint = new Paint();
		// The font asset is loaded on every call, which means once per widget per word.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/lsansuni.ttf");

		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTypeface(tf);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(153, 153, 153)); // text color
		paint.setTextSize(24);

		// The width is the measured text width rounded up. The 40-pixel height fits 24-pixel text
		// drawn on a baseline at y = 26, which leaves room for descenders below it.
		int wi = (int) Math.ceil(paint.measureText(text));
		Bitmap bmp = Bitmap.createBitmap(wi, 40, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(text, 0, 26, paint);
		return bmp;
	}
	
	
	/**
	 * 반복횟수 정하기
	 * @param count
	 */
	public void setRepeatCnt(int count){
		this.repeatCnt = count;
	}
	
	public  String getCallActivityName(){
		return this.callActivityName;
	}
	
	/**
	 * 자동 재생 시작
	 */
	public void autoPlay(){
		// A fresh start at -1 becomes 0. Otherwise the run resumes at the current index, and
		// stop() ensures only one timer exists.
		if(curIndex < 0) curIndex = 0;
		stop();
		startQuestion();
	}
	
	/**
	 * 자동 재생 중지
	 */
	public void stop(){
		if(tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		if(pPlayer != null && pPlayer.isPlaying()) {
			pPlayer.stop();
		}
		if(qTimer != null){
			qTimer.cancel();
			qTimer = null;
		}
	}
	
	private void startQuestion(){
		if(mWordList.size() < 1) {
			Toast.makeText(getApplicationContext(), "학습할 단어가 없습니다. 모두 암기된 단어장일수 있습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		isPause = false;
		// The delay of 0 makes the first tick play immediately.
		qTimer = new Timer();
		qTimerTask = new QuestionTimer();
		// The period is (wordShowTime + meanShowTime) seconds, so with the defaults 0 and 2 a new
		// word plays every 2000 ms. The "0초" time gives one second, as Timer.schedule rejects 0.
		qTimer.schedule(qTimerTask, 0, Math.max(1, wordShowTime+meanShowTime)*1000);
	}

	private void playSound(final String _id, final String word, final String kind){
		// A word file is named after the word text, and a meaning file after the word's _id. For
		// example, "apple" with _id "17" maps to apple.mp3 and 17.mp3.
		String path = NO_MEDIA_PATH + "/" 
        + (kind.equals("word") ? word : _id) 
        + ".mp3";
		
		boolean exist = (new File(path)).exists();
		if(exist){
			// The previous player is released before a new one is created, so at most one
			// MediaPlayer is held at a time.
			if(this.pPlayer != null) {
				this.pPlayer.release();
			}
			try {
				if(tts != null && tts.isSpeaking()) {
					tts.stop();
				}
				
				pPlayer = new MediaPlayer();
				pPlayer.setDataSource(path);
				// When the word file finishes, the meaning file is played if meaning sound is
				// enabled. The "mean" kind never chains further.
				pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(kind.equals("word") && isMeanSound) {
							playSound(_id, word, "mean");
						}
					}
				});
				// prepare() is synchronous and reads the local file before start(). Errors from
				// the source or from prepare are caught, and that sound simply does not play.
				pPlayer.prepare();
				pPlayer.start();
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		} else {
			// No meaning file means no meaning sound, because text-to-speech is used only for the
			// word itself.
			if(kind.equals("mean")) return;
			if(pPlayer != null && pPlayer.isPlaying()) {
				pPlayer.stop();
			}
			if(tts != null) {
				// QUEUE_FLUSH drops any utterance still queued, so rapid presses speak only the
				// latest word.
				tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The wake lock, the TTS engine, the player and the phone listener are all let go here.
		if(tts != null && tts.isSpeaking()) {
			tts.stop();
		}
		if(pPlayer != null && pPlayer.isPlaying()) {
			pPlayer.stop();
		}
		if(wl != null){
			wl.release();
			wl = null;
		}
		if(tts != null) {
			tts.stop();
			tts.shutdown();
		}

		if(pPlayer != null){
			pPlayer.release();
			pPlayer = null;
		}
	    if(tm != null) tm.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
	    stop();
	    stopNotification("", "");
	}

	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Ringing or an active call pauses the timer's playback. Returning to idle resumes it
			// on the next tick.
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE :
				isPause = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK :
				isPause = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING :
				isPause = true;
				break;
			}
		}
	}
    
    /**
     * Timer task that plays one word per tick and advances curIndex afterwards. Once curIndex runs
     * past the end, a full pass is counted and playback either stops or wraps to 0. With the
     * default repeatCnt of 1000, playback stops when the pass that would be number 1002 begins; a
     * repeatCnt of 0 never stops.
     */
    class QuestionTimer extends TimerTask {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			/* 반복 종료처리 */
			if(curIndex >= mWordList.size()){
				// playCnt is never reset in this class, so completed passes accumulate across
				// every autoPlay in the service's lifetime.
				playCnt++;
				if(repeatCnt !=0 && playCnt > repeatCnt){
					stop();
					return;
				}else{
					curIndex = 0;
				}
			}
			
			// A paused tick returns before playing or advancing, so playback resumes at the same
			// word after the call. The end-of-list wrap above still runs during a pause.
			if(isPause) return;
			playOne(curIndex);
			// The index advances after playing, so it can equal the list size, which is what the
			// wrap check on the next tick detects.
			curIndex++;
		}
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
		// The listeners registered here have empty bodies. On SDK 15 and later the progress
		// listener is used, on older versions the deprecated completion listener, and a failure to
		// register is only logged.
		if (status == TextToSpeech.SUCCESS) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				int listenerResult = tts
						.setOnUtteranceProgressListener(new UtteranceProgressListener() {
							@Override
							public void onDone(String utteranceId) {
							}

							@Override
							public void onError(String utteranceId) {
							}

							@Override
							public void onStart(String utteranceId) {
							}
						});
				if (listenerResult != TextToSpeech.SUCCESS) {
					Log.e(TAG, "failed to add utterance progress listener");
				}
			} else {
				@SuppressWarnings("deprecation")
				int listenerResult = tts
						.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							@Override
							public void onUtteranceCompleted(String utteranceId) {
							}
						});
				if (listenerResult != TextToSpeech.SUCCESS) {
					Log.e(TAG, "failed to add utterance completed listener");
				}
			}
		}
		
	}

	

}

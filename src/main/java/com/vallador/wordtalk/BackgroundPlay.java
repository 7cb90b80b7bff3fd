/*
 * Runs a wordbook through speech in the background as a long-lived service. A start command loads
 * the words through WordDbHelper, reads the timing and repeat settings from preferences, and has a
 * Timer run PlayTask every (word time + meaning time) seconds. playSound plays a stored mp3 for
 * the word, or speaks it through TextToSpeech, and registers SoundCompletionListener or
 * UtteranceListener with this service. The fields words, currentIndex, playing and soundPlaying
 * are package-visible or public, and the helper classes and PlayBinder receive the service itself.
 * A partial wake lock, a call-state listener and an optional headset receiver are set up in
 * onCreate and released in onDestroy.
 */
package com.vallador.wordtalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class BackgroundPlay extends Service implements
		TextToSpeech.OnInitListener {
	String logTag = "BackgroundPlay";
	
	ArrayList<WordEntry> words;
	private String wordbookName;
	/**
	 * Set from the start_word_index extra through initPlayParams and read back by getCurrentIndex.
	 */
	public int currentIndex;
	/**
	 * Seconds given to the word and to its meaning; their sum times 1000 is the timer period, so
	 * the defaults of 2 and 2 give 4000 ms.
	 */
	int autoViewWordTime;
	private int autoViewMeanTime;
	/**
	 * Read from key_background_repeat_cnt with a default of 3; a value of 0 picks the toast whose
	 * text does not include the count.
	 */
	int repeatCount = 0;
	int playedCount = 0;
	boolean running = false;
	/**
	 * Set true by each start command that has extras, and false by stopPlayback.
	 */
	public boolean playing = false;
	SharedPreferences prefs;
	TextToSpeech tts;
	private String lastCardClass;
	private NotificationManager notificationManager;
	private TelephonyManager telephonyManager;
	private PowerManager.WakeLock wakeLock;
	private PlayTask playTask;
	private Timer timer;
	private HeadsetReceiver headsetReceiver;
	private File storageDir;
	String dataDir;
	private PhoneStateHandler phoneListener;

	public BackgroundPlay() {
		storageDir = Environment.getExternalStorageDirectory();
		// mp3 files are looked up in this hidden folder under external storage, named by the word.
		dataDir = storageDir.getPath() + "/.wordtalk";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new PlayBinder wrapping this service instance.
		return new PlayBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is held from creation
		// until onDestroy, whether or not playback is running.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
		phoneListener = new PhoneStateHandler(this);
		telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Unregistered in onDestroy by listening again with LISTEN_NONE.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// register headset detection.
		if (prefs.getBoolean("key_headset_detection", true)) {
			headsetReceiver = new HeadsetReceiver(this);
			registerReceiver(headsetReceiver, new IntentFilter(
					Intent.ACTION_HEADSET_PLUG));
		}

		// The engine starts asynchronously and reports through onInit.
		tts = new TextToSpeech(getApplicationContext(), this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (tts != null && tts.isSpeaking())
			tts.stop();
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		// Runs last, so the timer is cancelled and the ended notification is posted even while the
		// service is being torn down.
		stopPlayback();

	}

	@Override
	public void onInit(int status) {

		// The utterance listener is attached only after a successful start; after a failed start,
		// no utterance completion listener is set.
		if (status == TextToSpeech.SUCCESS) {
			tts.setOnUtteranceCompletedListener(new UtteranceListener(this));
		}
	}

	boolean wordMode = false;
	MediaPlayer mediaPlayer;
	boolean soundPlaying = false;
	boolean ready = false;

	/**
	 * Posts under the fixed id 0, so each call replaces the previous notification. Callers pass
	 * FLAG_NO_CLEAR while playing and FLAG_AUTO_CANCEL once stopped; tapping the notification
	 * brings Main2 to the front.
	 */
	final void showNotification(String message, int flag) {
		CharSequence from = getString(R.string.app_name);
		// words is null when stopPlayback runs before any start command loaded a wordbook, and
		// empty for a wordbook without words; the second line is then left blank.
		CharSequence firstWord = words == null || words.isEmpty() ? "" : words.get(0).word;

		int icon = R.drawable.ic_wordtalk_notify;

		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, from, when);
		notification.flags = flag;

		Intent notificationIntent = new Intent(this, Main2.class);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent launchIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// An Intent flag is passed where PendingIntent flags go; no PendingIntent flag has its value.
		notification.setLatestEventInfo(this, message, firstWord, launchIntent);

		notificationManager.notify(0, notification);
	}

	void showPlayingNotification(String message) {
		showNotification(message, Notification.FLAG_NO_CLEAR);
	}

	// Plays the recorded mp3 of the word if present; otherwise speaks it with TTS,
	// except for meanings, which are skipped.
	void playSound(String word, String kind) {
		// For the word "apple" this is dataDir + "/apple.mp3".
		String path = dataDir + "/" + word + ".mp3";
		File file = new File(path);
		// Set before branching; only the meaning-without-file branch clears it here, and the
		// exception paths leave it true.
		soundPlaying = true;
		if (file.exists()) {
			// The previous player is released before a new one replaces it.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			try {
				if (tts != null && tts.isSpeaking()) {
					tts.stop();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(new SoundCompletionListener(this));
				// The descriptor is passed to setDataSource before the stream is closed; prepare
				// is synchronous, so start begins playback at once.
				FileInputStream fin = new FileInputStream(path);
				FileDescriptor fd = fin.getFD();
				mediaPlayer.setDataSource(fd);
				fin.close();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				Log.d(logTag, "playSound IllegalArgumentException");
			} catch (IllegalStateException e) {
				Log.d(logTag, "playSound IllegalStateException");
			} catch (IOException e) {
				Log.d(logTag, "playSound IOException");
			} catch (SecurityException e) {
				Log.d(logTag, "playSound SecurityException");
			} catch (Exception e) {
				Log.d(logTag, "playSound Exception");
			}
		} else if (kind.equals("mean")) {
			soundPlaying = false;
		} else {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			HashMap<String, String> params = new HashMap<String, String>();
			// The utterance id is the word itself. QUEUE_FLUSH drops anything the engine still had
			// queued.
			params.put("utteranceId", word);
			tts.speak(word, TextToSpeech.QUEUE_FLUSH, params);
		}
	}

	void resetSoundPlaying() {
		soundPlaying = false;
	}

	private final int startCount = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Playback state is reset on every start command, including one that arrives while already
		// playing.
		wordMode = false;
		playedCount = 0;

		// After a sticky restart the intent can be null; that leads to the toast branch below.
		Bundle extras = intent != null ? intent.getExtras() : null;

		if (extras != null) {
			wordbookName = extras.getString("wordbook_name");
			int showPosition = extras.getInt("start_word_index");
			boolean randomMode = prefs.getBoolean("key_random", false);
			// The settings are stored as strings and parsed; a non-numeric value makes parseInt
			// throw NumberFormatException.
			autoViewWordTime = Integer.parseInt(prefs.getString(
					"key_autoview_word_time", "2"));
			autoViewMeanTime = Integer.parseInt(prefs.getString(
					"key_autoview_mean_time", "2"));

			repeatCount = Integer.parseInt(prefs.getString(
					"key_background_repeat_cnt", "3"));
			if (repeatCount == 0) {
				Toast.makeText(this,
						"\uc9c0\uae08\ubd80\ud130 \ubb34\ud55c \ubc18\ubcf5\ub429\ub2c8\ub2e4. \uc8fc\uc758\ud558\uc138\uc694.", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, "\uc9c0\uae08\ubd80\ud130 " + repeatCount
						+ "\ud68c \ubc18\ubcf5\ub41c \ud6c4 \uc790\ub3d9 \uc885\ub8cc\ub429\ub2c8\ub2e4.",
						Toast.LENGTH_SHORT).show();
			}

			// When key_random is set, getWords receives "random" as the ordering; otherwise it
			// receives null.
			String orderBy = randomMode ? "random" : null;

			WordDbHelper dbHelper = new WordDbHelper(this);
			dbHelper.openDatabase();
			words = dbHelper.getWords(wordbookName, orderBy);
			dbHelper.closeDatabase();

			// Bundle.getInt returns 0 for a missing start_word_index, so playback then begins at
			// the first word.
			initPlayParams(words, showPosition, autoViewWordTime,
					autoViewMeanTime);
			running = true;
			lastCardClass = "WordListCard.class";
			playing = true;
			// A start command while already playing replaces the running timer.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			playTask = new PlayTask(this);
			// The task runs immediately and then at the fixed period on the Timer's own thread;
			// with 2 and 2 seconds it runs every 4000 ms.
			timer.schedule(playTask, 0,
					(autoViewWordTime + autoViewMeanTime) * 1000);
			// The title counts repetitions from 1 out of repeatCount.
			showNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5\uc911 [1/" + repeatCount + "]",
					Notification.FLAG_NO_CLEAR);

		} else {
			Toast.makeText(this, "\ud559\uc2b5 \uc815\ubcf4\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		}

		// START_STICKY lets the system restart the service after it is killed, calling this again
		// with a null intent.
		return START_STICKY;
	}

	/**
	 * Stops both audio engines and the timer but keeps words and currentIndex, so getCurrentIndex
	 * still reports where playback stopped.
	 */
	public final void stopPlayback() {
		playing = false;

		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showNotification("\ubc31\uadf8\ub77c\uc6b4\ub4dc \ud559\uc2b5 \uc885\ub8cc .", Notification.FLAG_AUTO_CANCEL);
	}

	/**
	 * In onStartCommand the times passed in are the values just read, so only words and
	 * currentIndex change there.
	 */
	final void initPlayParams(ArrayList<WordEntry> words, int currentIndex,
			int autoViewWordTime, int autoViewMeanTime) {
		this.words = words;
		this.currentIndex = currentIndex;
		this.autoViewWordTime = autoViewWordTime;
		this.autoViewMeanTime = autoViewMeanTime;

	}

	public final int getCurrentIndex() {
		return this.currentIndex;
	}

	public final String getWordbookName() {
		return this.wordbookName;
	}

}

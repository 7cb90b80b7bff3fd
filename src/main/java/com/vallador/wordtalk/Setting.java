/*
 * Shows the app's settings from an XML preference resource, with a toolbar placed above the list
 * whose back arrow closes the screen. It keeps the summaries of four timing preferences in step
 * with their values, and starts WTToolbarService whenever the quick-start dictionary switch
 * changes. Taps on entries open help pages, the About screen or the pop-study settings. Two
 * entries ask for confirmation and then delete downloaded .png or .mp3 files from the folder in
 * Main2.NO_MEDIA_PATH on a background thread. Progress shows in a dialog, updated through a
 * Handler that reads the shared counters totalCnt and deleteCnt.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

public class Setting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private String TAG = "Setting";
	/**
	 * Flags for executeDeleteFiles: 0 selects .png files and 1 selects .mp3 files.
	 */
	private final int FLAG_FILE_IMAGE = 0;
	private final int FLAG_FILE_SOUND = 1;
	private final int SUMMARY_COLOR = Color.rgb(204, 105, 66);

	/**
	 * Labels for the game speed, indexed by its stored value, so that value must be "0" to "4".
	 */
	private String[] gameSpeeds = { "매우느리게", "느리게", "보통", "빠르게", "매우빠르게" };

	/**
	 * After onCreate this points at the game word time preference, which onPreferenceChange relies
	 * on when it updates that summary.
	 */
	ListPreference listpref;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// Walks three parents up from the preference list to reach the layout that holds it. The
		// cast throws if that parent is not a LinearLayout.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
				.getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(
				R.layout.toolbar_setting, root, false);
		// Index 0 places the toolbar above the preference list.
		root.addView(bar, 0); // insert at top
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.setNavigationIcon(ContextCompat.getDrawable(this,
				R.drawable.ic_back_white_small));

		// onPreferenceChange handles all five keys registered here. The four timing ones have
		// their summaries set below.
		findPreference("key_detiction_word_time")
				.setOnPreferenceChangeListener(this);
		findPreference("key_autoview_word_time").setOnPreferenceChangeListener(
				this);
		findPreference("key_autoview_mean_time").setOnPreferenceChangeListener(
				this);
		findPreference("key_game_word_time").setOnPreferenceChangeListener(this);
		findPreference("key_dic_quick_start").setOnPreferenceChangeListener(
				this);

		listpref = (ListPreference) findPreference("key_detiction_word_time");
		// The summary shows the stored number followed by the seconds unit, for example 3 seconds
		// for a value of 3.
		listpref.setSummary(listpref.getValue() + "초");

		listpref = (ListPreference) findPreference("key_autoview_word_time");
		listpref.setSummary(listpref.getValue() + "초");

		listpref = (ListPreference) findPreference("key_autoview_mean_time");
		listpref.setSummary(listpref.getValue() + "초");

		listpref = (ListPreference) findPreference("key_game_word_time");
		// Throws if the stored value is not a number. A value of 2 picks the third label, and a
		// value outside 0 to 4 throws.
		int index = Integer.parseInt(listpref.getValue());
		listpref.setSummary(gameSpeeds[index]);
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

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
										 Preference preference) {

		// Each key is tested on its own and the super call always runs, so the default click
		// handling still follows any action here.
		if (preference.getKey().equals("key_help")) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://help.example/m/post/view/id/13"));
			startActivity(intent);
		}

		if (preference.getKey().equals("key_app_info")) {
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
		}

		if (preference.getKey().equals("key_privacy_notice")) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://help.example/m/433"));
			startActivity(intent);
		}

		if (preference.getKey().equals("key_delete_sound_file")) {
			deleteSoundFile();
		}

		if (preference.getKey().equals("key_delete_image_file")) {
			deleteImageFile();
		}

		if (preference.getKey().equals("btn_popstudy_setting")) {
			Intent intent = new Intent(this, PopStduySettings.class);
			startActivity(intent);

		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Follows the same index rule as onCreate. listpref is used because it already refers to
		// the game word time entry.
		if (preference.getKey().equals("key_game_word_time")) {
			int index = Integer.parseInt(newValue.toString());
			listpref.setSummary(gameSpeeds[index]);
		} else if (preference.getKey().equals("key_dic_quick_start")) {
			// A value other than a Boolean throws here. The service runs both on and off and takes
			// the new value from the extra, as the preference is saved only after this returns.
			boolean isOn = (Boolean) newValue;
			Intent svc = new Intent(this, WTToolbarService.class);
			svc.putExtra("key_dic_quick_start", isOn);
			startService(svc);
		} else {
			// Reached for the three remaining second-based keys. The summary becomes the new
			// value, a space and the seconds unit.
			preference.setSummary(newValue + " 초");
		}

		// Returning true lets the new value be saved.
		return true;
	}

	/**
	 * When flag is true, posts a notification with a custom layout that opens GoogleDic, passing
	 * DailyQuizActivity's class name as an extra. When flag is false, removes it. Both paths use
	 * id 1234, so showing it again replaces the earlier notification instead of adding a new one.
	 */
	void showDicNotibar(boolean flag) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (flag == true) {
			RemoteViews sview = new RemoteViews(getPackageName(),
					R.layout.noti_toolbar);
			Intent notificationIntent = new Intent(this, GoogleDic.class);
			notificationIntent.putExtra("KEY_DIRECT_OPEN_ACTVITY_NAME",
					DailyQuizActivity.class.getName());

			// FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its
			// extras.
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notification = new NotificationCompat.Builder(
					this);
			notification.setContentTitle("사전검색").setContentText("워드톡 사전을 바로 실행합니다.")
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.ic_new_search)
					.setContentIntent(intent).setContent(sview).build();

			nm.notify(1234, notification.build());
		} else {
			nm.cancel(1234);
		}
	}

	// delete all saved image files...
	void deleteImageFile() {
		// Only the Ok button starts deletion. Cancel, or closing the dialog otherwise, deletes
		// nothing.
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm
				.setTitle("연상이미지 삭제")
				.setMessage("다운받은 연상이미지를 모두 삭제하시겠습니까?")
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								executeDeleteFiles(FLAG_FILE_IMAGE);
								dialog.dismiss();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
		AlertDialog alert = alert_confirm.create();
		alert.show();

	}

	// delete all saved sound file...
	void deleteSoundFile() {
		// Same flow as deleteImageFile, but it selects .mp3 files.
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
		alert_confirm
				.setTitle("발음파일 삭제")
				.setMessage("다운받은 원어민발음파일을 모두 삭제하시겠습니까?")
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								executeDeleteFiles(FLAG_FILE_SOUND);
								dialog.dismiss();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
		AlertDialog alert = alert_confirm.create();
		alert.show();

	}

	/**
	 * The worker thread writes the two counts, and the main-thread handler and dismiss listener
	 * read them.
	 */
	ProgressDialog pDialog = null;
	Handler mHandler = null;
	int totalCnt = 0;
	int deleteCnt = 0;

	void executeDeleteFiles(final int fileType) {
		// Created on the thread that calls executeDeleteFiles. From a dialog button that is the
		// main thread, so progress updates run where the dialog may be changed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message number is only logged. Progress comes from the shared counters as
				// they stand when the message is handled.
				if (pDialog != null) {
					Log.d(TAG, "삭제시작..." + msg.what);
					pDialog.setMessage("삭제중 : " + deleteCnt + "/" + totalCnt);
					pDialog.setMax(totalCnt);
					pDialog.setProgress(deleteCnt);
				}
			}
		};

		pDialog = new ProgressDialog(this);
		pDialog.setTitle("파일 삭제");
		pDialog.setMessage("삭제 준비중...");
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs when the worker dismisses the dialog at the end. A total of zero means the
				// filter matched nothing or the folder could not be listed.
				if (totalCnt == 0) {
					Toast.makeText(Setting.this, "삭제할 파일이 없습니다.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Setting.this, totalCnt + "개 파일 삭제.",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		pDialog.show();

		Thread t = new Thread(new Runnable() {
			public void run() {
				File[] files;

				String pathname = Main2.NO_MEDIA_PATH;

				File d = new File(pathname);
				// 파일명 필터
				files = d.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// Matching ignores case, so a name ending in .MP3 counts the same as .mp3.
						if (fileType == FLAG_FILE_SOUND) {
							return filename.toLowerCase().endsWith(".mp3");
						} else {
							return filename.toLowerCase().endsWith(".png");
						}
					}
				});
				// missing or unreadable folder: nothing to delete
				if (files == null) {
					files = new File[0];
				}
				// Set before the loop, so every progress update uses the full count as its
				// maximum.
				totalCnt = files.length;

				for (int i = 0; i < files.length; i++) {
					files[i].delete();

					// Stores how many files are done so far, so the last update shows the total, for
					// example 5/5 for five files.
					deleteCnt = i + 1;
					// The handler reads deleteCnt when it runs, so it may show a later count than
					// this loop step.
					mHandler.sendEmptyMessage(i);
				}
				// 종료...
				pDialog.dismiss();
			}
		});
		t.start();
	}
}

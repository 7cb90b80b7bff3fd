/*
 * Configures a home-screen widget. It takes the widget id from the launching intent and loads
 * saved settings from a shared preferences file into checkboxes, spinners and a wordbook field.
 * Tapping the wordbook field offers the wordbooks stored in the database in a dialog. On OK it
 * writes the settings back, returns RESULT_OK with the widget id and sends WidgetService a
 * configure-change action. Open and destroy actions are also sent to the service when the activity
 * starts and when it is torn down.
 */
package com.vallador.wordtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class WidgetConfigure extends Activity {
	private String TAG = "WidgetConfigure";
	private Context context;
	private EditText et_wordbook;
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no extras, and that value is what
	 * gets returned in the result.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private SharedPreferences myPref;
	/**
	 * Created once in init and reused by every setPref call.
	 */
	private SharedPreferences.Editor editor;
	private final String PREF_NAME = "wordtalkPref";
	private DBMaster dbhelper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetconfigure);
		this.setTitle("위젯 설정");

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// init looks up views, so it must run after setContentView.
		init();
	}

	private void getPref() {
		String wordbook;

		// Null when nothing has been saved yet, which leaves the field empty.
		wordbook = myPref.getString("widget_wordbook", null);
		et_wordbook.setText(wordbook);

		CheckBox cb_random = (CheckBox) findViewById(R.id.cb_random);
		CheckBox cb_sound = (CheckBox) findViewById(R.id.cb_sound);
		CheckBox cb_mean_sound = (CheckBox) findViewById(R.id.cb_meanSound);
		Spinner sp_word_time = (Spinner) findViewById(R.id.sp_word_time);
		Spinner sp_bg_color = (Spinner) findViewById(R.id.sp_bg_color);
		
			// The adapter is attached before setSelection below, because the saved value is a
			// position into this adapter's items.
			ArrayAdapter adapter = ArrayAdapter.createFromResource(this,
					R.array.time_array, R.layout.spinner_style_01);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_word_time.setAdapter(adapter);

		cb_random.setChecked(myPref.getBoolean("key_widget_random", false));
		cb_sound.setChecked(myPref.getBoolean("key_widget_sound", true));
		cb_mean_sound
				.setChecked(myPref.getBoolean("key_widget_mean_sound", false));
		// Default position 2 is the third entry of time_array; the spinner position is stored, not
		// the time value itself.
		sp_word_time.setSelection(myPref.getInt("key_widget_word_show_time", 2));
		String[] item_color = { "Light","Dark"};
		ArrayAdapter<String> adapter_colorlist = new WidgetColorPickAdapter(this, R.layout.colorlistitem, item_color);
		sp_bg_color.setAdapter(adapter_colorlist);
		// Position 0 is "Light" and 1 is "Dark", matching item_color above.
		sp_bg_color.setSelection(myPref.getInt("key_widget_bg_color_new", 0));	
	}

	private void setPref() {

		CheckBox cb_random = (CheckBox) findViewById(R.id.cb_random);
		CheckBox cb_sound = (CheckBox) findViewById(R.id.cb_sound);
		CheckBox cb_mean_sound = (CheckBox) findViewById(R.id.cb_meanSound);
		Spinner sp_word_time = (Spinner) findViewById(R.id.sp_word_time);
		Spinner sp_bg_color = (Spinner) findViewById(R.id.sp_bg_color);

		// Spinner settings are saved as positions, so reordering the resource arrays changes what
		// saved values mean.
		editor.putString("widget_wordbook", et_wordbook.getText().toString());
		editor.putBoolean("key_widget_random", cb_random.isChecked());
		editor.putBoolean("key_widget_sound", cb_sound.isChecked());
		editor.putBoolean("key_widget_mean_sound", cb_mean_sound.isChecked());
		editor.putInt("key_widget_word_show_time",
				sp_word_time.getSelectedItemPosition());
		editor.putInt("key_widget_bg_color_new", sp_bg_color.getSelectedItemPosition());
		// commit writes synchronously, so the values are stored before the OK handler starts the
		// service.
		editor.commit();

	}

	private void selectWordbook() {

		dbhelper.open();
		// The database is open only for the length of this query.
		final ArrayList<WordInfo> wordInfoList = dbhelper.selectWordbookList();
		dbhelper.close();
		String[] books = new String[wordInfoList.size()];

		// With no wordbooks, only a toast is shown and no dialog opens.
		if (wordInfoList.size() < 1) {
			Toast.makeText(context, "등록된 단어장이 없습니다.", Toast.LENGTH_SHORT).show();
		} else {

			int i;
			for (i = 0; i < wordInfoList.size(); i++) {
				books[i] = wordInfoList.get(i).wordbook;
			}

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("단어장선택");
			// The first wordbook is preselected; a choice only fills the field and is saved when
			// OK is pressed.
			ad.setSingleChoiceItems(books, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 라디오 버튼 선택시 이벤트 처리
							et_wordbook.setText(wordInfoList.get(which).wordbook);
							dialog.dismiss();
						}
					});

			AlertDialog alert = ad.create();
			alert.show();

		}

	}

	/**
	 * One listener serves both the OK button and the wordbook field, switching on the view id.
	 */
	private OnClickListener configOnClickListener = new OnClickListener() {
         
	    public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				setPref();
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				// Returns the widget id with RESULT_OK so the host keeps the widget being
				// configured.
				setResult(RESULT_OK, resultValue);

				Intent intent = new Intent(context, WidgetService.class);
				intent.setAction("com.vallador.wordtalk.widget.action.CONFIGURE_CHANGE");
				// Started after setPref has committed, so the service reads the new values.
				startService(intent);

				finish();
				break;
			case R.id.et_wordbook:
				selectWordbook();
				break;

			}
		}
	};

	private void init() {
		context = this;
		dbhelper = new DBMaster(context);
		// The same preference file name is used in WidgetSearchProvider.
		myPref = getApplicationContext().getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		editor = myPref.edit();

		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("com.vallador.wordtalk.widget.action.CONFIGURE_OPEN");
		// Tells the service the configuration screen has opened, before any views are set up.
		startService(intent);
		
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		et_wordbook = (EditText)findViewById(R.id.et_wordbook);
		et_wordbook.setOnClickListener(configOnClickListener);
		btn_ok.setOnClickListener(configOnClickListener);
		getPref();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent on every teardown, whether or not OK was pressed.
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("com.vallador.wordtalk.widget.action.CONFIGURE_DESTORY");
		startService(intent);

	}

}

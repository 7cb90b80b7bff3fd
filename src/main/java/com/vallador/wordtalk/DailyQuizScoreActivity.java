/*
 * Fetches the score list for one quiz from a web service and shows it as a ranked list, hiding the
 * action bar while the user scrolls up. onCreate reads the quiz id, name and status from the
 * launching intent and calls init, which builds the adapter and list and then calls getData.
 * getData shows a progress dialog and enqueues an HTTP request. The response callback parses JSON
 * rows into mQuizInfos and dismisses the dialog, and the dialog's dismiss listener then calls
 * setData to attach the adapter. The adapter reads mQuizInfos directly, so that list must be
 * filled before setData runs.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallador.wordtalk.common.QuizInfo;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyQuizScoreActivity extends AppCompatActivity implements
		ObservableScrollViewCallbacks {

	private final String TAG = "DailyQuizListActvity";
	private Context mContext;
	ObservableListView mListView;
	MyAdapter mAdapter;
	/**
	 * Rows from the last response, in server order. Stays null until a response arrives, and
	 * setData relies on that null to skip attaching the adapter.
	 */
	ArrayList<QuizInfo> mQuizInfos;
	/**
	 * Progress dialog for the request; dismissing it, whatever the outcome, is what triggers
	 * setData.
	 */
	TransparentDialog pd = null;
	private String mQuizId, mQuizName, mQuizStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_daily_quiz_score);
		setTitle("기록");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.mQuizId = extras.getString(DailyQuizActivity.KEY_QUIZ_ID);
			this.mQuizName = extras.getString(DailyQuizActivity.KEY_QUIZ_NAME);
			this.mQuizStatus = extras.getString(DailyQuizActivity.KEY_QUIZ_STATUS);
			setTitle(mQuizName);
		}
		init();
	}

	/**
	 * mContext must be set first: the MyAdapter constructor takes its inflater from it, and
	 * getData builds the dialog with it.
	 */
	private void init() {
		this.mContext = this;

		mAdapter = new MyAdapter(R.layout.activity_daily_quiz_score_item);
		mListView = (ObservableListView) findViewById(R.id.list);
		mListView.setScrollViewCallbacks(this);
		getData();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll,
			boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * Hides the action bar when a drag ends scrolling up and shows it when one ends scrolling
	 * down; other states leave it as it is.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		ActionBar ab = getSupportActionBar();
		if (ab == null) {
			return;
		}
		if (scrollState == ScrollState.UP) {
			if (ab.isShowing()) {
				ab.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!ab.isShowing()) {
				ab.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getData() {
		String url = "https://quiz-api.example/voapod/rest/WTQuizScoreList.php?quizId="
				+ mQuizId;
		pd = new TransparentDialog(mContext);
		pd.show();
		// Registered before the call is enqueued, so every dismissal (success, failure or parse
		// error) hands control to setData.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setData();
			}
		});

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);

		call.enqueue(new okhttp3.Callback() {
			// On a network failure mQuizInfos keeps its earlier value, which is null on the first
			// load, so setData returns without attaching the adapter.
			@Override
			public void onFailure(Call arg0, IOException e) {
				if (pd != null)
					pd.dismiss();
			}

			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				// The fresh empty list is made before the status check, so an unsuccessful
				// response still ends with an empty list, and setData attaches an adapter with no
				// rows.
				mQuizInfos = new ArrayList<QuizInfo>();

				if (response.isSuccessful()) {
					try {
						String jdata = response.body().string();

						// List Item
						JSONObject jobj = new JSONObject(jdata);
						// Expects a top-level object with a data array. If an element lacks one of
						// the five keys, getString or getInt throws and the loop stops.
						JSONArray jsonArray = jobj.getJSONArray("data");
						QuizInfo info;

						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsObj;
								jsObj = jsonArray.getJSONObject(i);

								info = new QuizInfo();
								info.quizId = jsObj.getString("quiz_id");
								info.userId = jsObj.getString("user_id");
								info.userComment = jsObj
										.getString("user_comment");
								info.scoreSecond = jsObj.getInt("score_second");
								info.scoreDuration = jsObj
										.getString("score_duration");
								mQuizInfos.add(info);
							}
						}

					} catch (JSONException e) {
						// Rows parsed before the error stay in mQuizInfos and are shown. cancel
						// also dismisses the dialog, so the later dismiss call does nothing
						// further.
						Log.e(TAG, "JSONException " + e.getMessage());
						e.printStackTrace();
						if (pd != null)
							pd.cancel();
					} catch (Exception e) {
						Log.e(TAG, "Exception " + e.getMessage());
						e.printStackTrace();
						if (pd != null)
							pd.cancel();
					}
					if (pd != null)
						pd.dismiss();
				} else {
					pd.dismiss();
				}
			}
		});
	}

	/**
	 * Attaching the adapter here rather than in init means the list only binds once parsing has
	 * finished.
	 */
	private void setData() {
		if (mQuizInfos == null)
			return;
		mListView.setAdapter(mAdapter);
	}

	class ViewHolder {
		TextView tv_rank, tv_userId, tv_score, tv_comment;
	}

	private void startQuizActivity() {
		Intent intent = new Intent(mContext, DailyQuizActivity.class);
		startActivityForResult(intent, 0);
	}

	private void startScoreActivity() {
	}

	/**
	 * Takes its row count and contents straight from the activity's mQuizInfos.
	 */
	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int layout;

		public MyAdapter(int layout) {
			this.layout = layout;
			this.inflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.tv_rank = (TextView) convertView
						.findViewById(R.id.tv_rank);
				holder.tv_userId = (TextView) convertView
						.findViewById(R.id.tv_userId);
				holder.tv_score = (TextView) convertView
						.findViewById(R.id.tv_score);
				holder.tv_comment = (TextView) convertView
						.findViewById(R.id.tv_comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			QuizInfo info = mQuizInfos.get(position);
			// Rank is the position plus one; for example, position 0 shows "1. ".
			holder.tv_rank.setText(position + 1 + ". ");
			try {
				// Shows only the first three characters of the user id, e.g. "abcdef" becomes
				// "abc********". An id shorter than three characters throws here, and that row
				// shows the score alone.
				holder.tv_score.setText(info.scoreDuration + " ("
						+ info.userId.substring(0, 3) + "********" + ")");
			} catch (Exception e) {
				holder.tv_score.setText(info.scoreDuration);
				e.printStackTrace();
			}
			holder.tv_comment.setText(info.userComment);
			return convertView;
		}

		@Override
		public int getCount() {
			return mQuizInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}

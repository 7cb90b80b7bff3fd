/*
 * Builds the dashboard: a set of navigation buttons, a bar chart of the last thirty days of study
 * history read from the local database, and a horizontal list of the words studied on a chosen
 * day. Once the chart container has been laid out, a layout listener runs getHistory and then
 * setHistory. setHistory fills parallel per-day arrays indexed by days before today.
 * updateSizeInfo then scales those arrays to bar heights, attaches ChartAdapter and loads today's
 * words. Tapping a chart column reloads the word list for that day. Button taps play a shared
 * click animation and act only when it ends.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vallador.wordtalk.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DashboardFragment extends Fragment implements View.OnClickListener{

	HorizontalListView mChartListView, mWordListView;
	private final String TAG = "DashboardFragment";
	private DBMaster dbhelper = null;
	private MyHelper myHelper = null;
	/**
	 * historyList holds the database history rows, which setHistory pads to one per day.
	 * dayWordList holds the words for the day currently shown and backs WordListAdapter.
	 */
	private ArrayList<WordInfo> historyList, dayWordList;
	/**
	 * Per-day counts with index 0 as today: wordValues comes from each row's user field,
	 * completeValues from mean, and wordShowValues from word.
	 */
	private Integer[] completeValues, wordValues,  wordShowValues;
	/**
	 * Bar heights in pixels, which updateSizeInfo derives from the counts above.
	 */
	private Integer[] completeHeight, wordHeight, wordShowHeight;
	/**
	 * datelabel holds the chart captions; dateValues holds the matching yyyy-MM-dd keys used to
	 * query each day's words.
	 */
	private String[] datelabel, dateValues;
	private Context mContext;
	private LinearLayout mChartContainer;
	private Main2 mMain;
	private RelativeLayout mRoot = null;
	/**
	 * highest is the divisor for bar scaling; historyLength fixes the chart at 30 days.
	 */
	private int highest, historyLength = 30;
	Animation mClick_ani;
	TextView mTv_wordCnt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		this.mMain = (Main2) getActivity();
		this.mContext = getActivity();
		dbhelper = new DBMaster(mContext);
		myHelper = new MyHelper(mContext, dbhelper);

		mRoot = (RelativeLayout) inflater.inflate(R.layout.dashboard, container, false);
		init();
		return mRoot;
	}

	private void init() {
		
		mChartContainer = (LinearLayout) mRoot.findViewById(R.id.chartContainer);
		mChartListView = (HorizontalListView) mRoot.findViewById(R.id.chartListview);
		mWordListView = (HorizontalListView) mRoot.findViewById(R.id.wordListview);
		mTv_wordCnt = (TextView) mRoot.findViewById(R.id.tv_wordCnt);
		
		// One animation instance is shared by every button tap and word tap, so its listener is
		// replaced on each use.
		mClick_ani  = AnimationUtils.loadAnimation(mContext, R.anim.button_click_ani);
		
		// load bitmap
		ImageView iv = (ImageView) mRoot.findViewById(R.id.imageView1);
		int id = R.drawable.dashboard_bg_1;
		Picasso.with(getContext()).load(id).into(iv);

		Button btnPlay = (Button) mRoot.findViewById(R.id.btn_play);
		Button btnWordbook = (Button) mRoot.findViewById(R.id.btn_wordbook);
		Button btnDic = (Button) mRoot.findViewById(R.id.btn_dic);
		Button btnNews = (Button) mRoot.findViewById(R.id.btn_news);
		Button btnManageWordbook = (Button) mRoot.findViewById(R.id.btn_manage_wordbook);
		Button btnGmp = (Button) mRoot.findViewById(R.id.btn_gmp);
		Button btnCherry = (Button) mRoot.findViewById(R.id.btn_cherry);

		btnPlay.setOnClickListener(this);
		btnWordbook.setOnClickListener(this);
		btnDic.setOnClickListener(this);
		btnNews.setOnClickListener(this);
		btnManageWordbook.setOnClickListener(this);
		btnCherry.setOnClickListener(this);
		btnGmp.setOnClickListener(this);

		// Honeycomb and later show the news button instead of the manage-wordbook button; older
		// versions show the reverse.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btnNews.setVisibility(View.VISIBLE);
			btnManageWordbook.setVisibility(View.GONE);
		} else {
			btnNews.setVisibility(View.GONE);
			btnManageWordbook.setVisibility(View.VISIBLE);
		}

		// to get graph container size
		mChartContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Runs after a layout pass, when mChartContainer has a real height for updateSizeInfo
			// to scale against. It then removes itself so the chart is built once; the removal
			// method differs by API level.
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				getHistory();	// get DB 
				setHistory(); 	// get ready
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					mChartContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					mChartContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	private int getHistory() {
		dbhelper.open();
		historyList = dbhelper.selectHistory();
		dbhelper.close();
		return historyList.size();
	}
	
	/**
	 * Loads the words for the given yyyy-MM-dd date and shows a short notice when there are none.
	 * It then updates the count label and installs a new adapter, so each call fully redraws the
	 * word list.
	 */
	private int getLastWordList(String date) {
		dbhelper.open();
		dayWordList = dbhelper.getLastWordList(date);
		dbhelper.close();
		if (dayWordList.size() == 0){
			Toast.makeText(mContext, "학습기록이 없습니다.", Toast.LENGTH_SHORT).show();
		}
		
		mTv_wordCnt.setText(date + "  단어수 : " + dayWordList.size());
		WordListAdapter wordAdapter = new WordListAdapter();
		mWordListView.setAdapter(wordAdapter);
		wordAdapter.notifyDataSetChanged();
		return dayWordList.size();
	}

	private void setHistory() {
		wordValues = new Integer[historyLength];
		completeValues = new Integer[historyLength];
		wordShowValues = new Integer[historyLength];
		wordHeight = new Integer[historyLength];
		completeHeight = new Integer[historyLength];
		wordShowHeight = new Integer[historyLength];
		datelabel = new String[historyLength];
		dateValues = new String[historyLength];
		// Builds one entry per day going back from today. For example, i = 2 gives the date two
		// days ago with a month.day caption, while i = 0 and i = 1 get fixed captions.
		for (int i = 0; i < historyLength; i++) {

			Time d = new Time();
			
			// Steps back in whole 24-hour spans from now. The final 1000L multiplication moves the
			// product into long arithmetic.
			long cur = System.currentTimeMillis() - i * 24 * 60 * 60 * 1000L;
			d.set(cur);
			String curDate = d.format("%Y-%m-%d");
			String title = d.format("%m.%d");
			if (i == 0) {
				title = "오늘";
			} else if (i == 1) {
				title = "어제";
			}

			boolean has_data = false;
			// A day has data when some stored row's wordbook field equals that day's date string.
			for (int k = 0; k < historyList.size(); k++) {
				if (historyList.get(k).wordbook.equals(curDate)) {
					has_data = true;
					break;
				}
			}

			// A zero-count placeholder goes in at index i so that historyList.get(i) is read as
			// day i. This lines up only when the stored entries are ordered newest date first.
			// Days with data are used in place without being moved.
			if (!has_data) {
				historyList.add(i, new WordInfo(
						curDate,
						"0",
						"0",
						"N",
						"0"));
			}

			// The counts are stored as strings and parsed here; a non-numeric value throws
			// NumberFormatException.
			wordValues[i] = Integer.parseInt(historyList.get(i).user);
			completeValues[i] = Integer.parseInt(historyList.get(i).mean);
			wordShowValues[i] = Integer.parseInt(historyList.get(i).word);
			datelabel[i] = title; // MM.dd
			dateValues[i] = curDate;
		}
		
		// Scaling uses the larger of the two word-series maxima, so the tallest such bar fills the
		// full height; completeValues are not part of this maximum. A zero maximum is raised to
		// one so the divisions in updateSizeInfo never divide by zero.
		highest = Collections.max(Arrays.asList(wordValues));
		int highest2 = Collections.max(Arrays.asList(wordShowValues));
		if (highest < highest2)
			highest = highest2;
		if (highest == 0)
			highest = 1;
		updateSizeInfo();
	}

	private void startStudy() {
		Intent intent = new Intent(mContext, StartStudyActivity.class);
		startActivityForResult(intent, 97);
	}

	private void startMyWordbook() {
		// Adds the wordbook on top of content_frame and puts it on the back stack, so Back returns
		// to this dashboard.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, new WordbookFragment(), "TAG_WORDBOOK");
		fragmentTransaction.addToBackStack("TAG_WORDBOOK");
		fragmentTransaction.commit();
	}

	private void startNews() {
		try {
			String packageName = "com.vallador.podenglish";
			// Launches the other app if it is installed, otherwise opens its store listing through
			// a market URI. Any exception, such as no activity being able to handle that URI, is
			// only printed.
			if (myHelper.isInstalled(packageName)) {
				startActivity(mContext.getPackageManager().getLaunchIntentForPackage(packageName));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + packageName));
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDic() {
		Intent intent = new Intent(mContext, GoogleDic.class);
		startActivity(intent);
	}

	private void startManageWordbook() {
		FragmentTransaction fragmentTransaction = getActivity().
				getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, new ManageFragment(), "TAG_MANAGE");
		fragmentTransaction.addToBackStack("TAG_MANAGE");
		fragmentTransaction.commit();
	}

	private void startCherry() {
		Intent intent = new Intent(mContext, DailyQuizListActvity.class);
		startActivity(intent);
	}
	
		
	private void startGMP() {
		try {
			String packageName = "com.vallador.gmplayernew";
			// Uses the same launch-or-store pattern as startNews for another package.
			if (myHelper.isInstalled(packageName)) {
				startActivity(mContext.getPackageManager().getLaunchIntentForPackage(packageName));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + packageName));
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		// The tapped button's action runs in onAnimationEnd, after the click animation finishes.
		// The listener set here replaces any earlier one on the shared animation.
		v.startAnimation(mClick_ani);
		mClick_ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {};
			@Override
			public void onAnimationRepeat(Animation animation) {};
			@Override
			public void onAnimationEnd(Animation animation) {
				switch (v.getId()) {
				case R.id.btn_play:
					startStudy();
					break;
				case R.id.btn_wordbook:
					startMyWordbook();
					break;
				case R.id.btn_dic:
					startDic();
					break;
				case R.id.btn_news:
					startNews();
					break;
				case R.id.btn_manage_wordbook:
					startManageWordbook();
					break;
				case R.id.btn_cherry:
					startCherry();
					break;
				case R.id.btn_gmp:
					startGMP();
					break;
				}
			}
		});
	}
	
	private void updateSizeInfo() {
		int h;
		// Bars get half the container height in portrait and 0.3 of it in landscape, falling back
		// to 200 or 130 pixels when the height is still zero.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 세로 모드인경우
			h = (int) (mChartContainer.getHeight() * 0.5);
			if (h == 0) h = 200;
		} else {
			// 가로 모드인경우
			h = (int) (mChartContainer.getHeight() * 0.3);
			if (h == 0) h = 130;
		}
		// Each count scales as count * h / highest with integer division. For example, with h =
		// 200 and highest = 40, a count of 10 gives a 50-pixel bar.
		for (int i = 0; i < completeValues.length; i++) {
			completeHeight[i] = completeValues[i] * h / highest;
			wordHeight[i] = wordValues[i] * h / highest;
			wordShowHeight[i] = wordShowValues[i] * h / highest;
		}

		// init listview
		mChartListView.setAdapter(new ChartAdapter(getActivity(), datelabel)); 
		// Starts with today's words, since index 0 is today.
		getLastWordList(dateValues[0]);
		
	}

	/**
	 * Shows dayWordList as a horizontal row of words; tapping a word plays the click animation and
	 * pops up its meaning.
	 */
	public class WordListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			return dayWordList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		ViewHolder holder;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simple_word_item, parent, false);
				 holder = new ViewHolder();
				 holder.tv_word = (TextView) convertView.findViewById(R.id.tv_word);
				 convertView.setTag(holder);
				} else {
				 holder = (ViewHolder) convertView.getTag();
				}
			holder.tv_word.setText(dayWordList.get(position).word);
			// Clearing the shared animation's listener keeps a word tap from re-running the last
			// dashboard button's action when the animation ends.
			holder.tv_word.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mClick_ani.setAnimationListener(null); // delete listener
					v.startAnimation(mClick_ani);
					Toast.makeText(mContext,
							dayWordList.get(position).mean, Toast.LENGTH_SHORT)
							.show();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_word;
		}
	}

	// Adapter for the history chart rows
	public class ChartAdapter extends BaseAdapter {
		/**
		 * Renders one chart column per day label, reading bar heights and counts from the
		 * fragment's arrays at the same position.
		 */
		Activity cntx;
		String[] array;

		public ChartAdapter(Activity context, String[] arr) {
			this.cntx = context;
			this.array = arr;
		}

		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int position) {
			return array[position];
		}

		@Override
		public long getItemId(int position) {
			return array.length;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on every call rather than reusing convertView.
			View rowView = cntx.getLayoutInflater().inflate(R.layout.simplerow, null);
			TextView titleText = (TextView) rowView.findViewById(R.id.title);
			TextView barWord = (TextView) rowView.findViewById(R.id.barWord);
			TextView barWordShow = (TextView) rowView.findViewById(R.id.barWordShow);
			TextView barComplete = (TextView) rowView.findViewById(R.id.barComplete);
			TextView labelWord = (TextView) rowView.findViewById(R.id.labelWord);
			TextView labelWordShow = (TextView) rowView.findViewById(R.id.labelWordShow);
			TextView labelComplete = (TextView) rowView.findViewById(R.id.labelComplete);

			barWord.setHeight(wordHeight[position]);
			barWordShow.setHeight(wordShowHeight[position]);
			barComplete.setHeight(completeHeight[position]);
			titleText.setText(datelabel[position]);

			// A zero word count marks a day with no record; it gets a fixed caption, and the other
			// two labels are left blank.
			if (wordValues[position] == 0) {
				labelWord.setText("기록없음");
				labelWordShow.setText("");
				labelComplete.setText("");
			} else {
				labelWord.setText("" + String.valueOf(wordValues[position]));
				labelWordShow.setText("" + String.valueOf(wordShowValues[position]));
				labelComplete.setText("" + String.valueOf(completeValues[position]));
			}

			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a day's column reloads the word list for that day's date.
					getLastWordList(dateValues[position]);
				}
			});

			return rowView;
		}
	}
}

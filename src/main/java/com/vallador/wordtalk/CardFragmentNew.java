/*
 * Shows one flash card: the word and its bracketed phonetic on the front, and the meaning and
 * example on the back, with an ad container that can replace the word. newInstance stores the four
 * strings as arguments, and onCreateView reads them back, binds the views and starts on the front
 * face. setData, reset and toggleData all touch the views, so they need onCreateView to have run
 * first.
 */
package com.vallador.wordtalk;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CardFragmentNew extends Fragment {
	private String TAG = "CardFragmentNew";
	private String mWord;
	private String mMean;
	private String mExam;
	private String mPhonetic;
	LinearLayout mWordContainer;
	RelativeLayout mAdContainer;
	TextView mTv_word, mTv_phonetic, mTv_mean, mTv_exam ;
	/**
	 * False while the front face (word and phonetic) is shown; toggleData and reset keep it in
	 * step with the visibility.
	 */
	private boolean mCardFlipped = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.card_fragment, container, false);
		Bundle b = getArguments();   
		// getArguments() must hold the bundle set by newInstance; any key left out reads as null.
		mWord  = b.getString("word");
		mPhonetic  = b.getString("phonetic");
		mMean  = b.getString("mean");
		mExam  = b.getString("exam");

		mWordContainer = (LinearLayout) v.findViewById(R.id.wordContainer);
		mTv_word = (TextView) v.findViewById(R.id.tv_word);
		mTv_phonetic = (TextView) v.findViewById(R.id.tv_phonetic);
		mTv_mean = (TextView) v.findViewById(R.id.tv_mean);
		mTv_exam = (TextView) v.findViewById(R.id.tv_example);

		mAdContainer = (RelativeLayout) v.findViewById(R.id.adContainer);

		// The phonetic line gets a font loaded from the app's assets, once per created view.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/lsansuni.ttf");
		mTv_phonetic.setTypeface(face);

		// Meaning and example start hidden so the card opens on its front face with mCardFlipped
		// false.
		mTv_mean.setVisibility(View.GONE);
		mTv_exam.setVisibility(View.GONE);
		setViewData();

		return v;
	}
	
	public static CardFragmentNew newInstance(String word, String mean, String phonetic, String exam) {
		CardFragmentNew f = new CardFragmentNew();
		Bundle args = new Bundle();
		args.putString("word", word);
		args.putString("mean", mean);
		args.putString("phonetic", phonetic);
		args.putString("exam", exam);
		f.setArguments(args);
		return f;
	}

	public void setData(String word, String mean, String phonetic, String exam){
		mWord = word;
		mPhonetic = phonetic;
		mMean = mean;
		mExam = exam;
		setViewData();
	}

	private void setViewData(){
		mTv_word.setText(mWord);

		// A phonetic such as kæt is shown as [kæt]; a null or empty one leaves the line blank with
		// no brackets.
		if(TextUtils.isEmpty(mPhonetic))
			mTv_phonetic.setText("");
		else
			mTv_phonetic.setText("["+ mPhonetic + "]");

		mTv_mean.setText(mMean);
		// An empty example clears the line, so a reused card shows no earlier word's example.
		if(!TextUtils.isEmpty(mExam)) {
			mTv_exam.setText(mExam);
		} else {
			mTv_exam.setText("");
		}
	}

	/**
	 * Always returns the card to its front face. For an ad card the ad container replaces the
	 * word, and the meaning and example stay hidden either way.
	 */
	public void reset(boolean isAdCard){
		mCardFlipped = false;
		if(!isAdCard) {
			mWordContainer.setVisibility(View.VISIBLE);
			mTv_mean.setVisibility(View.GONE);
			mTv_exam.setVisibility(View.GONE);
			mAdContainer.setVisibility(View.GONE);
		}else{
			mWordContainer.setVisibility(View.GONE);
			mTv_mean.setVisibility(View.GONE);
			mTv_exam.setVisibility(View.GONE);
			mAdContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each call swaps the word block for the meaning and example, or back. The ad container is not
	 * touched, so it keeps whatever reset last set.
	 */
	public void toggleData(){
		if(!mCardFlipped){
			mWordContainer.setVisibility(View.GONE);
			mTv_mean.setVisibility(View.VISIBLE);
			mTv_exam.setVisibility(View.VISIBLE);
		}else{
			mWordContainer.setVisibility(View.VISIBLE);
			mTv_mean.setVisibility(View.GONE);
			mTv_exam.setVisibility(View.GONE);
		}
		mCardFlipped = !mCardFlipped;
	}
}

/*
 * Shows one word card: the word, its phonetic in brackets in a font from the app's assets, and its
 * meaning. newInstance puts the three values in the arguments and onCreateView reads them back, so
 * a fragment recreated by the framework shows the same word. setData can replace them later.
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

public class SoundMemoFragment extends Fragment {
    private String TAG = "SoundMemoFragment";
    private String mWord, mPhonetic, mMean;
    private boolean mCardFlipped = false;
    TextView mTv_word;
    TextView mTv_mean;
    LinearLayout mWordContainer;
    RelativeLayout mAdContainer;
    TextView mTv_phonetic;

    public SoundMemoFragment() {
    }

    public static SoundMemoFragment newInstance(String word, String mean, String phonetic) {
        SoundMemoFragment fragment = new SoundMemoFragment();
        Bundle args = new Bundle();
        args.putString("word", word);
        args.putString("mean", mean);
        args.putString("phonetic", phonetic);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call only after onCreateView, since setViewData writes to the text views found there, which
     * are null before.
     */
    public void setData(String word, String mean, String phonetic) {
        mWord = word;
        mPhonetic = phonetic;
        mMean = mean;
        // Kept in the arguments too, so a recreated view shows these values and not the first ones.
        getArguments().putString("word", word);
        getArguments().putString("mean", mean);
        getArguments().putString("phonetic", phonetic);
        setViewData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sound_memo_fragment, container, false);
        Bundle args = getArguments();
        mWord = args.getString("word");
        mPhonetic = args.getString("phonetic");
        mMean = args.getString("mean");

        mWordContainer = (LinearLayout) v.findViewById(R.id.wordContainer);
        mTv_word = (TextView) v.findViewById(R.id.tv_word);
        mTv_phonetic = (TextView) v.findViewById(R.id.tv_phonetic);
        mTv_mean = (TextView) v.findViewById(R.id.tv_mean);
        mAdContainer = (RelativeLayout) v.findViewById(R.id.adContainer);

        // The font is loaded from the assets each time the view is created.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/lsansuni.ttf");
        mTv_phonetic.setTypeface(tf);

        setViewData();
        return v;
    }

    private void setViewData() {
        mTv_word.setText(mWord);
        // A null or empty phonetic leaves the line blank rather than showing "[]"; "abc" is shown
        // as "[abc]".
        if(TextUtils.isEmpty(mPhonetic)){
            mTv_phonetic.setText("");
        }else{
            mTv_phonetic.setText("[" + mPhonetic + "]");
        }
        mTv_mean.setText(mMean);
    }
}

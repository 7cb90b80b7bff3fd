/*
 * Feeds a card-style list from a shared ArrayList of WordInfo and draws only quiz-word entries
 * (user "0") as a question, its meaning, and sound and check buttons. getView reuses rows through
 * a ViewHolder in the view tag and hides all four children. It then shows one side of the card
 * chosen by isMeanFirst, and the other side as well once the entry's showMean is "Y". Mutators
 * edit the list or the flag and call notifyDataSetChanged. Clicks go to the one listener with the
 * view and entry but no position.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class WordListCardAdapter extends BaseAdapter {
	private String TAG = "WordListCardAdapter";
	private ArrayList<WordInfo> wordList;	
	private Context context;
	private LayoutInflater inflater;
	private int layout;
	private boolean isMeanFirst = false;

	/**
	 * The list is kept by reference, so changes here are seen by whoever passed it in.
	 */
	public WordListCardAdapter(Context context, int layout, ArrayList wordList) {
		this.context = context;
		this.layout = layout;
		inflater = LayoutInflater.from(context);
		this.wordList = wordList;
	}
	
	
	public interface onButtonClickListener{
		public void onClick(View v, WordInfo wordInfo);
	}
	private onButtonClickListener listener;
	public void setOnButtonClickListener(onButtonClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return wordList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position){
		return 0;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		WordListCardAdapter.ViewHolder holder;
		
		if (v == null) {
			v = inflater.inflate(layout, parent, false);	
			holder = new WordListCardAdapter.ViewHolder();
			holder.tv_question = (TextView)v.findViewById(R.id.tv_question);
			holder.tv_mean = (TextView)v.findViewById(R.id.tv_mean);			
			holder.btn_sound = (Button)v.findViewById(R.id.btn_sound);
			holder.btn_complete = (Button)v.findViewById(R.id.btn_complete);
			v.setTag(holder);
		}else{
			holder = (WordListCardAdapter.ViewHolder)v.getTag();
		}
		
		final WordInfo wordInfo = wordList.get(position);
		String word = wordInfo.word;	
		String user = wordInfo.user;
		String mean = wordInfo.mean;
		String showMean = wordInfo.showMean;

        // All children start hidden so a recycled row shows nothing left over from its previous
        // entry.
        holder.tv_question.setVisibility(View.GONE);
        holder.tv_mean.setVisibility(View.GONE);
        holder.btn_sound.setVisibility(View.GONE);
        holder.btn_complete.setVisibility(View.GONE);

        holder.tv_question.setTextColor(Color.BLACK);

		// With isMeanFirst true and showMean "N", only the meaning shows; after showMean becomes
		// "Y", the question, sound and check appear beside it.
		if(user.equals("0")) {
            if(isMeanFirst) {
                holder.tv_mean.setVisibility(View.VISIBLE);
            }else{
                holder.tv_question.setVisibility(View.VISIBLE);
                holder.btn_sound.setVisibility(View.VISIBLE);
                holder.btn_complete.setVisibility(View.VISIBLE);
            }

			if(!mean.equals("") && showMean.equals("Y")) {
                if(isMeanFirst) {
                    holder.tv_question.setVisibility(View.VISIBLE);
                    holder.btn_sound.setVisibility(View.VISIBLE);
                    holder.btn_complete.setVisibility(View.VISIBLE);
                }else {
					holder.tv_mean.setVisibility(View.VISIBLE);
				}
			}

            holder.tv_question.setText(word);
			// The meaning is set as plain text, so stored newlines show directly.
			holder.tv_mean.setText(mean);

		} else if(user.equals("1")) {
		} else if(user.equals("2")) {
		}

		// The listener is rebound on each bind so the closure refers to this row's current entry.
		holder.tv_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v, wordInfo);
			}
		});
		
		holder.btn_sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v, wordInfo);
			}
		});
		
		holder.btn_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v, wordInfo);
			}
		});
		
        return v;
	}

	static class ViewHolder {
		TextView tv_question;
		TextView tv_mean;
		Button btn_sound;
		Button btn_complete;
	}
	
	// 아이템 추가
	public int add(WordInfo word) {
		wordList.add(word);
		notifyDataSetChanged();
		
		// getCount is the list size, so this is the index of the entry just added.
		return (getCount() - 1);
	}
	
	// 아이템 삭제
	public void del(int position) {
		wordList.remove(position);
		notifyDataSetChanged();
	}
	
	// WORD 삭제
	public boolean delWord(String word) {
		boolean result = false;
		
		for(int i = 0; i < wordList.size(); i++) {
			WordInfo info = wordList.get(i);
			if("0".equals(info.user) && info.word.equalsIgnoreCase(word)) {
				wordList.remove(i);
				result = true;
				break;
			}
		}
				
		notifyDataSetChanged();
		return result;
	}
	
	// 정답보기 설정
	public void showMean(int position) {
		WordInfo info = wordList.get(position);
		info.showMean = "Y";
		wordList.set(position, info);
		notifyDataSetChanged();
	}

	// 해석 먼저 설정
	public void setMeanFirst(boolean isMeanFirst) {
		this.isMeanFirst = isMeanFirst;
		notifyDataSetChanged();
	}
	
}

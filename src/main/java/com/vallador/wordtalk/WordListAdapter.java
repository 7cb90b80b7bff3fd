/*
 * Feeds a ListView of chat-style word rows from a shared ArrayList of WordInfo, where each entry's
 * user code picks the row's look: "0" is a quiz word with meaning, sound and check controls, "1"
 * is plain word text and "2" is white question text. getView reuses inflated rows through a
 * ViewHolder kept in the view tag. It hides every child, then shows only what the flags
 * isMeanFirst, isMemoView and mode and the entry's showMean and check_yn call for. Each mutator
 * changes the list or a flag and then calls notifyDataSetChanged so rows redraw. Every click in a
 * row goes to the one listener, which must be set before rows are clicked.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WordListAdapter extends BaseAdapter {
	private String TAG = "WordListAdapter";
	private ArrayList<WordInfo> wordList;	
	private Context context;
	private LayoutInflater inflater;
	private int layout;
	private boolean isMeanFirst = false;
	private boolean isMemoView = true;

    private int mode = 0;

	/**
	 * The list is kept by reference, so add and removal here also change the caller's list.
	 */
	public WordListAdapter(Context context, int layout, ArrayList wordList) {
		this.context = context;
		this.layout = layout;
		inflater = LayoutInflater.from(context);
		this.wordList = wordList;
	}
	
	
	public interface onButtonClickListener{
		public void onClick(int position, View v, WordInfo wordInfo);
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
	public View getView(final int curPosition, View convertView, ViewGroup parent) {
		View v = convertView;
		WordListAdapter.ViewHolder holder;
		
		// Children are inflated and looked up only when no recycled row is offered; a recycled row
		// brings its holder back through getTag.
		if (v == null) {
			v = inflater.inflate(layout, parent, false);	
			holder = new WordListAdapter.ViewHolder();
			holder.iv_people = (ImageView)v.findViewById(R.id.iv_people);
			holder.tv_question = (TextView)v.findViewById(R.id.tv_question);
			holder.tv_word = (TextView)v.findViewById(R.id.tv_word);
			holder.tv_mean = (TextView)v.findViewById(R.id.tv_mean);			
			holder.btn_dic = (Button)v.findViewById(R.id.btn_dic);
			holder.btn_sound = (Button)v.findViewById(R.id.btn_sound);
			holder.btn_complete = (Button)v.findViewById(R.id.btn_complete);
			v.setTag(holder);
		}else{
			holder = (WordListAdapter.ViewHolder)v.getTag();
		}
		
		final WordInfo wordInfo = wordList.get(curPosition);
		String word = wordInfo.word;	
		String user = wordInfo.user;
		String mean = wordInfo.mean;
		String memo = wordInfo.memo;
		String check_yn = wordInfo.check_yn;
		// Trimming makes a whitespace-only memo count as empty in the memo check below.
		if(memo != null) {
			memo = memo.trim();
		}
		String showMean = wordInfo.showMean;

		Spanned mean_html;
		// With memo view on and a non-empty memo, the meaning is bold blue and the memo follows in
		// small gray after a blank line. Newlines become <br> because Html.fromHtml treats raw
		// line breaks as spaces.
		if(isMemoView && memo != null && !memo.equals("")) {
			mean_html = Html.fromHtml("<b><font color=\"#3333FF\">" + mean.replaceAll("\n", "<br>")  + "</font></b><br><br>" +
					"<font color=\"#6C6C6C\"><small>" + memo.replaceAll("\n", "<br>")  + "</small></font>");
		} else {
			mean_html = Html.fromHtml("<font color=\"#3333FF\">" + mean.replaceAll("\n", "<br>")  + "</font>");
		}
		
		// Only "Y" gives the on icon; any other value gives the gray off icon.
		if(check_yn.equals("Y")) {
			holder.btn_complete.setBackgroundResource(R.drawable.ic_check_on_48);
		} else {
			holder.btn_complete.setBackgroundResource(R.drawable.ic_check_off_48_gray);
		}

        // Everything is hidden first because a recycled row may still carry the visibility of
        // another entry type.
        holder.iv_people.setVisibility(View.GONE);
        holder.tv_question.setVisibility(View.GONE);
        holder.tv_word.setVisibility(View.GONE);
        holder.tv_mean.setVisibility(View.GONE);
        holder.btn_dic.setVisibility(View.GONE);
        holder.btn_sound.setVisibility(View.GONE);
        holder.btn_complete.setVisibility(View.GONE);

        // Black is reset here because rows with user "2" turn this view white, and the view may be
        // recycled.
        holder.tv_question.setTextColor(Color.BLACK);

		if(user.equals("0")) {
            // isMeanFirst picks the side shown first: either the meaning alone, or the word with
            // its icon, sound and check buttons. For example, with isMeanFirst false and showMean
            // "N", only the word side shows.
            if(isMeanFirst) {
                holder.tv_mean.setVisibility(View.VISIBLE);
            }else{
                holder.iv_people.setVisibility(View.VISIBLE);
                holder.tv_question.setVisibility(View.VISIBLE);
                holder.btn_sound.setVisibility(View.VISIBLE);
                holder.btn_complete.setVisibility(View.VISIBLE);
            }

			// Once showMean is "Y" and a meaning exists, the other side is turned on too, so both
			// sides are visible.
			if(!mean.equals("") && showMean.equals("Y")) {
                if(isMeanFirst) {
                    holder.iv_people.setVisibility(View.VISIBLE);
                    holder.tv_question.setVisibility(View.VISIBLE);
                    holder.btn_sound.setVisibility(View.VISIBLE);
                    holder.btn_complete.setVisibility(View.VISIBLE);
                }else {
					holder.tv_mean.setVisibility(View.VISIBLE);
				}
			}

			// This runs after the side logic, so mode 100 hides sound and check whichever side is
			// shown.
			if(mode==100){
				holder.btn_sound.setVisibility(View.GONE);
				holder.btn_complete.setVisibility(View.GONE);
			}

            holder.tv_question.setText(word);
			holder.tv_mean.setText(mean_html);

		} else if(user.equals("1")) {
            holder.tv_word.setVisibility(View.VISIBLE);
            holder.tv_word.setText(word);

		} else if(user.equals("2")) {
            holder.tv_question.setVisibility(View.VISIBLE);
            holder.tv_question.setText(word);
			holder.tv_question.setTextColor(Color.WHITE);
		}

		// Listeners are set again on every bind so each closure holds this row's position and
		// entry, not those of the entry the recycled view showed before.
		holder.tv_question.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(curPosition, v, wordInfo);
			}
		});

		holder.btn_dic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(curPosition, v, wordInfo);
			}
		});

		holder.btn_sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(curPosition, v, wordInfo);
			}
		});
		
		holder.btn_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(curPosition, v, wordInfo);
			}
		});
		
        return v;
	}

	static class ViewHolder {
		ImageView iv_people;
		TextView tv_question;
		TextView tv_word;
		TextView tv_mean;
		Button btn_dic;
		Button btn_sound;
		Button btn_complete;
	}
	
	// 아이템 추가
	public int add(WordInfo word) {
		wordList.add(word);
		notifyDataSetChanged();
		
		return (wordList.size() - 1);
	}
	
	// 아이템 삭제
	public void del(int position) {
		wordList.remove(position);
		notifyDataSetChanged();
	}
	
	// WORD 삭제
	synchronized public boolean delWord(String word) {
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

	public void setMemoView(boolean isMemoView) {
		this.isMemoView = isMemoView;
		notifyDataSetChanged();
	}

    public void setMode(int mode){
        this.mode = mode;
        notifyDataSetChanged();
    }

	// 외운단어 설정
	public void setComplete(int position, String checkyn) {
		WordInfo info = wordList.get(position);
		info.check_yn = checkyn;
		wordList.set(position, info);
		notifyDataSetChanged();
	}
	
	// WORD 외운단어 설정
	public void setComplete(String word, String checkyn) {
		for(int i = 0; i < wordList.size(); i++) {
			WordInfo info = wordList.get(i);
			if("0".equals(info.user) && info.word.equalsIgnoreCase(word)) {
				info.check_yn = checkyn;
				wordList.set(i, info);
				break;
			}
		}
		
		notifyDataSetChanged();
	}
}

/*
 * Binds wordbook rows, each showing a name, a folder, a progress text and bar, and a checkbox, and
 * keeps their check states in a parallel list of 0 and 1. A checkbox click does not change the
 * stored state itself; it calls the listener, which toggles the state through setChecked.
 * getSelectWordbooks then turns the checked indices into wordbook names.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ManageWordbookListAdapter extends BaseAdapter {
	
	private String TAG = "ManageWordbookListAdapter";
	private Context context;
	private int layout;
	private LayoutInflater inflater;

	/**
	 * Keeps the list passed in; check indices assume its size does not change after construction.
	 */
	private ArrayList<WordInfo> wordList;

	public interface onCheckedListener {
		public void onChecked(int position, View view);
	}

	private onCheckedListener listener;
	/**
	 * Sized once in the constructor to match the data, one entry per row, 1 meaning checked.
	 */
	private ArrayList<Integer> checkList = new ArrayList<Integer>();

	public ManageWordbookListAdapter(Context c, int lay, ArrayList data) {
		this.context = c;
		this.layout = lay;
		this.inflater = LayoutInflater.from(c);

		this.wordList = data;
		for (int i = 0; i < wordList.size(); i++) {
			checkList.add(0);
		}
	}

	/**
	 * Row click handlers call this listener directly, so it must be set before any row is clicked.
	 */
	public void setOnCheckedListener(onCheckedListener l) {
		this.listener = l;
	}

	static class ViewHolder {
		CheckBox cb_check;
		TextView tv_wordbook;
		TextView tv_progress;
		TextView tv_folderName;
		ProgressBar pb_study;
		
	}

	@Override
	public View getView(final int curPosition, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// New rows are inflated and their views cached in a ViewHolder tag; recycled rows reuse
		// that holder.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			holder = new ViewHolder();
			holder.cb_check = (CheckBox) convertView
					.findViewById(R.id.cb_check);
			
			holder.tv_wordbook = (TextView) convertView.findViewById(R.id.tv_wordbook);
			holder.tv_progress = (TextView) convertView
					.findViewById(R.id.tv_progress);
			holder.tv_folderName = (TextView) convertView.findViewById(R.id.tv_folderName);
			holder.pb_study = (ProgressBar) convertView.findViewById(R.id.pb_study);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WordInfo wordInfo = wordList.get(curPosition);
		String wordbook_name = wordInfo.wordbook;
		// mean and word must hold integer text; mean "3" with word "10" shows "3/10" and a bar at
		// 3 of 10.
		String progress = wordInfo.mean + "/" + wordInfo.word;
		String visible = wordInfo.user;
		
		// The text "false" in user draws the row in the hidden color; null or any other value uses
		// the normal colors, and both branches set colors so recycled rows don't keep stale ones.
		if(visible != null && visible.equals("false"))
		{
			holder.tv_folderName.setTextColor(context.getResources().getColor(R.color.hide_text_color));
			holder.tv_wordbook.setTextColor(context.getResources().getColor(R.color.hide_text_color));
		} else {		
			holder.tv_folderName.setTextColor(context.getResources().getColor(R.color.dark_gray));
			holder.tv_wordbook.setTextColor(context.getResources().getColor(R.color.highlight_color01));
		}
		
		holder.tv_wordbook.setText(wordbook_name);
		holder.tv_progress.setText(progress);
		holder.tv_folderName.setText(wordInfo.folderName);
		
		holder.pb_study.setMax(Integer.parseInt(wordInfo.word));
		holder.pb_study.setProgress(Integer.parseInt(wordInfo.mean));
		
		int checked = checkList.get(curPosition);
		if (checked == 0) {
			holder.cb_check.setChecked(false);
		} else {
			holder.cb_check.setChecked(true);
		}

		// The checkbox is always reset from the stored state, so recycled views never show another
		// row's check.
		boolean isChecked = isChecked(curPosition);
		holder.cb_check.setChecked(isChecked);

		// A new click listener is set on each bind so it captures this row's position.
		holder.cb_check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onChecked(curPosition, v);
			}
		});

		return convertView;
	}

	/**
	 * Stores 1 or 0 and redraws, which also corrects the checkbox's own visual toggle.
	 */
	public void setChecked(int position, boolean isChecked) {

		int checked = isChecked ? 1 : 0;
		checkList.set(position, checked);
		notifyDataSetChanged();
	}

	public boolean isChecked(int position) {

		int checked = checkList.get(position);
		return checked == 0 ? false : true;
	}

	public void selectAll(boolean isSelectAll) {
		for(int i=0; i < checkList.size(); i++)
		{
			checkList.set(i, (isSelectAll == true?1:0));
		}
		
		notifyDataSetChanged();		
	}
	
	/**
	 * Returns names in row order; stored checks of [0, 1, 1] give the names of rows 1 and 2.
	 */
	public ArrayList<String> getSelectWordbooks() {

		ArrayList<String> wordbooks = new ArrayList<String>();
		for (int i = 0; i < checkList.size(); i++) {

			if (checkList.get(i) == 1)
				wordbooks.add(wordList.get(i).wordbook);
		}
		return wordbooks;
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
	public long getItemId(int position) {
		return 0;
	}

}

/*
 * Fills a list of wordbook rows, each showing study counts, a score, a star rating and a checkbox.
 * Check state lives in checkList, one 0/1 flag per row index, parallel to wordList. A checkbox
 * click does not change that state; it only reports the position and view to the registered
 * listener, and the row shows the stored state until setChecked or selectAll changes it.
 * getSelectDays then collects the wordbook names of the checked rows.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

public class StudyHistoryListAdapter extends BaseAdapter {

	private String TAG = "StudyHistoryListAdapter";
	
	private ArrayList<WordInfo> wordList;
	/**
	 * Sized once in the constructor; if wordList later grows, getView and isChecked would index
	 * past its end.
	 */
	private ArrayList<Integer> checkList = new ArrayList<>();
	private Context context;
	private LayoutInflater inflater;
	private int layout;
	private onCheckedListener listener;


	/**
	 * The raw list is read as WordInfo elements, and one unchecked flag is created per element.
	 */
	public StudyHistoryListAdapter(Context context, int layout,	ArrayList wordList) {
		this.context = context;
		this.layout = layout;
		this.inflater = LayoutInflater.from(context);
		this.wordList = wordList;

		for(int i=0; i<wordList.size(); i++){
			checkList.add(0);
		}
	}



	public void setOnCheckedListener(onCheckedListener oncheckedChangeListener){
		this.listener = oncheckedChangeListener;
	}



	public int getCount() {
		return wordList.size();
	}

	/**
	 * getItem and getItemId return fixed values, so callers must read rows from their own list.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int curPosition, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.cb_check = (CheckBox) convertView.findViewById(R.id.cb_check); 
			holder.tv_wordbook = (TextView) convertView.findViewById(R.id.tv_wordbook);
			holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
			holder.ratingbar = (RatingBar) convertView.findViewById(R.id.ratingbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_wordbook.setTextColor(context.getResources().getColor(R.color.highlight_color01));

		WordInfo item = wordList.get(curPosition);
		
		// The counts are stored as strings; a non-numeric value throws NumberFormatException here.
		float user = Float.parseFloat(item.user);
		float word = Float.parseFloat(item.word);
		float mean = Float.parseFloat(item.mean);

		int gauge = 0;
		if(word > 0){
			// Example: user 20, word 40, mean 10 gives 10*20/40 = 5, times 10 = 50; when word is 0
			// the gauge stays 0.
			gauge = Math.round((mean * user / word) * 10);
		}

		String ds = item.wordbook;
		Spanned ss = Html.fromHtml(
							"<font color=#4d4d4d>단어 : </font><font color=#3333cc>"+item.user+"</font>"
							+ "<font color=#4d4d4d>&nbsp;&nbsp;노출 : </font><font color=#3333cc>"+item.word+"</font>"
							+ "<font color=#4d4d4d>&nbsp;&nbsp;암기 : </font><font color=#3333cc>"+item.mean+"</font>"
							+ "<font color=#4d4d4d>&nbsp;&nbsp;WTQ : </font><font color=#3333cc>"+gauge+"</font>"
							);

		// For rows marked "N", the stats are replaced by a "no study info" note and the checkbox
		// is disabled below.
		if(item.check_yn.equals("N")){
			ss = Html.fromHtml("<font color=#aa5500>학습정보 없음</font>");
		}

		holder.tv_wordbook.setText(ds);
		holder.tv_progress.setText(ss);

		// Example: mean 10 of user 20 gives 10/20*5 = 2.5 stars.
		holder.ratingbar.setRating(mean / user * 5);
		
		if(checkList.get(curPosition) == 0){
			holder.cb_check.setChecked(false);
		}else{
			holder.cb_check.setChecked(true);
		}

		if(item.check_yn.equals("N")){
			holder.cb_check.setEnabled(false);
		}else{
			holder.cb_check.setEnabled(true);
		}

		holder.cb_check.setChecked(isChecked(curPosition));

		// listener must be set before any checkbox is clicked.
		holder.cb_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onChecked(curPosition, v);
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		CheckBox cb_check;
		TextView tv_wordbook, tv_progress;
		RatingBar ratingbar;
	}


	/**
	 * Stores the flag and redraws the whole list.
	 */
	public void setChecked(int position, boolean isChecked){
		checkList.set(position, (isChecked == true) ? 1 : 0);
		notifyDataSetChanged();
	}


	public boolean isChecked(int position){
		return checkList.get(position) == 0 ? false : true;
	}


	/**
	 * Only rows marked "Y" change, so rows without study info stay unchecked.
	 */
	public void selectAll(boolean isChecked){
		for(int i=0; i<checkList.size(); i++){
			if(wordList.get(i).check_yn.equals("Y")) {
				checkList.set(i, (isChecked == true) ? 1 : 0);
			}
		}
		notifyDataSetChanged();
	}


	/**
	 * Returns the wordbook names of the checked rows in list order, or an empty list when none are
	 * checked.
	 */
	public ArrayList<String> getSelectDays(){
		ArrayList<String> list = new ArrayList<>();
		for(int i=0; i<checkList.size(); i++){
			if(checkList.get(i) == 1){
				list.add(wordList.get(i).wordbook);
			}
		}
		return list;
	}


	public interface onCheckedListener {
		void onChecked(int position, View view );
	}


}

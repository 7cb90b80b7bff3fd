/*
 * Turns each WordStarInfo into a row of the given item layout for a ListView, caching each row's
 * child views in a ViewHolder kept in the view's tag. Rows are read by position from the list, and
 * getWordStar gives the activity the entry behind a clicked row.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WordStarListAdapter extends BaseAdapter {
	
	private String TAG = "WordStarListAdapter";
	private Context context;
	private int layout;
	private LayoutInflater inflater; 
	private ArrayList<WordStarInfo> wordStars;

	/**
	 * Keeps the caller's list itself, not a copy, so later changes show once the adapter is
	 * notified.
	 */
	public WordStarListAdapter(Context context, int layout, ArrayList<WordStarInfo> wordStars) {
		this.context = context;
		this.layout = layout;
		inflater = LayoutInflater.from(context);
		this.wordStars = wordStars;
	}  

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Inflate and look up children only for a new row; recycled rows reuse the cached holder.
		if(convertView == null){
			// attachToRoot is false because the ListView attaches rows itself.
			convertView = inflater.inflate(layout, parent, false);  

			holder = new ViewHolder();
			holder.iv_pic = (ImageView)convertView.findViewById(R.id.iv_pic);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_name_s = (TextView)convertView.findViewById(R.id.tv_name_s);
			holder.tv_go = (TextView)convertView.findViewById(R.id.tv_go);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();    
		}
		
		WordStarInfo wordStar= wordStars.get(position);
		
		// 화면에 표시될 View에 이미지와 이름을 셋트한다.
		String name = wordStar.name;
		int imgId = wordStar.imgId;
		
		holder.iv_pic.setImageDrawable(context.getResources().getDrawable(imgId));
		holder.tv_name.setText(name);
		holder.tv_name_s.setText(name);

		return convertView;
	}

	@Override
	public int getCount() {

		return wordStars.size();
	}

	public WordStarInfo getWordStar(int position)
	{
		// Throws IndexOutOfBoundsException for a position outside the list.
		return wordStars.get(position);
	}
	
	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	static class ViewHolder {
		
		ImageView iv_pic;
		TextView tv_name;
		TextView tv_name_s;
		TextView tv_go;
		
	}

}

/*
 * Shows one list row per WordInfo, with a wordbook name, a "studied/total" label, a progress bar
 * and an icon picked by matching the name against string resources. Each row view is inflated
 * once, and its child views are cached in a ViewHolder kept as the view's tag. At most one row
 * gets a highlight background, tracked by submenuExpandRowPosition. setSubmenuVisibility and
 * setSelectedPosition change state and then call notifyDataSetChanged, so the list rebinds every
 * visible row through getView.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class WordbookListAdapter extends BaseAdapter {
	private String TAG = "WordbookListAdapter";

	private ArrayList<WordInfo> wordList;
	private int layout;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Index of the highlighted row. Neither -2 nor -1 can equal a list position, so both mean no
	 * highlight, but getView treats them differently.
	 */
	private int submenuExpandRowPosition = -2;
	private int selectedPosition = -1;

	public WordbookListAdapter(Context context, int layout, ArrayList resource) {
		super();
		this.context = context;
		this.layout = layout;
		this.inflater = LayoutInflater.from(context);
		this.wordList = resource;
	}

	@Override
	public int getCount() {
		return this.wordList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public WordInfo getWordInfo(int position) {
		return this.wordList.get(position);
	}

	/**
	 * Both fields are parsed as integers, so a value like "20" against "20" returns true and "12"
	 * against "20" returns false. A non-numeric value throws NumberFormatException.
	 */
	public boolean isCompleteStuey(int position) {
		WordInfo info = this.wordList.get(position);
		if (Integer.parseInt(info.word) == Integer.parseInt(info.mean)) {
			return true;
		}

		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A single instance field reused by every getView call, so it only refers to the row currently
	 * being bound.
	 */
	ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means the list has nothing to recycle, so the row is inflated and its
		// views are looked up once; recycled rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(this.layout, parent, false);

			holder = new ViewHolder();

			holder.ll_item = (LinearLayout) convertView
					.findViewById(R.id.ll_item);

			holder.iv_item_icon = (ImageView) convertView
					.findViewById(R.id.iv_item_icon);

			holder.tv_wordbook = (TextView) convertView
					.findViewById(R.id.tv_wordbook);

			holder.tv_progress = (TextView) convertView
					.findViewById(R.id.tv_progress);

			holder.pb_study = (ProgressBar) convertView
					.findViewById(R.id.pb_study);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WordInfo info = this.wordList.get(position);
		String str_wordbook = info.wordbook;
		// word holds the total count, mean the studied count
		String str_prog = info.mean + "/" + info.word;

		holder.tv_wordbook.setText(str_wordbook);
		holder.tv_progress.setText(str_prog);
		holder.tv_progress.setVisibility(TextView.VISIBLE);

		// The bar's maximum comes from word and its progress from mean, so "12/30" gives max 30
		// and progress 12; both must parse as integers.
		holder.pb_study.setMax(Integer.parseInt(info.word));
		holder.pb_study.setProgress(Integer.parseInt(info.mean));

		String last_wordbook = "-";
		if (Main2.myPref != null)
			last_wordbook = Main2.myPref.getString("last_study_wordbook", "-");

		// The "-" row gets the play icon and bold markup, and the first such row bound becomes the
		// expanded row if none has been set yet (-2); a collapse (-1) stays collapsed.
		if (str_wordbook.equals("-")) {
			holder.iv_item_icon
					.setImageResource(R.drawable.ic_menu_play_color);

			holder.tv_wordbook.setText(Html.fromHtml("<b><font color=\"" + "#660000" + "\">" + str_wordbook + "</font></b>"));

			if(this.submenuExpandRowPosition == -2) this.submenuExpandRowPosition = position;
		} else {
			// The icon is set on every bind because recycled views keep the previous row's icon.
			// It is then replaced when the name equals one of the four special wordbook strings.
			holder.iv_item_icon
					.setImageResource(R.drawable.ic_wt_wordbook_42);

			holder.tv_wordbook.setTextColor(Color.BLACK);

			if (str_wordbook.equals(context
					.getString(R.string.impo_wordbook)))
				holder.iv_item_icon.setImageDrawable(context
						.getResources().getDrawable(
								R.drawable.ic_menu_tag_purple));
			if (str_wordbook.equals(context
					.getString(R.string.diff_wordbook)))
				holder.iv_item_icon.setImageDrawable(context
						.getResources()
						.getDrawable(R.drawable.ic_menu_tag_blue));
			if (str_wordbook.equals(context
					.getString(R.string.ox_wordbook)))
				holder.iv_item_icon.setImageDrawable(context
						.getResources().getDrawable(
								R.drawable.ic_menu_tag_yellow));

			if (str_wordbook.equals(context
					.getString(R.string.search_wordbook)))
				holder.iv_item_icon.setImageDrawable(context
						.getResources().getDrawable(
								R.drawable.ic_menu_tag_sky));
		}

		// The background is cleared on the other rows so that a recycled view doesn't keep the
		// highlight of the row it showed before.
		if (position == this.submenuExpandRowPosition) {
			Drawable backgroundDrawable = context.getResources().getDrawable(
					R.drawable.backgrounddrawable03);

			holder.ll_item.setBackgroundDrawable(backgroundDrawable);
		} else {
			holder.ll_item.setBackgroundDrawable(null);
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once at inflation so rebinding avoids repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		LinearLayout ll_item;
		ImageView iv_item_icon;
		TextView tv_wordbook;
		TextView tv_progress;
		ProgressBar pb_study;
	}

	/**
	 * Tapping the highlighted row sets -1, which collapses it and also stops getView from picking
	 * a "-" row again. Tapping any other row moves the highlight there. For example, if 3 is
	 * highlighted, tapping 3 gives -1 and tapping 5 gives 5.
	 */
	public void setSubmenuVisibility(int position, boolean isAnimation) {
		if (position == this.submenuExpandRowPosition) {
			this.submenuExpandRowPosition = -1;
		} else {
			this.submenuExpandRowPosition = position;
		}

		notifyDataSetChanged();
	}

	/**
	 * Stores the position and forces a rebind; getView does not read selectedPosition.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
}

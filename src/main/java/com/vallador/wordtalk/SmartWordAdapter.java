/*
 * Binds a list of WordInfo entries to list rows: each row shows the word, its meaning in blue, its
 * phonetic in brackets using a font loaded from the app assets, and a checkbox that mirrors the
 * entry's "user" string. Rows are recycled through a ViewHolder stored as the view's tag, so
 * getView must reset every field on each bind. Share, edit and checkbox clicks all go to the one
 * listener set through setOnButtonClickListener, together with the row's WordInfo. setCheckedAll
 * changes every entry's state at once but does not itself notify the list view.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class SmartWordAdapter extends BaseAdapter {

    /**
     * Static, so each new adapter replaces the instance shared by all adapters.
     */
    private static DBMaster dbhelper;
    private String TAG = "SmartWordAdapter";
    /**
     * This is the caller's own list reference, not a copy, so checkbox clicks change the caller's
     * items and getList returns the same object.
     */
    private ArrayList<WordInfo> memos;
    private Context context;
    private LayoutInflater inflater;
    private int layout;
    private final int MENU_UPDATE_MEMO = Menu.FIRST;
    private onButtonClickListener listener;

    public interface onButtonClickListener {
        void onClick(View v, WordInfo wordinfo);
    }

    public SmartWordAdapter(Context context, int layout, ArrayList<WordInfo> memos) {
        this.context = context;
        this.layout = layout;
        this.inflater = LayoutInflater.from(context);
        this.memos = memos;

        dbhelper = new DBMaster(context);
    }

    public void setOnButtonClickListener(onButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return memos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getItemStatus(int position) {
        return 1;
    }

    static class ViewHolder {
        public TextView tv_title;
        public TextView tv_content;
        public TextView tv_phonetic;
        public CheckBox cb_select;
        public Button btn_share;
        public Button btn_edit;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final WordInfo wordInfo;

        if (convertView == null) {
            // attachToRoot is false: the parent only supplies layout params, and the list view
            // adds the row itself.
            convertView = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tv_phonetic = (TextView) convertView.findViewById(R.id.tv_phonetic);
            holder.btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
            holder.btn_share = (Button) convertView.findViewById(R.id.btn_share);
            holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);

            // The typeface is created only when a new row is inflated, so rebinding a recycled row
            // does not repeat the asset lookup.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/lsansuni.ttf");
            holder.tv_phonetic.setTypeface(face);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        wordInfo = memos.get(position);
        // A null entry still gets a row, with an empty title.
        holder.tv_title.setText(wordInfo != null ? wordInfo.word : "");
        if (wordInfo == null) {

            holder.tv_content.setText("result null");
            // A recycled row drops the previous word's phonetic, check and buttons.
            holder.tv_phonetic.setText("");
            holder.cb_select.setChecked(false);
            // Clearing the listeners keeps a recycled row's buttons from firing for the word it
            // showed before.
            holder.btn_share.setOnClickListener(null);
            holder.btn_edit.setOnClickListener(null);
            holder.cb_select.setOnClickListener(null);

        } else {

            // The meaning is shown only when both word and mean are non-empty; for example, word
            // "apple" with an empty mean shows the fallback message instead.
            if (!TextUtils.isEmpty(wordInfo.word) && !TextUtils.isEmpty(wordInfo.mean)) {
                SpannableString spanText = new SpannableString(wordInfo.mean);
                // The span covers the whole meaning, from 0 to its length.
                spanText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, wordInfo.mean.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_content.setText(spanText);
            } else {
                holder.tv_content.setText("뜻을 가져오지 못했습니다.");
            }

            // When phonetic is empty the text is cleared, so a recycled row does not show the
            // previous word's phonetic.
            if (!TextUtils.isEmpty(wordInfo.phonetic))
                holder.tv_phonetic.setText("[" + wordInfo.phonetic + "]");
            else
                holder.tv_phonetic.setText("");

            // the "user" field holds the checked state as "true" / "false"
            if (wordInfo.user != null && wordInfo.user.equals("true")) {
                holder.cb_select.setChecked(true);
            } else {
                holder.cb_select.setChecked(false);
            }

            // A new listener is made on each bind and captures this bind's wordInfo; the shared
            // listener gets the clicked view, which is how it can tell share from edit.
            holder.btn_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v, wordInfo);
                }
            });
            holder.btn_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v, wordInfo);
                }
            });
            holder.cb_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The checkbox has already toggled when onClick runs, so isChecked gives the
                    // new state.
                    CheckBox box = (CheckBox) v;

                    // The write goes through the position captured at bind time, into the same
                    // object the listener receives as wordInfo.
                    if (box.isChecked())
                        memos.get(position).user = "true";
                    else
                        memos.get(position).user = "false";
                    listener.onClick(v, wordInfo);

                    // Rebinding the visible rows makes each box show the value now stored in the
                    // list.
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    public ArrayList<WordInfo> getList() {
        return memos;
    }

    /**
     * Writes "true" or "false" into every item, passing null items, and returns the full size when
     * checking, 0 when clearing.
     */
    public int setCheckedAll(boolean checked) {
        int count = 0;
        for (WordInfo node : memos) {
            if (node != null)
                node.user = String.valueOf(checked);
        }

        // The returned count includes null items; for example, 10 entries with 2 nulls return 10
        // when checking.
        if (checked == true)
            count = memos.size();

        return count;
    }
}

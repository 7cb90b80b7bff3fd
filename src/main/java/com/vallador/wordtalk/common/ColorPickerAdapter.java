/*
 * Supplies plain coloured Views for a colour picker. The position passed to getColor, getItem and
 * getView indexes MyHelper.colors directly, and each item's id is its position.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vallador.wordtalk.MyHelper;

/**
 * Grid of colour swatches, one per entry of MyHelper.colors.
 */
public class ColorPickerAdapter extends BaseAdapter {
    private static final int SWATCH_HEIGHT_DP = 40;

    private final Context mContext;

    public ColorPickerAdapter(Context context) {
        mContext = context;
    }

    public int getColor(int position) {
        return MyHelper.colors[position];
    }

    @Override
    public int getCount() {
        return MyHelper.colors.length;
    }

    @Override
    public Object getItem(int position) {
        return MyHelper.colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView;
        if (swatch == null) {
            // The fixed height is converted from dp to pixels; example: at density 2.0 it is 80
            // px. Only newly made views are sized, recycled ones keep their params.
            int height = (int) (SWATCH_HEIGHT_DP * mContext.getResources().getDisplayMetrics().density);
            swatch = new View(mContext);
            swatch.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        }
        // The colour is set on every call because a recycled swatch still carries the colour of
        // its previous position.
        swatch.setBackgroundColor(MyHelper.colors[position]);
        return swatch;
    }
}

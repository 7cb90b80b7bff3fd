/*
 * Spinner adapter that shows each color name next to a swatch: light grey for the first entry and
 * near-black for all others. getView and getDropDownView share getCustomView, so the closed
 * spinner and its list look alike.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class WidgetColorPickAdapter extends ArrayAdapter<String> {
    private String TAG = "WidgetColorPickAdapter";
	private Context context;
	private int layout;
	private LayoutInflater inflater = null;
	private String[] colorNames;

	public WidgetColorPickAdapter(Context context, int layout, String[] colorNames) {
		super(context, layout, colorNames);
		this.context = context;
		this.layout = layout;
		inflater = LayoutInflater.from(context);
		this.colorNames = colorNames;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, whatever convertView holds.
		convertView = inflater.inflate(layout, parent, false);

        TextView colorName = (TextView) convertView.findViewById(R.id.tv_color_name);
        TextView color = (TextView) convertView.findViewById(R.id.tv_color);
		colorName.setText(colorNames[position]);

        // Position 0 gets rgb(238,238,238) and every other position rgb(18,18,18).
        if (position == 0)
            color.setBackgroundColor(Color.rgb(238, 238, 238));
        else
            color.setBackgroundColor(Color.rgb(18, 18, 18));

		return convertView;
	}
}

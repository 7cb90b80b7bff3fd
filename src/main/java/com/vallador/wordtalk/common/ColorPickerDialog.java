/*
 * A dialog showing a grid of colors from ColorPickerAdapter; tapping a cell stores that cell's
 * color and closes the dialog. Callers read getSelectedColor after the dialog is dismissed.
 */
package com.vallador.wordtalk.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.vallador.wordtalk.R;

public class ColorPickerDialog extends Dialog {

	public ColorPickerDialog(Context context) {
		super(context);
		setTitle("Select Color");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.color_picker);
        final GridView gridViewColors = (GridView) findViewById(R.id.gridViewColors);
        final ColorPickerAdapter adapter = new ColorPickerAdapter(getContext());
        gridViewColors.setAdapter(adapter);
        gridViewColors.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedColor = adapter.getColor(position);
				dismiss();
			}
		});
	}
	
	/**
	 * Keeps the int default 0 if the dialog is closed without a tap.
	 */
	int selectedColor;
	
	public int getSelectedColor() {
		return selectedColor;
	}
}

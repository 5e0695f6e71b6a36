/*
 * Turns each String[] row into an album_row view. Rows alternate between two background colours at
 * a configured opacity, and the title and second-line text colours also come from MainConfig. The
 * colours are read once in the constructor, so a later config change appears only in a new
 * adapter.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class AlbumViewAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> labels;
	private MainConfig appState;
	private String oddBackColor, evenBackColor ,titleColor, descColor;
	private int opacity;
	public AlbumViewAdapter(Context context, ArrayList<String[]> labels) {
		super(context, R.layout.album_row, labels);
		this.context = context;
		this.labels = labels;
		appState = ((MainConfig)context.getApplicationContext());
		oddBackColor = "#" + appState.getWs().getConfig().getRowOddColor();
		evenBackColor = "#" + appState.getWs().getConfig().getRowEvenColor();
		titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
		// The config opacity is a fraction from 0 to 1 and is scaled to an alpha of 0–255 and
		// truncated, so "0.5" gives 127.
		opacity = (int) (Float.valueOf(appState.getWs().getConfig().getRowOpacity())*255);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.album_row, parent, false);
		
		// Position 0 is the first row, so even positions get the "odd" colour and odd positions
		// get the "even" one.
		if(position % 2 == 0){
			rowView.setBackgroundColor(Color.parseColor(oddBackColor));
		}else{
			rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		}
		// The alpha is applied to the colour drawable just set, so it must follow
		// setBackgroundColor.
		rowView.getBackground().setAlpha(opacity);

		TextView textView = (TextView) rowView.findViewById(R.id.label);
		textView.setTextColor(Color.parseColor(titleColor));
		TextView textViewDesc = (TextView) rowView.findViewById(R.id.description);
		textViewDesc.setTextColor(Color.parseColor(descColor));
		
		textView.setText(labels.get(position)[0]);
		// The second line shows element 1, which AlbumFragment fills with the message category.
		textViewDesc.setText(labels.get(position)[1]);

		return rowView;
	}
	
	@Override
	public int getCount() {
		return labels.size();
	}
}

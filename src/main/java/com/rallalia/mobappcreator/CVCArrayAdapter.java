/*
 * List adapter that draws each String[] entry as a row with a label and an optional icon, styled
 * from the shared MainConfig configuration. The constructor turns the config's colour and opacity
 * strings into values once. getView applies them to every row, alternates the row backgrounds, and
 * loads the icon from a local file for menus or from a URL otherwise.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class CVCArrayAdapter extends ArrayAdapter<String[]>{
	private final ArrayList<String[]> labels;
	private final Context context;
	private boolean isMenu;
	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private int opacity;
	private int borderOpacity;
	private String borderColor;
	private MainConfig appState;
	
	public CVCArrayAdapter(Context context, ArrayList<String[]> labels, boolean isMenu){
		super(context, R.layout.cvc_row, labels);
		this.context = context;
		this.labels = labels;
		this.isMenu = isMenu;
		appState = (MainConfig)context.getApplicationContext();
		oddBackColor = "#" + appState.getWs().getConfig().getRowOddColor();
		evenBackColor = "#" + appState.getWs().getConfig().getRowEvenColor();
		titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		// Opacity strings are fractions scaled to 0–255, so "0.8" gives (int)204.0 = 204; a
		// non-numeric string makes Float.valueOf throw.
		opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);
		borderOpacity = (int)(Float.valueOf(appState.getWs().getConfig().getBorderOpacity()) * 255);
		// OR-ing with 0x100 forces three hex digits, so substring(1) keeps a two-digit alpha: 127
		// gives 0x17f, "17f", "7f", and 0 gives "00". The border colour must then supply six
		// digits to form #AARRGGBB.
		borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + appState.getWs().getConfig().getBorderColor();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.cvc_row, parent, false);
		
		// Position 0, the first row, takes the odd colour and position 1 the even one.
		if(position%2 == 0){
			rowView.setBackgroundColor(Color.parseColor(oddBackColor));
		}else{
			rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		}
		
		rowView.getBackground().setAlpha(opacity);
				
		//Get references to UI widgets
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		
		//Set label text
		textView.setTextColor(Color.parseColor(titleColor));
		textView.setText(labels.get(position)[0]);
				
		// The "view all" row is centred with no icon; its icon stays hidden even if entry [1] is
		// set below.
		if(labels.get(position)[0].equals(context.getResources().getString(R.string.view_all))){
			textView.setGravity(Gravity.CENTER);
			imageView.setVisibility(View.GONE);
		}
		
		LinearLayout border = (LinearLayout)rowView.findViewById(R.id.border);
		border.setBackgroundColor(Color.parseColor(borderColor));
		
		// Each entry needs at least two non-null elements: [0] the label and [1] an image path or
		// URL, empty for none.
		if(!labels.get(position)[1].equals("")){
			if(isMenu){
				imageView.setImageDrawable(Utils.loadImageFromFile(context, appState, labels.get(position)[1]));
			}else{
				UrlImageViewHelper.setUrlDrawable(imageView, labels.get(position)[1], R.drawable.pixel);
			}
		}else{
			imageView.setVisibility(View.GONE);
		}
		
		return rowView;
	}
}

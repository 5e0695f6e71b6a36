/*
 * List adapter for the share options. Each entry in data is a two-element array with the option
 * name at [0] and a drawable resource id, written as decimal text, at [1]. Each row shows a white
 * background, a "search friends in" label followed by the name, and the icon.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareMenuAdapter extends BaseAdapter {
    
    Context mContext;
    LayoutInflater li;
    private ArrayList<String[]> data;
    private String fontFace; 
	MainConfig appState;

	public ShareMenuAdapter(Context c, MainConfig appState, ArrayList<String[]> data){
        mContext = c;
        this.data = data;
        li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fontFace = appState.getWs().getConfig().getMenuFont();
        
        // Fall back to Verdana when the configured font is not bundled
        try {
			// Looks for "<font>.ttf" in the fonts asset folder and uses "Verdana" when it is
			// absent. If listing the folder fails, the configured name is kept.
			if(!Arrays.asList(mContext.getAssets().list("fonts"))
					.contains(fontFace+".ttf")){
				fontFace = "Verdana";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Rows are built straight from data by position, so no item object or id is given back.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, whatever convertView holds.
		View v = li.inflate(R.layout.share_module_row, null);
		v.setBackgroundColor(Color.WHITE);
		TextView tv = (TextView) v.findViewById(R.id.label);
				
		tv.setText(mContext.getResources().getString(R.string.search_friends_in) +
				" " + data.get(position)[0]);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(14);    	
		
		TextView descTextView = (TextView) v.findViewById(R.id.description);
		// The description and checkbox in the shared row layout are hidden for this list.
		descTextView.setVisibility(View.GONE);
		
		ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
		ivCheckBox.setVisibility(View.GONE);
						
		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.logo);
		iv.setPadding(10, 10, 10, 10);
		// Turns the decimal text back into a resource id. Text that is not a number throws
		// NumberFormatException.
		iv.setImageResource(Integer.parseInt(data.get(position)[1]));
		
		return v;
	}

}

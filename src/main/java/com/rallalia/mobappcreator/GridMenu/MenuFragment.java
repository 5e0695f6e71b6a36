/*
 * Shows one page of the paged grid menu. newInstance stores the page number, the full titles list,
 * this page's item count and the items per page in the arguments, and onCreateView reads them
 * back. onCreateView then builds a GridView whose column count depends on the configured menu
 * type. The inner adapter maps each cell to the absolute index page*items_per_page+position in
 * titles, taking the label from [0] and the icon name from [1]. A click starts ModuleLauncher and
 * passes that same absolute index as "section_pos".
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class MenuFragment extends Fragment {
    private int page;
    private int items_count;
    private int items_per_page;
    private ArrayList<String[]> titles;    
    MainConfig appState;
    GridView gv; 
    /**
     * Values go in the arguments, so a fragment that the system recreates gets them back.
     */
    public static MenuFragment newInstance(int pos, ArrayList<String[]> titulos , int i_count, int i_per_page) {
        MenuFragment mf = new MenuFragment();
        Bundle args = new Bundle();
        args.putInt("page", pos);
        args.putSerializable("titles", titulos);
        args.putInt("items_per_page", i_per_page);
        args.putInt("items_count", i_count);
        mf.setArguments(args);
        return mf;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        page = getArguments().getInt("page");
        titles = (ArrayList<String[]>) getArguments().getSerializable("titles");
        items_per_page = getArguments().getInt("items_per_page");
        items_count = getArguments().getInt("items_count");
        // Menu types 8 to 11 get 2 columns, 12 to 15 get 4, and every other type keeps 3. A menu
        // type that is not an integer makes parseInt throw.
        int numColumns=3;
        appState = ((MainConfig) getActivity().getApplicationContext());     
        int menuType=Integer.parseInt(appState.getWs().getConfig().getMenuType());
        if (menuType>=8 && menuType <= 11){
            numColumns=2;
        }else if(menuType>=12 && menuType <= 15){
            numColumns=4;
        }                
        
        gv = new GridView(getActivity());
        // The id is derived from the page, so page 2 gets id 20.
        gv.setId(page*10);
        gv.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
        gv.setNumColumns(numColumns);
        gv.setColumnWidth(GridView.AUTO_FIT);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        gv.setAdapter(new ImageAdapter(getActivity(), appState,page, titles, items_per_page, items_count));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle bundle = new Bundle();
                // With 9 items per page, position 3 on page 1 opens section 12.
                bundle.putInt("section_pos", page*items_per_page+position);
                Intent i = new Intent(getActivity(),ModuleLauncher.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        return gv;
    }
    /**
     * Builds cells for one page, reading labels and icons from the shared titles list at an offset
     * set by the page number. getCount returns the count passed in, not the list size, which is
     * how a short last page shows fewer cells.
     */
    public class ImageAdapter extends BaseAdapter {
        private MainConfig appState;
        Context mContext;
        int nro_pagina;
        private int items_per_page;
        private ArrayList<String[]> titles;    
        private Typeface tf;
        private String fontFace;
        private String fontColor;
        private int fontSize;
        private int items_count;
        public ImageAdapter(Context c,MainConfig appState, int page, ArrayList<String[]> titulos , int i_per_page, int i_count) {
            this.appState=appState;
            mContext = c;
            nro_pagina=page;
            titles=titulos;
            items_per_page=i_per_page;
            items_count=i_count;
            fontFace=appState.getWs().getConfig().getMenuFont();
            
            try {
                // If fonts/<name>.ttf is missing from the assets, Verdana is used instead. If
                // listing the assets throws, the configured name is kept.
                if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace+".ttf")){
                    fontFace="Verdana";
                }                
            } catch (IOException e) {
                e.printStackTrace();
            }            
            tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/"+fontFace+".ttf");
            // The config stores the color without '#', so the prefix is added here before
            // parseColor in getView.
            fontColor="#"+appState.getWs().getConfig().getMenuFontColor();
            // The size is parsed as a float and truncated, so "14.7" becomes 14.
            fontSize=(int) (Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
        }

        public int getCount() {
            return items_count;
        }

        /**
         * Cells carry no item objects or ids; the click listener works from the position alone.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {      
            // A new view is inflated for every call, and convertView is never reused.
            View v = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.grid_menu_item, null);
            
            // For page 2 with 9 items per page, position 0 reads titles entry 18.
            int real_index=nro_pagina*items_per_page+position;
            TextView tv = (TextView) v.findViewById(R.id.icon_text);
            tv.setText(titles.get(real_index)[0]);
            tv.setTextColor(Color.parseColor(fontColor));
            tv.setTextSize(fontSize);
            tv.setTypeface(tf);
            tv.setHeight(Utils.getRelativeHeight(appState,27,1));          
            
            // A value of "0" clears the label text. The TextView stays in the layout and keeps its
            // set height.
            if (appState.getWs().getConfig().getShowMenuLabel().equals("0")){
                tv.setText(null);
            }
            
            
            ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
            // Only "1" shows the icon; any other value removes the ImageView from the layout with
            // GONE.
            if (appState.getWs().getConfig().getShowMenuIcon().equals("1")){
                iv.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, (Utils.makeImageURL(appState, titles.get(real_index)[1], 0, real_index))));
            }else{
                iv.setVisibility(View.GONE);
            }
            return v;
        }
    }
}

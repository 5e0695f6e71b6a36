/*
 * Shows one template image as a pager page. newInstance stores the template and a base URL in the
 * fragment arguments. onCreateView reads them back, builds an image URL sized to the display width
 * and loads it into a full-size ImageView inside a LinearLayout.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.MainConfig;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

public class ImageFragment extends Fragment {

    private TemplateO item;
    private MainConfig appState;
    private String imageRender;
    
    /**
     * Values go in the arguments, so a fragment that the system recreates gets them back.
     */
    public static ImageFragment newInstance(TemplateO item,String imageRender) {
    	
    	ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        args.putString("imageRender", imageRender);
        f.setArguments(args);
        return f;
    }
	        
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
							Bundle savedInstanceState) {
		item = (TemplateO) getArguments().getSerializable("item");
		imageRender = getArguments().getString("imageRender");
		
		appState = ((MainConfig) getActivity().getApplicationContext());
	    
	    LinearLayout layout = new LinearLayout(getActivity());
	    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
	                LinearLayout.LayoutParams.MATCH_PARENT));
    
	    
	    ImageView iv = new ImageView(getActivity());
	    
	    // The URL is imageRender, then "w" and the display width, then "/" and the item's image,
	    // so a base of "B/", width 720 and image "t.png" give "B/w720/t.png". The pixel drawable
	    // stands in until the download ends.
	    UrlImageViewHelper.setUrlDrawable(iv, imageRender+"w"+
				appState.getDisplayWidth()+"/"+item.getImage(),
				R.drawable.pixel,new UrlImageViewCallback() {
	         // FIT_CENTER is set only once the bitmap has loaded, so the placeholder keeps the
	         // view's default scale type.
	         public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
				 imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	         }
	   });
	    
	    layout.addView(iv,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
	    return layout;
	}
}

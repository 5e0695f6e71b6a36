/*
 * Shows one message's media image filling its container. newInstance stores the message in the
 * arguments, and onCreateView reads it back. It builds a LinearLayout holding an ImageView, then
 * loads the image from the API's getFile endpoint using the user's UUID, hash and the message's
 * media content.
 */
package com.rallalia.mobappcreator.Login;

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

import org.developerworks.android.Message;

public class ImageFragment extends Fragment {
    private Message item;
    private MainConfig appState;
    /**
     * The message goes in the arguments, so a fragment that the system recreates gets it back.
     */
    public static ImageFragment newInstance(Message _item) {
        ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", _item);
        f.setArguments(args);
        return f;
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        item = (Message) getArguments().getSerializable("item");
        // The application context must be MainConfig, or this cast throws.
        this.appState = (MainConfig) getActivity().getApplicationContext();
        
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView iv = new ImageView(getActivity());
		// The query string is built by plain concatenation, so the UUID, hash and media content go
		// into the URL unencoded. The pixel drawable shows until the image arrives.
		UrlImageViewHelper.setUrlDrawable(iv, MainConfig.API_URL + "?m=getFile&user="+appState.getUserUuid()+"&hash="+appState.getHash()+"&image="+item.getMediaContent(), R.drawable.pixel, new UrlImageViewCallback() {

            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // FIT_CENTER is set only once the image has loaded, so the placeholder keeps the
                // default scale type.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });		
		layout.addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		return layout;
	}
}

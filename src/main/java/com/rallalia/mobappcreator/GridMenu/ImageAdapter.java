/*
 * Shows a looping gallery of remote images, where each integer indicator is a position in the list
 * of image paths. instantiateItem inflates a page and builds the image URL from the app
 * configuration plus the path at that position. It then loads the image in the background and sets
 * the scale type once it arrives. The next and previous indicators wrap around both ends of the
 * list, so paging never stops.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.MainConfig;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;
import com.thehayro.view.InfinitePagerAdapter;

import java.util.ArrayList;

public class ImageAdapter extends InfinitePagerAdapter<Integer>{
    private Context mContext;
    ArrayList<String> images;
    private MainConfig appState;
    public ImageAdapter(Integer initValue, ArrayList<String> images, Context c) {
        super(initValue);
        this.images=images;
        // The context passed in must be the MainConfig application object, or this cast throws.
        this.appState = (MainConfig) c;
        this.mContext = c;
    }

    @Override
    public ViewGroup instantiateItem(final Integer indicator) {
        LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.gridmenu_pager_layout, null);
        // The URL is image render base, then "w" and the display width, then user ID and app ID,
        // then the image path added with no separator. For example, a width of 720 gives the
        // segment "w720/".
        String imgURL=appState.getWs().getConfig().getImageRender()+"w"+appState.getDisplayWidth()+"/"+appState.getWs().getConfig().getUserID()+"/"+appState.getWs().getConfig().getAppID()+images.get(indicator);   
        
        ImageView iv = (ImageView) layout.findViewById(R.id.image_container);
        // The pixel drawable shows until the download finishes. The callback then runs on the
        // loaded view.
        UrlImageViewHelper.setUrlDrawable(iv, imgURL,R.drawable.pixel , new UrlImageViewCallback() {
            @Override
            public void onLoaded(final ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // The configured position maps to a scale type: "fit_xy" gives FIT_XY,
                // "center_crop" gives CENTER_CROP, and any other value gives CENTER.
                if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("fit_xy")) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }else if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("center_crop")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        }); 
                
        // The indicator is kept as the tag so the page view can be matched back to its position.
        layout.setTag(indicator);
        return layout;
    }

    @Override
    public Integer getNextIndicator() {
        // With 5 images, indicator 4 wraps to 0. The >= also sends any indicator past the end back
        // to 0.
        return getCurrentIndicator() >= images.size() - 1 ? 0 : getCurrentIndicator() + 1;
    }

    @Override
    public Integer getPreviousIndicator() {
        // With 5 images, indicator 0 wraps to 4. This assumes the list holds at least one image.
        return getCurrentIndicator() == 0 ? images.size() - 1 : getCurrentIndicator() - 1;
    }

    @Override
    public String getStringRepresentation(Integer currentIndicator) {
        return String.valueOf(currentIndicator);
    }

    @Override
    public Integer convertToIndicator(String representation) {
        return Integer.valueOf(representation);
    }
}

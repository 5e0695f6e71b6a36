/*
 * Turns a list of Tweet objects into list rows. The constructor reads the row, font and border
 * colors and opacities from the app configuration once. getView then reuses or inflates a
 * twitter_row view, paints it in alternating colors and fills in name, handle, relative age, text
 * and avatar for the tweet at that position.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_11078_11332.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TweetItemAdapter extends ArrayAdapter<Tweet>  {
	private final Context context;
    private ArrayList<Tweet> tweets;
    /**
     * Day and month names are parsed in English whatever the device locale is.
     */
    private SimpleDateFormat df; 
    private String oddBackColor,evenBackColor,titleColor,descColor;
    private int opacity,borderOpacity;
    private String borderColor;
    private MainConfig appState;

    public TweetItemAdapter(Context context, int textViewResourceId,ArrayList<Tweet> tweets) {
            super(context, textViewResourceId,tweets);
            this.tweets = tweets;
            this.context = context;
            df = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            df.setLenient(true);
            appState = ((MainConfig) context.getApplicationContext());
    		oddBackColor = "#"+appState.getWs().getConfig().getRowOddColor();
    		evenBackColor = "#"+appState.getWs().getConfig().getRowEvenColor();
    		titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
    		descColor = "#"+appState.getWs().getConfig().getDescriptionFontColor();
    		// The opacity settings are multiplied by 255 and truncated, so "0.8" becomes 204, the
    		// alpha later applied to each row background.
    		opacity = (int)(Float.valueOf( appState.getWs().getConfig().getRowOpacity()) * 255);
    		borderOpacity = (int)(Float.valueOf( appState.getWs().getConfig().getBorderOpacity()) * 255);
    		// Puts two hex alpha digits ahead of the configured color. OR-ing with 0x100 forces
    		// three hex digits and substring(1) drops the leading 1, so an alpha of 127 gives
    		// 0x17f, "17f", then "7f", and an alpha of 0 gives "00".
    		borderColor = "#"+Integer.toHexString(0x100|borderOpacity).substring(1)+appState.getWs().getConfig().getBorderColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled convertView is reused as is; only a null one is inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.twitter_row, null);
            }
            
            // change the row color based on position
    		if (position % 2 == 0) {
    			// Rows at positions 0, 2, 4 and so on take oddBackColor and the others take
    			// evenBackColor. The color is set on every call because a recycled view keeps its
    			// last row's color.
    			v.setBackgroundColor(Color.parseColor(oddBackColor));
    		} else {
    			v.setBackgroundColor(Color.parseColor(evenBackColor));
    		}
    		
    		v.getBackground().setAlpha(opacity);
            Tweet tweet = tweets.get(position);
            
            if (tweet != null) {
            		
                    TextView username = (TextView) v.findViewById(R.id.username);
                    TextView message = (TextView) v.findViewById(R.id.message);
                    TextView scrname = (TextView) v.findViewById(R.id.scrname);
                    TextView created_at = (TextView) v.findViewById(R.id.past_time);
                    RoundedImageView image = (RoundedImageView) v.findViewById(R.id.avatar);
                    // Corner radius and border color are applied again on each row, and the same
                    // borderColor also fills the separate border layout.
                    image.setCornerRadius(100f);
                    image.setBorderColor(Color.parseColor(borderColor));
                    LinearLayout border = (LinearLayout) v.findViewById(R.id.border);
                    border.setBackgroundColor(Color.parseColor(borderColor));
                    if(scrname != null) {
                    		scrname.setText(tweet.screenname);
                    		scrname.setTextColor(Color.parseColor(titleColor));
                    }
                    if (created_at != null) {
                    		Date pubDate = null;
                    		try {
                    			pubDate = df.parse(tweet.created_at);
                    		} catch (Exception e) {
                    		}
                    		// A missing or unreadable date leaves the label empty.
                    		if (pubDate == null) {
                    			created_at.setText("");
                    		} else {
                    			// The age is the current time minus the tweet time in
                    			// milliseconds, passed on in whole seconds: a tweet 90 seconds old
                    			// gives 90000 ms and then 90.
                    			long now_time = System.currentTimeMillis();
                    			long tweet_time = now_time - pubDate.getTime();
                    			
                    			created_at.setText(Utils.getTimeAsString((int)(tweet_time/1000),false) + " ");
                    		}
                    		created_at.setTextColor(Color.parseColor(descColor));
                    }
                    if (username != null) {
                            username.setText("@" + tweet.username);
                            username.setTextColor(Color.parseColor(descColor));
                    }
                    if (message != null) {
                            message.setText(tweet.message);
                            message.setTextColor(Color.parseColor(descColor));
                    }
                    if (image != null) {
                    		// The pixel drawable shows until the avatar from image_url has loaded.
                    		UrlImageViewHelper.setUrlDrawable(image, tweet.image_url, R.drawable.pixel);
                    }
            }
            return v;
    }
}

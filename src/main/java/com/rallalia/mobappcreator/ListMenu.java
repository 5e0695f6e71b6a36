/*
 * Builds a home menu as a scrolling list with one row per section from the shared MainConfig,
 * sized and placed on screen from config values given in design units. onCreate turns the sections
 * into name/icon pairs and hands them to MyListAdapter, which styles each row; the adapter may be
 * wrapped in an entry-animation adapter. Tapping a row starts ModuleLauncher with that row's
 * position. The same method also sets up an optional footer image, a header image with an optional
 * link, and a home gallery. onPause and onResume start and stop the app's transition timer, and
 * onResume replays row animations and may refresh the config.
 */
package com.rallalia.mobappcreator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.GridMenu.ImageAdapter;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.haarman.listviewanimations.ArrayAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ListMenu extends ListActivity
{
	/**
	 * Kept separate from onCreate so the adapter type can be swapped, for example by overriding
	 * this method; the list holds pairs of section name and icon name.
	 */
	protected ArrayAdapter<String[]> createListAdapter(ArrayList<String[]> mapListArray)
	{
		return new MyListAdapter(this,mapListArray);
	}			
	/**
	 * Row adapter that reads all style values from the config once, in its constructor, so getView
	 * only applies cached values plus a few per-row config checks.
	 */
	private static class MyListAdapter extends com.haarman.listviewanimations.ArrayAdapter<String[]>
	{        
		private Context mContext;
		private MainConfig appState;
		/**
		 * Alpha on a 0 to 255 scale; it becomes the leading two hex digits of the row colour
		 * strings.
		 */
		private int opacity;
		private String oddBackColor;
		private String evenBackColor;
		private int fontSize;
		private int rowWidth;
		private int rowHeight;
		private String fontFace;
		private int borderOpacity;
		private String borderColor;
		private Typeface tf;
		private String fontColor;
		
		/**
		 * Converts config strings into ready-to-use values; a malformed number in the config makes
		 * parseFloat or parseInt throw here, before any row is drawn.
		 */
		public MyListAdapter(Context context, ArrayList<String[]> items)
		{
			super(items);
			mContext=context;
			appState=(MainConfig)mContext.getApplicationContext();
			// A config opacity of "0.5" gives (int)127.5 = 127; "1" gives 255.
			opacity=(int)(Float.valueOf(appState.getWs().getConfig().getMenuRowOpacity())*255.0f);
			// OR-ing with 0x100 forces a three-digit hex string, and substring(1) drops the
			// leading 1 so single-digit alphas keep their zero: 127 becomes "17f" then "7f", 5
			// becomes "105" then "05". The result has the form "#AARRGGBB", which Color.parseColor
			// accepts.
			oddBackColor="#"+Integer.toHexString(opacity | 0x100).substring(1)+appState.getWs().getConfig().getMenuRowOddColor();
			evenBackColor="#"+Integer.toHexString(opacity | 0x100).substring(1)+appState.getWs().getConfig().getMenuRowEvenColor();
			// Truncates rather than rounds, so "14.7" becomes 14.
			fontSize=(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize());
			// The extra argument 1 is passed to the same helper as for height and the menu size in
			// onCreate, so rows and list are scaled the same way.
			rowWidth=Utils.getRelativeWidth(appState,Integer.parseInt(appState.getWs().getConfig().getMenuRowWidth()), 1);
			rowHeight=Utils.getRelativeHeight(appState,Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1);
			fontFace=appState.getWs().getConfig().getMenuFont();
			borderOpacity=(int)(Float.valueOf(appState.getWs().getConfig().getMenuRowBorderOpacity())*255.0f);
			borderColor="#"+Integer.toHexString(borderOpacity | 0x100).substring(1)+appState.getWs().getConfig().getMenuRowBorderColor();
			//Check if font exists
			try
			{
				// Only a file named exactly "<font>.ttf" in the fonts asset folder counts, so the
				// check is case and extension sensitive.
				if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace+".ttf"))
				{
					fontFace="Verdana";
				}
			}
			catch (IOException e)
			{
				// On a listing failure the configured name is kept unchecked, and createFromAsset
				// below then relies on the file being there.
				e.printStackTrace();
			}
			tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/"+fontFace+".ttf");
			fontColor="#"+appState.getWs().getConfig().getMenuFontColor();
		}

		@Override
		public long getItemId(int position)
		{
			// String[] does not override hashCode, so this id depends on the array instance, not
			// on its contents; two rows with equal text still get different ids.
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			 
			// Recycled rows are reused as they are, so every property that can differ between rows
			// must be set again below, not only on inflation.
			View rowView = convertView;
			if (rowView == null)
			{
				rowView = LayoutInflater.from(mContext).inflate(R.layout.list_menu_row, parent, false);
			}	        	
			TextView tv=(TextView)rowView.findViewById(R.id.label);
			ImageView imageView=(ImageView)rowView.findViewById(R.id.logo);
			// Positions start at zero, so the first, third and fifth rows (0, 2, 4) take
			// oddBackColor.
			if (position%2==0)
			{
				rowView.setBackgroundColor(Color.parseColor(oddBackColor));
			}
			else
			{
				rowView.setBackgroundColor(Color.parseColor(evenBackColor));
			}

			//Set Border
			LinearLayout border=(LinearLayout)rowView.findViewById(R.id.border);
			// Assumes the border view's background in the row layout is a GradientDrawable; the
			// cast fails otherwise. The stroke is one pixel wide.
			GradientDrawable bgShape = (GradientDrawable)border.getBackground();
			bgShape.setStroke(1, Color.parseColor(borderColor));

			RelativeLayout rowContainer=(RelativeLayout)rowView.findViewById(R.id.row_container);
			// Width and height are the scaled row size from the constructor, so every row has the
			// same fixed size whatever the label length.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(rowWidth,rowHeight);
			rowContainer.setLayoutParams(parms);		
			tv.setText(getItem(position)[0]);
			// Without a unit argument, setTextSize treats the value as scaled pixels.
			tv.setTextSize(fontSize);
			tv.setTypeface(tf);
			tv.setTextColor(Color.parseColor(fontColor));
			//Set label visible by config
			if (appState.getWs().getConfig().getShowMenuLabel().equals("0"))
				tv.setVisibility(View.GONE);
			//Setting menu labels position
			if (appState.getWs().getConfig().getMenuLabelsAlign().equals("0"))
				tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			else
			if (appState.getWs().getConfig().getMenuLabelsAlign().equals("1"))
				tv.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL);		
			else
				tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);	
			
			// The icon name is item[1]; when icons are off the view is hidden, so the label can
			// take its space.
			if (appState.getWs().getConfig().getShowMenuIcon().equals("1"))
				imageView.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState ,Utils.makeImageURL(appState, getItem(position)[1], 0, position)));
			else
				imageView.setVisibility(View.GONE);
			// Once hidden, a label or icon is never made visible again here; this depends on the
			// config flags not changing while the adapter is in use.
			return rowView;
		}			
	}
	/**
	 * Waiting message of the first section; onCreate reads index 0 without checking, so it needs
	 * at least one section.
	 */
	String progress_text;
	MainConfig appState;
	private SwingLeftInAnimationAdapter swingLeftInAnimationAdapter;
	private AlphaInAnimationAdapter fadeInAnimationAdapter;
	private SwingRightInAnimationAdapter swingRightInAnimationAdapter;
	private HorizontalScrollView footer;
	private Drawable footerDraw;
	private int footerImageWidth;
	private ArrayList<String> images;
	public ImageView headerImage;
	
	private InfiniteViewPager mImagePager;
	private InfinitePagerAdapter mImageAdapter;
	private ViewFlipper mSlide;
	private boolean isPager;
	/**
	 * Index of the page the flipper should show, set by the pager's selection callback.
	 */
	private int actualPage;
	private Drawable menuBackgroundDraw;
	/**
	 * Animation resources chosen from the gallery transition type and restored on the flipper each
	 * time they are briefly cleared.
	 */
	private int inAnimation;
	private int outAnimation;	

	@Override	
    protected void onCreate(Bundle savedInstanceState) 
    {    	
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can't be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appState=((MainConfig)getApplicationContext());		
		progress_text=appState.getWs().getSections().get(0).getWaitingMessage();
        menuBackgroundDraw=Utils.loadBackgroundFromFile(getApplicationContext(), appState,-1);		
		
		getWindow().setBackgroundDrawable(menuBackgroundDraw);
        ArrayList<String[]> mapListArray=new ArrayList<String[]>();
        // The list is built in section order, so a row's position equals its section index; the
        // click handler below depends on this.
        for (int i=0;i<appState.getWs().getSections().size();i++)
        {
        	String[] item=new String[2];        
        	item[0]=appState.getWs().getSections().get(i).getName();
        	item[1]=appState.getWs().getSections().get(i).getIcon();
        	mapListArray.add(item);
        }
		setContentView(R.layout.list_menu_view);
		//Get Menu Position
		int relativeYPos = Utils.getRelativeYPosition(appState,appState.getWs().getConfig().getMenuPositionY());
		LinearLayout menuSpace=(LinearLayout)findViewById(R.id.menu_space);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		parms.setMargins(Utils.getRelativeXPosition(appState,appState.getWs().getConfig().getMenuPositionX()),relativeYPos, 0, 0);
		menuSpace.setLayoutParams(parms);
		//Remove divider
		this.getListView().setDivider(null);
		final BaseAdapter mAdapter = createListAdapter(mapListArray);
		// "1" swings rows in from the left, "2" fades them in, "3" swings them in from the right;
		// any other value uses the plain adapter. Only the chosen wrapper field is set, and
		// onResume reads the matching field for the same value.
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("1"))
		{
			swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter,300, 700);
			swingLeftInAnimationAdapter.setAbsListView(getListView());
		    getListView().setAdapter(swingLeftInAnimationAdapter);
		}
		else
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("2"))
		{
			fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
			fadeInAnimationAdapter.setAbsListView(getListView());
		    getListView().setAdapter(fadeInAnimationAdapter);
		}
		else
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("3"))
		{
			swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter,300, 700);
			swingRightInAnimationAdapter.setAbsListView(getListView());
		    getListView().setAdapter(swingRightInAnimationAdapter);
		}
		else
			getListView().setAdapter(mAdapter);
		getListView().setScrollingCacheEnabled(false);
        // The wrapper adapters keep the same positions as the inner adapter, so position still
        // maps to a section index.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick( AdapterView<?> parent, final View v, int position, long id )
        	{
        		Bundle bundle = new Bundle();        		
        		bundle.putInt("section_pos", position);        		
                Intent i = new Intent(v.getContext(), ModuleLauncher.class);
                i.putExtras(bundle);
                startActivity(i);       	
        	}
        });	
        int validDisplaySpace=appState.getDisplayHeight()-relativeYPos;
        ViewGroup.LayoutParams params = this.getListView().getLayoutParams();
        // Two design units are added per row on top of the row size, for the border.
        int menuWidth=Utils.getRelativeWidth(appState,Integer.parseInt(appState.getWs().getConfig().getMenuRowWidth())+2, 1);
        // For example, a row height of 50 and 4 sections give (50+2)*4 = 208 design units before
        // scaling.
        int menuHeight=Utils.getRelativeHeight(appState,(Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight())+2)*mapListArray.size(), 1);
        // If the scaled list fits below its top margin it keeps its full height; otherwise it is
        // cut to the space left minus a scaled 25, and the rest scrolls.
        if (menuHeight<validDisplaySpace)
        	params.height=menuHeight;
        else
        	params.height=validDisplaySpace-Utils.getRelativeHeight(appState,25, 1);
        params.width=menuWidth;
        this.getListView().setLayoutParams(params);
        this.getListView().requestLayout();        
		//Footer Image
		this.getListView().setVerticalScrollBarEnabled(false);
		this.getListView().setHorizontalScrollBarEnabled(false);
		footer = (HorizontalScrollView) findViewById(R.id.footer_canvas);
        ImageView footerImage=(ImageView)findViewById(R.id.footer_img);
        // A null or empty footer name leaves the footer view as laid out, with no image and no
        // touch blocking.
        if (appState.getWs().getConfig().getMenuFooterImage()!=null && !appState.getWs().getConfig().getMenuFooterImage().equals(""))        		
        {    		
    		footerDraw=Utils.loadDrawableFromFile(getApplicationContext(), appState,Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuFooterImage(), 1, -1,5000));
    		// Assumes the loaded drawable is a BitmapDrawable; the cast below fails for other
    		// kinds.
    		footerImageWidth=Utils.getRelativeWidth(appState,footerDraw.getIntrinsicWidth());
    		Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();
    		bitmap=Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState,footerDraw.getIntrinsicHeight()), true);
        	// When the scaled image is taller than the screen, only its bottom part is kept: a
        	// 1200-pixel-high scaled bitmap on an 800-pixel display is cropped from y = 400 to the
        	// end.
        	if (Utils.getRelativeHeight(appState,footerDraw.getIntrinsicHeight())>appState.getDisplayHeight())
        	{
        		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,0,bitmap.getHeight()-appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());	   
        		footerImage.setImageBitmap(croppedBitmap);	        
        	}
        	else
        		footerImage.setImageBitmap(bitmap);
    		// Consumes every touch so the horizontal scroll view can't be scrolled by the user.
    		footer.setOnTouchListener(new OnTouch());
        }
		//Header Image
        if (appState.getWs().getConfig().getMenuHeaderImage()!=null && !appState.getWs().getConfig().getMenuHeaderImage().equals(""))        		
        {
			// The image is first loaded into an off-screen view just to learn its real width; the
			// visible header is then loaded from a URL built for the scaled width.
			ImageView tempImage = new ImageView(this);
			
			headerImage=(ImageView)findViewById(R.id.menu_header_img);
			UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1,5000), R.drawable.pixel, new UrlImageViewCallback()
	 		{
	 			@Override
	 		    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
	 			{
	 		    	if (loadedBitmap!=null)
	 		    	{
		    			int finalWidth=loadedBitmap.getWidth();
		    			// Only an image exactly 640 pixels wide that would be scaled up goes
		    			// through a second callback that rescales it by hand; every other width is
		    			// loaded straight into the header.
		    			if (finalWidth==640 && Utils.getRelativeWidth(appState,finalWidth)>finalWidth)
		    			{
		    				UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1,Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel, new UrlImageViewCallback()
		    		 		{
		    		 			@Override
		    		 		    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
		    		 			{
		    		 		    	if (loadedBitmap!=null)
		    		 		    	{		    		    			
		    		    			final int finalHeight=loadedBitmap.getHeight();
		    		    			final int finalWidth=loadedBitmap.getWidth();
		    		    			
		    						// Height is scaled by the same factor as width, keeping the
		    						// aspect ratio: if 640 maps to 960, the factor is 1.5 and a
		    						// height of 200 becomes 300.
		    						float scaleFactor=(float)Utils.getRelativeWidth(appState,finalWidth)/(float)finalWidth;
		    						int newHeight=(int)(finalHeight * scaleFactor);
		    		    			Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);		    		    			
		    		    			headerImage.setImageBitmap(bitmap);
		    		 		    	}
		    		 			}
		    		 		});		    				
		    			}	
		    			else
		    				UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1,Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);	    			
	        			// Position is applied only after the first image has loaded; until then
	        			// the header keeps its layout position, and a failed load leaves it there.
	        			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        			parms.setMargins(Utils.getRelativeXPosition(appState,appState.getWs().getConfig().getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState,appState.getWs().getConfig().getMenuHeaderImagePositionY()), 0, 0);
	        			headerImage.setLayoutParams(parms);
	 		    	} 	 				
	 		    }
	 		});			
			// The click listener is set straight away, not in the image callback, so the header is
			// clickable even before its image arrives.
			if (appState.getWs().getConfig().getMenuHeaderLink()!=null && !appState.getWs().getConfig().getMenuHeaderLink().equals(""))        		
    		{
			    headerImage.setOnClickListener(new View.OnClickListener()
			    {
			        public void onClick(View v) 
			        {
			        	// Reads the link again at click time, so a refreshed config changes the
			        	// target.
			        	if (appState.getWs().getConfig().getMenuHeaderLink().startsWith("youtube:"))
						{
			        		String[] separated = appState.getWs().getConfig().getMenuHeaderLink().split(":");
			        		String url = "ytv://"+separated[1];
			        		Intent lVideoIntent = new Intent(null, Uri.parse(url), ListMenu.this, OpenYouTubePlayerActivity.class);
			        		startActivity(lVideoIntent);							
						}
						else
						{			        	
				        	Intent i = new Intent(ListMenu.this,WebBrowserView.class);
				            Bundle bundle = new Bundle();
			         		bundle.putString("html_url", appState.getWs().getConfig().getMenuHeaderLink());
			         		i.putExtras(bundle);
			         		startActivity(i);
						}
			        }			    	
			    });
    		}
        }
        //Home Gallery
        if (appState.getWs().getConfig().getHomeGallery()!=null)
        	if (((appState.getWs().getConfig().getHomeGallery().getImages()!=null && appState.getWs().getConfig().getHomeGallery().getImages().size()>0) 
        			|| (appState.getIsBigScreen() && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5()!=null && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5().size()>0)))
        	{
        		isPager=false;
        		actualPage=0;
        		mImagePager=(InfiniteViewPager)findViewById(R.id.infinite_viewpager);
        		mSlide=(ViewFlipper)findViewById(R.id.slide);
        		if (appState.getWs().getConfig().getHomeGallery().getImages()!=null && appState.getWs().getConfig().getHomeGallery().getImages().size()>0  ) 
        			images=appState.getWs().getConfig().getHomeGallery().getImages();
	        	if (appState.getIsBigScreen() && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5()!=null && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5().size()>0  ) 
	        		images=appState.getWs().getConfig().getHomeGallery().getImagesiPhone5();
	        	mSlide.setVisibility(View.GONE);
        		// The pager is always filled; for the non-slideshow style it is the only gallery
        		// view shown.
        		mImageAdapter=new ImageAdapter(0,images, getApplicationContext());
        		mImagePager.setAdapter(mImageAdapter);	
        		// With interaction turned off the pager swallows every touch, and in slideshow
        		// mode the flipper gets no touch listener either.
        		if (appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1"))
        			mImagePager.setOnTouchListener(new OnTouch());
        		// In slideshow mode the flipper is shown and auto-flips, and the hidden pager
        		// takes over only while the user swipes; the flag isPager records which one is
        		// active.
        		if (appState.getWs().getConfig().getHomeGallery().getStyle().equals("slideshow"))
        		{
        			mSlide.setVisibility(View.VISIBLE);
        			mImagePager.setVisibility(View.GONE);
            		mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener()
            		{

						@Override
						public void onPageScrolled(Object indicator,
								float positionOffset,
								int positionOffsetPixels)
						{
						}

						@Override
						public void onPageSelected(Object indicator)
						{
							// The indicator is taken as the page index. Animations are cleared for
							// the jump so the flipper switches at once to match the pager, and are
							// then restored for later auto-flips.
							actualPage=(Integer)indicator;							
								mSlide.setOutAnimation(null);
								mSlide.setInAnimation(null);
								mSlide.setDisplayedChild(actualPage);
				        		mSlide.setInAnimation(ListMenu.this,inAnimation);
				        		mSlide.setOutAnimation(ListMenu.this,outAnimation);
						}

						@Override
						public void onPageScrollStateChanged(int state)
						{
							// Once the pager is idle, the view hands control back to the
							// flipper and resumes auto-flip.
							if (state==ViewPager.SCROLL_STATE_IDLE)
							{
								mSlide.setVisibility(View.VISIBLE);
								mSlide.setOutAnimation(null);
								mSlide.setInAnimation(null);
								// A single image never starts flipping, both here and in the touch
								// handler, so nothing animates when there is nothing to switch to.
								if (images.size()>1)
									mSlide.startFlipping();
								mSlide.setInAnimation(ListMenu.this,inAnimation);
								mSlide.setOutAnimation(ListMenu.this,outAnimation);
								mImagePager.setVisibility(View.GONE);
								isPager=false;
							}	
						}
            		});	            		
            		if (!appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1"))
            			mSlide.setOnTouchListener(new View.OnTouchListener()
            			{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								// Switch from the slideshow to the pager on first touch
								if (!isPager)
								{
									isPager=true;
									if (images.size()>1)
										mSlide.stopFlipping();
									// The pager starts at the image the flipper showed, so the
									// swap looks smooth.
									mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());
									mImagePager.setVisibility(View.VISIBLE);
									mSlide.setVisibility(View.INVISIBLE);
								}
								// Each touch, the first included, is passed on to the pager, so
								// the swipe that caused the switch is not lost.
								mImagePager.dispatchTouchEvent(event);
								return true;
							}
            			});
        		
	        		// Adds flipper children in list order, so child index equals image index,
	        		// which the page sync above relies on.
	        		for (String imgName:images)
	        		{
	        			// The URL asks the image service for a version sized to the display width.
	        			String imgURL=appState.getWs().getConfig().getImageRender()+"w"+appState.getDisplayWidth()+"/"+appState.getWs().getConfig().getUserID()+"/"+appState.getWs().getConfig().getAppID()+imgName;
	        			ImageView iv=new ImageView(this);
	        			mSlide.addView(iv);
	        			UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel, new UrlImageViewCallback()
	        			{
	        				@Override
	        		        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
	        				{
	    						// "fit_xy" stretches, "center_crop" fills and crops, and any other
	    						// value centres without scaling.
	    						if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("fit_xy"))
	    							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    						else
	    							if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("center_crop"))
	    								imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    							else
	    								imageView.setScaleType(ImageView.ScaleType.CENTER);
	    					}
	    				});
	        		}
        		
	        		// Fade is the default, used for any transition type not matched below.
	        		inAnimation=R.anim.fadein;
	        		outAnimation=R.anim.fadeout;
	        		String transitionType = appState.getWs().getConfig().getHomeGallery().getTransitionType();
	        		if (transitionType.equals("moveInFromTop"))
	        		{
	        			inAnimation=R.anim.push_down_in;
	        			outAnimation=R.anim.push_down_out;
	        		}
	        		else
	        		if (transitionType.equals("moveInFromBottom"))
	        		{
	        			inAnimation=R.anim.push_up_in;
	        			outAnimation=R.anim.push_up_out;
	        		}
	        		else
	        		if (transitionType.equals("moveInFromRight"))
	        		{
	        			inAnimation=R.anim.push_left_in;
	        			outAnimation=R.anim.push_left_out;
	        		}
	        		else
	        		if (transitionType.equals("moveInFromLeft"))
	        		{
	        			inAnimation=R.anim.push_right_in;
	        			outAnimation=R.anim.push_right_out;
	        		}
	        		
	        		mSlide.setInAnimation(this,inAnimation);
	        		mSlide.setOutAnimation(this,outAnimation);
	            	// The config gives seconds: "3" gives a 3000 ms interval.
	            	mSlide.setFlipInterval(Integer.parseInt(appState.getWs().getConfig().getHomeGallery().getTransitionTime())*1000);
					if (images.size()>1)
						mSlide.startFlipping();
        		}
        		

        	}
    }
    
    /**
     * Returns true for every event, so the view it is set on swallows all touches and never reacts
     * to the user.
     */
    private class OnTouch implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    }    
	
	@Override
	protected void onResume()
	{
	    super.onResume();
		// Resets the same wrapper that onCreate installed for this value, so the row entry
		// animation plays again each time the menu comes back into view.
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("1"))
		{
			swingLeftInAnimationAdapter.reset();
			swingLeftInAnimationAdapter.notifyDataSetChanged(true);
		}
		else
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("2"))
		{
			fadeInAnimationAdapter.reset();
			fadeInAnimationAdapter.notifyDataSetChanged(true);
		}
		else
		if (appState.getWs().getConfig().getMenuRowAnimated().equals("3"))
		{
			swingRightInAnimationAdapter.reset();
			swingRightInAnimationAdapter.notifyDataSetChanged(true);
		}
	    // wasInBackground is only read here, not set in this class; when true, the config is
	    // fetched again in the background.
	    if (appState.wasInBackground)
		{
			//UPDATE!
			new AsyncConfRetrieve(ListMenu.this).execute();
	    }
	    // Stopped on resume and started again in onPause, so the timer only runs while this screen
	    // is not in the foreground.
	    appState.stopActivityTransitionTimer();
	}
	
	@Override
    public void onPause() 
    {
	    super.onPause();
        // Started after the superclass call, so the timer runs until another screen's resume or
        // this one's resume stops it.
        appState.startActivityTransitionTimer();
    }    
}

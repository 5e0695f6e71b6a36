/*
 * Builds the home grid menu from the configuration held by MainConfig. Section name and icon pairs
 * are split into pages; the button count per page and the row count come from the menu type, and
 * MenuFragmentAdapter serves the pages to a ViewPager with a circle indicator. Optional extras are
 * a footer image that scrolls with the pager, a header image that can open a YouTube or web link,
 * and a home gallery. The gallery is either a swipeable infinite pager or an auto-flipping
 * slideshow that hands touches to that pager. onResume and onPause drive appState's transition
 * timer and reload the config after a return from the background.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class GridMenuActivity extends FragmentActivity {
  private MenuFragmentAdapter mAdapter;
  private MainConfig appState;
  private ViewPager mPager;
  private Drawable menuBackgroundDraw;
  private HorizontalScrollView footer;
  private Drawable footerDraw;
  /**
   * Page count for the menu pager; it also sets the parallax footer's scroll ratio.
   */
  private int mCount;
  private ArrayList<String[]> titles;
  private int items_per_page;
  private int footerImageWidth;
  public ImageView headerImage;
  private ViewFlipper mSlide;
  private InfiniteViewPager mImagePager;
  private InfinitePagerAdapter mImageAdapter;
  /**
   * Index of the gallery page last selected in the infinite pager, mirrored onto the slideshow.
   */
  private int actualPage;
  /**
   * True while the swipeable pager is shown over the slideshow; set on the first touch and cleared
   * when scrolling goes idle.
   */
  private boolean isPager;
  /**
   * Animation resource ids chosen from the transition type; reapplied to the slideshow after each
   * jump made without animation.
   */
  private int inAnimation;
  private int outAnimation;
  private ArrayList<String> images;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Get state variables
    appState = ((MainConfig)getApplicationContext());

    // Lets load in a background if applicable
    menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, -1);
    getWindow().setBackgroundDrawable( menuBackgroundDraw );

    setContentView(R.layout.gridmenu);

    // Array of titles
    titles = new ArrayList<String[]>();
    // Each section becomes a {name, icon} pair, kept in section order for the grid pages.
    for (int i = 0; i < appState.getWs().getSections().size(); i++) {
      String lArray[] = { appState.getWs().getSections().get(i).getName(), appState.getWs().getSections().get(i).getIcon() };
      titles.add(lArray);
    }
    
    String menuType = appState.getWs().getConfig().getMenuType();
    
    // Breakout menu type
    items_per_page = 3; // default
    // Unknown menu types keep 3 buttons per page. Types "8" and "12" get 2 and 4 buttons but are
    // absent from the row rules below, so they keep 1 row.
    if (menuType.equals("2")) {
      // 6 buttons
      items_per_page = 6;
    }
    else if (menuType.equals("3")) {
      // 9 buttons
      items_per_page = 9;
    }
    else if (menuType.equals("5")) {
      // 12 buttons
      items_per_page = 12;
    }
    else if (menuType.equals("8")) {
      // 2 buttons
      items_per_page = 2;
    }
    else if (menuType.equals("9")) {
      // 4 buttons
      items_per_page = 4;
    }
    else if (menuType.equals("10")) {
      // 6 buttons
      items_per_page = 6;
    }
    else if (menuType.equals("11")) { 
      // 8 buttons
      items_per_page = 8;      
    }
    else if (menuType.equals("12")) { 
      // 4 buttons
      items_per_page = 4;      
    }
    else if (menuType.equals("13")) { 
      // 8 buttons
      items_per_page = 8;      
    }
    else if (menuType.equals("14")) { 
      // 12 buttons
      items_per_page = 12;      
    }
    else if (menuType.equals("15")) { 
      // 16 buttons
      items_per_page = 16;      
    }
    // Number of grid rows, used for the pager height
    int menuRows = 1; // Default
    
    // Used only for the pager height; unknown menu types keep 1.
    if (menuType.equals("2") || menuType.equals("9") || menuType.equals("13")) { menuRows = 2; }
    else if (menuType.equals("3") || menuType.equals("10") || menuType.equals("14")) { menuRows = 3; }
    else if (menuType.equals("5") || menuType.equals("11") || menuType.equals("15")) { menuRows = 4; }
    // Calculate number of pages necessary for grid view
    mCount = titles.size() / items_per_page;
    // Ceiling division: for example, 7 sections at 6 per page give 7/6 = 1 with remainder 1, so 2
    // pages.
    int rem = titles.size() % items_per_page;
    if (rem > 0) {
      mCount++;
    }
    // With no sections the division gives 0, so one empty page is still created.
    if (mCount == 0) {
      mCount = 1; // always have at least one page
    }
    mAdapter = new MenuFragmentAdapter(getSupportFragmentManager(), titles, items_per_page, mCount);

    // Setup pager adapter
    LinearLayout lPager = (LinearLayout)findViewById(R.id.gridpager_container);

    // The pager height is 20 base units plus 105 per grid row, scaled to the screen; for example,
    // 3 rows give 20 + 315 = 335 before scaling.
    float grid_height = Utils.getRelativeHeight(appState, 20 + (105*menuRows), 1);
    lPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)grid_height));

    mPager = (ViewPager)findViewById(R.id.gridpager);
    CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
    footer = (HorizontalScrollView)findViewById(R.id.footer_canvas);
    ImageView footerImage = (ImageView)findViewById(R.id.footer_img);

    mPager.setAdapter(mAdapter);

    // The indicator is bound only when there is more than one page to show.
    if (mCount > 1) {
      indicator.setViewPager(mPager);
      indicator.setSnap(true);
    }

    // Lets set up footer if we have one
    if (appState.getWs().getConfig().getMenuFooterImage() != null && !appState.getWs().getConfig().getMenuFooterImage().equals("")) {
      // Load menu footer from cache
      footerDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuFooterImage(), 1, -1, 5000));
      footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());

      // The footer drawable is used as a bitmap so it can be rescaled to its screen-relative width
      // and height.
      Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();
      bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
      // When the scaled footer is taller than the display, only its bottom display-height rows are
      // kept. For example, with a scaled height of 1000 and a display height of 800, rows 200 to
      // 999 are shown.
      if (Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {
        // Lets crop some off the bottom if need
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());
        footerImage.setImageBitmap(croppedBitmap);
      }
      else {
        footerImage.setImageBitmap(bitmap);
      }
      // This listener consumes every touch, so the footer cannot be dragged by hand and moves only
      // with the pager.
      footer.setOnTouchListener(new OnTouch());
      indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          // An empty footer type leaves the footer still while the pages move.
          if (!appState.getWs().getConfig().getMenuFooterType().equals("")) {
            if (appState.getWs().getConfig().getMenuFooterType().equals("scroll")) {
              // The footer moves pixel for pixel with the pager, treating each page as one display
              // width. For example, on a 480-wide display halfway past page 2, the footer scrolls
              // to 960 + 240 = 1200.
              footer.scrollTo((appState.getDisplayWidth() * position) + positionOffsetPixels, 0);
            }
            else if (appState.getWs().getConfig().getMenuFooterType().equals("parallax")) {
              // Calculate scroll ratio for footer
              float factor = (float)(footerImageWidth - appState.getDisplayWidth()) / (float)(appState.getDisplayWidth() * (mCount - 1));
              int newPos = (int)(((appState.getDisplayWidth() * position) + positionOffsetPixels) * factor);
              footer.scrollTo(newPos, 0);
            }
          }
        }
        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      });
    }
    
    // Setup header image if applicable
    if (appState.getWs().getConfig().getMenuHeaderImage() != null && !appState.getWs().getConfig().getMenuHeaderImage().equals("")) {
      headerImage = (ImageView)findViewById(R.id.menu_header_img);

      // This off-screen view only fetches the header once to learn its width; the visible
      // headerImage is loaded in the callback at a width derived from that.
      ImageView tempImage = new ImageView(this);
      
      UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
        @Override
        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
          if (loadedBitmap != null) {
            int finalWidth = loadedBitmap.getWidth();
        
            // A 640-pixel-wide header is fetched again at its screen-relative width when that is
            // wider. The new bitmap is then scaled again by relative width over its own width,
            // which keeps the aspect ratio.
            if (finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
              // Resize retina if needed
              UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                  if (loadedBitmap != null) {
                    int finalHeight = loadedBitmap.getHeight();
                    int finalWidth = loadedBitmap.getWidth();
                    // For example, if a 640-wide, 200-high bitmap maps to a relative width of 960,
                    // the factor is 1.5 and the new height is 300.
                    float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
                    int newHeight = (int)(scaleFactor * finalHeight);

                    Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
                    headerImage.setImageBitmap(bitmap);
                  }
                }
              });
            }
            else {
              // Load normal sized header image
              UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);
            }
          
            // The configured X and Y position becomes screen-relative top and left margins,
            // applied only once the first fetch returns a bitmap.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parms.setMargins(Utils.getRelativeXPosition(appState, appState.getWs().getConfig().getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState, appState.getWs().getConfig().getMenuHeaderImagePositionY()), 0, 0);
            headerImage.setLayoutParams(parms);
          }
        }
      });
    
      // Handle link if applicable
      if (appState.getWs().getConfig().getMenuHeaderLink() != null && !appState.getWs().getConfig().getMenuHeaderLink().equals("")) {
        // headerImage was assigned earlier in this same branch, so it is non-null here.
        headerImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (appState.getWs().getConfig().getMenuHeaderLink().startsWith("youtube:")) {
              // Handle youtube video
              String[] separated = appState.getWs().getConfig().getMenuHeaderLink().split(":");
              String url = "ytv://" + separated[1];
          
              Intent lVideoIntent = new Intent(null, Uri.parse(url),GridMenuActivity.this, OpenYouTubePlayerActivity.class);
              startActivity(lVideoIntent);
            }
            else {
              // Handle link
              Intent i = new Intent(GridMenuActivity.this, WebBrowserView.class);
              Bundle bundle = new Bundle();
              bundle.putString ("html_url", appState.getWs().getConfig().getMenuHeaderLink());
              i.putExtras (bundle);
              startActivity(i);
            }
          }
        });
      }
    }
    
    // Setup home gallery if it exists
    if (appState.getWs().getConfig().getHomeGallery() != null && 
        ((appState.getWs().getConfig().getHomeGallery().getImages() != null && appState.getWs().getConfig().getHomeGallery().getImages().size() > 0) ||
        (appState.getIsBigScreen() && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5() != null && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5().size() > 0))) {
      // The gallery appears when the standard image list is non-empty or, on big screens, when the
      // alternate list is non-empty. It starts in slideshow mode at page 0.
      isPager = false;
      actualPage = 0;
      mImagePager = (InfiniteViewPager) findViewById(R.id.infinite_viewpager);
      mSlide = (ViewFlipper) findViewById(R.id.slide);
      if (appState.getWs().getConfig().getHomeGallery().getImages() != null && appState.getWs().getConfig().getHomeGallery().getImages().size() > 0) {
        images = appState.getWs().getConfig().getHomeGallery().getImages();
      }
      // Assigned second, so on big screens the alternate list wins when both lists are present.
      if (appState.getIsBigScreen() && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5() != null && appState.getWs().getConfig().getHomeGallery().getImagesiPhone5().size() > 0) {
        images = appState.getWs().getConfig().getHomeGallery().getImagesiPhone5();
      }
      
      // Pager style is the default; the slideshow is hidden unless the style is "slideshow".
      mSlide.setVisibility(View.GONE);
      mImageAdapter = new ImageAdapter(0, images, getApplicationContext());
      mImagePager.setAdapter(mImageAdapter);
      // A value of "1" disables interaction by giving the pager a listener that consumes every
      // touch.
      if (appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1")) {
        mImagePager.setOnTouchListener(new OnTouch());
      }
      // In slideshow mode the flipper is what the user sees, and the pager is shown only during a
      // swipe.
      if (appState.getWs().getConfig().getHomeGallery().getStyle().equals("slideshow")) {
        mSlide.setVisibility(View.VISIBLE);
        mImagePager.setVisibility(View.GONE);
        mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {
          @Override
          public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels) {
          }

          @Override
          public void onPageSelected(Object indicator) {
            // The indicator is the page index. The flipper jumps there with its animations
            // cleared, then they are restored so that automatic flips still animate. inAnimation
            // and outAnimation are assigned further down in onCreate, before any page event can
            // arrive.
            actualPage = (Integer) indicator;

            mSlide.setOutAnimation(null);
            mSlide.setInAnimation(null);

            mSlide.setDisplayedChild(actualPage);
            mSlide.setInAnimation(GridMenuActivity.this, inAnimation);
            mSlide.setOutAnimation(GridMenuActivity.this, outAnimation);
          }

          @Override
          public void onPageScrollStateChanged(int state) {
            // Once a swipe ends, the gallery hands back to the auto flipping
            // slideshow.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
              // The slideshow resumes at the child chosen by the swipe, with animations cleared
              // around startFlipping and then restored.
              mSlide.setVisibility(View.VISIBLE);

              mSlide.setOutAnimation(null);
              mSlide.setInAnimation(null);

              if (images.size() > 1) {
                mSlide.startFlipping();
              }
              mSlide.setInAnimation(GridMenuActivity.this, inAnimation);
              mSlide.setOutAnimation(GridMenuActivity.this, outAnimation);

              mImagePager.setVisibility(View.GONE);

              isPager = false;
            }
          }
        });
        if (!appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1")) {
          // On the first touch of an interaction, flipping stops, the pager is moved to the
          // flipper's current child and shown, and the flipper becomes invisible. Every touch
          // event is then forwarded to the pager, and returning true keeps the gesture coming
          // here.
          mSlide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              // Pass touch to pager
              if (!isPager) {
                isPager = true;
                if (images.size() > 1) {
                  mSlide.stopFlipping();
                }
                mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());

                mImagePager.setVisibility(View.VISIBLE);
                mSlide.setVisibility(View.INVISIBLE);
              }
              mImagePager.dispatchTouchEvent(event);

              return true;
            }
          });
        }
        
        for (String imgName : images) {
          // The URL is imageRender + "w" + displayWidth + "/" + userID + "/" + appID, with imgName
          // appended directly and no separator added.
          String imgURL = appState.getWs().getConfig().getImageRender() + "w" + appState.getDisplayWidth() + "/" + appState.getWs().getConfig().getUserID() + "/" + appState.getWs().getConfig().getAppID() + imgName;
          ImageView iv = new ImageView(this);
          // Children are added in list order, so child indexes match the pager indexes used by
          // setDisplayedChild and setCurrentIndicator.
          mSlide.addView(iv);

          UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
              // The scale type is chosen on load from androidImagePosition; any value other than
              // "fit_xy" or "center_crop" centres the image.
              if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("fit_xy")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
              }
              else if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition().equals("center_crop")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              }
              else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
              }
            }
          });
        }
            
        
        // Transition effect
        inAnimation = R.anim.fadein;
        outAnimation = R.anim.fadeout;
        // Unknown transition types keep the default fade animations.
        String transitionType = appState.getWs().getConfig().getHomeGallery().getTransitionType();
        if (transitionType.equals("moveInFromTop")) {
          inAnimation = R.anim.push_down_in;
          outAnimation = R.anim.push_down_out;
        }
        else if (transitionType.equals("moveInFromBottom")) {
          inAnimation = R.anim.push_up_in;
          outAnimation = R.anim.push_up_out;
        }
        else if (transitionType.equals("moveInFromRight")) {
          inAnimation = R.anim.push_left_in;
          outAnimation = R.anim.push_left_out;
        }
        else if (transitionType.equals("moveInFromLeft")) {
          inAnimation = R.anim.push_right_in;
          outAnimation = R.anim.push_right_out;
        }
        mSlide.setInAnimation(this, inAnimation);
        mSlide.setOutAnimation(this, outAnimation);
  
        // transition speed
        mSlide.setFlipInterval(Integer.parseInt(appState.getWs().getConfig().getHomeGallery().getTransitionTime()) * 1000);
        
        // A single-image gallery never flips.
        if (images.size() > 1) {
          mSlide.startFlipping();
        }
      }
    }

  }
  
  /**
   * Consumes every touch without acting on it; used to block dragging on the footer and on a
   * gallery with interaction disabled.
   */
  private class OnTouch implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return true;
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();

    // See if we were in the background
    if (appState.wasInBackground) {
      // We were, lets re-download config file
      new AsyncConfRetrieve(this).execute();
    }
    // Called after the background check and paired with startActivityTransitionTimer in onPause.
    appState.stopActivityTransitionTimer();

  }
  
  @Override
  public void onPause() {
    super.onPause();
    appState.startActivityTransitionTimer();
  }
}

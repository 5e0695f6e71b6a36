/*
 * Shows one product from a cached list of ItemO results. onCreate styles the window and action bar
 * from the app's remote config, reads the list from ObjectCache, picks the entry at msg_pos and
 * fills the title, price, stock, cuotas, condition and image views. Two buttons open BuyWebView:
 * one with a checkout URL, the other with a description URL from the app API. The action bar
 * shares a link built from the item's MLID. The configured menu type chooses a tab layout, a side
 * navigation menu or a plain layout, and onResume and onPause drive the timer kept in MainConfig.
 */
package com.rallalia.mobappcreator.ML;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.Arrays;

public class ProductViewer extends SherlockActivity implements ISideNavigationCallback {

	/**
	 * Index of the shown product within items, taken from the launching intent.
	 */
	private int msg_pos;
	private int section_pos;
	private String cat_id;
	private ObjectCache oc;
	/**
	 * The whole cached list; only the msg_pos entry is shown, and the description button reads
	 * that entry again on click.
	 */
	private ItemO[] items;
	private String searchStr;
	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private String descColor;
	/**
	 * Row opacity scaled to 0..255, used as the alpha byte of bgDataColor.
	 */
	private int opacity;
	private String bgDataColor;
	private String descFontFace;
	private String titleFontFace;
	private String extraFontFace;
	private MainConfig appState;
	private String mlid;
	private String title;
	private String price;
	private String stock;
	private String cuotas;
	private String condition;
	
	//initialize our layout
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     oc = new ObjectCache();
	     appState = ((MainConfig)this.getApplicationContext());
	     // The extras are read without a null check, so the activity has to be started with
	     // msg_pos, section_pos, cat_id and search_str.
	     Bundle b = getIntent().getExtras();
    	 msg_pos = b.getInt("msg_pos");
    	 section_pos = b.getInt("section_pos");
    	 cat_id = b.getString("cat_id");
    	 searchStr = b.getString("search_str");
	     oddBackColor = "#"+appState.getWs().getConfig().getRowOddColor();
	     evenBackColor = "#"+appState.getWs().getConfig().getRowEvenColor();
	     titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
	     descColor = "#"+appState.getWs().getConfig().getDescriptionFontColor();
	     // The configured opacity is a fraction; for example "0.5" gives 0.5*255 = 127.5, which is
	     // truncated to 127.
	     opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity())*255);
	     descFontFace = appState.getWs().getConfig().getDescriptionFont();
	     titleFontFace = appState.getWs().getConfig().getTitleFont();
	     extraFontFace = appState.getWs().getConfig().getDateFont();
	     // OR-ing with 0x100 forces a three-digit hex string whose first digit is then dropped, so
	     // the alpha is always two digits: 127 gives "17f" then "7f", and 0 gives "100" then "00".
	     // The result is "#AARRGGBB" with the even row color.
	     bgDataColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + appState.getWs().getConfig().getRowEvenColor();
	     // If listing assets/fonts throws, the catch leaves every font name as configured,
	     // including any not yet checked.
	     try {
	    	//verify if custom font face is supported
			if (!Arrays.asList(getAssets().list("fonts")).contains(descFontFace+".ttf")){
				descFontFace = "Verdana"; //change to default font
			}
			if (!Arrays.asList(getAssets().list("fonts")).contains(titleFontFace+".ttf")){
				titleFontFace = "Verdana"; //change to default font
			}
			if (!Arrays.asList(getAssets().list("fonts")).contains(extraFontFace+".ttf")){
				extraFontFace = "Verdana"; //change to default font
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	     iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
	     backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
	     getWindow().setBackgroundDrawable(backgroundDraw);
		 getSupportActionBar().setLogo( iconDraw );
	     // The section name becomes the action bar title here; title is later overwritten with the
	     // product title, and that is the value the share intent uses.
	     title = appState.getWs().getSections().get(section_pos).getName();
	     String navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		 getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		 getSupportActionBar().setTitle(title);
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	     // Menu type "0" uses the tab layout, "4" adds the side menu to the plain layout, and any
	     // other value gets the plain layout alone, which leaves sideNavigationView null.
	     if (appState.getWs().getConfig().getMenuType().equals("0")){ //tab menu
	    	 setContentView(R.layout.product_view_tab);
				TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
				TabMenu tbm = new TabMenu(this, appState, mTabHost);
				tbm.setupViews(section_pos);
				overridePendingTransition(0, 0);
	     }else{
		     setContentView(R.layout.product_view);
		     if (appState.getWs().getConfig().getMenuType().equals("4")){ //side menu
		    	 Utils.getHomeAndUpIndicator(this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
		    	 sideNavigationView = (SideNavigationView) this.findViewById(R.id.side_navigation_view);
		    	 sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
		    	 // The configured row height is parsed as an integer before scaling with
		    	 // Utils.getRelativeHeight, so a non-numeric config value throws here.
		    	 sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),1));
		    	 sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
		    	 sideNavigationView.setMenuClickCallback(this);
		     }
	     }
	     try {
		    // The cache key joins the md5 of the search string with the section and the category,
		    // so each such combination reads its own entry.
		    items = (ItemO[])oc.readObject(getApplicationContext(), "id_" + Utils.md5(searchStr)+"_section_"+section_pos+"_cat_"+cat_id);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    // items stays null when the cache has no entry and also when reading failed, because both
	    // exceptions are only logged.
	    if(items == null){ //no data so exit
    		Toast.makeText(this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
    		finish();
    		return;
	     }
	    mlid = items[msg_pos].getMLID();
	    title = items[msg_pos].getTitle();
	    price = items[msg_pos].getPrice();
	    stock = items[msg_pos].getQuantity();
	    cuotas = items[msg_pos].getInstallments();
	    condition = items[msg_pos].getItem_condition();
	    // Only the first picture URL is kept; it is loaded into the logo view at the end of
	    // onCreate.
	    pictures = items[msg_pos].getPictures()[0];
	    RelativeLayout rlData = (RelativeLayout)findViewById(R.id.data_container);
	    rlData.setBackgroundColor(Color.parseColor(bgDataColor));
	    TextView tvTitle = (TextView)findViewById(R.id.title);
	    tvTitle.setText(title);
	    tvTitle.setTextColor(Color.WHITE);
	    tvTitle.setBackgroundColor(Color.parseColor(oddBackColor));
	    TextView tvCuotas = (TextView)findViewById(R.id.cuotas);
	    tvCuotas.setText(cuotas);
	    tvCuotas.setTextColor(Color.parseColor(titleColor));
	    TextView tvStock = (TextView)findViewById(R.id.stock);
	    tvStock.setText(stock);
	    tvStock.setTextColor(Color.parseColor(descColor));
		// The condition value picks a string resource named "<condition>_product". An unmatched
		// condition yields 0 and shows as not specified.
		int nameResourceID = getResources().getIdentifier(condition+"_product", "string", getApplicationInfo().packageName);
	    TextView tvCondition = (TextView)findViewById(R.id.condition);
	    tvCondition.setText(nameResourceID != 0 ? nameResourceID : R.string.not_specified_product);
	    tvCondition.setTextColor(Color.parseColor(descColor));
	    TextView textViewPrice = (TextView)findViewById(R.id.price);
	    textViewPrice.setText(price);
	    textViewPrice.setTextColor(Color.parseColor(titleColor));
	    Button btnBuy = (Button)findViewById(R.id.buy_button);
	    btnBuy.setBackgroundColor(Color.parseColor(oddBackColor));
	    btnBuy.setTextColor(Color.WHITE);
	    btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ProductViewer.this, BuyWebView.class);
				Bundle b = new Bundle();
		    	// The checkout page opens in BuyWebView, with the item's MLID passed alongside the
		    	// URL.
		    	b.putString("MLID", mlid);
		    	b.putString("html_url", "https://buyingflow.mercadolibre.com.ar/checkout/start?item_id="+mlid);
		    	i.putExtras(b);
				ProductViewer.this.startActivity(i);
			}
		});
	    Button btnDesc = (Button)findViewById(R.id.desc_button);
	    btnDesc.setBackgroundColor(Color.parseColor(evenBackColor));
	    btnDesc.setTextColor(Color.parseColor(descColor));
	    btnDesc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ProductViewer.this, BuyWebView.class);
				Bundle b = new Bundle();
		    	b.putInt("section_pos", section_pos);
		    	// The description URL is built at click time from the section ID, the item's own
		    	// id (not the MLID), and the app's hash, token and user id.
		    	b.putString("html_url", MainConfig.API_URL + "?m=getMLDescription&secID="+appState.getWs().getSections().get(section_pos).getSectionID()+"&id="+items[msg_pos].getId()+"&hash="+appState.getHash()+"&token="+appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid());
		    	i.putExtras(b);
				ProductViewer.this.startActivity(i);
			}
		});
	    ImageView imageView = (ImageView)findViewById(R.id.logo);
	    // UrlImageViewHelper fetches the picture URL and sets the image on the view.
	    UrlImageViewHelper.setUrlDrawable(imageView, pictures);
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(final Menu menu) {
		 //initialize sharing
		 getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);
		 // The share intent is built once, when the menu is created, from the product title and
		 // MLID set in onCreate.
		 final MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
		 final ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
		 actionProvider.setShareHistoryFileName(null);

		 actionProvider.setShareIntent(createShareIntent(title, "http://articulo.mercadolibre.com.ar/descriptions/"+mlid));
		 return true;
	 }

	 private Intent createShareIntent(String title, String html_data) {
		 final Intent intent = new Intent(Intent.ACTION_SEND);
		 intent.setType("text/html");
		 intent.putExtra(Intent.EXTRA_TITLE, title);
		 intent.putExtra(Intent.EXTRA_SUBJECT, title);	
		 // Html.fromHtml followed by toString strips any markup, so EXTRA_TEXT carries plain text.
		 intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
		 return intent;
	 }
	 
	 @Override
	 public void onSideNavigationItemClick(int itemId) {
		 // Choosing a section restarts ModuleLauncher with that section position.
		 // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing ModuleLauncher, and finish
		 // closes this viewer.
		 Intent intent = new Intent(ProductViewer.this, ModuleLauncher.class);
         intent.putExtra("section_pos", itemId);
	     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     startActivity(intent);
	     overridePendingTransition(0, 0);
	     finish();		
	 }
	   
	 //override back button click action
	 @Override
	 public void onBackPressed() {
		 // With the side menu open, back only closes it. The menu-type check keeps
		 // sideNavigationView from being used when it was never set.
		 if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
			 sideNavigationView.hideMenu();
		 }else{
			 super.onBackPressed();
		 }
	 }
	 @Override
	 public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		 // Home toggles the side menu when that menu type is active and otherwise acts like back;
		 // every item is reported as handled.
		 if (item.getItemId() == android.R.id.home) {
			 if (appState.getWs().getConfig().getMenuType().equals("4")){
				 sideNavigationView.toggleMenu();
			 }else{
				 onBackPressed();
			 }
		 }			
	     return true;
	 }
  
	 @Override
	 protected void onResume() {
		 super.onResume();
		// When MainConfig marks the app as having been in the background, the config is fetched
		// again before the timer started in onPause is stopped.
		if (appState.wasInBackground){
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	 }
	 @Override
	 public void onPause() {
	     super.onPause();
	     // The timer started here is stopped again in onResume.
	     appState.startActivityTransitionTimer();
	 }
	 /**
	  * URL of the product's first picture.
	  */
	 private String pictures;
	 /**
	  * Set only for menu type "4"; it stays null otherwise.
	  */
	 private SideNavigationView sideNavigationView;
	 private Drawable iconDraw;
	 private Drawable backgroundDraw;
	}

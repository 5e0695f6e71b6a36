/*
 * Shows a purchase page in a WebView under an action bar styled from the shared app configuration,
 * with either a tab menu or a side navigation menu depending on the configured menu type. onCreate
 * reads the URL, section position and optional MLID from the launching intent, starts a background
 * availability check for the MLID, builds the chrome and then loads the page. A single progress
 * dialog is dismissed either when a page finishes loading or when the availability check fails.
 * itemAvailable runs a blocking HTTP GET and JSON parse, so it is only called from the AsyncTask's
 * background thread.
 */
package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class BuyWebView extends SherlockActivity  implements ISideNavigationCallback {
    private MainConfig appState;
    private Drawable backgroundDraw;
    private Drawable iconDraw;
    private SideNavigationView sideNavigationView;
    private WebView wv;
    private ProgressDialog progressDialog;
    private String mlID;
    /**
     * Index into the configured section list; it picks the title, the background and the
     * highlighted tab, and is passed back when launching another section.
     */
    private int section_pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the parsed configuration and background-tracking state that
        // every method here reads.
        appState = ((MainConfig) getApplicationContext());

        // Shown before anything else so it covers both the stock check and the page load;
        // whichever finishes the screen first dismisses it.
        progressDialog = ProgressDialog.show(this,
                "", "Loading...", true);

        // Get the passed extra
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("html_url");
        section_pos = extras.getInt("section_pos");
        mlID = extras.getString("MLID");

        // Without an MLID no check runs and the page is always shown.
        if (mlID != null) {
            // The stock lookup runs in the background while the page below is set up; an
            // unavailable item closes the screen when the answer comes.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return itemAvailable(mlID);
                }

                @Override
                protected void onPostExecute(Boolean thereIsStockAndItIsActive) {
                    if (!thereIsStockAndItIsActive) {
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(
                                BuyWebView.this,
                                "Este producto momentaneamente no esta a la venta.",
                                Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                    }
                }
            }.execute();
        }

        iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState,
                Utils.makeImageURL(appState,
                        appState.getWs().getConfig().getIcon(),0,-1));

        backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(),
                appState,
                section_pos);

        getWindow().setBackgroundDrawable(backgroundDraw);

        getSupportActionBar().setLogo(iconDraw);

        String title = appState.getWs().getSections().get(section_pos).getName();

        // The configured colour is stored without a leading '#', so "1A2B3C" becomes "#1A2B3C" for
        // Color.parseColor.
        final String color = "#" + appState.getWs().getConfig().getNavigationBarColor();

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Menu type "0" uses the tab layout; any other value uses the plain layout, and "4"
        // additionally wires up the side navigation. Both layouts must contain R.id.webview,
        // because the lookup below runs after either branch.
        if (appState.getWs().getConfig().getMenuType().equals("0")) {

            setContentView(R.layout.buy_web_view_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);

            // Passing 0 for both animations suppresses the transition animation.
            overridePendingTransition(0, 0);

        } else {
            setContentView(R.layout.buy_web_view);

            if (appState.getWs().getConfig().getMenuType().equals("4")) {

                Utils.getHomeAndUpIndicator(
                        getWindow().getDecorView()).setImageResource(
                        R.drawable.sidemenu_icon);


                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The row height is stored as an integer string and scaled by
                // Utils.getRelativeHeight before use.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(
                        appState,
                        Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),
                        1));
                // The font size string is parsed as a float and truncated, so "14.7" becomes 14.
                sideNavigationView.setFontSpecs(
                        appState.getWs().getConfig().getMenuFont(),
                        Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()),
                        (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));

                // set listener
                sideNavigationView.setMenuClickCallback(this);

            }
        }

        wv=(WebView) findViewById(R.id.webview);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // onPageFinished runs after each completed page load, including pages reached by links or
        // by going back, so the hiding script is injected every time.
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                // hide the page's header, footer and classic-version link
                wv.loadUrl("javascript:(function() { document.getElementsByClassName('ch-header')[0].style.display = 'none';" +
                        "document.getElementsByClassName('contentMobile')[0].style.marginTop = '20px' ;" +
                        "document.getElementsByClassName('ch-footer')[0].style.display = 'none';" +
                        "document.getElementsByClassName('footer-mobile')[0].style.display = 'none';" +
                        "document.getElementsByClassName('link-version-clasica')[0].style.display = 'none' ;" +
                        "})()");

                // Dismissing an already dismissed dialog is harmless, which matters because this
                // runs on every page load.
                progressDialog.dismiss();
            }
        });
        wv.loadUrl(url);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView's own history; only when there is none
        // does it fall through to normal activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // Returns to the chosen section through ModuleLauncher; CLEAR_TOP drops activities above
        // an existing instance, and finish removes this screen from the stack.
        Intent i = new Intent(this, ModuleLauncher.class);
        i.putExtra("section_pos", itemId);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The menu type is checked first, so sideNavigationView is only touched when menu type "4"
        // created it.
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
            sideNavigationView.hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // With the side menu the home button opens or closes it; otherwise it behaves like
                // the back button.
                if (appState.getWs().getConfig().getMenuType().equals("4")) {
                    sideNavigationView.toggleMenu();
                } else {
                    onBackPressed();
                }
                return true;

        }
        return true;
    }


    @Override
    protected void onResume() {

        super.onResume();

        // The configuration is fetched again when the app state reports it came back from the
        // background; the timer started in onPause is stopped here, so moving between this app's
        // activities is not counted as leaving the app.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();

    }


    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }


    /**
     * Returns true only when the item status is "active" and available_quantity is above 0; any
     * network failure, non-2xx reply or body that is not JSON yields false.
     */
    public boolean itemAvailable(String MLID) {

        // For example, an MLID of "X1" produces ML_API_URL followed by "items/X1".
        String params = "items/" + MLID;
        String mlURL = MainConfig.ML_API_URL + params;

        // use basic http response handler, no need of authentication
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(mlURL);

        String response = null;

        try {
            // BasicResponseHandler returns the body as a String for 2xx replies and throws
            // otherwise, so response stays null on any error.
            response = httpclient.execute(request, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shut down after the request whether it succeeded or not, so each call releases its own
        // client.
        httpclient.getConnectionManager().shutdown();

        JSONObject responseJSON = null;
        JSONParser parser = new JSONParser();

        boolean thereIsStockAndIsActive = false;

        if (response == null) {
            thereIsStockAndIsActive = false; // cant be sure
        } else {
            try {
                responseJSON = (JSONObject) parser.parse(response);
            } catch (Exception e) {
                return false; // cant be sure
            }

            // Both values are read through toString, so the stock works whether the JSON holds a
            // number or a string; "3" becomes 3.
            String statusRetrieved = responseJSON.get("status").toString();
            int stockRetrieved = Integer.parseInt(responseJSON.get("available_quantity").toString());

            // For example, status "active" with quantity 3 gives true, while "paused" with 3, or
            // "active" with 0, gives false.
            thereIsStockAndIsActive = statusRetrieved.equals("active") && (stockRetrieved > 0);
        }

        return thereIsStockAndIsActive;
    }
}

/*
 * Lets the user page through templates and pick one. onCreate builds the request parameters and
 * the select button, then LoadViewTask loads the template list from the object cache or, failing
 * that, from the web service. The task then fills a ViewPager through ImageFragmentAdapter. tWS is
 * shared between the task and the button, and the token of the template on the current page goes
 * back to the calling activity as the result. onResume and onPause pair stopping and starting the
 * app's activity transition timer.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.WebService;
import com.google.gson.Gson;
import com.mobappcreator.app_11078_11332.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TemplatesVC extends FragmentActivity {  
	  
    private ImageFragmentAdapter mAdapter;  
    private ViewPager mPager;
    private ProgressBar progressBar;
    private ObjectCache oc;
    private MainConfig appState;
    private WebService webService;
    /**
     * Query parameters for the web call: the method name plus the user's id and hash from the
     * application state.
     */
    private Map<String, String> params;
    private TemplateWS tWS;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // A window feature has to be requested before setContentView adds content, or Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oc = new ObjectCache();
        appState = ((MainConfig) getApplicationContext());
        webService = new WebService(MainConfig.API_URL);
        params = new HashMap<String,String>();
        params.put("m", "getTemplates");
        params.put("user", appState.getUserUuid());
        params.put("hash", appState.getHash());
        setContentView(R.layout.templates_view);
        progressBar = (ProgressBar)findViewById(R.id.marker_progress);
        Button btnSelect = (Button)findViewById(R.id.select_btn);
        btnSelect.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
                	// Nothing is shown to choose from until the templates have loaded
                	if (mPager == null)
                		return;
                	Intent returnIntent = new Intent();
                	// The pager's current page index is used directly as an index into
                	// getTemplates(), so this relies on the pages following the order of that
                	// list.
                	returnIntent.putExtra("token",tWS.getTemplates().get(mPager.getCurrentItem()).getToken());
                	// RESULT_OK with the token extra reaches the starting activity's result
                	// handler once finish runs.
                	setResult(RESULT_OK,returnIntent);     
                	finish();
            }
        });
        // tWS and mPager are set only when this task finishes; until then the select button does
        // nothing.
        new LoadViewTask().execute();  
    }  
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.fadein_fast , R.anim.fadeout_fast);
    }
    
    @Override
    protected void onResume() {
 	    super.onResume();
 	    
 	    // After the app has been in the background, the configuration is fetched again.
 	    if(appState.wasInBackground)
 		   new AsyncConfRetrieve(this).execute();
 	    
 	  // Each resume stops the timer that the previous onPause started.
 	  appState.stopActivityTransitionTimer();
 	}
     
    @Override
    public void onPause() {
	    super.onPause();
	    appState.startActivityTransitionTimer();
    }
    
    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
          //Before running code in separate thread
          @Override
          protected void onPreExecute()
          {
          }
         
          @Override
          protected Void doInBackground(Void... parms)
          {
              synchronized (this)
              {
            	  // A failed cache read only prints the exception and leaves tWS null, which sends
            	  // the code on to the web service below.
            	  try {
        			tWS = (TemplateWS) oc.readObject(getApplicationContext(), "templates_section");
        		} catch (IOException e1) {
        			e1.printStackTrace();
        		} catch (ClassNotFoundException e1) {
        			e1.printStackTrace();
        		}
            	  if(tWS == null) {
            		
            		// The response is parsed with Gson into TemplateWS and written back under the
            		// same cache key, so the next read of that key finds it. A failed write is
            		// only printed, and the parsed list is still used.
            		String response = webService.webGet("",params);
            		Gson gs = new Gson();
            		tWS = gs.fromJson(response, TemplateWS.class);
            		 try {
						oc.writeObject(getApplicationContext(),"templates_section",tWS);
					} catch (IOException e) {
						e.printStackTrace();
					}
            	  }
              }
              return null;
          }
    
           @Override
          protected void onProgressUpdate(Integer... values)
          {
          }
         
          @Override
          protected void onPostExecute(Void result)
          {  
        	 // Runs on the UI thread. A missing or empty list shows a toast and leaves mPager
        	 // null, so the select button keeps doing nothing.
        	 if(tWS != null && tWS.getTemplates().size() > 0)
        	 {
 		   		mAdapter = new ImageFragmentAdapter(getSupportFragmentManager(),tWS);  
 		   		mPager = (ViewPager)findViewById(R.id.pager);  
 		   		mPager.setAdapter(mAdapter);  
 		   		CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);  
 		   		indicator.setViewPager(mPager);  
 		   		indicator.setSnap(true);
 		   		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            		
            		// The first onPageScrolled call leaves the spinner shown and every later call
            		// hides it, so it is hidden during scrolling after that first call.
            		private boolean scrolledOnce = false;
 					    
 						@Override
 						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
 							if(scrolledOnce)
 								progressBar.setVisibility(View.GONE);
 							scrolledOnce = true;
 						}
 						
 						@Override
 						public void onPageSelected(int position) {
 							
 						}
 						
 						@Override
 						public void onPageScrollStateChanged(int state) {
 							// The spinner shows again whenever
 							// the pager comes to rest.
 							if(state == ViewPager.SCROLL_STATE_IDLE)
 								progressBar.setVisibility(View.VISIBLE);
 						}
 					});
        	 } else {
        		 Toast.makeText(TemplatesVC.this,
                         R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
        	 }
        }
    }
    
}

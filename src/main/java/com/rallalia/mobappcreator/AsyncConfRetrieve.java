/*
 * Fetches a newer app configuration in the background and, when it is applied, restarts the main
 * screen. doInBackground sends the current config's lastUpdate and token with device details. It
 * acts only when the reply does not mark the app as up to date: it saves the raw reply under
 * "appConfig", puts the parsed WSResponse into the shared MainConfig and downloads app files. The
 * redraw flag it sets is read by onPostExecute, which runs after it on the UI thread.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AsyncConfRetrieve extends AsyncTask<Void, Integer, Void> {
	private MainConfig appState;
	private ConnectionDetector cd;
	private WebService webService;
	private Context mContext;
	private SharedPreferences prefs;
	private Activity activity;
	private Boolean redraw = false;
	private WSResponse ws;
	
	//Constructor
	public AsyncConfRetrieve(Context c){
		mContext = c;
		activity = (Activity)c;
		
		webService = new WebService(MainConfig.API_URL);
		appState = (MainConfig)mContext.getApplicationContext();
		cd = new ConnectionDetector(c);
		
		prefs = c.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	}

	@Override
	protected void onPreExecute(){
	}
	
	@SuppressWarnings("unchecked")
	protected Void doInBackground(Void...theparams) {
		if(MainConfig.FINAL_APP){
			// Nothing runs unless this is a final app and MainConfig reports no retrieval already
			// under way.
			if(!appState.getRetrievingConf()){
				synchronized(this) {
					if (cd.isConnectedToInternet()) {
						Map<String, String> params = new HashMap<String, String>();
						
						// Requires appState to already hold a WSResponse with a config, since its
						// lastUpdate and token are sent back.
						params.put("lastUpdate", appState.getWs().getConfig().getLastUpdate());
						
						if(MainConfig.FINAL_APP){
							params.put("appType", "Android");
						} else {
							params.put("appType", "AndroidViewer");
						}
						params.put("appVer", appState.getAppVersion());
						params.put("osVersion", appState.getOsVersion());
						params.put("device", appState.getDeviceInfo());
						params.put("lat", String.valueOf(appState.getLat()));
						params.put("lon", String.valueOf(appState.getLng()));
						params.put("m", "getConfig");
						params.put("token", appState.getWs().getConfig().getToken());
						
						params.put("user", appState.getUserUuid());
						params.put("hash", appState.getHash());
						
						String response = webService.webGet("", params);
						
						if (response != null){
							String appUpdated="";
							JSONParser parser = new JSONParser();
							try {
							     // This first pass only checks for a "config" object: if it is
							     // missing, toString on null throws, appUpdated stays empty and
							     // becomes "1", so a reply like {"status":0} is skipped.
							     JSONObject jsonObject = (JSONObject) parser.parse(response);
							     appUpdated = ((JSONObject)jsonObject.get("config")).toString();
							 } catch (Exception e) {}
							if(!appUpdated.equals("")){
								try {
								     JSONObject jsonObject = (JSONObject) parser.parse(response);
								     appUpdated = ((JSONObject)jsonObject.get("config")).get("appUpdated").toString();
								 } catch (Exception e) {}
							}else{
								appUpdated="1";
							}
							// Any value other than "1", including an empty one left by a failed
							// parse, tries to store the new configuration; the app is redrawn
							// only when the configuration is applied.
							if(!appUpdated.equals("1")){
								try{
									ws = (new Gson()).fromJson(response, WSResponse.class);
									
									String msg = ws.getConfig().getMessage();
									
									// A non-null message leaves prefs and appState unchanged and
									// redraw false.
									if(msg == null){
										redraw = true;
										//Guardamos la configuracion en memoria
										prefs.edit().putString("appConfig", response).commit();
	
										ws.setSections(ws.getSections());
										
										appState.setWs(ws);
										
										boolean finished = Utils.downloadAppFiles(mContext, appState);
										
										// If the download does not finish, the stored "appConfig"
										// is emptied, but appState keeps the new ws and redraw
										// stays true.
										if(!finished){
											prefs.edit().putString("appConfig", "").commit();
										}
									}
								}catch(Exception e){
									
								}
							}
						}
					}
				}
			}
		}
		return null;
	} 

	@Override
	protected void onProgressUpdate(Integer... values) {
	} 

	@Override
	protected void onPostExecute(Void result) {
		if(redraw){
			//Redraw activity 
			prefs.edit().putBoolean("showSplash", false).commit();
			
			Intent i = new Intent(activity, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			
			activity.finish();
		    System.exit(0);
		}
    }
}

/*
 * Reports one event to the web service in the background: when online, it sends app type, version,
 * device, location, app ID and user identity, plus one parameter whose name and value come from
 * the constructor. The reply is ignored and nothing runs on the UI thread.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class AsyncEventRegister extends AsyncTask<Void, Integer, Void> {
	private MainConfig appState;
	private ConnectionDetector cd;
	private WebService webService;
	private Context mContext;
	private String registerType;
	private String registerData;

	
	//Constructor
	public AsyncEventRegister(Context c, String type, String data) {
		this.mContext = c;
		this.registerData = data;
		this.registerType = type;
		
		webService = new WebService(MainConfig.API_URL);
		appState = (MainConfig)mContext.getApplicationContext();
		cd = new ConnectionDetector(c);
	}

	@Override
	protected void onPreExecute(){
	}
	
	protected Void doInBackground(Void...theparams) {
		synchronized(this) {
			if (cd.isConnectedToInternet()) {
				Map<String, String> params = new HashMap<String, String>();
								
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
				params.put("m", "eventRegister");
				// Requires appState to already hold a config.
				params.put("appID", appState.getWs().getConfig().getAppID());
				
				params.put("user", appState.getUserUuid());
				params.put("hash", appState.getHash());
				
				// Put last, so a registerType equal to an earlier key such as "m" replaces that
				// value in the HashMap.
				params.put(registerType, registerData);
				
				webService.webGet("", params);
			} 
			return null;
		}
	} 

	@Override
	protected void onProgressUpdate(Integer... values) {
	} 

	@Override
	protected void onPostExecute(Void result) {
    }
}

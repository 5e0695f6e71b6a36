package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.Login.LoginFormView;
import com.rallalia.mobappcreator.TemplateMenu.TemplatesVC;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher: shows the splash, loads the configuration (stored copy first, else getConfig), downloads
 * the app files, shows the last push message once and opens the login screen or the home menu.
 */
public class MainActivity extends Activity {
	private MainConfig appState;
	private SharedPreferences prefs;
	private ConnectionDetector cd;
	private WSResponse ws;
	private boolean splashShown = false;
	// Viewer build only: the token of the template chosen in TemplatesVC.
	private String token = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appState = ((MainConfig) getApplicationContext());
		cd = new ConnectionDetector(this);
		prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);

		// AsyncConfRetrieve restarts this screen with showSplash false; that value counts once.
		if (prefs.getBoolean("showSplash", true)) {
			setContentView(R.layout.splash);
			splashShown = true;
		} else {
			// Putting the flag back to true means only the one start right after AsyncConfRetrieve
			// skips the splash.
			prefs.edit().putBoolean("showSplash", true).commit();
		}

		if (MainConfig.FINAL_APP) {
			new LoadConfTask().execute();
		} else {
			// Viewer build: the configuration is the one of the template chosen there.
			startActivityForResult(new Intent(this, TemplatesVC.class), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled template choice or a missing result closes the app.
		if (resultCode == RESULT_OK && data != null) {
			token = data.getStringExtra("token");
			new LoadConfTask().execute();
		} else {
			finish();
		}
	}

	/**
	 * Opens the home menu of config.menuType: "0" (tab bar) and "4" (side menu) open section 0,
	 * "6" the list menu, "7" the options menu and every other value the grid.
	 */
	public static void openHome(Activity a, MainConfig appState) {
		String menuType = appState.getWs().getConfig().getMenuType();
		Intent i;
		if (menuType.equals("0") || menuType.equals("4")) {
			i = new Intent(a, ModuleLauncher.class);
			i.putExtra("section_pos", 0);
		} else if (menuType.equals("6")) {
			i = new Intent(a, ListMenu.class);
		} else if (menuType.equals("7")) {
			i = new Intent(a, AndroidMenu.class);
		} else {
			i = new Intent(a, GridMenuActivity.class);
		}
		a.startActivity(i);
	}

	private WSResponse parse(String response) {
		try {
			WSResponse w = (new Gson()).fromJson(response, WSResponse.class);
			// Anything without both config and sections, and any JSON that fails to parse, comes
			// back as null. An empty stored string also gives null.
			if (w != null && w.getConfig() != null && w.getSections() != null)
				return w;
		} catch (Exception e) {
		}
		return null;
	}

	private class LoadConfTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Keeps AsyncConfRetrieve from fetching the configuration at the same time.
			appState.setRetrievingConf(true);
		}

		@Override
		protected Void doInBackground(Void... theparams) {
			boolean fetched = false;
			// The viewer build always loads the chosen template's configuration.
			if (MainConfig.FINAL_APP)
				ws = parse(prefs.getString("appConfig", ""));

			if (ws == null && cd.isConnectedToInternet()) {
				Map<String, String> params = new HashMap<String, String>();
				// Nothing is stored yet, so the whole configuration is asked for.
				params.put("lastUpdate", "");
				if (MainConfig.FINAL_APP) {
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
				params.put("token", token);
				params.put("user", appState.getUserUuid());
				params.put("hash", appState.getHash());

				String response = new WebService(MainConfig.API_URL).webGet("", params);
				ws = parse(response);
				// An answer that carries a message is not stored, so the next start asks the
				// backend again.
				if (ws != null && ws.getConfig().getMessage() == null) {
					prefs.edit().putString("appConfig", response).commit();
					fetched = true;
				}
			}

			if (ws != null && ws.getConfig().getMessage() == null) {
				ws.setSections(ws.getSections());
				appState.setWs(ws);
				// Offline the files of the earlier download are used.
				if (cd.isConnectedToInternet()) {
					boolean finished = Utils.downloadAppFiles(MainActivity.this, appState);
					// Like AsyncConfRetrieve: a new configuration whose files failed is not kept.
					if (!finished && fetched)
						prefs.edit().putString("appConfig", "").commit();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This is cleared before the early return as well, or AsyncConfRetrieve would never
			// fetch again.
			appState.setRetrievingConf(false);

			// No usable configuration: the splash stays with a message.
			if (ws == null || ws.getConfig().getMessage() != null) {
				if (!splashShown) {
					setContentView(R.layout.splash);
					splashShown = true;
				}
				if (ws != null)
					Toast.makeText(MainActivity.this, ws.getConfig().getMessage(), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
				return;
			}

			// The last push message is shown once (a Toast outlives this finishing screen).
			String push = prefs.getString("pushMessage", "");
			if (push != null && !push.equals("")) {
				Toast.makeText(MainActivity.this, push, Toast.LENGTH_LONG).show();
				// The key is removed right after showing, so a push message appears on one start
				// only.
				prefs.edit().remove("pushMessage").commit();
			}

			String loginUser = prefs.getString("loginUser", "");
			// The login screen opens only while no loginUser is stored. Any other case goes
			// straight to the home menu.
			if (ws.hasLoginModule() && (loginUser == null || loginUser.equals(""))) {
				startActivity(new Intent(MainActivity.this, LoginFormView.class));
			} else {
				openHome(MainActivity.this, appState);
			}
			// Back from the home menu leaves the app.
			finish();
		}
	}
}

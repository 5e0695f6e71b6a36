/*
 * Starts the app as the launcher would and checks which screen it opens next. startApp() makes
 * sure BackendServer is running and builds MainActivity with a MAIN intent. It settles while the
 * application reports it is still retrieving the configuration, then returns the next started
 * activity, and HomeMenusTest reuses it. The tests cover the default grid home, the home of
 * several menu types, the stored configuration used when there is no network, and the login screen
 * that comes first until a user is stored.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.Login.LoginFormView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Both properties are JVM-wide; clearing them keeps one test's menu type or login setting
		// out of the next.
		System.clearProperty("backend.menuType");
		System.clearProperty("backend.login");
	}

	/** Starts the app as Android would, waits for its configuration task and returns the screen it opened (null: none). */
	static Intent startApp() {
		BackendServer.ensureStarted();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// The Application object is the app's MainConfig, whose retrieving flag tells whether the
		// configuration task is still running.
		MainConfig appState = (MainConfig) RuntimeEnvironment.getApplication();
		// At most 20 settle rounds, stopping as soon as the flag drops, so a task that never
		// finishes ends the wait rather than hanging the test.
		for (int i = 0; i < 20 && appState.getRetrievingConf(); i++) Start.settle();
		// Null when MainActivity started nothing, as in the no-connection case.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startReachesTheHomeMenu() {
		Intent next = startApp();
		assertEquals(GridMenuActivity.class.getName(), next.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(GridMenuActivity.class, next).setup().get();
		assertTrue(Start.texts(home).contains("Noticias"));
		// The configuration is kept as JSON text under "appConfig", which must contain the
		// "sections" key.
		assertTrue(prefs.getString("appConfig", "").contains("\"sections\""));
		// The app files were downloaded: the menu background is read from its local copy.
		assertNotNull(Utils.loadBackgroundFromFile(app, (MainConfig) app, -1));
	}

	@Test
	public void homeMenuOfEachMenuType() {
		// Pairs of menu type and expected first screen class; the type doubles as the assertion
		// message so a failure names it.
		String[][] homes = { { "0", ModuleLauncher.class.getName() }, { "4", ModuleLauncher.class.getName() },
				{ "6", ListMenu.class.getName() }, { "7", AndroidMenu.class.getName() }, { "12", GridMenuActivity.class.getName() } };
		for (String[] h : homes) {
			// Each round clears the preferences, so a configuration stored by the previous round
			// cannot pick the screen.
			prefs.edit().clear().commit();
			System.setProperty("backend.menuType", h[0]);
			Intent next = startApp();
			assertEquals(h[0], h[1], next.getComponent().getClassName());
			// Tab bar and side menu: section 0's screen draws them.
			if (next.getComponent().getClassName().equals(ModuleLauncher.class.getName())) {
				// The section screen opened is section 0's.
				assertEquals(0, next.getIntExtra("section_pos", -1));
			}
		}
	}

	@Test
	public void withoutConnectionTheStoredConfigurationIsUsedElseTheSplashStays() {
		// A null active network reads as no connection; with nothing stored, startApp returns null
		// and the data error toast is shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(startApp());
		assertEquals(app.getString(R.string.could_not_obtain_data), ShadowToast.getTextOfLatestToast());

		// The stand-in's configuration for the list menu, stored by an earlier start.
		System.setProperty("backend.menuType", "6");
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", "getConfig");
		params.put("lastUpdate", "");
		// The configuration is fetched directly and stored as "appConfig" while the property
		// selects menu type "6".
		prefs.edit().putString("appConfig", new WebService(MainConfig.API_URL).webGet("", params)).commit();
		// Clearing the property before the start shows that the list menu comes from the stored
		// copy, the network still being off.
		System.clearProperty("backend.menuType");
		assertEquals(ListMenu.class.getName(), startApp().getComponent().getClassName());
	}

	@Test
	public void loginSectionOpensTheLoginScreenFirstUntilSomeoneLoggedIn() {
		System.setProperty("backend.login", "1");
		assertEquals(LoginFormView.class.getName(), startApp().getComponent().getClassName());
		// A stored "loginUser" is what lets the next start skip the login form.
		prefs.edit().putString("loginUser", "demo@example.com").commit();
		assertEquals(GridMenuActivity.class.getName(), startApp().getComponent().getClassName());
	}
}

/*
 * Robolectric tests of the background rule and of the configuration refresh. The first test drives
 * a GridMenuActivity through pause and resume and checks MainConfig.wasInBackground against the
 * transition timer. The second runs AsyncConfRetrieve's background work directly and checks when
 * the held WSResponse, the stored preference and the app's files are replaced.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Test
	public void pauseWithoutResumeIsBackgroundAndTheResumeKeepsAnUnchangedConfiguration() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		ActivityController<GridMenuActivity> home = Robolectric.buildActivity(GridMenuActivity.class).setup();
		MainConfig appState = (MainConfig) home.get().getApplication();
		WSResponse ws = appState.getWs();

		// Another screen of the app resumes at once: not background.
		home.pause();
		home.resume();
		// Waiting past the timer's delay shows that the resume cancelled it, because the flag
		// stays false.
		Thread.sleep(3000);
		assertFalse(appState.wasInBackground);

		// Nothing resumes within the timeout: background; the next resume asks for the configuration.
		home.pause();
		Thread.sleep(3000);
		assertTrue(appState.wasInBackground);
		home.resume();
		Start.settle();
		assertFalse(appState.wasInBackground);
		// assertSame: an unchanged configuration leaves the very same WSResponse object in place.
		assertSame(ws, appState.getWs());
		assertFalse(home.get().isFinishing());
	}

	@Test
	public void aChangedConfigurationIsStoredAndAnUnchangedOneLeftAlone() {
		Activity a = Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		MainConfig appState = (MainConfig) a.getApplication();
		SharedPreferences prefs = a.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
		String stored = prefs.getString("appConfig", "");
		WSResponse ws = appState.getWs();

		// onPostExecute restarts the process (System.exit): only the task's work runs here.
		prefs.edit().putString("appConfig", "sin cambios").commit();
		new AsyncConfRetrieve(a).doInBackground();
		assertSame(ws, appState.getWs());
		assertEquals("sin cambios", prefs.getString("appConfig", ""));

		// The app holds an older configuration than the server's.
		ws.getConfig().lastUpdate = "2026-01-01 00:00:00";
		// Emptying the files directory lets the last assertion show that storing a new
		// configuration writes files again.
		for (File f : a.getFilesDir().listFiles()) f.delete();
		new AsyncConfRetrieve(a).doInBackground();
		// The older lastUpdate makes the task replace the WSResponse with the server's, and the
		// server's lastUpdate is checked next.
		assertNotSame(ws, appState.getWs());
		assertEquals("2026-12-01 09:30:00", appState.getWs().getConfig().getLastUpdate());
		// The stored string goes back to what the first launch stored, replacing the placeholder.
		assertEquals(stored, prefs.getString("appConfig", ""));
		assertTrue(a.getFilesDir().listFiles().length > 0);
	}
}

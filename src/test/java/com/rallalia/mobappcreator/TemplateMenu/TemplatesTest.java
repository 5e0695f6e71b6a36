/*
 * Robolectric tests of the template picker, TemplatesVC. The first test starts the picker for a
 * result from MainActivity, moves to the second page and taps "Seleccionar". It checks the token
 * returned and that MainActivity then loads that template's configuration, and that the pages
 * return after recreation. The second test caches an empty template list and checks that the same
 * tap leaves the picker open.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.MainActivity;
import com.google.gson.Gson;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Start;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	@Test
	public void selectReturnsTheTokenOfThePageShownAndMainActivityLoadsItsConfiguration() {
		// The viewer branch of MainActivity: TemplatesVC started for a result.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Runs Start.settle at most 20 times and stops early once MainActivity is finishing; the
		// cap keeps the loop from running forever if it never finishes.
		for (int i = 0; i < 20 && !main.get().isFinishing(); i++) Start.settle();
		// The viewer keeps no configuration of its own: it loads the chosen template's one.
		main.get().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().remove("appConfig").commit();
		Intent pick = new Intent(main.get(), TemplatesVC.class);
		// Request code 1 is recorded with this exact Intent, so the later receiveResult call with
		// the same Intent can be matched back to this request.
		main.get().startActivityForResult(pick, 1);
		// Robolectric only records a started activity, so the picker is built separately with the
		// same Intent.
		Activity t = Robolectric.buildActivity(TemplatesVC.class, pick).setup().get();
		Start.settle();
		ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		((CirclePageIndicator) t.findViewById(R.id.indicator)).setCurrentItem(1);
		assertTrue(Start.tap(t, "Seleccionar"));
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		Intent result = shadowOf(t).getResultIntent();
		// The page at index 1, which is the second template, is expected to carry this token.
		assertEquals("plantilla-natural", result.getStringExtra("token"));

		// Hands the picker's result back to MainActivity as if the picker had returned to it.
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, result);
		Start.settle();
		// The stored appConfig was removed beforehand, so a matching token here shows the
		// configuration came from the chosen template.
		assertEquals("plantilla-natural", ((MainConfig) t.getApplication()).getWs().getConfig().getToken());

		// recreated by the system (a rotation), the pages come back
		assertEquals(3, ((ViewPager) Start.recreated(t).findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void selectDoesNothingWhileNoTemplateIsShown() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		// Caches an empty template list under "templates_section" before the picker is built; the
		// test relies on the picker reading it and so showing no page.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), "templates_section",
				new Gson().fromJson("{\"templates\":[]}", TemplateWS.class));
		Activity t = Robolectric.buildActivity(TemplatesVC.class).setup().get();
		Start.settle();
		assertTrue(Start.tap(t, "Seleccionar"));
		// The tap must neither set a result nor close the picker when there is nothing to select.
		assertFalse(t.isFinishing());
	}
}

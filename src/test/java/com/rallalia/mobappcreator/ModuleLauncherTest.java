/*
 * Checks that ModuleLauncher, started with a section position and an optional category, forwards
 * to the screen that section needs and closes itself. start loads the app configuration. route
 * builds the launcher, requires it to be finishing, checks that the started intent carries the
 * same section_pos, and returns that intent. assertScreen compares the intent's component with the
 * expected class. The tests then check the extras the launcher adds for particular sections, such
 * as page data versus URL, the click-to subtype and the category level.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleLauncherTest {

	/**
	 * Set by start and used by route to build the launcher intent and to read the intents it
	 * started, so start must run before route.
	 */
	Application app;

	/** Loads the demo configuration through the start. */
	void start() {
		app = RuntimeEnvironment.getApplication();
		MainActivityTest.startApp();
	}

	/** The screen ModuleLauncher opens for the section (and chosen category); it must finish itself. */
	Intent route(int pos, String catId, String hasMoreCats) {
		Intent in = new Intent(app, ModuleLauncher.class).putExtra("section_pos", pos);
		// cat_id and has_more_cats are only ever set together, and only when a category is given;
		// has_more_cats is a string flag, "1" or "0" in the tests below.
		if (catId != null) in.putExtra("cat_id", catId).putExtra("has_more_cats", hasMoreCats);
		// Only create() runs, so the launcher must choose, start the next screen and finish inside
		// onCreate for the checks that follow to pass.
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, in).create().get();
		assertTrue(launcher.isFinishing());
		// Taking the next started intent removes it from the queue, so each route call sees only
		// what its own launcher started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(pos, next.getIntExtra("section_pos", -1));
		return next;
	}

	void assertScreen(Class<?> screen, Intent next) {
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eachSectionTypeAndSubtypeOpensItsScreen() {
		start();
		// Position and expected screen pairs; 11 and 12 both open AboutUsViewController and 0 and
		// 19 both open TableViewController, so different positions may share a screen.
		Object[][] routes = { { 0, TableViewController.class }, { 2, EventViewController.class },
				{ 6, PhotoViewController.class }, { 7, SwypePhotoView.class }, { 8, AlbumViewController.class },
				{ 9, StreamPlayerActivity.class }, { 10, TwitterVC.class }, { 11, AboutUsViewController.class },
				{ 12, AboutUsViewController.class }, { 19, TableViewController.class }, { 20, ShareViewController.class } };
		for (Object[] r : routes) {
			assertScreen((Class<?>) r[1], route((Integer) r[0], null, null));
		}
		// Position 13 carries inline HTML and an empty URL, and 14 the reverse, so
		// WebViewController always receives exactly one non-empty source.
		Intent html = route(13, null, null);
		assertScreen(WebViewController.class, html);
		assertTrue(html.getStringExtra("html_data").length() > 0);
		assertEquals("", html.getStringExtra("html_url"));
		Intent url = route(14, null, null);
		assertScreen(WebViewController.class, url);
		assertEquals("", url.getStringExtra("html_data"));
		assertTrue(url.getStringExtra("html_url").endsWith("page/demo.html"));
		Intent call = route(15, null, null);
		assertScreen(ClickToController.class, call);
		assertEquals("call", call.getStringExtra("subtype"));
		Intent ml = route(18, null, null);
		assertScreen(CatsViewController.class, ml);
		// The category screen for section 18 starts at level 1; 0 is only the default used when
		// the extra is missing.
		assertEquals(1, ml.getIntExtra("cat_level", 0));
	}

	@Test
	public void categoryPageFirstWhenTheSectionAsksForIt() {
		start();
		// Carta shows its category page until a category without subcategories is chosen.
		assertScreen(CategoryViewController.class, route(5, null, null));
		// has_more_cats "1" keeps the category page and passes the chosen id on to it.
		Intent sub = route(5, "cafes", "1");
		assertScreen(CategoryViewController.class, sub);
		assertEquals("cafes", sub.getStringExtra("cat_id"));
		// has_more_cats "0" leaves the category page for the feed, still carrying the id.
		Intent feed = route(5, "frias", "0");
		assertScreen(TableViewController.class, feed);
		assertEquals("frias", feed.getStringExtra("cat_id"));
		// A section without the category page opens its feed even with a category.
		assertScreen(TableViewController.class, route(0, "x", "1"));
	}
}

/*
 * Checks the home screen each backend menu type builds and that it opens the chosen section.
 * home() clears the stored preferences, sets the backend.menuType property, runs
 * MainActivityTest.startApp and launches whichever activity that start asked for. openedSection()
 * then reads the next activity the app started, requires it to be ModuleLauncher and returns its
 * section_pos extra.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {

	@After
	public void tearDown() {
		// System properties live for the whole JVM, so the menu type is cleared to keep it from
		// reaching later tests.
		System.clearProperty("backend.menuType");
	}

	/** The home screen of the menu type, built from what MainActivity started. */
	@SuppressWarnings("unchecked")
	Activity home(String menuType) throws Exception {
		// Clearing the preferences drops any configuration an earlier start stored, so the menu
		// type set next is the one the app loads.
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", 0).edit().clear().commit();
		System.setProperty("backend.menuType", menuType);
		Intent next = MainActivityTest.startApp();
		// The class is loaded from the intent's component name, so one helper serves every menu
		// type whatever screen it opens.
		return Start.launch(next, (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()));
	}

	/** The section the screen opened last (through ModuleLauncher). */
	int openedSection() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), next.getComponent().getClassName());
		// A missing extra gives -1, which fails every caller's equality check instead of passing
		// silently.
		return next.getIntExtra("section_pos", -1);
	}

	@Test
	public void gridPagesHoldTheMenuTypesItemsAndOpenTheirSections() throws Exception {
		Activity grid = home("2");
		ViewPager pager = (ViewPager) grid.findViewById(R.id.gridpager);
		// 21 sections at 6 per page.
		assertEquals(4, pager.getAdapter().getCount());
		// Page 1 starts at item 6 (6 per page times 1), so "Fotos" as its first item opens section
		// 6.
		pager.setCurrentItem(1);
		Start.settle();
		assertTrue(Start.tap(grid, "Fotos"));
		assertEquals(6, openedSection());
		// recreated by the system (a rotation), the pages keep their items
		assertTrue(Start.texts(Start.recreated(grid)).contains("Noticias"));
	}

	@Test
	public void tabBarMoreTabListsTheOtherSections() throws Exception {
		Activity section = home("0");
		assertEquals(TableViewController.class, section.getClass());
		TabHost tabs = (TabHost) section.findViewById(android.R.id.tabhost);
		// Five tab widgets; "Videos", section 4, is only reached through the list that "Más"
		// opens.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertTrue(Start.tap(section, "Más"));
		Activity more = Start.follow(section);
		assertEquals(TabMenuList.class, more.getClass());
		assertTrue(Start.tap(more, "Videos"));
		assertEquals(4, openedSection());
	}

	@Test
	public void sideMenuOpensFromHomeAndSwitchesSection() throws Exception {
		Activity section = home("4");
		SideNavigationView side = (SideNavigationView) section.findViewById(R.id.side_navigation_view);
		assertFalse(side.isShown());
		// Clicking the home menu item is what shows the side navigation view, hidden until then.
		shadowOf(section).clickMenuItem(android.R.id.home);
		assertTrue(side.isShown());
		assertTrue(Start.tap(section, "Carta"));
		assertEquals(5, openedSection());
		// Switching section from the side menu finishes the current section screen.
		assertTrue(section.isFinishing());
	}

	@Test
	public void listAndOptionsMenusOpenTheChosenSection() throws Exception {
		// The screen built for menu type "6" lists sections as tappable text; "Carta" is section
		// 5.
		assertTrue(Start.tap(home("6"), "Carta"));
		assertEquals(5, openedSection());
		Activity options = home("7");
		RoboMenu menu = new RoboMenu(options);
		options.onCreateOptionsMenu(menu);
		// One options item per section, in section order, so item 5 is "Carta" and opens section
		// 5.
		assertEquals(21, menu.size());
		assertEquals("Carta", menu.getItem(5).getTitle());
		shadowOf(options).clickMenuItem(menu.getItem(5).getItemId());
		assertEquals(5, openedSection());
	}
}

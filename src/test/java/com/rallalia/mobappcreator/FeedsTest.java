/*
 * Robolectric end-to-end tests of the feed screens on the demo sections. Each test opens a section
 * through ModuleLauncher by its position, taps rows by their text and follows the activity the tap
 * started. It then checks list titles, detail text, started intents, event tabs, the photo viewer
 * and map markers. Helpers seed ObjectCache entries, simulate a pull-to-refresh drag and
 * scrolling, and dig adapters, pagers and maps out of the view tree. Native graphics mode lets the
 * photo test draw the window and compare real pixels.
 */
package com.rallalia.mobappcreator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Feed list, detail, events, category page, photos and map on the demo sections; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsTest {

	/**
	 * A per-test folder for the backend's record files, which the photo test points
	 * backend.records at.
	 */
	@Rule public TemporaryFolder records = new TemporaryFolder();

	@After
	public void tearDown() {
		// Cleared after every test so the backend's records go back to their default location.
		System.clearProperty("backend.records");
	}

	/** The app's start (configuration loaded), once per test. */
	static void start() {
		// Robolectric gives each test a fresh application with no configuration, so the main
		// launch runs once and later calls in the same test reuse it.
		if (((MainConfig) RuntimeEnvironment.getApplication()).getWs() == null) {
			Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		}
	}

	static Activity open(int pos) {
		start();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class);
		// section_pos picks the section by its position in the configuration's section list.
		in.putExtra("section_pos", pos);
		return Start.launch(in, ModuleLauncher.class);
	}

	static Activity tap(Activity a, String text) {
		// Fails with the text as its message when no view shows it. Otherwise it returns the
		// activity the tap started.
		assertTrue(text, Start.tap(a, text));
		return Start.follow(a);
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** Row titles (TVCArrayAdapter / CVCArrayAdapter rows). */
	static List<String> titles(ListView lv) {
		// The pull-to-refresh list wraps the row adapter in a HeaderViewListAdapter, so rows are
		// read from the wrapped adapter. Each item is a String array whose first element is the
		// title.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) out.add(((String[]) ad.getItem(i))[0]);
		return out;
	}

	static EventFragment tab(ViewPager pager, int i) {
		// Reads a tab's fragment through the pager's adapter. In the event tests, index 0 is the
		// upcoming tab and index 1 the past tab.
		return (EventFragment) pager.getAdapter().instantiateItem(pager, i);
	}

	static List<String> tabTitles(ViewPager pager, int i) {
		return titles(tab(pager, i).mListView.getRefreshableView());
	}

	static GoogleMap map(Activity a) {
		return ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * A depth-first search of the view tree for the first ViewPager, returning null when there is
	 * none.
	 */
	static ViewPager pager(View v) {
		if (v instanceof ViewPager) return (ViewPager) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager p = pager(((ViewGroup) v).getChildAt(i));
			if (p != null) return p;
		}
		return null;
	}

	/** Caches messages (title, time or date text, ...) under the key the screens read first. */
	static void cache(String key, Object... titleAndTime) throws Exception {
		start();
		ArrayList<Message> l = new ArrayList<Message>();
		// Arguments come in pairs: a title, then either a date string used as it is or epoch
		// millis formatted as 'yyyy-MM-dd HH:mm:ss' in the default zone.
		for (int i = 0; i < titleAndTime.length; i += 2) {
			Message m = new Message();
			m.setTitle((String) titleAndTime[i]);
			m.setDescription("");
			m.setMediaThumb("");
			Object t = titleAndTime[i + 1];
			m.setDate(t instanceof String ? (String) t : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) t)));
			l.add(m);
		}
		// The tests pass keys of the form 'section_<pos>_cat_null', matching what the opened
		// screen shows first.
		new ObjectCache().writeObject(RuntimeEnvironment.getApplication(), key, l);
	}

	/** A finger pulling the list down from its top. */
	static void pull(View v) {
		// Touches down at y=10, moves in 30-pixel steps to y=1000, then lifts: a long downward
		// drag starting at the top.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 40; y <= 1000; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 1000, 0));
		Start.settle();
	}

	static void scrollToEnd(ListView lv) {
		// Five scrolls of the list's full height take these lists to their end, where the next
		// page is requested.
		for (int i = 0; i < 5; i++) lv.scrollListBy(lv.getHeight());
		Start.settle();
	}

	@Test
	public void feedListAndDetail() {
		Activity a = open(0);
		assertEquals(asList("Nuevo horario de verano", "Llegó el café de Huila", "Taller de latte art"), titles(list(a)));
		List<String> t = Start.texts(a);
		// In row order, the age text sits two texts after the title, and it sits one text after
		// the title on the detail screen.
		assertTrue(t.get(t.indexOf("Llegó el café de Huila") + 2).startsWith("hace "));

		Activity d = tap(a, "Llegó el café de Huila");
		t = Start.texts(d);
		assertTrue(t.get(t.indexOf("Llegó el café de Huila") + 1).startsWith("hace "));
		assertEquals(View.VISIBLE, d.findViewById(R.id.picture).getVisibility());
		String html = shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// The article body must be in the loaded HTML, and no '__' may be left in it.
		assertTrue(html.contains("<p>Un grano colombiano") && !html.contains("__"));
		Start.tap(d, "Compartir");
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Llegó el café de Huila", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Un grano colombiano"));
		MenuBuilder menu = new MenuBuilder(d);
		d.onCreateOptionsMenu(menu);
		assertEquals("Compartir", String.valueOf(menu.findItem(R.id.menu_item_share_action_provider_action_bar).getTitle()));

		Activity v = tap(open(4), "Así tostamos el café");
		v.findViewById(R.id.play_btn).performClick();
		Intent play = shadowOf(v).getNextStartedActivity();
		assertEquals("ytv://tostado003", play.getDataString());
		assertTrue(play.getComponent().getClassName().endsWith(".OpenYouTubePlayerActivity"));
	}

	@Test
	public void eventsSplitIntoUpcomingAndPast() {
		Activity a = open(2);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Three events are upcoming and two are past.
		assertEquals(asList("Feria de pastelería", "Cata de cafés de origen", "Noche de jazz en vivo"), tabTitles(pager, 0));
		assertEquals(asList("Lectura de poesía", "Aniversario del café"), tabTitles(pager, 1));
		// recreated by the system (a rotation), the tabs come back
		assertEquals(asList("Lectura de poesía", "Aniversario del café"), tabTitles((ViewPager) Start.recreated(a).findViewById(R.id.pager), 1));

		Activity d = tap(a, "Aniversario del café");
		String date = d.getIntent().getStringExtra("date");
		assertTrue(d.getIntent().getBooleanExtra("isEvent", false));
		// The year, the day and the HH:mm part of the 'date' extra, cut at the positions used
		// here, must all appear on the detail screen.
		assertTrue(Start.texts(d).containsAll(asList(date.substring(0, 4), date.substring(8, 10), date.substring(11, 16))));
		Start.tap(d, "Agregar al calendario");
		Intent cal = shadowOf(d).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		// The calendar intent's beginTime is the event's start in epoch milliseconds.
		assertEquals(Instant.parse("2020-03-14T19:00:00Z").toEpochMilli(), cal.getLongExtra("beginTime", 0));
	}

	@Test
	public void categoryDrillDown() {
		Activity top = open(5);
		assertEquals(asList("Ver todos", "Cafés", "Pastelería", "Bebidas frías"), titles(list(top)));
		Activity next = tap(top, "Cafés");
		assertTrue(next instanceof CategoryViewController);
		assertEquals(asList("Ver todos", "Clásicos", "Especiales"), titles(list(next)));
		Activity feed = tap(next, "Clásicos");
		assertTrue(feed instanceof TableViewController);
		assertEquals(asList("Cortado", "Espresso"), titles(list(feed)));
		assertEquals(6, titles(list(tap(top, "Ver todos"))).size());
	}

	@Test
	public void photoViewerOpensAtTheTappedPhoto() throws Exception {
		System.setProperty("backend.records", records.getRoot().getPath());
		Activity a = open(6);
		GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		assertEquals(4, grid.getAdapter().getCount());
		// Position 2 is the third photo.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Activity s = Start.follow(a);
		ViewPager pager = pager(s.getWindow().getDecorView());
		assertEquals(2, pager.getCurrentItem());
		// it scrolls there (smoothly: the pager was laid out before the feed came), then draws
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View d = s.getWindow().getDecorView();
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		ImageView shown = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = (ImageView) pager.getChildAt(i);
		}
		// The reference pixel is read from the backend's own third image file.
		int pixel = BitmapFactory.decodeFile("stubs/backend/data/images/foto_3.png").getPixel(0, 0);
		assertEquals(pixel, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
		String log = new String(Files.readAllBytes(new File(records.getRoot(), "events.log").toPath()), "UTF-8");
		// Opening the photo with id f3 is recorded in the backend's events log.
		assertTrue(log.contains("itemID=f3&"));

		Activity swipe = open(7);
		assertTrue(swipe instanceof SwypePhotoView);
		assertEquals(3, pager(swipe.getWindow().getDecorView()).getAdapter().getCount());
	}

	@Test
	public void mapMarkers() {
		Activity a = open(3);
		GoogleMap all = map(tap(a, "Mapa"));
		assertEquals(4, all.getMarkers().size());
		assertEquals("Sucursal San Telmo", all.getMarkers().get(2).getTitle());
		assertEquals("Defensa 900, San Telmo", all.getMarkers().get(2).getSnippet());
		// The camera is centred on the midpoint of the extreme marker latitudes and longitudes.
		assertEquals((-34.5627 - 34.6212) / 2, all.getCameraPosition().target.latitude, 1e-9);
		assertEquals((-58.4583 - 58.3630) / 2, all.getCameraPosition().target.longitude, 1e-9);

		Activity d = tap(a, "Sucursal Belgrano");
		assertTrue(Start.texts(d).contains("Av. Cabildo 2000, Belgrano"));
		GoogleMap one = map(tap(d, "Ver en el mapa"));
		assertEquals(1, one.getMarkers().size());
		assertEquals(-34.5627, one.getCameraPosition().target.latitude, 1e-9);
		// A single place is shown at zoom 14.
		assertEquals(14, one.getCameraPosition().zoom, 0);
	}

	@Test
	public void nextPageWhilePagesComeBackFull() throws Exception {
		ListView lv = list(open(0));
		scrollToEnd(lv);
		assertEquals(asList("Nuevo horario de verano", "Llegó el café de Huila", "Taller de latte art",
				"Pan dulce artesanal", "Abrimos en Puerto Madero"), titles(lv));
		// a page shorter than maxRows (3) is the last one
		cache("section_0_cat_null", "Uno", 0L, "Dos", 0L);
		lv = list(open(0));
		scrollToEnd(lv);
		// Two cached rows make a short page, so scrolling to the end asks for nothing more.
		assertEquals(asList("Uno", "Dos"), titles(lv));
	}

	@Test
	public void singleItemOpensItsDetailUnlessDisabled() {
		Activity a = open(1);
		assertTrue(a instanceof HTMLClient);
		assertTrue(Start.texts(a).contains("Promoción del mes"));
		Activity one = tap(open(5), "Bebidas frías");
		// A category with a single item still opens as a list.
		assertEquals(asList("Limonada con menta"), titles(list(one)));
	}

	@Test
	public void itemsWithoutAReadableDateShowWithoutAnAge() throws Exception {
		cache("section_0_cat_null", "Sin fecha", "ayer", "Otra", 0L);
		Activity a = open(0);
		// A row with an unreadable date is still listed, and tapping it still opens its detail.
		assertEquals(asList("Sin fecha", "Otra"), titles(list(a)));
		assertTrue(tap(a, "Sin fecha") instanceof HTMLClient);
		cache("section_1_cat_null", "Sin fecha", "");
		// Section 1's single undated item still opens straight into HTMLClient.
		assertTrue(open(1) instanceof HTMLClient);
	}

	@Test
	public void distanceInKmOrMetresFromThePosition() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.5919);
		here.setLongitude(-58.4306);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		List<String> t = Start.texts(open(3));
		// Distances under a kilometre are shown in metres, and longer ones in whole kilometres.
		assertTrue(t.toString(), t.containsAll(asList("Av. Santa Fe 3500, Palermo (334m)", "Defensa 900, San Telmo (6km)")));
	}

	@Test
	public void upcomingFromNowOnPastBefore() throws Exception {
		long now = System.currentTimeMillis();
		// One minute on either side of now, so the split between the tabs falls at the current
		// time.
		cache("section_2_cat_null", "En un minuto", now + 60000, "Hace un minuto", now - 60000);
		ViewPager pager = (ViewPager) open(2).findViewById(R.id.pager);
		assertEquals(asList("En un minuto"), tabTitles(pager, 0));
		assertEquals(asList("Hace un minuto"), tabTitles(pager, 1));
	}

	@Test
	public void cacheFirstThenPullToRefresh() throws Exception {
		cache("section_0_cat_null", "Guardada", 0L, "Otra guardada", 0L);
		Activity a = open(0);
		assertEquals(asList("Guardada", "Otra guardada"), titles(list(a)));
		pull(a.findViewById(R.id.pull_refresh_list));
		// The pull replaces the cached rows with the server's, and the new list is written back
		// under the same key.
		assertEquals(asList("Nuevo horario de verano", "Llegó el café de Huila", "Taller de latte art"), titles(list(a)));
		@SuppressWarnings("unchecked")
		List<Message> kept = (List<Message>) new ObjectCache().readObject(a, "section_0_cat_null");
		assertEquals("Nuevo horario de verano", kept.get(0).getTitle());

		// the event tabs refresh through refreshMessages / refreshAdapter
		cache("section_2_cat_null", "Guardado", System.currentTimeMillis() + 86400000L);
		ViewPager pager = (ViewPager) open(2).findViewById(R.id.pager);
		assertEquals(asList("Guardado"), tabTitles(pager, 0));
		pull(tab(pager, 0).mListView);
		// After the pull, the past tab holds the server's events instead of only the cached one.
		assertEquals(asList("Lectura de poesía", "Aniversario del café"), tabTitles(pager, 1));
	}
}

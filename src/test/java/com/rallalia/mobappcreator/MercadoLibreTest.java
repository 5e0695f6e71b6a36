/*
 * Walks the shop section at position 18 with section id "119": categories, items, one product, its
 * description page. It also checks search, pull-to-refresh, an empty list when the data directory
 * holds nothing, and the buy button's stock check. Each test launches MainActivity first. tap()
 * taps a visible text and returns the activity that tap started, failing with the text as message
 * when the text is not found. items() builds the intent for one category's item list, and
 * refresh() runs the list's refresh listener directly.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.ML.BuyWebView;
import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.ML.ItemsViewController;
import com.rallalia.mobappcreator.ML.ProductViewer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MercadoLibreTest {

	static Activity tap(Activity a, String text) {
		assertTrue(text, Start.tap(a, text));
		return Start.follow(a);
	}

	static Intent items(String cat) {
		// Section id and section position travel together, so the list screen can tell which
		// section it belongs to.
		return new Intent(RuntimeEnvironment.getApplication(), ItemsViewController.class)
				.putExtra("section_id", "119").putExtra("section_pos", 18).putExtra("cat_id", cat);
	}

	/** Pull-to-refresh on the item list. */
	static void refresh(Activity items) throws Exception {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) items.findViewById(R.id.pull_refresh_list);
		// The listener sits in a private field of PullToRefreshBase, so reflection reads it and
		// calls onRefresh, the callback a pull gesture ends in, without simulating touches.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(ptr)).onRefresh(ptr);
		// Lets the reload finish before callers read the list's texts.
		Start.settle();
	}

	@After
	public void dataBack() {
		// Cleared so the empty data directory of one test doesn't reach the others.
		System.clearProperty("backend.data");
	}

	@Test
	public void categoriesDrillDownToItemsProductAndDescription() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Activity a = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", 18), ModuleLauncher.class);
		assertEquals(CatsViewController.class, a.getClass());
		// "Celulares" does not show on the first category level.
		assertFalse(Start.texts(a).contains("Celulares"));
		a = tap(a, "Electrónica");
		assertEquals(CatsViewController.class, a.getClass());
		// One tap down gives level 2; a missing extra would read as 0.
		assertEquals(2, a.getIntent().getIntExtra("cat_level", 0));
		a = tap(a, "Audio");
		assertEquals(ItemsViewController.class, a.getClass());
		// The screen's texts in order: each item's title then its price, and "Tienda" last.
		assertEquals("[Auriculares inalámbricos, 45990, Parlante portátil, 62500, Tienda]", Start.texts(a).toString());
		a = tap(a, "Parlante portátil");
		assertEquals(ProductViewer.class, a.getClass());
		// containsAll ignores order, so only the presence of title, price and the other fields is
		// checked.
		assertTrue(Start.texts(a).containsAll(Arrays.asList("Parlante portátil", "62500", "6", "3", "No especificado")));
		a = tap(a, "Ver descripción");
		assertEquals(BuyWebView.class, a.getClass());
		String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
		// Only the prefix is compared since more parameters follow; the URL carries the section id
		// and the product's id.
		assertTrue(url, url.startsWith(MainConfig.API_URL + "?m=getMLDescription&secID=119&id=4&"));
		// a condition without a text of its own shows as not specified
		a = tap(Start.launch(items("MLA1574"), ItemsViewController.class), "Cafetera de filtro 1,2 litros");
		assertTrue(Start.texts(a).contains("No especificado"));
	}

	@Test
	public void searchReloadsTheListAndTheQueryIsDroppedAfterwards() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Intent in = items("MLA1051");
		ItemsViewController items = (ItemsViewController) Start.launch(in, ItemsViewController.class);
		// Calls the search callback directly, as a submitted query would.
		items.onQueryTextSubmit("reacondicionado");
		Start.settle();
		List<String> texts = Start.texts(items);
		assertFalse(texts.contains("Celular 6,1 pulgadas 128 GB"));
		// the product is read from the list's cache: the searched item, not the first one of the whole list
		Activity p = tap(items, "Celular reacondicionado 64 GB");
		assertTrue(Start.texts(p).containsAll(Arrays.asList("Celular reacondicionado 64 GB", "Usado")));
		// the section opened again shows the whole list
		assertTrue(Start.texts(Start.launch(in, ItemsViewController.class)).contains("Celular 6,1 pulgadas 128 GB"));

		// After a refresh the list again holds every item, both the searched one and the rest.
		refresh(items);
		assertTrue(Start.texts(items).contains("Celular reacondicionado 64 GB"));
		// Tapping a product that the search left out now shows its own details, read from the
		// reloaded list.
		p = tap(items, "Celular 6,1 pulgadas 128 GB");
		assertTrue(Start.texts(p).containsAll(Arrays.asList("Celular 6,1 pulgadas 128 GB", "Nuevo")));
	}

	@Test
	public void noAnswerFromTheServerGivesAnEmptyListThatARefreshFills() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		// An empty temporary directory as data: the list comes back empty and the data error toast
		// is shown.
		System.setProperty("backend.data", Files.createTempDirectory("none").toString());
		Activity items = Start.launch(items("MLA1052"), ItemsViewController.class);
		assertEquals(items.getString(R.string.could_not_obtain_data), ShadowToast.getTextOfLatestToast());
		// A refresh while the directory is still empty leaves the list without items.
		refresh(items);
		assertFalse(Start.texts(items).contains("Parlante portátil"));
		System.clearProperty("backend.data");
		// With the property cleared, the same refresh fills the list.
		refresh(items);
		assertTrue(Start.texts(items).contains("Parlante portátil"));
	}

	@Test
	public void buyLoadsTheCheckoutOnlyForAnActiveItemInStock() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		// An item id absent from the data counts as not available.
		assertFalse(new BuyWebView().itemAvailable("MLA000000000"));
		Activity items = Start.launch(items("MLA1052"), ItemsViewController.class);
		// out of stock: the toast, and the product shows again
		Activity a = tap(tap(items, "Auriculares inalámbricos"), "Comprar");
		assertEquals(ProductViewer.class, a.getClass());
		assertEquals("Este producto momentaneamente no esta a la venta.", ShadowToast.getTextOfLatestToast());
		// An item in stock opens the checkout page for that item's id.
		a = tap(tap(items, "Parlante portátil"), "Comprar");
		assertEquals(BuyWebView.class, a.getClass());
		assertEquals("https://buyingflow.mercadolibre.com.ar/checkout/start?item_id=MLA600111004",
				shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}

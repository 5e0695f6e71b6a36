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

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MercadoLibreTest.ShadowHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class MercadoLibreTest {

	/** Gives BuyWebView's HTTP client the answer set here instead of the unreachable MercadoLibre API. */
	@Implements(className = "org.apache.http.impl.client.CloseableHttpClient", isInAndroidSdk = false)
	public static class ShadowHttpClient {
		static int code;
		static String body, asked;

		@Implementation
		protected <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
			asked = request.getURI().toString();
			BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "");
			r.setEntity(new StringEntity(body, "UTF-8"));
			return handler.handleResponse(r);
		}
	}

	static Activity tap(Activity a, String text) {
		assertTrue(text, Start.tap(a, text));
		return Start.follow(a);
	}

	@Test
	public void categoriesDrillDownToItemsProductAndDescription() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Activity a = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", 18), ModuleLauncher.class);
		assertEquals(CatsViewController.class, a.getClass());
		assertFalse(Start.texts(a).contains("Celulares"));
		a = tap(a, "Electrónica");
		assertEquals(CatsViewController.class, a.getClass());
		assertEquals(2, a.getIntent().getIntExtra("cat_level", 0));
		a = tap(a, "Audio");
		assertEquals(ItemsViewController.class, a.getClass());
		assertEquals("[Auriculares inalámbricos, 45990, Parlante portátil, 62500, Tienda]", Start.texts(a).toString());
		a = tap(a, "Parlante portátil");
		assertEquals(ProductViewer.class, a.getClass());
		assertTrue(Start.texts(a).containsAll(Arrays.asList("Parlante portátil", "62500", "6", "3", "No especificado")));
		a = tap(a, "Ver descripción");
		assertEquals(BuyWebView.class, a.getClass());
		String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(MainConfig.API_URL + "?m=getMLDescription&secID=119&id=4&"));
	}

	@Test
	public void searchReloadsTheListAndTheQueryIsDroppedAfterwards() throws Exception {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ItemsViewController.class)
				.putExtra("section_id", "119").putExtra("section_pos", 18).putExtra("cat_id", "MLA1051");
		ItemsViewController items = (ItemsViewController) Start.launch(in, ItemsViewController.class);
		items.onQueryTextSubmit("reacondicionado");
		Start.settle();
		List<String> texts = Start.texts(items);
		assertFalse(texts.contains("Celular 6,1 pulgadas 128 GB"));
		// the product is read from the list's cache: the searched item, not the first one of the whole list
		Activity p = tap(items, "Celular reacondicionado 64 GB");
		assertTrue(Start.texts(p).containsAll(Arrays.asList("Celular reacondicionado 64 GB", "Usado")));

		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) items.findViewById(R.id.pull_refresh_list);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(ptr)).onRefresh(ptr);
		Start.settle();
		assertTrue(Start.texts(items).contains("Celular reacondicionado 64 GB"));
		p = tap(items, "Celular 6,1 pulgadas 128 GB");
		assertTrue(Start.texts(p).containsAll(Arrays.asList("Celular 6,1 pulgadas 128 GB", "Nuevo")));
	}

	@Test
	public void buyLoadsTheCheckoutOnlyForAnActiveItemInStock() {
		String[][] answers = {
				{"200", "{\"status\":\"active\",\"available_quantity\":3}", "true"},
				{"200", "{\"status\":\"paused\",\"available_quantity\":3}", "false"},
				{"200", "{\"status\":\"active\",\"available_quantity\":0}", "false"},
				{"404", "{\"message\":\"item not found\"}", "false"}};
		for (String[] ans : answers) {
			ShadowHttpClient.code = Integer.parseInt(ans[0]);
			ShadowHttpClient.body = ans[1];
			assertEquals(ans[1], Boolean.parseBoolean(ans[2]), new BuyWebView().itemAvailable("MLA600111004"));
		}
		assertEquals("https://api.mercadolibre.com/items/MLA600111004", ShadowHttpClient.asked);

		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		String checkout = "https://buyingflow.mercadolibre.com.ar/checkout/start?item_id=MLA600111004";
		Intent in = new Intent(RuntimeEnvironment.getApplication(), BuyWebView.class).putExtra("MLID", "MLA600111004").putExtra("html_url", checkout);
		Activity a = Robolectric.buildActivity(BuyWebView.class, in).setup().get();
		assertEquals("Este producto momentaneamente no esta a la venta.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		ShadowHttpClient.code = 200;
		ShadowHttpClient.body = answers[0][1];
		a = Robolectric.buildActivity(BuyWebView.class, in).setup().get();
		assertFalse(a.isFinishing());
		assertEquals(checkout, shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}

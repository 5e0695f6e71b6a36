/*
 * Opens the simple sections through ModuleLauncher and checks what each screen loads, shows and
 * starts. open launches the app only while MainConfig has no web service, then starts the section.
 * next checks the screen an activity started and builds it. send types into the first field, taps
 * Enviar and waits. The feedback test reads the backend's feedback log, and menuBack clears the
 * menu type property that one test sets.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web pages (13, 14), about us (11) with feedback, copyright (12), click to call / mail / SMS (15-17). */
@RunWith(RobolectricTestRunner.class)
public class SimpleSectionsTest {

	/**
	 * The page URL as the app derives it from the API base: the api/v3/ part of API_URL replaced
	 * by the page path, so it follows whichever host MainConfig uses.
	 */
	static final String PAGE = MainConfig.API_URL.replace("api/v3/", "page/demo.html");

	@After
	public void menuBack() {
		// Runs after every test, so the side-menu type set in one test does not carry over to
		// others in the same JVM.
		System.clearProperty("backend.menuType");
	}

	static Activity open(int pos) {
		// MainActivity is launched only while MainConfig has no web service object, so later opens
		// in the same run reuse the loaded one.
		if (((MainConfig) RuntimeEnvironment.getApplication()).getWs() == null) Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class);
		in.putExtra("section_pos", pos);
		return Start.launch(in, ModuleLauncher.class);
	}

	static <T extends Activity> T next(Activity a, Class<T> cls) {
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	static void send(Activity f, String text) {
		// "0" picks the first visible text field by index, which Start.field accepts when the hint
		// is a number.
		Start.field(f.getWindow().getDecorView(), "0").setText(text);
		Start.tap(f, "Enviar");
		Start.settle();
	}

	@Test
	public void htmlPageInTheTemplateSendsLinksOutAndHeaderOpensVideo() {
		WebViewController a = (WebViewController) open(13);
		String html = shadowOf(a.wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("¡Bienvenidos al Café del Puerto!"));
		// The page is loaded as data from a template, so every placeholder must have been
		// replaced; the returned true means the WebView does not follow the link itself but hands
		// it to ACTION_VIEW.
		assertFalse(html.contains("__htmlContent__") || html.contains("__fontColor__"));
		assertTrue(shadowOf(a.wv).getWebViewClient().shouldOverrideUrlLoading(a.wv, PAGE));
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(PAGE, out.getDataString());

		a.findViewById(R.id.header_img).performClick();
		// peek leaves the intent queued, so next can still build the player from it.
		assertEquals("ytv://cafe2026", shadowOf(a).peekNextStartedActivity().getDataString());
		OpenYouTubePlayerActivity yt = next(a, OpenYouTubePlayerActivity.class);
		WebView player = (WebView) ((ViewGroup) yt.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(player).getLastLoadedUrl().contains("/embed/cafe2026"));
	}

	@Test
	public void urlPageLoadsWithWaitingDialogAndFooterOpensBrowser() {
		WebViewController a = (WebViewController) open(14);
		// The URL section loads the page directly and shows a progress dialog that onPageFinished
		// dismisses.
		assertEquals(PAGE, shadowOf(a.wv).getLastLoadedUrl());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Cargando...", shadowOf((ProgressDialog) d).getMessage());
		shadowOf(a.wv).getWebViewClient().onPageFinished(a.wv, PAGE);
		assertFalse(d.isShowing());
		a.findViewById(R.id.footer_img).performClick();
		// The footer opens WebBrowserView on the same URL rather than an outside browser.
		assertEquals(PAGE, shadowOf(next(a, WebBrowserView.class).wv).getLastLoadedUrl());
	}

	@Test
	public void aboutUsAndCopyrightShowAppAndPageAndOfferFeedback() {
		AboutUsViewController a = (AboutUsViewController) open(11);
		assertTrue(Start.texts(a).contains("Café del Puerto"));
		assertNotNull(((ImageView) a.findViewById(R.id.logo)).getDrawable());
		assertTrue(shadowOf(a.wv).getLastLoadDataWithBaseURL().data.contains("Somos una cafetería familiar"));
		assertTrue(Start.tap(a, "Review"));
		assertTrue(Start.follow(a) instanceof FeedBackView);
		AboutUsViewController legal = (AboutUsViewController) open(12);
		assertTrue(shadowOf(legal.wv).getLastLoadDataWithBaseURL().data.contains("Todos los derechos reservados"));
		assertFalse(Start.tap(legal, "Feedback") || Start.tap(legal, "Review"));
	}

	@Test
	public void feedbackRefusedUnreachableThenAnswered() throws IOException {
		Activity a = open(11);
		Start.tap(a, "Feedback");
		Activity f = Start.follow(a);
		String notSent = f.getString(R.string.could_not_send_feedback);
		// An empty message is not sent and only shows the could-not-send toast.
		send(f, "");
		assertEquals(notSent, ShadowToast.getTextOfLatestToast());

		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
		});
		try {
			send(f, "Sin conexión");
		} finally {
			ProxySelector.setDefault(direct);
		}
		// A failed connection shows the connection-error toast and then the could-not-send one,
		// and the form stays open for another try.
		assertTrue(ShadowToast.showedToast(f.getString(R.string.connection_error)));
		assertEquals(notSent, ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());

		send(f, "Muy rico todo");
		assertEquals("¡Gracias por tu comentario!", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
		// The backend appends one tab-separated line per feedback; the last line must end with the
		// app id, the device UUID and the message.
		List<String> log = Files.readAllLines(Paths.get(System.getProperty("backend.records", "target/backend"), "feedback.log"));
		String app = ((MainConfig) f.getApplication()).getWs().getConfig().getAppID();
		assertTrue(log.get(log.size() - 1).endsWith("\t" + app + "\t" + new DeviceIdentify(f).getDeviceUuid() + "\tMuy rico todo"));
	}

	@Test
	public void clickToCallMailAndSmsCarryTheSectionData() {
		Activity a = open(15);
		Intent call = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+541143210000", call.getDataString());
		// Answering the call with RESULT_OK finishes the click-to screen without starting anything
		// else.
		shadowOf(a).receiveResult(call, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Mail goes through a chooser wrapping an ACTION_SEND with the section's address and
		// subject.
		Intent chooser = shadowOf(open(16)).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"hola@cafedelpuerto.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Consulta desde la app", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent sms = shadowOf(open(17)).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Click-to SMS uses an sms: URI, unlike the smsto: of the share invitations.
		assertEquals("sms:+5491155550000", sms.getDataString());
		assertEquals("Hola, quiero reservar una mesa.", sms.getStringExtra("sms_body"));
	}

	@Test
	public void clickToWithTheSideMenuReturnsToSectionZero() {
		// With menu type 4, a cancelled SMS result starts ModuleLauncher at section 0 and finishes
		// the click-to screen.
		System.setProperty("backend.menuType", "4");
		Activity a = open(17);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), back.getComponent().getClassName());
		assertEquals(0, back.getIntExtra("section_pos", -1));
		assertTrue(a.isFinishing());
	}
}

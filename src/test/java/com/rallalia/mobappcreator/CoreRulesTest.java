/*
 * Tests the rules the app's jobs depend on against a local backend that is started before every
 * test. They cover the filtering and login-section recording in WSResponse.setSections and the
 * parsing of the getConfig answer. They also cover the field mapping and empty results of
 * Utils.loadFeed, the value encoding and null-on-failure of WebService.webGet, and the unit
 * boundaries of Utils.getTimeAsString in its long and short forms.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.developerworks.android.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.google.gson.Gson;

/** The rules the jobs rest on, through the app's own classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Before
	public void startStandIn() {
		BackendServer.ensureStarted();
	}

	/**
	 * Collects the section names in order, so one list comparison checks both the filtering and
	 * the order.
	 */
	private static List<String> names(WSResponse ws) {
		List<String> n = new ArrayList<String>();
		for (JSONSections s : ws.getSections()) n.add(s.getName());
		return n;
	}

	@Test
	public void setSectionsDropsUnknownTypesAndRecordsTheLoginSection() {
		WSResponse ws = new Gson().fromJson("{\"sections\":[{\"type\":\"TableViewController\",\"name\":\"A\"},"
				+ "{\"type\":\"Unknown\",\"name\":\"B\"},{\"type\":\"LoginVC\",\"name\":\"L\"},{\"type\":\"ShareVC\",\"name\":\"C\"}]}", WSResponse.class);
		// Gson fills the field directly, so passing the list back through setSections is what
		// applies the filter.
		ws.setSections(ws.getSections());
		// Two dropped entries in a row: an index loop would skip the second
		assertEquals(Arrays.asList("A", "C"), names(ws));
		assertTrue(ws.hasLoginModule());
		assertEquals("L", ws.getLoginVCSection().getName());

		// A second pass over the already filtered list, which no longer holds the LoginVC entry,
		// clears the login flag: each call recomputes the flag from its input.
		ws.setSections(new ArrayList<JSONSections>(ws.getSections()));
		assertTrue(!ws.hasLoginModule());
	}

	@Test
	public void getConfigAnswerParsesIntoWSResponse() {
		MainConfig appState = (MainConfig) RuntimeEnvironment.getApplication();
		Map<String, String> params = new HashMap<String, String>();
		params.put("lastUpdate", "2000-01-01 00:00:00");
		params.put("appType", "Android");
		params.put("appVer", appState.getAppVersion());
		params.put("osVersion", appState.getOsVersion());
		params.put("device", appState.getDeviceInfo());
		params.put("lat", String.valueOf(appState.getLat()));
		params.put("lon", String.valueOf(appState.getLng()));
		params.put("m", "getConfig");
		params.put("token", "demo-11332");
		params.put("user", appState.getUserUuid());
		params.put("hash", appState.getHash());
		// Set only around the request and cleared in finally, so later tests do not inherit it.
		System.setProperty("backend.login", "1");
		String response;
		try {
			// With an empty method name the request goes to API_URL itself, and the method travels
			// as m=getConfig in the query.
			response = new WebService(MainConfig.API_URL).webGet("", params);
		} finally {
			System.clearProperty("backend.login");
		}
		WSResponse ws = new Gson().fromJson(response, WSResponse.class);
		ws.setSections(ws.getSections());

		JSONConfig c = ws.getConfig();
		assertEquals("11332", c.getAppID());
		assertEquals("11078", c.getUserID());
		assertEquals("Café del Puerto", c.getAppName());
		assertEquals("1", c.getMenuType());
		// The port is read from API_URL, so the check holds on whatever port the backend listens.
		assertEquals("http://127.0.0.1:" + URI.create(MainConfig.API_URL).getPort() + "/render/", c.getImageRender());
		assertEquals(Arrays.asList("/galeria_1.png", "/galeria_2.png"), c.getHomeGallery().getImages());
		// AsyncConfRetrieve stores the configuration only when there is no message
		assertNull(c.getMessage());

		// 21 sections remain after filtering; index 20 is the last one.
		assertEquals(21, ws.getSections().size());
		assertEquals("Noticias", ws.getSections().get(0).getName());
		assertEquals("Compartir", ws.getSections().get(20).getName());
		assertTrue(ws.hasLoginModule());
		assertEquals("122", ws.getLoginVCSection().getSectionID());
	}

	private static String feed(String secID) {
		// Builds a getFeed URL for a section id with fixed coordinates and credentials. The tests
		// use sections 101, 104 and 109.
		return MainConfig.API_URL + "?m=getFeed&secID=" + secID + "&lat=0.000000&lng=0.000000&catID=&token=demo-11332&user=u&hash=h";
	}

	@Test
	public void loadFeedMapsTheItemElements() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// The zone is pinned so the expected local time below is fixed, and restored in finally so
		// other tests keep the default.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
		List<Message> news;
		try {
			news = Utils.loadFeed(feed("101"));
		} finally {
			TimeZone.setDefault(tz);
		}
		assertEquals(3, news.size());
		Message m = news.get(0);
		assertEquals("Nuevo horario de verano", m.getTitle());
		assertEquals("n1", m.getGuid());
		assertTrue(m.getDescription().startsWith("<p>Desde el 15"));
		// Image paths come back through the render URL, with w640 for the content image and w160
		// for the thumb. Each assertion's message is the value itself.
		assertTrue(m.getMediaContent(), m.getMediaContent().endsWith("/render/w640/11078/11332/noticia_1.png"));
		assertTrue(m.getMediaThumb(), m.getMediaThumb().endsWith("/render/w160/11078/11332/noticia_1.png"));
		// 2026-11-28 17:45 UTC, in local time (UTC-3), 24 hour clock
		assertEquals("2026-11-28 14:45:00", news.get(2).getDate());
		// Only checks that the date matches the pattern, since parse throws ParseException
		// otherwise.
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.getDate());

		Message track = Utils.loadFeed(feed("109")).get(0);
		assertEquals("cancion_1.wav", track.getMedia());
		assertEquals("Jazz", track.getCategory());

		Message place = Utils.loadFeed(feed("104")).get(0);
		assertEquals("-34.6118", place.getLat());
		assertEquals("-58.3630", place.getLng());
		assertEquals("Juana Manso 1100, Puerto Madero", place.getAddress());
		// Throws NumberFormatException unless the distance text is numeric.
		Double.parseDouble(place.getDistance());

		// Never null: unreachable server, and an answer that is not a feed
		assertEquals(0, Utils.loadFeed("http://127.0.0.1:1/").size());
		assertEquals(0, Utils.loadFeed(MainConfig.API_URL + "?m=getTweets&secID=111").size());
	}

	@Test
	public void webServiceEncodesValuesAndGivesNullOnFailure() throws Exception {
		// Holds '&', '=', '%', '?', '+', spaces and non-ASCII letters, each of which would corrupt
		// the query unless encoded.
		String text = "Café con leche & medialunas = 100% ¿sí? a+b";
		// A per-run user makes the log line unique, so the check cannot match a line written by an
		// earlier run.
		String user = "core-" + System.nanoTime();
		Map<String, String> params = new HashMap<String, String>();
		params.put("m", "postFeedback");
		params.put("feedback", text);
		params.put("appID", "11332");
		params.put("user", user);
		// Built with Utils.md5 from 'HASH ' followed by the user.
		params.put("hash", Utils.md5("HASH " + user));
		String answer = new WebService(MainConfig.API_URL).webGet("", params);
		assertTrue(answer, answer.contains("¡Gracias por tu comentario!"));
		File log = new File(System.getProperty("backend.records", "target/backend"), "feedback.log");
		// The value must arrive intact, logged after the tab-separated appID and user.
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("\t11332\t" + user + "\t" + text + "\n"));

		// Nothing answers on port 1, so webGet returns null rather than throwing.
		assertNull(new WebService("http://127.0.0.1:1/").webGet("", params));
		params.put("m", "noSuchMethod");
		// An unknown method also yields null.
		assertNull(new WebService(MainConfig.API_URL).webGet("", params));
	}

	@Test
	public void timeAsStringBoundaries() {
		// Each pair is a number of seconds and the expected text. The pairs 59/60, 3599/3600 and
		// 86399/86400 sit on each side of a unit change, and negative values are future times.
		String[][] longForm = { { "0", "hace unos segundos" }, { "59", "hace unos segundos" }, { "60", "hace 1 minuto" },
				{ "3599", "hace 59 minutos" }, { "3600", "hace 1 hora" }, { "86399", "hace 23 horas" }, { "86400", "hace 1 día" },
				{ "172800", "hace 2 días" }, { "2592000", "hace 1 mes" }, { "63072000", "hace 2 años" },
				{ "-30", "en unos segundos" }, { "-7200", "dentro de 2 horas" } };
		for (String[] c : longForm) assertEquals(c[1], Utils.getTimeAsString(Integer.parseInt(c[0]), true));
		// The short form uses abbreviations. 3456000 seconds, which is 40 days, is still shown in
		// days.
		String[][] shortForm = { { "59", "59 s" }, { "60", "1 min" }, { "3599", "59 min" }, { "3600", "1 h" },
				{ "86399", "23 h" }, { "86400", "1 d" }, { "3456000", "40 d" } };
		for (String[] c : shortForm) assertEquals(c[1], Utils.getTimeAsString(Integer.parseInt(c[0]), false));
	}
}

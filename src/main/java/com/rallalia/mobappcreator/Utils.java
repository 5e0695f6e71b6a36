/*
 * Static helpers shared by the screens. Images are addressed by makeImageURL, fetched by
 * downloadAppFiles into files named after the MD5 of their URL, and read back by
 * loadDrawableFromFile, so a read finds a copy only when it rebuilds exactly the downloaded URL,
 * width included. loadFeed turns RSS feeds into Message objects, and sizes and positions given in
 * design units are scaled to the screen. Side menu entries, the action bar up indicator, age texts
 * and MD5 hashes are also built here.
 */
package com.rallalia.mobappcreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.developerworks.android.Message;
import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.devspark.sidenavigation.SideNavigationItem;
import com.mobappcreator.app_11078_11332.R;

/**
 * Static helpers: image URLs and their local copies, feeds, screen scaling and small texts.
 */
public class Utils {
	// The builder designs on a 640 wide screen, 960 high (1136 on tall screens)
	private static final int DESIGN_WIDTH = 640;
	private static final int DESIGN_HEIGHT = 960;
	private static final int DESIGN_HEIGHT_BIG = 1136;
	// Design width of the icons (app icon, section icons)
	private static final int ICON_WIDTH = 114;

	/**
	 * Milliseconds, applied to every image and feed connection made through openConnection.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Matched exactly against parser.getNamespace() in parseFeed.
	 */
	private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";
	private static final String NS_GEO = "http://www.w3.org/2003/01/geo/wgs84_pos#";

	//Image URLs: kind 0 = icon (app icon for pos -1), kind 1 = header/footer/background at screen width
	public static String makeImageURL(MainConfig appState, String image, int kind, int pos) {
		// Icons are 114 design units scaled to the screen, for example 114*1080/640 = 192 px on a
		// 1080 wide display; every other kind uses the full display width.
		int width = (kind == 0) ? getRelativeWidth(appState, ICON_WIDTH) : appState.getDisplayWidth();
		return makeImageURL(appState, image, kind, pos, width);
	}

	// "" when there is no image
	public static String makeImageURL(MainConfig appState, String image, int kind, int pos, int width) {
		if (image == null || image.equals("")) {
			return "";
		}
		JSONConfig config = appState.getWs().getConfig();
		// The form is imageRender, "w", width, "/", userID, "/", appID, "/", image. A leading '/'
		// in image takes the place of the added one, so "a.png" and "/a.png" give the same URL;
		// pos never enters the URL.
		return config.getImageRender() + "w" + width + "/" + config.getUserID() + "/" + config.getAppID()
				+ (image.startsWith("/") ? "" : "/") + image;
	}

	//Local copies of the images (saved by downloadAppFiles)
	private static File getLocalFile(Context context, String url) {
		// Each distinct URL gets its own file, and a different width gives a different name, so a
		// copy saved at one width is not found at another.
		return new File(context.getFilesDir(), "img_" + md5(url));
	}

	// null when the image was not downloaded
	public static Drawable loadDrawableFromFile(Context context, MainConfig appState, String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		File file = getLocalFile(context, url);
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			return null;
		}
		// Rendered at the needed pixel size already: no density scaling
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// Takes an icon URL, or a bare icon name (AndroidDefaultMenu)
	public static Drawable loadImageFromFile(Context context, MainConfig appState, String image) {
		// A bare name becomes an icon URL; pos 0 does not change the address, so the same name
		// gives the same URL for any section.
		if (image != null && !image.startsWith("http://") && !image.startsWith("https://")) {
			image = makeImageURL(appState, image, 0, 0);
		}
		return loadDrawableFromFile(context, appState, image);
	}

	// Window background of section pos, pos -1 = menu
	public static Drawable loadBackgroundFromFile(Context context, MainConfig appState, int pos) {
		return loadDrawableFromFile(context, appState, makeImageURL(appState, getBackgroundName(pos), 1, pos));
	}

	public static Drawable loadBackground(Context context, MainConfig appState, int pos) {
		return loadBackgroundFromFile(context, appState, pos);
	}

	private static String getBackgroundName(int pos) {
		// -1 gives "background.png" and 3 gives "background_3.png".
		return pos == -1 ? "background.png" : "background_" + pos + ".png";
	}

	//Downloads every image the configuration refers to; false on a connection failure
	public static boolean downloadAppFiles(Context context, MainConfig appState) {
		JSONConfig config = appState.getWs().getConfig();
		// The ordered set drops repeated URLs, so an image shared by several sections is fetched
		// once, in the order it was first added.
		Set<String> urls = new LinkedHashSet<String>();

		urls.add(makeImageURL(appState, config.getIcon(), 0, -1));
		// Header and footer use a fixed width of 5000, so a screen must ask for them at that width
		// to find the copies.
		urls.add(makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000));
		urls.add(makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
		urls.add(makeImageURL(appState, getBackgroundName(-1), 1, -1));
		JSONHomeGallery gallery = config.getHomeGallery();
		if (gallery != null) {
			if (gallery.getImages() != null) {
				for (String img : gallery.getImages()) urls.add(makeImageURL(appState, img, 1, -1));
			}
			if (gallery.getImagesiPhone5() != null) {
				for (String img : gallery.getImagesiPhone5()) urls.add(makeImageURL(appState, img, 1, -1));
			}
		}
		List<JSONSections> sections = appState.getWs().getSections();
		for (int i = 0; sections != null && i < sections.size(); i++) {
			JSONSections s = sections.get(i);
			urls.add(makeImageURL(appState, s.getIcon(), 0, i));
			urls.add(makeImageURL(appState, s.getHeader(), 1, i));
			urls.add(makeImageURL(appState, s.getFooter(), 1, i));
			urls.add(makeImageURL(appState, s.getCategoryHeader(), 1, i));
			urls.add(makeImageURL(appState, s.getCategoryFooterImage(), 1, i));
			urls.add(makeImageURL(appState, getBackgroundName(i), 1, i));
		}

		for (String url : urls) {
			// Empty URLs, meaning no image, are skipped; the first failure ends the loop and
			// leaves the files fetched so far in place.
			if (!url.equals("") && !downloadFile(context, url)) {
				return false;
			}
		}
		return true;
	}

	// true when saved or missing on the server (404)
	private static boolean downloadFile(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			int code = conn.getResponseCode();
			File file = getLocalFile(context, url);
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				// A 404 removes any old copy, so loadDrawableFromFile returns null for it, and
				// counts as success so one missing image does not fail the whole download.
				file.delete();
				return true;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// Written aside first, so a screen never reads half an image
			File tmp = new File(file.getPath() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy throws.
				out.close();
				in.close();
			}
			// If the rename fails, the temporary file is removed and the image counts as failed.
			if (!tmp.renameTo(file)) {
				tmp.delete();
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every return path, including the 404, error and exception cases.
			if (conn != null) conn.disconnect();
		}
	}

	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	//RSS 2.0 feed -> messages (never null; empty on any failure)
	public static ArrayList<Message> loadFeed(String url) {
		ArrayList<Message> messages = new ArrayList<Message>();
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return messages;
			}
			InputStream in = conn.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing on, media and geo elements are told apart by URI, and
				// elements without a prefix report the empty namespace.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the document.
				parser.setInput(in, null);
				parseFeed(parser, messages);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A new list is returned, so items parsed before an error are dropped rather than
			// returned in part.
			return new ArrayList<Message>();
		} finally {
			if (conn != null) conn.disconnect();
		}
		return messages;
	}

	// The one place where item elements become Message fields
	private static void parseFeed(XmlPullParser parser, List<Message> messages) throws Exception {
		Message msg = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String ns = parser.getNamespace();
				// An item start tag begins a new Message; tags outside an item, such as the
				// channel title, are ignored while msg is null.
				if (ns.equals("") && name.equals("item")) {
					msg = new Message();
				} else if (msg != null) {
					if (ns.equals("")) {
						// Each readText call consumes the element through its end tag, so the
						// next() that follows continues after it. Only the first enclosure url is
						// kept, taken from its attribute.
						if (name.equals("title")) msg.setTitle(readText(parser));
						else if (name.equals("link")) msg.setLink(readText(parser));
						else if (name.equals("description")) msg.setDescription(readText(parser));
						else if (name.equals("guid")) msg.setGuid(readText(parser));
						else if (name.equals("category")) msg.setCategory(readText(parser));
						else if (name.equals("pubDate")) msg.setDate(convertDate(readText(parser)));
						else if (name.equals("address")) msg.setAddress(readText(parser));
						else if (name.equals("distance")) msg.setDistance(readText(parser));
						else if (name.equals("enclosure") && msg.getMedia() == null) msg.setMedia(parser.getAttributeValue(null, "url"));
					} else if (ns.equals(NS_MEDIA)) {
						// the first of each kind counts
						if (name.equals("content") && msg.getMediaContent() == null) msg.setMediaContent(parser.getAttributeValue(null, "url"));
						else if (name.equals("thumbnail") && msg.getMediaThumb() == null) msg.setMediaThumb(parser.getAttributeValue(null, "url"));
					} else if (ns.equals(NS_GEO)) {
						// Coordinates are kept as the text that was read.
						if (name.equals("lat")) msg.setLat(readText(parser));
						else if (name.equals("long")) msg.setLng(readText(parser));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && msg != null && parser.getName().equals("item")
					&& parser.getNamespace().equals("")) {
				// A message is added only on the end tag of its own unprefixed item.
				messages.add(msg);
				msg = null;
			}
			eventType = parser.next();
		}
	}

	// All text up to the end of the current element (also when it holds child tags)
	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		// Depth starts at 1 because the parser sits on the element's start tag; for example,
		// <title>A <b>B</b></title> gives "A B" and stops on </title>.
		int depth = 1;
		while (depth > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) depth++;
			else if (eventType == XmlPullParser.END_TAG) depth--;
			else if (eventType == XmlPullParser.TEXT) text.append(parser.getText());
			else if (eventType == XmlPullParser.END_DOCUMENT) break;
		}
		return text.toString().trim();
	}

	// RFC 822 -> "yyyy-MM-dd HH:mm:ss" (local time); left as is when not RFC 822
	private static String convertDate(String date) {
		String[] formats = { "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z", "dd MMM yyyy HH:mm:ss Z",
				"EEE, dd MMM yyyy HH:mm Z" };
		for (String f : formats) {
			try {
				// Locale.US parses English day and month names whatever the device language; the
				// first pattern that parses wins.
				Date d = new SimpleDateFormat(f, Locale.US).parse(date);
				// Formatted in the device's default time zone and locale.
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
			} catch (Exception e) {
			}
		}
		// Input no pattern accepts, null included, is returned unchanged.
		return date;
	}

	//Side menu entries: one per section, id = section index
	public static ArrayList<SideNavigationItem> getMenuItems(MainConfig appState) {
		ArrayList<SideNavigationItem> items = new ArrayList<SideNavigationItem>();
		List<JSONSections> sections = appState.getWs().getSections();
		// Index i becomes the item id, which onSideNavigationItemClick receives as the section
		// position.
		for (int i = 0; i < sections.size(); i++) {
			JSONSections s = sections.get(i);
			items.add(new SideNavigationItem(i, s.getName(),
					loadDrawableFromFile(appState, appState, makeImageURL(appState, s.getIcon(), 0, i))));
		}
		return items;
	}

	//The up indicator of the action bar (Sherlock's or the native one); never null
	public static ImageView getHomeAndUpIndicator(View decorView) {
		ImageView found = null;
		try {
			// 0 when the platform has no such id; the native pair then relies on the sibling
			// search alone.
			int nativeUp = decorView.getResources().getIdentifier("up", "id", "android");
			// Sherlock's ids are tried before the native ones; each pair is a home id and its up
			// id.
			int[][] ids = { { R.id.abs__home, R.id.abs__up }, { android.R.id.home, nativeUp } };
			for (int i = 0; i < ids.length && found == null; i++) {
				View home = decorView.findViewById(ids[i][0]);
				if (home == null) continue;
				// The up sibling sits beside the home icon
				if (home.getParent() instanceof ViewGroup) {
					ViewGroup parent = (ViewGroup) home.getParent();
					View up = ids[i][1] != 0 ? parent.findViewById(ids[i][1]) : null;
					if (!(up instanceof ImageView)) {
						up = null;
						// Without a matching up id, any other ImageView beside home is taken.
						for (int c = 0; c < parent.getChildCount() && up == null; c++) {
							if (parent.getChildAt(c) != home && parent.getChildAt(c) instanceof ImageView) up = parent.getChildAt(c);
						}
					}
					if (up != null) found = (ImageView) up;
				}
				// Falls back to the home view itself when it is an image.
				if (found == null && home instanceof ImageView) found = (ImageView) home;
			}
			if (found == null) {
				// Last try: the up ids searched across the whole decor view.
				View up = decorView.findViewById(R.id.abs__up);
				if (up == null && nativeUp != 0) up = decorView.findViewById(nativeUp);
				if (up instanceof ImageView) found = (ImageView) up;
			}
		} catch (Exception e) {
		}
		// No action bar: a detached view keeps the callers going
		if (found == null) {
			found = new ImageView(decorView.getContext());
		}
		return found;
	}

	//Design units -> screen pixels
	public static int getRelativeWidth(MainConfig appState, int px) {
		// Float math and then rounding; for example, 100 on a 720 wide screen gives 100*720/640 =
		// 112.5, which rounds to 113.
		return Math.round((float) px * appState.getDisplayWidth() / DESIGN_WIDTH);
	}

	public static int getRelativeWidth(MainConfig appState, int px, int factor) {
		// factor multiplies the value before scaling.
		return getRelativeWidth(appState, px * factor);
	}

	public static int getRelativeHeight(MainConfig appState, int px) {
		// Tall screens use 1136; for example, 100 on a 1920 high tall screen gives 100*1920/1136 =
		// 169.01, which rounds to 169.
		int designHeight = appState.getIsBigScreen() ? DESIGN_HEIGHT_BIG : DESIGN_HEIGHT;
		return Math.round((float) px * appState.getDisplayHeight() / designHeight);
	}

	public static int getRelativeHeight(MainConfig appState, int px, int factor) {
		return getRelativeHeight(appState, px * factor);
	}

	public static int getRelativeXPosition(MainConfig appState, String value) {
		float x = parseFloat(value);
		// For example, "320" on a 1080 wide screen gives 320*1080/640 = 540, the horizontal
		// middle.
		return Math.round(x * appState.getDisplayWidth() / DESIGN_WIDTH);
	}

	public static int getRelativeYPosition(MainConfig appState, String value) {
		float y = parseFloat(value);
		int designHeight = appState.getIsBigScreen() ? DESIGN_HEIGHT_BIG : DESIGN_HEIGHT;
		return Math.round(y * appState.getDisplayHeight() / designHeight);
	}

	// 0 when empty or not a number
	private static float parseFloat(String value) {
		try {
			// null also lands in the catch, through trim, and gives 0.
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	//Age as text. longForm true = "hace 5 minutos" (feed rows); false = short "5 min" (tweet rows)
	public static String getTimeAsString(int seconds, boolean longForm) {
		// Only the long form words a negative age as the future; the short form drops the sign.
		boolean future = seconds < 0;
		int s = Math.abs(seconds);
		int[] limits = { 60, 3600, 86400, 2592000, 31536000 };
		String[] one = { "minuto", "hora", "d\u00eda", "mes", "a\u00f1o" };
		String[] many = { "minutos", "horas", "d\u00edas", "meses", "a\u00f1os" };
		String[] abbr = { "min", "h", "d" };

		if (!longForm) {
			// 7200 gives u=1 and "2 h", and 90000 gives "1 d"; days are the largest short unit.
			if (s < 60) return s + " s";
			int u = s < 3600 ? 0 : (s < 86400 ? 1 : 2);
			return (s / limits[u]) + " " + abbr[u];
		}
		if (s < 60) {
			return future ? "en unos segundos" : "hace unos segundos";
		}
		int u = limits.length - 1;
		while (s < limits[u]) u--;
		int n = s / limits[u];
		// A month counts as 30 days and a year as 365.
		return (future ? "dentro de " : "hace ") + n + " " + (n == 1 ? one[u] : many[u]);
	}

	//Lower-case hex MD5 (null counts as "")
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes UTF-8 bytes, so the same text gives the same hash on any device.
			byte[] bytes = digest.digest((s != null ? s : "").getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				// OR-ing with 0x100 forces three hex digits and substring(1) drops the first,
				// which keeps a leading zero: 0x0a becomes "10a" and then "0a".
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			// Returns an empty string if MD5 or UTF-8 is unavailable.
			return "";
		}
	}
}

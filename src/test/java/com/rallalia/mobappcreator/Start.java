package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import com.rallalia.mobappcreator.Share.ShareTest;

/**
 * The start: does the host's part only. Starts the backend stand-in, launches MainActivity as
 * Android would, runs its tasks and looper, follows the activities it starts, prints what each
 * screen shows and saves a PNG of it under target/screens/. -Dtap="Text;Other text" taps visible
 * entries (list rows, buttons, labels, options menu items) by their text, one after the other;
 * -Dcontacts="Ana:+5411..,Bruno:bruno@example.com" puts contacts on the device.
 * "Home" presses the action bar's home button, "Back" the device's back button, "End" scrolls the list to its end,
 * "row:N" taps the N-th row shown (0 first, headers aside, for rows without text), "id:NAME" the view with that id name;
 * "Search=text" submits the text in the action bar's search; "Hint=text" types the text into the field showing that
 * hint (or the field's number, 0 first). Players get the length of the file served for their source, as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static int shots;
	static List<Activity> stack = new ArrayList<Activity>();
	static Toast shownToast;

	@Test
	public void start() throws Exception {
		contacts(System.getProperty("contacts", ""));
		ShadowMediaPlayer.setMediaInfoProvider(source -> media((String) ReflectionHelpers.getField(source, "dataSource")));
		Activity a = launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		show(a);
		String taps = System.getProperty("tap", "");
		for (String text : taps.split(";")) {
			if (text.trim().length() == 0) continue;
			System.out.println("== tap \"" + text.trim() + "\"");
			if (text.contains("=") && !text.trim().startsWith("Search=")) {
				String[] kv = text.trim().split("=", 2);
				EditText e = field(a.getWindow().getDecorView(), kv[0]);
				if (e == null) System.out.println("   (no field with that hint)");
				else e.setText(kv[1]);
				continue;
			}
			if (!tap(a, text.trim())) {
				System.out.println("   (no visible entry with that text)");
				continue;
			}
			a = follow(a);
			show(a);
		}
	}

	/** The device's contacts, "Name:phone or e-mail,Name:...", in the contacts provider of ShareTest. */
	static void contacts(String list) {
		if (list.length() == 0) return;
		Robolectric.setupContentProvider(ShareTest.Contacts.class, ContactsContract.AUTHORITY);
		String[] entries = list.split(",");
		for (int i = 0; i < entries.length; i++) {
			String[] e = entries[i].split(":", 2);
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.CONTACT_ID, i + 1);
			v.put(ContactsContract.Data.DISPLAY_NAME, e[0]);
			v.put(ContactsContract.Data.MIMETYPE, e[1].contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
			v.put(ContactsContract.Data.DATA1, e[1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}

	/** What a device knows of a stream: the length of the file served for it (none when it can't be read). */
	static ShadowMediaPlayer.MediaInfo media(String url) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new URL(url));
			in.close();
			return new ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** Starts the stand-in, then the activity, and lets its tasks and the ones it starts run; a launch from MAIN starts a fresh stack. */
	public static Activity launch(Intent intent, Class<? extends Activity> cls) {
		BackendServer.ensureStarted();
		if (Intent.ACTION_MAIN.equals(intent.getAction())) stack.clear();
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		stack.add(a);
		return follow(a);
	}

	/** Lets background tasks and the main looper settle. */
	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen built again from its saved state, as Android does after a rotation. */
	public static Activity recreated(Activity a) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(a.getClass(), a.getIntent()).setup();
		settle();
		c.recreate();
		settle();
		return c.get();
	}

	/** Runs what the activity started, as Android would, and returns the screen now on top. */
	public static Activity follow(Activity a) {
		settle();
		Intent next;
		while ((next = shadowOf(a).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println("   started outside the app: " + next);
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				System.out.println("   started: " + cls.getSimpleName());
				a = Robolectric.buildActivity(cls, next).setup().get();
				stack.add(a);
				settle();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// A screen that closed uncovers the one below it.
		for (int i = stack.size() - 1; i >= 0 && a.isFinishing(); i--) {
			if (!stack.get(i).isFinishing()) a = stack.get(i);
		}
		return a;
	}

	/** Taps the first visible view showing the text (a list row through its list), else the options menu item with that title. */
	public static boolean tap(Activity a, String text) {
		if (text.equals("Home")) return shadowOf(a).clickMenuItem(android.R.id.home) || true;
		if (text.equals("Back")) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) || true;
		}
		if (text.startsWith("id:")) {
			View v = a.findViewById(a.getResources().getIdentifier(text.substring(3), "id", a.getPackageName()));
			return v != null && v.performClick();
		}
		AdapterView<?> list = list(a.getWindow().getDecorView());
		if (list != null && text.equals("End")) {
			for (int i = 0; i < list.getCount() && list instanceof AbsListView; i++) ((AbsListView) list).scrollListBy(list.getHeight());
			return true;
		}
		if (list != null && text.startsWith("row:")) {
			int headers = list instanceof ListView ? Math.max(0, ((ListView) list).getHeaderViewsCount() - list.getFirstVisiblePosition()) : 0;
			View row = list.getChildAt(headers + Integer.parseInt(text.substring(4)));
			int pos = list.getPositionForView(row);
			return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null && scrollTo(a.getWindow().getDecorView(), text)) {
			settle();
			v = find(a.getWindow().getDecorView(), text);
		}
		if (v == null && link(a.getWindow().getDecorView(), text)) return true;
		if (v == null) {
			MenuBuilder menu = new MenuBuilder(a);
			a.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// Sherlock hands the framework its search view inside a wrapper
				View search = item.getActionView() instanceof ViewGroup ? ((ViewGroup) item.getActionView()).getChildAt(0) : null;
				if (text.startsWith("Search=") && search instanceof SearchView) {
					((SearchView) search).setQuery(text.substring(7), true);
					return true;
				}
				if (text.equals(String.valueOf(item.getTitle()))) {
					shadowOf(a).clickMenuItem(item.getItemId());
					return true;
				}
			}
			return false;
		}
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			View p = (View) c.getParent();
			if (p instanceof AdapterView) {
				int pos = ((AdapterView<?>) p).getPositionForView(c);
				return ((AdapterView<?>) p).performItemClick(c, pos, ((AdapterView<?>) p).getItemIdAtPosition(pos));
			}
		}
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.isClickable()) return c.performClick();
		}
		return v.performClick();
	}

	/** The first visible list or grid showing rows. */
	static AdapterView<?> list(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() > 0) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> l = list(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** Taps a link (clickable span) covering exactly the text inside a visible text. */
	static boolean link(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
			Spanned t = (Spanned) ((TextView) v).getText();
			for (ClickableSpan span : t.getSpans(0, t.length(), ClickableSpan.class)) {
				if (text.equals(t.subSequence(t.getSpanStart(span), t.getSpanEnd(span)).toString())) {
					span.onClick(v);
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (link(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The text field with that hint, or the n-th text field when the hint is a number. */
	public static EditText field(View root, String hint) {
		List<EditText> all = new ArrayList<EditText>();
		fields(root, all);
		for (int i = 0; i < all.size(); i++) {
			if (hint.equals(String.valueOf(all.get(i).getHint())) || hint.equals(String.valueOf(i))) return all.get(i);
		}
		return null;
	}

	static void fields(View v, List<EditText> out) {
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Scrolls a list to the row showing the text, as a user would. */
	static boolean scrollTo(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, (ViewGroup) list);
				if (find(row, text) != null) {
					list.setSelection(i);
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) if (scrollTo(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The texts the screen shows, in layout order. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(String.valueOf(((TextView) v).getText()).trim());
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) out.add("[page] " + shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
			String page = shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<(head|script|style).*?</\\1>", "")
					.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			out.add("[page data] " + page.substring(0, Math.min(200, page.length())));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	static void show(Activity a) throws Exception {
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("== screen: " + a.getClass().getSimpleName() + "  title: " + a.getTitle());
		for (String t : texts(a)) System.out.println("   " + t.replace('\n', ' '));
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) System.out.println("   [menu] " + menu.getItem(i).getTitle());
		View d = a.getWindow().getDecorView();
		if (d.getWidth() > 0 && d.getHeight() > 0) {
			Bitmap bmp = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
			d.draw(new Canvas(bmp));
			File dir = new File("target/screens");
			dir.mkdirs();
			File f = new File(dir, (++shots) + "-" + a.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   picture: " + f.getPath());
		}
	}
}

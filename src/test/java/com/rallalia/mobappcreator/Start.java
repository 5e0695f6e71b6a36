package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The start: does the host's part only. Starts the backend stand-in, launches MainActivity as
 * Android would, runs its tasks and looper, follows the activities it starts, prints what each
 * screen shows and saves a PNG of it under target/screens/. -Dtap="Text;Other text" taps visible
 * entries (list rows, buttons, labels) by their text, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static int shots;

	@Test
	public void start() throws Exception {
		Activity a = launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		show(a);
		String taps = System.getProperty("tap", "");
		for (String text : taps.split(";")) {
			if (text.trim().length() == 0) continue;
			System.out.println("== tap \"" + text.trim() + "\"");
			if (!tap(a, text.trim())) {
				System.out.println("   (no visible entry with that text)");
				continue;
			}
			a = follow(a);
			show(a);
		}
	}

	/** Starts the stand-in, then the activity, and lets its tasks and the ones it starts run. */
	public static Activity launch(Intent intent, Class<? extends Activity> cls) {
		BackendServer.ensureStarted();
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		return follow(a);
	}

	/** Lets background tasks and the main looper settle. */
	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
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
				a = Robolectric.buildActivity(cls, next).setup().get();
				settle();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return a;
	}

	/** Taps the first visible view showing the text: a list row through its list, else the view. */
	public static boolean tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) return false;
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			View p = (View) c.getParent();
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(c);
				return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
			}
		}
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.isClickable()) return c.performClick();
		}
		return v.performClick();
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
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	static void show(Activity a) throws Exception {
		System.out.println("== screen: " + a.getClass().getSimpleName() + "  title: " + a.getTitle());
		for (String t : texts(a)) System.out.println("   " + t.replace('\n', ' '));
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

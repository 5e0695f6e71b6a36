/*
 * Exercises the audio album and radio screens against Robolectric's ShadowMediaPlayer. A create
 * listener collects every MediaPlayer the app makes, in creation order. Before playing, each
 * stream URL is described with its duration and preparation delay, so playback only advances when
 * the test idles the main looper. Helpers open a section through ModuleLauncher, swipe album tabs,
 * tap rows by title and derive track URLs from the current stream URL. The tests cover tab
 * building and reloading, play, stop, seek, end of track, release on leaving, and error handling.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mobappcreator.app_11078_11332.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio album (section 8) and radio (section 9); the players are described to Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class MediaSectionsTest {

	/**
	 * Players in creation order, so players.get(0) is the first one a test's screens created.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		// Registered before the app launches, so no player created later escapes the list.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			players.add(p);
			// a call the player's state doesn't allow fails the test
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		});
		// MainActivity runs first so the app has its configuration before a section is opened by
		// position.
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
	}

	@After
	public void dataBack() {
		// The data directory property is JVM-wide and must not reach later tests.
		System.clearProperty("backend.data");
	}

	static Activity open(int pos) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class);
		in.putExtra("section_pos", pos);
		return Start.launch(in, ModuleLauncher.class);
	}

	static void idle(long ms) {
		// idleFor advances the main looper's clock and runs what falls due, which is when a
		// described player finishes preparing, reports progress or completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void media(String url, int duration, int preparation) {
		// MediaInfo takes the playback duration and the preparation delay, both in milliseconds,
		// for that data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, preparation));
	}

	static void touch(View v, int action, float y) {
		// An event with down and event time 0, x fixed at 100 and no meta state; only the action
		// and y vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
	}

	static int icon(View v) {
		// Reads the resource id the view's background was created from, to compare with the play
		// and stop drawables.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static List<String> tabs(AlbumViewController a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.tabpageAdapter.getCount(); i++) out.add(String.valueOf(a.tabpageAdapter.getPageTitle(i)));
		return out;
	}

	/** Swipes to the tab and returns its page. */
	static AlbumFragment tab(AlbumViewController a, int tab) {
		a.mPager.setCurrentItem(tab);
		Start.settle();
		// After settling on that position, the adapter is asked for the page there, which the
		// helpers treat as an AlbumFragment.
		return (AlbumFragment) a.tabpageAdapter.instantiateItem(a.mPager, tab);
	}

	/** Scrolls the tab's list to the row with that title and taps it. */
	static void row(AlbumViewController a, int tab, String title) {
		// Rows whose item is not a String[], or whose first element is not the title, are skipped;
		// the loop does not stop, so every matching row is tapped.
		ListView lv = tab(a, tab).mListView.getRefreshableView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (!(lv.getItemAtPosition(i) instanceof String[]) || !((String[]) lv.getItemAtPosition(i))[0].equals(title)) continue;
			// Scrolling to the row first gives it a child view; the child index is the row minus
			// the first visible position, e.g. row 12 with row 10 first visible is child 2.
			lv.setSelection(i);
			Start.settle();
			lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, 0);
		}
	}

	static String track(AlbumViewController a, String file) {
		// The regex replaces everything from "audio=" to the end, so "...&audio=cancion_1.wav"
		// becomes "...&audio=cancion_3.wav" with the other parameters kept.
		return a.streamURL.replaceAll("audio=.*", "audio=" + file);
	}

	@Test
	public void albumTabsPreloadAndTappedRowsMapToTracksWithinTheirTab() {
		AlbumViewController a = (AlbumViewController) open(8);
		assertEquals(Arrays.asList("Jazz", "Bossa nova", "Todos"), tabs(a));
		// recreated by the system (a rotation), the tabs come back
		assertEquals(tabs(a), tabs((AlbumViewController) Start.recreated(a)));
		// The first track is loaded without any tap, and its URL is built from the API address
		// with the getFile method.
		assertEquals("Mañana de puerto", a.songName.getText().toString());
		assertTrue(a.streamURL, a.streamURL.startsWith(MainConfig.API_URL + "?m=getFile&") && a.streamURL.endsWith("&audio=cancion_1.wav"));
		// The track must be described before the row is tapped; a zero preparation delay lets
		// idle(0) start playback.
		media(track(a, "cancion_3.wav"), 3000, 0);
		row(a, 1, "Tarde de lluvia");
		idle(0);
		assertEquals("Tarde de lluvia", a.songName.getText().toString());
		assertTrue(players.get(0).isPlaying());
		// In "all" the rows count over every track.
		row(a, 2, "Café y mar");
		// "Café y mar" in the all tab is cancion_1.wav, so the row position counts over every
		// track rather than within one category.
		assertEquals("Café y mar", a.songName.getText().toString());
		assertTrue(a.streamURL.endsWith("&audio=cancion_1.wav"));
	}

	@Test
	public void oneCategoryHasNoAllTabAndPullReloads() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		// Directories are linked into the temporary copy and files are rewritten with "Bossa nova"
		// replaced by "Jazz", leaving one category; the property then points the data at the copy.
		for (File f : new File("stubs/backend/data").listFiles()) {
			if (f.isDirectory()) Files.createSymbolicLink(new File(dir, f.getName()).toPath(), f.getAbsoluteFile().toPath());
			else Files.write(new File(dir, f.getName()).toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\"Bossa nova\"", "\"Jazz\"").getBytes("UTF-8"));
		}
		System.setProperty("backend.data", dir.getPath());
		AlbumViewController a = (AlbumViewController) open(8);
		assertEquals(Arrays.asList("Jazz"), tabs(a));

		// Cleared before the pull so the reload reads the full data again.
		System.clearProperty("backend.data");
		View list = tab(a, 0).mListView;
		// A drag from y=10 to 400: moves at 30, 60, ... 390 (13 moves), then the release at 400,
		// long enough to trigger the pull-to-refresh reload.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		for (int y = 30; y <= 400; y += 30) touch(list, MotionEvent.ACTION_MOVE, y);
		touch(list, MotionEvent.ACTION_UP, 400);
		Start.settle();
		assertEquals(Arrays.asList("Jazz", "Bossa nova", "Todos"), tabs(a));
	}

	@Test
	public void albumPlayStopToggleSeekBarAndEnd() {
		AlbumViewController a = (AlbumViewController) open(8);
		// 5000 ms of audio after 500 ms of preparation; during the preparation the play button is
		// hidden and the spinner shows.
		media(a.streamURL, 5000, 500);
		View play = a.findViewById(R.id.play), spinner = a.findViewById(R.id.marker_progress);
		SeekBar bar = (SeekBar) a.findViewById(R.id.mySeekBar);
		play.performClick();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle(500);
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(R.drawable.stop, icon(play));
		// The seek bar's maximum equals the track duration in milliseconds.
		assertEquals(5000, bar.getMax());
		idle(2000);
		assertTrue(bar.getProgress() >= 2000);
		// The seek only happens on the touch after setting progress; idle(0) runs it, moving the
		// player to at least 4000.
		bar.setProgress(4000);
		touch(bar, MotionEvent.ACTION_DOWN, 1);
		idle(0);
		assertTrue(mp.getCurrentPosition() >= 4000);

		play.performClick();
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.play, icon(play));
		play.performClick();
		// 500 ms preparation, 5000 ms of track and 1000 ms more, so the track has surely completed
		// and the icon is back to play.
		idle(500 + 5000 + 1000);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.play, icon(play));
		// A row tapped while a track plays becomes the track and plays.
		media(track(a, "cancion_2.wav"), 5000, 0);
		// Starting again and idling past the 500 ms preparation means the row tap below happens
		// while a track plays.
		play.performClick();
		idle(600);
		row(a, 0, "Blues del cortado");
		idle(0);
		assertTrue(mp.isPlaying());
		// The same first player is reused with the row's track as its new data source.
		assertEquals(DataSource.toDataSource(track(a, "cancion_2.wav")), shadowOf(mp).getDataSource());
	}

	@Test
	public void leavingReleasesThePlayerAndAFailedStreamGivesThePlayButtonBack() throws Exception {
		AlbumViewController a = (AlbumViewController) open(8);
		// leaving while a track plays: the player is released and its progress updates end
		ActivityController<AlbumViewController> album = Robolectric.buildActivity(AlbumViewController.class, a.getIntent()).setup();
		Start.settle();
		media(a.streamURL, 5000, 0);
		album.get().findViewById(R.id.play).performClick();
		idle(1500);
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		album.pause().stop().destroy();
		// END is the state a released player reaches.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		// With invalid states set to ASSERT, any progress update still touching the released
		// player during these 3000 ms would fail the test.
		idle(3000);

		// Makes setting that data source throw an IOException, so the play tap fails at once: the
		// button comes back with the play icon and an error toast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(a.streamURL), new IOException("no file"));
		View play = a.findViewById(R.id.play);
		play.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.marker_progress).getVisibility());
		assertEquals(R.drawable.play, icon(play));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Media Player Error"));

		StreamPlayerActivity r = (StreamPlayerActivity) open(9);
		media(MainConfig.API_URL + "?m=getFile&audio=radio.wav", 2000, 300);
		play = r.findViewById(R.id.play);
		play.performClick();
		// Raises a server-died error through the radio player's error listener; the radio restores
		// its own play icon and toasts the error kind.
		shadowOf(players.get(2)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.marker_progress).getVisibility());
		assertEquals(R.drawable.playbtn, icon(play));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Media Player Error: Server Died"));
	}

	@Test
	public void radioPlaysAndStopsTheSectionStream() {
		StreamPlayerActivity a = (StreamPlayerActivity) open(9);
		// The radio plays one fixed stream: 2000 ms long, 300 ms to prepare.
		media(MainConfig.API_URL + "?m=getFile&audio=radio.wav", 2000, 300);
		View play = a.findViewById(R.id.play), spinner = a.findViewById(R.id.marker_progress);
		play.performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle(300);
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(R.drawable.stopbtn, icon(play));
		play.performClick();
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.playbtn, icon(play));
		// When the stream ends the button goes back to play.
		play.performClick();
		// 300 ms preparation, 2000 ms of stream and 100 ms more, so completion has run.
		idle(300 + 2000 + 100);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.playbtn, icon(play));
	}
}

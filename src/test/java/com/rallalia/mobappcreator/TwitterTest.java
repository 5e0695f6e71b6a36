/*
 * Robolectric tests of the Twitter screens. They cover the tweet list opened through
 * ModuleLauncher at section position 10, opening a tweet in TweetVC, and the links built into a
 * tweet's text together with the Intents they start. They also cover the age that TweetItemAdapter
 * writes on a row. The links helper collects every ClickableSpan of a tweet's text by the text it
 * covers, so a test can fire a link without tapping the screen.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.Twitter.Tweet;
import com.rallalia.mobappcreator.Twitter.TweetItemAdapter;
import com.rallalia.mobappcreator.Twitter.TweetVC;
import com.rallalia.mobappcreator.Twitter.TwitterVC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/** The link spans of the tweet text on a TweetVC, by the text they cover. */
	static Map<String, ClickableSpan> links(Activity tweet, String text) {
		// Start.find locates the view showing exactly this text; the casts assume it is a TextView
		// whose text is Spanned.
		TextView tv = (TextView) Start.find(tweet.getWindow().getDecorView(), text);
		Spanned s = (Spanned) tv.getText();
		// A LinkedHashMap keeps the spans in the order getSpans returns them, and the link test
		// compares that order as a list. A text that is covered twice keeps only its last span.
		Map<String, ClickableSpan> out = new LinkedHashMap<String, ClickableSpan>();
		for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class)) {
			out.put(s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString(), c);
		}
		return out;
	}

	@Test
	public void sectionListsTweetsOpensOneAndSearchesATappedTag() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		// Section position 10 is taken to be the Twitter section of the loaded configuration.
		Activity a = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", 10), ModuleLauncher.class);
		ListView lv = (ListView) a.findViewById(R.id.tweets_list);
		assertEquals(5, lv.getAdapter().getCount());
		Tweet first = (Tweet) lv.getAdapter().getItem(0);
		assertEquals("cafedelpuerto", first.username);
		assertTrue(first.message.startsWith("¡Buen día!"));

		assertTrue(Start.tap(a, "Lucía Fernández"));
		// The tweet is expected to open in a TweetVC, so the activity the tap started is followed
		// and its class is checked.
		a = Start.follow(a);
		assertEquals(TweetVC.class, a.getClass());
		assertTrue(Start.texts(a).contains("@luciafer"));
		String text = "El mejor cortado del barrio está en @cafedelpuerto #cafe";
		// Fires the "#cafe" link directly with the text view as its argument. The next screen must
		// be a TwitterVC search listing only tweets that contain the tag, which is two here.
		links(a, text).get("#cafe").onClick(Start.find(a.getWindow().getDecorView(), text));
		a = Start.follow(a);
		assertEquals(TwitterVC.class, a.getClass());
		lv = (ListView) a.findViewById(R.id.tweets_list);
		assertEquals(2, lv.getAdapter().getCount());
		for (int i = 0; i < 2; i++) assertTrue(((Tweet) lv.getAdapter().getItem(i)).message.contains("#cafe"));
	}

	@Test
	public void linksInTheTextAndWhereATapLeads() {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		// The text mixes a URL with a query and a fragment, a mention, a bracketed hashtag, a www
		// address and an e-mail address.
		String text = "Mirá http://127.0.0.1/a.html?x=1#top, con @luciafer (#cafe). Web: www.cafe.com, correo: hola@cafe.com";
		Intent in = new Intent(RuntimeEnvironment.getApplication(), TweetVC.class).putExtra("section_pos", 10)
				.putExtra("message", text).putExtra("user", "luciafer").putExtra("scr_name", "Lucía").putExtra("image_url", "");
		Activity a = Start.launch(in, TweetVC.class);
		Map<String, ClickableSpan> links = links(a, text);
		// Only three links are expected, in text order. The URL keeps its query and fragment, and
		// the hashtag loses its brackets and dot. The www address and the e-mail address get no
		// link.
		assertEquals("[http://127.0.0.1/a.html?x=1#top, @luciafer, #cafe]", links.keySet().toString());
		View tv = Start.find(a.getWindow().getDecorView(), text);

		links.get("http://127.0.0.1/a.html?x=1#top").onClick(tv);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), next.getComponent().getClassName());
		// A URL link opens the in-app WebBrowserView with the address in html_url.
		assertEquals("http://127.0.0.1/a.html?x=1#top", next.getStringExtra("html_url"));
		links.get("@luciafer").onClick(tv);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(TwitterVC.class.getName(), next.getComponent().getClassName());
		// A mention opens a TwitterVC search for the mention with its @ kept.
		assertEquals("@luciafer", next.getStringExtra("twitter_query"));
		// The section position of the tweet screen must be passed on; -1 would mean the extra is
		// missing.
		assertEquals(10, next.getIntExtra("section_pos", -1));
	}

	@Test
	public void createdAtGivesTheRowAge() {
		Activity a = Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Locale before = Locale.getDefault();
		// With an es-AR default locale, parsing English day and month names would fail if it
		// depended on the default locale.
		Locale.setDefault(new Locale("es", "AR"));
		try {
			SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			// The +03:00 zone checks that the offset written in the date string is honoured.
			f.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
			Tweet t = new Tweet();
			// Subtracts 2 × 3600 + 300 = 7500 seconds, or 2 h 5 min, so the expected age is "2 h".
			t.created_at = f.format(new Date(System.currentTimeMillis() - (2 * 3600 + 300) * 1000L));
			ArrayList<Tweet> list = new ArrayList<Tweet>();
			list.add(t);
			TweetItemAdapter adapter = new TweetItemAdapter(a, R.layout.twitter_row, list);
			// A null convertView makes the adapter inflate a new row.
			View row = adapter.getView(0, null, null);
			assertEquals("2 h", ((TextView) row.findViewById(R.id.past_time)).getText().toString().trim());
			// a row reused for a tweet without a readable date shows no age
			t.created_at = "ayer";
			// The reused row still shows "2 h" from before, so an unreadable date must clear the
			// age instead of leaving the old value. No trim is applied here, so the text must be
			// exactly empty.
			assertEquals("", ((TextView) adapter.getView(0, row, null).findViewById(R.id.past_time)).getText().toString());
		} finally {
			// Restores the default locale so that later tests run with the locale they started
			// with.
			Locale.setDefault(before);
		}
	}
}

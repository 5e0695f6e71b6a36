/*
 * Drives the share section end to end. openRow launches MainActivity, opens section 20 through
 * ModuleLauncher, taps a row by its text, and builds the screen that row starts. The Facebook test
 * puts a fixed friends adapter in place and checks the invitation label after each tap. The
 * contacts test fills an in-memory contacts provider before opening ContactsViewController, then
 * checks which intents the invitation sends. Start also uses Contacts when its contacts option is
 * given.
 */
package com.rallalia.mobappcreator.Share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.mobappcreator.app_11078_11332.R;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Start;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The device's contacts: the Data rows ContactsViewController reads, in an in-memory table. */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase db;
		public boolean onCreate() {
			// Each provider instance creates its own in-memory database in onCreate, so rows last
			// only as long as the registered provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT)");
			return true;
		}
		/**
		 * Passes the caller's projection, selection, arguments and sort order straight to SQLite
		 * and ignores the URI, so every contacts URI reads this one table.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("data", p, s, a, null, null, o); }
		/**
		 * Returns the given URI rather than a row URI; delete and update report zero rows, so only
		 * insert and query touch the data.
		 */
		public Uri insert(Uri u, ContentValues v) { db.insert("data", null, v); return u; }
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The share section from the start, then the screen its row opens. */
	static <T extends Activity> T openRow(String row, Class<T> cls) {
		Start.launch(new Intent(Intent.ACTION_MAIN), MainActivity.class);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class);
		in.putExtra("section_pos", 20);
		Activity share = Start.launch(in, ModuleLauncher.class);
		Start.tap(share, row);
		// Takes the started intent from the share activity itself rather than through
		// Start.follow, so the test can build that screen and return it typed.
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup runs the activity to resume with the started intent; settle then lets its
		// background work and looper run so lists are filled before the caller looks.
		T a = Robolectric.buildActivity(cls, next).setup().get();
		Start.settle();
		return a;
	}

	static String label(Activity a) {
		// bottom_title is where both share screens show the selection prompt that the tests
		// compare.
		return ((TextView) a.findViewById(R.id.bottom_title)).getText().toString();
	}

	@Test
	public void shareRowsOpenTheirScreens() {
		openRow("Buscar amigos en Facebook", FBViewController.class);
		openRow("Buscar amigos en Contactos", ContactsViewController.class);
	}

	@Test
	public void facebookAsksForLoginAndFriendsTapsChangeTheLabel() throws Exception {
		FBViewController fb = openRow("Buscar amigos en Facebook", FBViewController.class);
		// Opening the Facebook screen immediately starts the SDK's LoginActivity for a result; the
		// test never answers it.
		assertEquals(LoginActivity.class.getName(), shadowOf(fb).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The friends as the SDK hands them after the login
		ListView lv = (ListView) fb.findViewById(R.id.iconContainer);
		// Sets an adapter over three users parsed from JSON, so taps work without the login
		// finishing.
		lv.setAdapter(new FBFriendsAdapter(fb, (MainConfig) fb.getApplication(), GraphObject.Factory.createList(
				new JSONArray("[{\"id\":\"1\",\"name\":\"Ana\"},{\"id\":\"2\",\"name\":\"Bruno\"},{\"id\":\"3\",\"name\":\"Carla\"}]"), GraphUser.class)));
		// Traced: tap 0 checks the first friend; tap 1 adds one (one more); tap 2 makes three (2
		// more); tap 0 unchecks the first, so the second is named plus one; tap 1 leaves only the
		// third; tap 2 leaves none and the prompt asks to select.
		String[] expected = {"¿Invitar a Ana", "¿Invitar a Ana y a un amigo más?", "¿Invitar a Ana y a 2 amigos más?",
				"¿Invitar a Bruno y a un amigo más?", "¿Invitar a Carla", "Selecciona amigos para invitar"};
		int[] taps = {0, 1, 2, 0, 1, 2};
		for (int i = 0; i < taps.length; i++) {
			lv.getAdapter().getView(taps[i], null, lv).performClick();
			assertEquals(expected[i], label(fb));
		}
		// Row 1 is checked again and then rebuilt with no convertView, so the checked drawable
		// proves the adapter, not the old view, holds the selection.
		lv.getAdapter().getView(1, null, lv).performClick();
		ImageView box = (ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox);
		assertEquals(android.R.drawable.checkbox_on_background, shadowOf(box.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void checkedContactsReceiveTheInvitation() {
		// Registers the in-memory provider under the contacts authority, so both the inserts below
		// and the screen's query reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Five rows for four contacts: contact 1 has an e-mail and a phone row, and contact 4 only
		// a structured-name row; the count of 3 below shows contact 4 is left out and contact 1 is
		// listed once.
		String[][] rows = {{"1", "Carla", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "carla@example.com"},
				{"2", "Ana", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+54 11 5555 0001"},
				{"1", "Carla", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+54 11 5555 0003"},
				{"3", "Bruno", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bruno@example.com"},
				{"4", "Dora", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Dora"}};
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.CONTACT_ID, r[0]);
			v.put(ContactsContract.Data.DISPLAY_NAME, r[1]);
			v.put(ContactsContract.Data.MIMETYPE, r[2]);
			v.put(ContactsContract.Data.DATA1, r[3]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
		Activity a = openRow("Buscar amigos en Contactos", ContactsViewController.class);
		ListView lv = (ListView) a.findViewById(R.id.iconContainer);
		assertEquals(3, lv.getAdapter().getCount());
		// The fourth tap unchecks the first contact again, leaving two checked, so the label names
		// the first of those and counts one more.
		for (String name : new String[]{"Ana", "Bruno", "Carla", "Ana"}) Start.tap(a, name);
		assertEquals("¿Invitar a Bruno y a un amigo más?", label(a));
		// Tapping the label itself sends the invitations.
		Start.tap(a, label(a));

		// Most recent first: the e-mail to those with only an address, the SMS to those with a phone
		String body = "¡Probá la app del Café del Puerto!";
		// The e-mail is wrapped in a chooser, so its addresses are read from EXTRA_INTENT; contact
		// 1 has both kinds yet is missing here and gets the SMS, so a phone wins over an address.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"bruno@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto URI keeps the number as stored, spaces included.
		assertEquals("smsto:+54 11 5555 0003", sms.getData().toString());
		assertEquals(body, sms.getStringExtra("sms_body"));
	}
}

/*
 * Lists the device's contacts for an invitation. LoadViewTask runs loadContacts on a background
 * thread, which merges phone and e-mail rows into one Contact per contact id, and then attaches
 * ContactsAdapter. Tapping a row toggles that contact in selected, relabels the bottom TextView
 * through updateLabel and redraws the check boxes. Tapping the label calls sendInvitations, which
 * splits selected into phone numbers and e-mail addresses. contacts is written once by the task,
 * while selected is shared by the click listener, the adapter and sendInvitations.
 */
package com.rallalia.mobappcreator.Share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the device's contacts with a check box each; the bottom label invites the checked ones
 * with the section's mail body, by SMS when they have a phone, else by e-mail.
 */
public class ContactsViewController extends SherlockActivity implements ISideNavigationCallback {
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private int section_pos;
	private MainConfig appState;
	private SideNavigationView sideNavigationView;
	private ProgressDialog progressDialog;
	/**
	 * A TextView acting as the send button; its text also reports the selection.
	 */
	private TextView myButton;
	private ListView lv;
	/**
	 * null until LoadViewTask's background step assigns it; the adapter is attached only after
	 * that.
	 */
	private ArrayList<Contact> contacts;
	/**
	 * Kept in tap order, so the name updateLabel shows first is the first contact checked.
	 */
	private ArrayList<Contact> selected;

	/** One contact: first phone and first e-mail found (either may be null). */
	private static class Contact {
		/**
		 * name falls back to the first phone or e-mail value when the contact has no display name.
		 */
		String name, phone, email;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The extras must be present; section_pos picks the title, background, mail subject and
		// mail body.
		section_pos = b.getInt("section_pos");

		appState = ((MainConfig) getApplicationContext());

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);

		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// same screen as the Facebook invite
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.fb_login_fragment_activity_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.fb_login_fragment_activity);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(
						getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
						Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
						Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
						(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// Created before the list listener is set, so the first tap finds it.
		selected = new ArrayList<Contact>();
		myButton = (TextView) findViewById(R.id.bottom_title);
		myButton.setText(getResources().getString(R.string.select_friends_to_invite));
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendInvitations();
			}
		});

		lv = (ListView) findViewById(R.id.iconContainer);
		lv.setDivider(null);
		lv.setDividerHeight(2);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A plain ListView with no header, so position indexes contacts directly.
				Contact c = contacts.get(position);
				// Contact does not override equals, so contains and remove compare references.
				// This works because loadContacts builds one object per contact id.
				if (selected.contains(c)) {
					selected.remove(c);
				} else {
					selected.add(c);
				}
				updateLabel();
				((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		});

		new LoadViewTask().execute();
	}

	/** The label wording of FBViewController: first name and how many more. */
	private void updateLabel() {
		String inviteTo = getResources().getString(R.string.invite_to);
		// Example: after checking X, Y and Z the label reads invite_to + " X y a 2 amigos más?".
		if (selected.size() == 0) {
			myButton.setText(getResources().getString(R.string.select_friends_to_invite));
		} else if (selected.size() == 1) {
			myButton.setText(inviteTo + " " + selected.get(0).name);
		} else if (selected.size() == 2) {
			myButton.setText(inviteTo + " " + selected.get(0).name + " y a un amigo más?");
		} else {
			myButton.setText(inviteTo + " " + selected.get(0).name + " y a " + (selected.size() - 1) + " amigos más?");
		}
	}

	/** One SMS to every checked contact with a phone, one e-mail to those with only an e-mail. */
	private void sendInvitations() {
		// A tap with nothing checked only shows a Toast.
		if (selected.size() == 0) {
			Toast.makeText(this, R.string.select_at_least_one_contact, Toast.LENGTH_SHORT).show();
			return;
		}
		String body = appState.getWs().getSections().get(section_pos).getMailBody();
		StringBuffer numbers = new StringBuffer();
		ArrayList<String> mails = new ArrayList<String>();
		for (Contact c : selected) {
			// A phone takes precedence over an e-mail, so a contact with both gets only the SMS.
			if (c.phone != null) {
				if (numbers.length() > 0) {
					// Numbers are joined with ";" into one smsto: URI, e.g. "smsto:111;222" for
					// two phones.
					numbers.append(";");
				}
				numbers.append(c.phone);
			} else if (c.email != null) {
				mails.add(c.email);
			}
		}
		// Both intents can start from one tap: the SMS first, then the e-mail chooser on top of
		// it.
		if (numbers.length() > 0) {
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
			i.putExtra("sms_body", body);
			startActivity(i);
		}
		if (mails.size() > 0) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, mails.toArray(new String[mails.size()]));
			i.putExtra(Intent.EXTRA_SUBJECT, appState.getWs().getSections().get(section_pos).getMailSubject());
			i.putExtra(Intent.EXTRA_TEXT, body);
			// Wrapped in a chooser with an empty title, so the user picks the mail app each time.
			startActivity(Intent.createChooser(i, ""));
		}
	}

	/**
	 * Reads name, phone and e-mail rows of all contacts (ordered by name) into one Contact each.
	 * A missing provider or permission gives an empty list.
	 */
	private ArrayList<Contact> loadContacts() {
		// LinkedHashMap keeps first-seen order, which follows the query's ascending DISPLAY_NAME
		// sort.
		LinkedHashMap<Long, Contact> byId = new LinkedHashMap<Long, Contact>();
		Cursor cur = null;
		try {
			// The projection order fixes the column indexes read below: 0 id, 1 name, 2 mimetype,
			// 3 value.
			cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
					ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
					new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
					ContactsContract.Data.DISPLAY_NAME + " ASC");
			// query may return null, which ends the loop with an empty result.
			while (cur != null && cur.moveToNext()) {
				long id = cur.getLong(0);
				String data = cur.getString(3);
				// Rows with an empty value are skipped, so a contact whose rows are all empty
				// never appears.
				if (data == null || data.equals("")) {
					continue;
				}
				Contact c = byId.get(id);
				if (c == null) {
					c = new Contact();
					c.name = cur.getString(1) != null ? cur.getString(1) : data;
					byId.put(id, c);
				}
				// The selection admits only phone and e-mail mimetypes, so any row that is not a
				// phone is an e-mail.
				if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cur.getString(2))) {
					// Only the first phone and the first e-mail of each contact are kept; later
					// ones are ignored.
					if (c.phone == null) {
						c.phone = data;
					}
				} else if (c.email == null) {
					c.email = data;
				}
			}
		} catch (SecurityException e) {
			// Without the contacts permission the query throws SecurityException, so the map stays
			// empty and an empty list is returned.
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released on both paths.
			if (cur != null) {
				cur.close();
			}
		}
		return new ArrayList<Contact>(byId.values());
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ContactsViewController.this);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; contacts is read only from onPostExecute onward.
			contacts = loadContacts();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (contacts.size() <= 0) {
				Toast.makeText(ContactsViewController.this, R.string.no_contacts_found, Toast.LENGTH_LONG).show();
			}
			// The adapter is attached even for an empty list, after the Toast.
			lv.setAdapter(new ContactsAdapter(ContactsViewController.this));
			progressDialog.dismiss();
		}
	}

	/** share_module_row per contact: name, phone or e-mail, check box. */
	private class ContactsAdapter extends BaseAdapter {
		private LayoutInflater li;

		public ContactsAdapter(Context c) {
			li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, so no state carries over from a recycled view.
			View v = li.inflate(R.layout.share_module_row, null);
			v.setBackgroundColor(Color.WHITE);
			Contact c = contacts.get(position);

			TextView tv = (TextView) v.findViewById(R.id.label);
			tv.setText(c.name);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(14);

			TextView descTextView = (TextView) v.findViewById(R.id.description);
			// Shows the value sendInvitations will use: the phone, else the e-mail.
			descTextView.setText(c.phone != null ? c.phone : c.email);
			descTextView.setTextColor(Color.GRAY);

			ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
			ivCheckBox.setImageResource(selected.contains(c)
					? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

			// The row layout's logo is hidden; no contact picture is shown.
			v.findViewById(R.id.logo).setVisibility(View.GONE);
			return v;
		}
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher. CLEAR_TOP removes screens above an
		// existing instance, and finish drops this screen.
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// sideNavigationView exists only for menu type "4"
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
			break;
		default:
			break;
		}
		// Returns true for every item, so each selection counts as handled here.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// wasInBackground must be read before stopActivityTransitionTimer, because that call
		// resets it to false.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Starts the timer that the next screen's onResume stops; if no screen resumes in time,
		// the app counts as backgrounded.
		appState.startActivityTransitionTimer();
	}
}

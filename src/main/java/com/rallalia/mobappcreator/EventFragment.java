package com.rallalia.mobappcreator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;

/**
 * One tab of EventViewController: page 0 lists the events from now on, page 1 the events before
 * now. A tap opens the event in HTMLClient.
 */
public final class EventFragment extends Fragment {

	private int page;
	private int section_pos;
	private List<Message> messages;
	// The messages shown on this page, in row order.
	private ArrayList<Message> events;
	PullToRefreshListView mListView;
	private TVCArrayAdapter mAdapter;
	/**
	 * Format of Message.getDate(). openEvent relies on its " 00:00:00" ending to spot events
	 * without a time of day.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Values go in the arguments, like AlbumFragment, so a fragment that the system recreates gets
	 * them back.
	 */
	public static EventFragment newInstance(int pos, List<Message> messages, int section_pos)
	{
		EventFragment fragment = new EventFragment();
		Bundle args = new Bundle();
		args.putInt("page", pos);
		// The cast fails unless the list itself is Serializable, as an ArrayList is.
		args.putSerializable("messages", (Serializable) messages);
		args.putInt("section_pos", section_pos);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		page = getArguments().getInt("page");
		messages = (List<Message>) getArguments().getSerializable("messages");
		section_pos = getArguments().getInt("section_pos");
		mListView = new PullToRefreshListView(getActivity());
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// position includes the pull-to-refresh header row
				openEvent(position - 1);
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				// The label shows when this refresh started.
				mListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				new GetDataTask().execute();
			}
		});

		// Taken once, so every item of this page is compared with the same instant. An event at
		// exactly this moment counts as upcoming.
		long now = System.currentTimeMillis();
		SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		events = new ArrayList<Message>();
		ArrayList<String[]> labels = new ArrayList<String[]>();
		for (Message msg : messages)
		{
			Date date;
			try {
				date = df.parse(msg.getDate());
			} catch (Exception e) {
				// Items without a readable date are in neither tab.
				continue;
			}
			boolean upcoming = date.getTime() >= now;
			// Page 0 keeps upcoming events. Any other page keeps past ones.
			if ((page == 0) == upcoming)
			{
				// events and labels grow together, so a row's index in the adapter equals its
				// index in events.
				events.add(msg);
				// Row: title, description as one line of plain text, thumbnail, event date.
				String[] f = {msg.getTitle(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), msg.getMediaThumb(), shown.format(date)};
				labels.add(f);
			}
		}

		// Rows come only from labels. Tapping a row reads events, so both lists must stay in the
		// same order.
		mAdapter = new TVCArrayAdapter(getActivity(), labels, section_pos);
		ListView actualListView = mListView.getRefreshableView();
		actualListView.setDivider(null);
		actualListView.setAdapter(mAdapter);
		actualListView.setScrollingCacheEnabled(false);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(mListView);
		return layout;
	}

	/**
	 * Starts HTMLClient for an event, with the extras it requires (the map lists hold this one
	 * item, as in TableViewController).
	 */
	private void openEvent(int row)
	{
		// row is the list position minus the header row. It must lie in 0..events.size()-1.
		Message msg = events.get(row);
		Bundle b = new Bundle();
		b.putString("html_data", msg.getDescription());
		b.putString("title", msg.getTitle());
		b.putString("img_url", msg.getMediaContent());
		b.putInt("section_pos", section_pos);
		// Index in the full message list, not in this page's rows.
		b.putInt("msg_pos", messages.indexOf(msg));
		b.putBoolean("isMap", false);
		b.putBoolean("isVideo", false);
		b.putBoolean("isEvent", true);
		b.putString("guid", msg.getGuid());
		b.putString("date", msg.getDate());
		b.putString("extraInfo", "");
		// The feed has no own flag for the hour, so it is shown when the event has a time of day.
		b.putString("extras", msg.getDate().endsWith(" 00:00:00") ? "" : "-showTime-");

		// getLat() is null for an event without a place; HTMLClient then shows no map.
		ArrayList<String> map_data_lng = new ArrayList<String>(1);
		ArrayList<String> map_data_lat = new ArrayList<String>(1);
		ArrayList<String> map_data_address = new ArrayList<String>(1);
		ArrayList<String> map_data_title = new ArrayList<String>(1);
		map_data_lng.add(msg.getLng());
		map_data_lat.add(msg.getLat());
		map_data_address.add(msg.getAddress());
		map_data_title.add(msg.getTitle());
		b.putStringArrayList("map_data_address", map_data_address);
		b.putStringArrayList("map_data_lng", map_data_lng);
		b.putStringArrayList("map_data_lat", map_data_lat);
		b.putStringArrayList("map_data_title", map_data_title);

		// HTMLClient reads every extra set above, including the one-item map lists.
		Intent i = new Intent(getActivity(), HTMLClient.class);
		i.putExtras(b);
		startActivity(i);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs off the UI thread; the activity must be an EventViewController and still attached.
		 */
		protected Void doInBackground(Void... params) {
			((EventViewController) getActivity()).refreshMessages();
			return null;
		}

		@Override
		protected void onPostExecute(Void parm) {
			// Recreates both pages from the new messages (the adapter returns POSITION_NONE).
			((EventViewController) getActivity()).refreshAdapter();
			mListView.onRefreshComplete();
			super.onPostExecute(parm);
		}
	}
}

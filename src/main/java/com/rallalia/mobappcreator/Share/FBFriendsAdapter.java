/*
 * Fills a list with one row per Facebook user, showing the name and a check box that mirrors
 * whether FBViewController holds that user's id. A tap flips that membership through the
 * controller's addUser or removeUser and redraws the list, so the controller, not the adapter,
 * keeps the selection.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.facebook.model.GraphUser;
import com.mobappcreator.app_11078_11332.R;

import java.util.List;

/**
 * Facebook friends with a check box each; a tap selects or unselects the friend in
 * FBViewController, which keeps the selection and the invite label.
 */
public class FBFriendsAdapter extends BaseAdapter {
	private FBViewController ctx;
	private List<GraphUser> users;
	private LayoutInflater li;

	public FBFriendsAdapter(FBViewController ctx, MainConfig appState, List<GraphUser> users) {
		this.ctx = ctx;
		this.users = users;
		li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and all its parts are set here, so nothing from an
		// earlier row carries over.
		View v = li.inflate(R.layout.share_module_row, null);
		v.setBackgroundColor(Color.WHITE);
		final GraphUser user = users.get(position);

		TextView tv = (TextView) v.findViewById(R.id.label);
		tv.setText(user.getName());
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(14);

		TextView descTextView = (TextView) v.findViewById(R.id.description);
		descTextView.setVisibility(View.GONE);

		ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
		// The box state is read from the controller each time a row is drawn, which is why a
		// redraw is enough to show a changed selection.
		ivCheckBox.setImageResource(ctx.userExists(user.getId())
				? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

		v.findViewById(R.id.logo).setVisibility(View.GONE);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ctx.userExists(user.getId())) {
					ctx.removeUser(user.getId(), user.getName());
				} else {
					ctx.addUser(user.getId(), user.getName());
				}
				// Redraws the visible rows so the tapped box picks up the controller's new state.
				notifyDataSetChanged();
			}
		});
		return v;
	}
}

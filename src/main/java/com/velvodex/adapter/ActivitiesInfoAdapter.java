/*
 * Turns each member entry into a row whose picture is fetched from the member's URL or replaced by
 * the default photo, and forwards taps on that picture to the screen's handler. Rows are recycled,
 * so every getView call resets both the picture and the click listener for the entry now shown.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velvodex.R;
import com.velvodex.views.RemoteImageView;

import java.util.List;

/**
 * 活动成员
 * 
 * Adapter over String arrays [user_id, nick, user_pic]. A tap on a member's picture sends what 1
 * with the member's user id in obj.
 */
public class ActivitiesInfoAdapter extends ArrayAdapter<String[]> {

	/**
	 * Shared by every row; it must be non-null, because the click listener sends to it without a
	 * check.
	 */
	private Handler handler;

	public ActivitiesInfoAdapter(Context context, List<String[]> listData, Handler handler) {
		super(context, R.layout.activities_info_item, listData);
		this.handler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.activities_info_item, null);
		}
		RemoteImageView ivUser = (RemoteImageView) view.findViewById(R.id.iv_activities_item_user);

		// Captured by this call's listener; a recycled view gets a new listener here, so a tap
		// never reports a member the view showed earlier.
		final String[] arrData = getItem(position);
		String url = arrData[2];
		if (!"".equals(url) && url != null) {
			ivUser.setBg(true);
			ivUser.setImageUrl(url);
		} else {
			ivUser.setDefaultImage(R.drawable.photo_default);
		}

		ivUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = arrData[0];
				handler.sendMessage(msg);
			}
		});
		return view;
	}
}

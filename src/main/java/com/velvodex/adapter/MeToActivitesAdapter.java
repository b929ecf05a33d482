/*
 * Shows a list of NewActBean as rows of meto_activities_item: name and member count in separate
 * views, the organizer's photo, the current user's photo, and a third participant's photo that
 * appears only when one is set. The current user's picture and id come from the MyApplication
 * instance. Every photo tap sends the Handler a Message with what 1 and the id of the person shown
 * in obj. Child views are looked up again on every getView call, and setData needs a following
 * notifyDataSetChanged.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.NewActBean;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class MeToActivitesAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;

	private List<NewActBean> listBean;

	public MeToActivitesAdapter(Context context, List<NewActBean> listBean,
			Handler handler) {
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
	}

	public void setData(Context context, List<NewActBean> listBean,
			Handler handler) {
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return listBean.size();
	}

	@Override
	public Object getItem(int position) {
		return listBean.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.meto_activities_item, null);
		}

		TextView tvName = (TextView) view.findViewById(R.id.tv_meto_act_item_name);
		TextView tvMemCount = (TextView) view.findViewById(R.id.tv_meto_act_item_member_count);
		RemoteImageView ivFqr = (RemoteImageView) view.findViewById(R.id.iv_meto_act_item_fqr);
		RemoteImageView ivMe = (RemoteImageView) view.findViewById(R.id.iv_meto_act_item_me);
		
		LinearLayout llJoin = (LinearLayout) view.findViewById(R.id.ll_meto_act_item_join);
		RemoteImageView ivJoin = (RemoteImageView) view.findViewById(R.id.iv_meto_act_item_join);

		final NewActBean newActBean = listBean.get(position);

		ImageView ivState = (ImageView) view
				.findViewById(R.id.iv_meto_act_item_state);
		String state = newActBean.getAct_state();
		// "0" hides the icon, and "1" and "2" choose between two icons; any other value leaves the
		// recycled row's icon unchanged.
		if ("0".equals(state)) {
			ivState.setVisibility(View.GONE);
		} else if ("1".equals(state)) {
			ivState.setBackgroundResource(R.drawable.act_stop);
			ivState.setVisibility(View.VISIBLE);
		} else if ("2".equals(state)) {
			ivState.setBackgroundResource(R.drawable.act_pause);
			ivState.setVisibility(View.VISIBLE);
		}

		String actCount = newActBean.getAct_count();

		// An empty or null count is shown as "0" with the suffix character.
		if (!"".equals(actCount) && actCount != null) {
			actCount += "人";
		} else {
			actCount = "0人";
		}
		tvName.setText(newActBean.getAct_name());
		tvMemCount.setText(actCount);
		
		String fqrUrl = newActBean.getAct_fqr_pic();
		if (!"".equals(fqrUrl) && fqrUrl != null) {
			ivFqr.setBg(true);
			ivFqr.setImageUrl(fqrUrl);
		} else {
			ivFqr.setDefaultImage(R.drawable.photo_default);
		}
		
		ivFqr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = newActBean.getAct_fqr_id();
				handler.sendMessage(msg);
			}
		});
		
		// Reads the current user's fields from the application instance, so the cast requires the
		// app's Application class to be MyApplication.
		final MyApplication application = (MyApplication) context
				.getApplicationContext();
		String meUrl = application.user_pic;
		if (!"".equals(meUrl) && meUrl != null) {
			ivMe.setBg(true);
			ivMe.setImageUrl(meUrl);
		} else {
			ivMe.setDefaultImage(R.drawable.photo_default);
		}
		
		// Sends the current user's id in the same what 1 form used for the organizer.
		ivMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = application.user_id;
				handler.sendMessage(msg);
			}
		});
		
		
		final String t_id = newActBean.getAct_t_u_id();	
		
		// A participant is shown only for a non-empty id other than "0": "0", "" and null all hide
		// both the container and the image.
		if (!"".equals(t_id) && t_id != null && !"0".equals(t_id)) {
			llJoin.setVisibility(View.VISIBLE);
			ivJoin.setVisibility(View.VISIBLE);
			
			String tUrl = newActBean.getAct_t_u_pic();
			if (!"".equals(tUrl) && tUrl != null) {
				ivJoin.setBg(true);
				ivJoin.setImageUrl(tUrl);
			} else {
				ivJoin.setDefaultImage(R.drawable.photo_default);
			}
			
			// This listener is set only in the visible branch; a hidden row may keep an earlier
			// listener, but its image is GONE and cannot be tapped.
			ivJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = t_id;
					handler.sendMessage(msg);
				}
			});
		} else {
			llJoin.setVisibility(View.GONE);
			ivJoin.setVisibility(View.GONE);
		}
		
		return view;

	}
}

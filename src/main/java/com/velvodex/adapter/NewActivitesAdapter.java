/*
 * Shows a list of NewActBean as rows of new_activities_item: the organizer's photo and nick, a
 * state icon, and the name followed by a member count. Recycled rows are reused, but their child
 * views are looked up again on every getView call. Tapping the photo sends the Handler a Message
 * with what 1 and the organizer's id in obj. setData swaps the list and needs a following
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
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.NewActBean;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class NewActivitesAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	
	private List<NewActBean> listBean;

	public NewActivitesAdapter(Context context, List<NewActBean> listBean, Handler handler) {
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
	}

	public void setData(Context context, List<NewActBean> listBean, Handler handler) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {	
		
		View view = convertView;
		if (view == null) {		
			view = LayoutInflater.from(context).inflate(R.layout.new_activities_item, null);
		}
		
		RemoteImageView ivTop = (RemoteImageView) view.findViewById(R.id.iv_new_act_item_photo);
		TextView tvNick = (TextView) view.findViewById(R.id.tv_new_act_item_nick);
		TextView tvName = (TextView) view.findViewById(R.id.tv_new_act_item_name);
		
		final NewActBean newActBean = listBean.get(position);
		
		ImageView ivState = (ImageView) view.findViewById(R.id.iv_new_act_item_state);
		String state = newActBean.getAct_state();
		// "0" hides the state icon and "1" and "2" show one of two icons; any other value keeps
		// whatever the recycled row showed.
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
		
		// For example "5" becomes "5" plus the suffix character, and null or "" becomes "0" plus
		// the suffix.
		if (!"".equals(actCount) && actCount != null) {		
			actCount += "人";
		} else {
			actCount = "0人";
		}		
		
		tvNick.setText(newActBean.getAct_fqr_nick());
		// Name and count share one TextView, separated by four spaces.
		tvName.setText(newActBean.getAct_name().concat("    ").concat(actCount));
		
		String url = newActBean.getAct_fqr_pic();
		// Both null and "" URLs show the default photo instead of loading a remote image.
		if (!"".equals(url) && url != null) {
			ivTop.setBg(true);
			ivTop.setImageUrl(url);
		} else {
			ivTop.setDefaultImage(R.drawable.photo_default);
		}
		
		ivTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				// Unlike the similar list that sends a position, this sends the organizer's id
				// itself.
				msg.obj = newActBean.getAct_fqr_id();
				handler.sendMessage(msg);
			}
		});
		
		return view;
		
	}
}

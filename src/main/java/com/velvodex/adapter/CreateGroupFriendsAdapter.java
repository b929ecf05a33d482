/*
 * Lists friends with a checkbox for choosing group members. A tap on the box stores the new state
 * on the FriendsBean and sends a Handler message with the user id: code 30 when ticked, 31 when
 * cleared. The isTrue flag decides whether getView copies each bean's stored flag back into the
 * box. setData swaps the list, handler and flag in place.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.FriendsBean;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class CreateGroupFriendsAdapter extends BaseAdapter{	
	private Context context;
	private List<FriendsBean> listBean;
	private Handler handler;
	/**
	 * When true, getView sets each box from its bean's check flag.
	 */
	private boolean isTrue;
	public CreateGroupFriendsAdapter(Context context,List<FriendsBean> listBean,Handler handler,boolean isTrue){
			this.context = context;
			this.listBean = listBean;
			this.handler = handler;
			this.isTrue = isTrue;
	}
	
	public void setData(Context context,List<FriendsBean> listBean,Handler handler,boolean isTrue){
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
		this.isTrue = isTrue;
	}

	public int getCount() {
		return listBean.size();
	}

	public Object getItem(int position) {
		return listBean.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
			
		// Only inflation is skipped for a recycled row. The child views are looked up again on
		// each call.
		if(convertView == null){
			convertView =  View.inflate(context, R.layout.create_group_friends_item, null);
		}
		
		RemoteImageView ivPhoto = (RemoteImageView)convertView.findViewById(R.id.iv_create_group_friends_item_photo);
		TextView tvNick =  (TextView) convertView.findViewById(R.id.tv_create_group_friends_item_nick);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_create_group_friends_item_name);
		TextView tv_create_group_friends_item_num = (TextView) convertView.findViewById(R.id.tv_create_group_friends_item_num);
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_create_group_friends_item_selected);
		
		// the box shows the tick kept on this friend (none until ticked), not the one the recycled
		// row showed before
		if(isTrue){
			cb.setChecked(listBean.get(position).isCheck());
		}
		
		final FriendsBean friendsBean = listBean.get(position);
		final String friend_id = friendsBean.getUser_id();
		
		String url = friendsBean.getUser_pic();
		if(!"".equals(url)&&url!=null){
			ivPhoto.setBg(true);
			ivPhoto.setImageUrl(url);
		}else{
			ivPhoto.setDefaultImage(R.drawable.photo_default);
		}
		
		tvNick.setText(friendsBean.getNick());
		tvName.setText(friendsBean.getName());
		tv_create_group_friends_item_num.setText(friendsBean.getPhone_num());
		
		// A click listener, not a checked-change listener, is used, so the setChecked above sends
		// no message and only user taps do. By the time onClick runs, the box has already toggled:
		// tapping an unticked box reads isChecked() as true, stores true on the bean and sends 30.
		cb.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = friend_id;
				friendsBean.setCheck(cb.isChecked());
				if(cb.isChecked()){
					msg.what = 30;
				}else{
					msg.what = 31;
				}
				
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}

/*
 * Lists received friend requests with a photo, nick and phone number, and an accept button
 * labelled 接受. Neither the adapter nor its rows act on a request themselves. The button sends what
 * 21 with the requester's user id to the handler. A tap elsewhere on the row sends what 1 with
 * arg1 1 and the same id. Rows are recycled through ViewHolder, and each bind replaces both click
 * listeners.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.AddFriendOk;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class AddFriendsOneAdapter extends BaseAdapter {
	private List<AddFriendOk> listBeanOk;
	private Context context;
	private Handler handler;
	
	/**
	 * Replaces the list and handler without calling notifyDataSetChanged.
	 */
	public void setData(Context context,List<AddFriendOk> listBeanOk,Handler handler){
		this.context = context;
		this.listBeanOk= listBeanOk;
		this.handler = handler;
	}
	public AddFriendsOneAdapter(Context context,List<AddFriendOk> listBeanOk,Handler handler){
		this.context = context;
		this.listBeanOk= listBeanOk;
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return listBeanOk.size();
	}

	@Override
	public Object getItem(int position) {
		return listBeanOk.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row inflates and looks up its views; a recycled row takes them from its tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.address_list_item, null);
			viewHolder.ivPhoto = (RemoteImageView) view.findViewById(R.id.iv_address_list_item_photo);
			viewHolder.tvNick = (TextView) view.findViewById(R.id.tv_address_list_item_nick);
			viewHolder.tvName = (TextView) view.findViewById(R.id.tv_address_list_item_name);
			viewHolder.btnAdd = (Button) view.findViewById(R.id.btn_address_list_item);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final AddFriendOk okBean = listBeanOk.get(position);
		// The name field shows the phone number, not a name.
		viewHolder.tvName.setText(okBean.getPhone_num());
		viewHolder.tvNick.setText(okBean.getNick());
		String url= okBean.getUser_pic();
		// A null or empty photo URL falls back to the default photo.
		if(!"".equals(url)&&url!=null){
			viewHolder.ivPhoto.setBg(true);
			viewHolder.ivPhoto.setImageUrl(url);
		}else{
			viewHolder.ivPhoto.setDefaultImage(R.drawable.photo_default);
		}
		
        // A new listener is set on each bind, so a recycled button reports the user at its current
        // position, not the one it was first built for.
        viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Message msg=new Message();
            	msg.what=21;
            	msg.obj=okBean.getUser_id();
            	handler.sendMessage(msg);
            }
        });
        viewHolder.btnAdd.setText("接受");
        // arg1 = 1 goes with what = 1, which lets the handler tell this row tap apart from the
        // accept button's 21.
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg =new Message();
				msg.what =1;
				msg.arg1 =1;
				msg.obj = okBean.getUser_id();
				handler.sendMessage(msg);
			}
		});
		return view;
	}
	
	static final class ViewHolder {
		RemoteImageView ivPhoto;
		TextView tvNick;
		TextView tvName;
		Button btnAdd;
	}
}

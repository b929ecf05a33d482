/*
 * Fills list rows from AddFriendNo entries and turns taps into messages on the Handler passed in.
 * getView reuses rows through a ViewHolder kept in the row's tag. It then picks one of three row
 * setups from the entry's state string: "0" shows an invite button, "1" shows an add button plus a
 * row tap, and "2" shows a status label plus a row tap. Each listener captures the entry for its
 * position, so its message carries that entry's phone number or user id.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.AddFriendNo;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class AddFriendsTwoAdapter extends BaseAdapter{	
	private Context context;
	private List<AddFriendNo> listBeanNo;
	private Handler handler;
	public AddFriendsTwoAdapter(Context context,List<AddFriendNo> listBeanNo,Handler handler){
			this.context = context;
			this.listBeanNo = listBeanNo;
			this.handler = handler;
	}

	public int getCount() {
		return listBeanNo.size();
	}

	public Object getItem(int position) {
		return listBeanNo.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates and looks up child views only when no recycled row is given. Otherwise it reads the
	 * holder back from the tag, so every field it sets per state must be set again on each call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
			
		if(convertView == null){
			holder = new ViewHolder();
			convertView =  LayoutInflater.from(context).inflate(R.layout.add_friends_two_item, null);
			holder.ivPhoto = (RemoteImageView)convertView.findViewById(R.id.iv_add_friends_two_item_photo);
			holder.tvNick =  (TextView) convertView.findViewById(R.id.tv_add_friends_two_item_nick);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_add_friends_two_item_name);
			holder.tvState = (TextView)convertView.findViewById(R.id.tv_add_friends_two_item_state);
			holder.btnAdd =  (Button) convertView.findViewById(R.id.btn_add_friends_two_item_add);
			holder.btnYq = (Button) convertView.findViewById(R.id.btn_add_friends_two_item_yq);

			// Storing the holder in the tag lets later calls skip findViewById on a reused row.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The position comes from the list view and lies within 0..getCount()-1. An entry removed
		// from the shared list without the view being told would make get throw here.
		final AddFriendNo addFriendNo = listBeanNo.get(position);

		String state = addFriendNo.getState();
		String phone_name = addFriendNo.getPhone_name();

		// The name is shown in every state, so it needs no per-branch reset.
		holder.tvName.setText(phone_name);

		// State "0" shows only the invite button. Tapping it sends code 19 carrying the phone
		// number. The row has no nick and no tap of its own, so a recycled row drops both.
		if("0".equals(state)){
			holder.btnAdd.setVisibility(View.GONE);
			holder.btnYq.setVisibility(View.VISIBLE);
			holder.tvState.setVisibility(View.GONE);
			holder.tvNick.setText("");
			convertView.setOnClickListener(null);
			
			holder.ivPhoto.setDefaultImage(R.drawable.photo_default);
			
			holder.btnYq.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Message msg = new Message();
					msg.obj = addFriendNo.getPhone_num();
					msg.what = 19;
					
					handler.sendMessage(msg);
				}
			});
			
		}else if("1".equals(state)){
			// State "1": only the add button is visible and the status label is hidden. Nick and
			// photo come from the entry.
			holder.btnAdd.setVisibility(View.VISIBLE);
			holder.btnYq.setVisibility(View.GONE);
			holder.tvState.setVisibility(View.GONE);
			
			holder.tvNick.setText(addFriendNo.getNick());

			String url = addFriendNo.getUser_pic();
			// Null and empty both fall back to the default photo. For null, "".equals(url) is
			// false, so the url != null test is what routes it to the else branch.
			if(!"".equals(url)&&url!=null){
				holder.ivPhoto.setBg(true);
				holder.ivPhoto.setImageUrl(url);
			}else{
				holder.ivPhoto.setDefaultImage(R.drawable.photo_default);
			}
			
			// Add button sends code 20 with the user id.
			holder.btnAdd.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 20;
					msg.obj = addFriendNo.getUser_id();
					
					handler.sendMessage(msg);
				}
			});
			
			// This row tap sends code 1 with arg1 = 2. The state "2" row tap also sends code 1 but
			// leaves arg1 at a new Message's default of 0, so the receiver can tell the two apart.
			convertView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = 2;
					msg.obj = addFriendNo.getUser_id();
					
					handler.sendMessage(msg);
				}
			});
			
		}else if("2".equals(state)){
			// State "2": both buttons are hidden and the status label is shown in their place.
			holder.btnAdd.setVisibility(View.GONE);
			holder.btnYq.setVisibility(View.GONE);
			holder.tvState.setVisibility(View.VISIBLE);
			
			holder.tvNick.setText(addFriendNo.getNick());
			
			String url = addFriendNo.getUser_pic();
			if(!"".equals(url)&&url!=null){
				holder.ivPhoto.setBg(true);
				holder.ivPhoto.setImageUrl(url);
			}else{
				holder.ivPhoto.setDefaultImage(R.drawable.photo_default);
			}
			
			convertView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = addFriendNo.getUser_id();
					
					handler.sendMessage(msg);
				}
			});
			
		}
		// A state other than "0", "1" or "2", including null, matches no branch, so only the name
		// is set on the returned row.
		return convertView;
	}
	/**
	 * Cached child views of one row, created once per inflated row and reused through the tag.
	 */
	static final class ViewHolder{
		RemoteImageView ivPhoto;
		TextView tvNick;
		TextView tvName;
		TextView tvState;
		Button btnAdd;
		Button btnYq;
	}
}

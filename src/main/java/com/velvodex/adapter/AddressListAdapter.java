/*
 * Builds contact rows from string maps keyed "nick", "phone_name", "user_pic", "user_id" and
 * "phone_num", and turns button taps into Handler messages. A row whose nick is non-empty shows
 * the add button, which sends code 11 with the user id. Any other row shows the invite button,
 * which sends code 10 with the phone number.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.views.RemoteImageView;

import java.util.List;
import java.util.Map;

public class AddressListAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String,String>> listData;
	private Handler handler;
	public AddressListAdapter(Context context,List<Map<String,String>> listData,Handler handler){
			this.context = context;
			this.listData = listData;
			this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled view is reused as is, but without a holder the child views are looked up
		// again on every call.
		if(convertView ==null){
			view = View.inflate(context, R.layout.address_list_item, null);
		}else{
			view = convertView;
		}
		final Map<String,String> map = listData.get(position);

		TextView tvNick = (TextView) view.findViewById(R.id.tv_address_list_item_nick);
		TextView tvName = (TextView) view.findViewById(R.id.tv_address_list_item_name);
		RemoteImageView ivImage = (RemoteImageView) view.findViewById(R.id.iv_address_list_item_photo);
		Button btnAdd = (Button) view.findViewById(R.id.btn_address_list_item);
		Button btnYq = (Button) view.findViewById(R.id.btn_address_list_item_yq);
		
		String nick = map.get("nick");
		// Null or "" counts as no nick. For example, a map with "nick" → "" hides the add button
		// and shows the invite button.
		if(!"".equals(nick)&&nick != null){
			btnAdd.setVisibility(View.VISIBLE);
			btnYq.setVisibility(View.GONE);
		}else{
			btnAdd.setVisibility(View.GONE);
			btnYq.setVisibility(View.VISIBLE);
		}
		
		tvNick.setText(map.get("nick"));
		tvName.setText(map.get("phone_name"));
		
		String url = map.get("user_pic");
		if(!"".equals(url)&&url!=null){
			ivImage.setBg(true);
			ivImage.setImageUrl(url);
		}else{
			ivImage.setDefaultImage(R.drawable.photo_default);
		}
		
		// Both listeners are set on every row whatever the nick. Only the visible button can be
		// tapped, so each row sends just one of the two codes.
		btnAdd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = map.get("user_id");
				msg.what = 11;
				
				handler.sendMessage(msg);
			}
		});
		
		btnYq.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = map.get("phone_num");
				msg.what = 10;
				
				handler.sendMessage(msg);
			}
		});
		return view;
	}

}

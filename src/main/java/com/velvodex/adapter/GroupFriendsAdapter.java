/*
 * Lists groups given as String arrays, showing index 1 as the name. A horizontal swipe on a row
 * reveals its delete button. The swipe state lives in the x, ux and curDel_btn fields shared by
 * all rows, so only the last revealed button is tracked. The delete button sends Handler code 2
 * with index 0. A tap on the row or its open label sends code 1 with the whole array.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvodex.R;

import java.util.List;

public class GroupFriendsAdapter extends BaseAdapter{
	private Context context;
	private List<String[]> listData;
	private Handler handler;
	public GroupFriendsAdapter(Context context,List<String[]> listData,Handler handler){
			this.context = context;
			this.listData = listData;
			this.handler = handler;
	}
	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
			
		if(convertView == null){
			holder = new ViewHolder();
			convertView =  LayoutInflater.from(context).inflate(R.layout.group_friends_item, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_velvodex_item_name);
			holder.tvOpen = (TextView) convertView.findViewById(R.id.tv_group_velvodex_item_open);
			holder.btnDel = (Button)convertView.findViewById(R.id.btn_group_velvodex_item_del);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Each array needs at least two entries: index 0 is sent when deleting and index 1 is
		// shown as the name.
		final String[] arrData = listData.get(position);
		
		holder.tvName.setText(arrData[1]);
		// A fresh listener is attached on each bind so that it reads the holder of the row being
		// touched.
		convertView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder tag = (ViewHolder)v.getTag();
				// A down touch records the start x. If any delete button is showing, the touch
				// hides it and is consumed, so it opens nothing.
				if(event.getAction()== MotionEvent.ACTION_DOWN){
					x = event.getX();
					if(null != curDel_btn && curDel_btn.getVisibility() == View.VISIBLE){
						curDel_btn.setVisibility(View.GONE);	
						
						return true;
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					ux = event.getX();
					
					// More than 10 pixels of horizontal travel between down and up counts as a
					// swipe. For example, 200 to 150 reveals the button, while 200 to 195 returns
					// false and lets the tap through.
					if(null != tag.btnDel &&Math.abs(x - ux)>10){
						tag.btnDel.setVisibility(View.VISIBLE);
						curDel_btn = tag.btnDel;
						
						return true;
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Moves are consumed, so the row's own handling sees only down and up.
					return true;
				}
				return false;
			}
		});
				
		// Hides the revealed button, then sends code 2 with the array's index 0.
		holder.btnDel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(null != curDel_btn){
					curDel_btn.setVisibility(View.GONE);
				}
				
				Message msg = new Message();
				msg.what = 2;
				msg.obj = arrData[0];
				
				handler.sendMessage(msg);
			}
		});
		
		// The whole array is sent, so the receiver gets both index 0 and the name at index 1.
		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = arrData;
				
				handler.sendMessage(msg);
			}
		});
		
		holder.tvOpen.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = arrData;
				
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
	static final class ViewHolder{
		TextView tvName;
		TextView tvOpen;
		Button btnDel;
	}
	/**
	 * x and ux are the down and up positions of the last gesture on any row. curDel_btn is the
	 * button revealed last, or null.
	 */
	private float x;
	private float ux;
	private Button curDel_btn;
}

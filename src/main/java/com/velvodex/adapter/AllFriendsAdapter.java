/*
 * Lists FriendsBean friends with photo, nick, name and phone, and a horizontal swipe on a row
 * reveals that row's delete button. The swipe state lives in the x, ux and curDel_btn fields
 * shared by all rows, so only the button revealed last is remembered, and the next down touch on
 * any row hides it. Taps become Handler messages: code 3 with the user id from the delete button,
 * and code 1 with the user id from the row or its open label.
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
import com.velvodex.beans.FriendsBean;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class AllFriendsAdapter extends BaseAdapter{
	private Context context;
	private List<FriendsBean> listBean;
	private Handler handler;
	public AllFriendsAdapter(Context context,List<FriendsBean> listBean,Handler handler){
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
	}
	
	/**
	 * Replaces the context, list and handler in place. It does not call notifyDataSetChanged, so
	 * rows already built keep their old contents until the list asks for views again.
	 */
	public void setData(Context context,List<FriendsBean> listBean,Handler handler){
		this.context = context;
		this.listBean = listBean;
		this.handler = handler;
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
		
		ViewHolder holder = null;
			
		if(convertView == null){
			holder = new ViewHolder();
			convertView =  LayoutInflater.from(context).inflate(R.layout.all_friends_item, null);
			holder.ivPhoto = (RemoteImageView)convertView.findViewById(R.id.iv_all_friends_item_photo);
			holder.tvNick =  (TextView) convertView.findViewById(R.id.tv_all_friends_item_nick);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_all_friends_item_name);
			holder.tvNum = (TextView) convertView.findViewById(R.id.tv_all_friends_item_num);
			holder.tvOpen = (TextView) convertView.findViewById(R.id.tv_all_friends_item_open);
			holder.btnDel = (Button)convertView.findViewById(R.id.btn_all_friends_item_del);
			holder.tvNameBef = (TextView)convertView.findViewById(R.id.tv_all_friends_item_name_bef);
			holder.tvNumBef = (TextView)convertView.findViewById(R.id.tv_all_friends_item_num_bef);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final FriendsBean friendsBean = listBean.get(position);
		// a recycled row comes without the delete button another friend's swipe showed
		holder.btnDel.setVisibility(View.GONE);
		
		String nick = friendsBean.getNick();
		
		// One fixed nick gets a different row: its name, phone and name label are hidden and the
		// phone label gets a fixed sentence. The else branch restores all three and the label
		// text, which a row recycled from that entry needs.
		if("\u95ea\u805a\u5c0f\u52a9\u624b".equals(nick)){
			holder.tvName.setVisibility(View.GONE);
			holder.tvNum.setVisibility(View.GONE);
			holder.tvNameBef.setVisibility(View.GONE);
			holder.tvNumBef.setText("\u95ea\u805a\u5c0f\u52a9\u624b,\u6211\u4eec\u7684\u597d\u5e2e\u624b\u3002");
		}else{
			holder.tvName.setVisibility(View.VISIBLE);
			holder.tvNum.setVisibility(View.VISIBLE);
			holder.tvNameBef.setVisibility(View.VISIBLE);
			holder.tvNumBef.setText("\u624b\u673a\uff1a");
		}
		
		holder.tvNick.setText(friendsBean.getNick());
		holder.tvName.setText(friendsBean.getName());
		holder.tvNum.setText(friendsBean.getPhone_num());
		
		String url = friendsBean.getUser_pic();
		if(!"".equals(url)&&url!=null){
			holder.ivPhoto.setBg(true);
			holder.ivPhoto.setImageUrl(url);
		}else{
			holder.ivPhoto.setDefaultImage(R.drawable.photo_default);
		}		
		// A fresh listener is attached on each bind so that its captured friendsBean matches the
		// row's current position.
		convertView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				ViewHolder tag = (ViewHolder)v.getTag();
				// A down touch records the start x. If a delete button is showing, the touch only
				// hides it and is consumed, so it does not also count as a tap on this row.
				if(event.getAction()== MotionEvent.ACTION_DOWN){
					x = event.getX();
					if(null != curDel_btn && curDel_btn.getVisibility() == View.VISIBLE){
						curDel_btn.setVisibility(View.GONE);	
						
						return true;
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// entries with user id 9999 never show the delete button
					if(!"9999".equals(friendsBean.getUser_id())){
						// For example, a down at x = 120 and an up at x = 40 differ by 80, which
						// is more than 10, so this row's button appears and is remembered. An up
						// at 115 differs by 5, and the touch falls through as a tap.
						ux = event.getX();
						
						if(null != tag.btnDel &&Math.abs(x - ux)>10){
							tag.btnDel.setVisibility(View.VISIBLE);
							curDel_btn = tag.btnDel;
							
							return true;
						}
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Moves are consumed, so the row's own touch handling sees only down and up.
					return true;
				}
				// Returning false lets the view's default handling run, which is how a short tap
				// reaches the row's click listener.
				return false;
			}
		});
		
		// The shown button is hidden before the delete message goes out, so no stale button stays
		// on screen.
		holder.btnDel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(null != curDel_btn){
					curDel_btn.setVisibility(View.GONE);
				}
				
				Message msg = new Message();
				msg.what = 3;
				msg.obj = friendsBean.getUser_id();
				
				handler.sendMessage(msg);
			}
		});
		
		// The row and its open label send the same code 1, so both open the same friend.
		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = friendsBean.getUser_id();
				
				handler.sendMessage(msg);
			}
		});
		
		holder.tvOpen.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = friendsBean.getUser_id();
				
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
	
	static final class ViewHolder{
		TextView tvNick;
		TextView tvName;
		TextView tvNum;
		TextView tvOpen;
		TextView tvNumBef;
		TextView tvNameBef;
		RemoteImageView ivPhoto;
		Button btnDel;
	}
	
	/**
	 * Start x of the current gesture. Like ux and curDel_btn, it is shared by every row.
	 */
	private float x;
	private float ux;
	/**
	 * The delete button revealed last, or null. Down touches and the delete tap hide it.
	 */
	private Button curDel_btn;
	OnTouchListener OnTouchListener = new OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			ViewHolder tag = (ViewHolder)v.getTag();
			if(event.getAction()== MotionEvent.ACTION_DOWN){
				x = event.getX();
				if(null != curDel_btn && curDel_btn.getVisibility() == View.VISIBLE){
					curDel_btn.setVisibility(View.GONE);	
					
					return true;
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				ux = event.getX();
				
				if(null != tag.btnDel &&Math.abs(x - ux)>10){
					tag.btnDel.setVisibility(View.VISIBLE);
					curDel_btn = tag.btnDel;
					
					return true;
				}
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				return true;
			}
			return false;
		}
	};
	
}

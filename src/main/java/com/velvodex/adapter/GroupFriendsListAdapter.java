/*
 * Shows a list of FriendsBean as rows of all_friends_item and reports taps on them to the caller's
 * Handler. Inflated rows are reused, and their child views are kept in a ViewHolder stored as the
 * row's tag. Each Message carries the row's user id in obj: what 1 for a tap on the row or on the
 * open label, what 2 for the delete button. A touch listener on each row records the X position at
 * press and at release, and a swipe reveals that row's delete button. The adapter-wide curDel_btn
 * remembers the one delete button shown so far. setData swaps the backing list without calling
 * notifyDataSetChanged, so the caller must call it.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.FriendsBean;
import com.velvodex.views.RemoteImageView;

import java.util.List;

public class GroupFriendsListAdapter extends BaseAdapter {

	private Context context;
	private List<FriendsBean> listFriendsBean;
	private Handler handler;
	/**
	 * Press and release X positions, shared by all rows because each row's listener writes to
	 * these same adapter fields.
	 */
	private float x, ux;
	/**
	 * The delete button revealed most recently; a press on any row hides it first.
	 */
	private Button curDel_btn;

	public GroupFriendsListAdapter(Context context,
			List<FriendsBean> listFriendsBean, Handler handler) {
		this.context = context;
		this.listFriendsBean = listFriendsBean;
		this.handler = handler;
	}

	public void setData(Context context, List<FriendsBean> listFriendsBean,
			Handler handler) {
		this.context = context;
		this.listFriendsBean = listFriendsBean;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return listFriendsBean.size();
	}

	@Override
	public Object getItem(int position) {
		return listFriendsBean.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.all_friends_item, null);
			holder.ivPhoto = (RemoteImageView) convertView
					.findViewById(R.id.iv_all_friends_item_photo);
			holder.tvNick = (TextView) convertView
					.findViewById(R.id.tv_all_friends_item_nick);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_all_friends_item_name);
			holder.tvNum = (TextView) convertView
					.findViewById(R.id.tv_all_friends_item_num);
			holder.tvOpen = (TextView) convertView
					.findViewById(R.id.tv_all_friends_item_open);

			holder.btnDel = (Button) convertView
					.findViewById(R.id.btn_all_friends_item_del);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FriendsBean friendsBean = listFriendsBean.get(position);
		holder.tvNick.setText(friendsBean.getNick());
		holder.tvName.setText(friendsBean.getName());
		holder.tvNum.setText(friendsBean.getPhone_num());

		String url = friendsBean.getUser_pic();
		// A null URL passes the empty-string test but fails the null test, so both null and ""
		// fall back to the default photo.
		if (!"".equals(url) && url != null) {
			holder.ivPhoto.setBg(true);
			holder.ivPhoto.setImageUrl(url);
		} else {
			holder.ivPhoto.setDefaultImage(R.drawable.photo_default);
		}
		
		// A horizontal swipe reveals the delete button; a tap hides the one shown
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener is attached to the row itself, so its tag is the ViewHolder set
				// when the row was inflated.
				ViewHolder tag = (ViewHolder) v.getTag();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
					// While a delete button is visible, a press only hides it and consumes the
					// gesture, so it is not also handled as a row tap.
					if (curDel_btn != null
							&& curDel_btn.getVisibility() == View.VISIBLE) {
						curDel_btn.setVisibility(View.GONE);
						return true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ux = event.getX();
					// The release must be more than 10 pixels from the press: with a press at 100
					// and a release at 115 the gap is 15 and the button appears, while a release
					// at 105 gives 5 and falls through to normal click handling.
					if (tag.btnDel != null && Math.abs(x - ux) > 10) {
						tag.btnDel.setText("移除");
						tag.btnDel.setVisibility(View.VISIBLE);
						curDel_btn = tag.btnDel;
						return true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Moves are consumed so the row's own touch handling does not see them.
					return true;
				}
				return false;
			}
		});
		holder.btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The revealed button is hidden before the removal is reported.
				if (curDel_btn != null) {
					curDel_btn.setVisibility(View.GONE);
				}
				Message msg = new Message();
				msg.what = 2;
				msg.obj = friendsBean.getUser_id();
				handler.sendMessage(msg);

			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = friendsBean.getUser_id();
				handler.sendMessage(msg);
			}
		});
		holder.tvOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = friendsBean.getUser_id();
				handler.sendMessage(msg);
			}
		});
		return convertView;

	}

	/**
	 * Holds the child views found once per inflated row, so rebinding skips the findViewById
	 * lookups.
	 */
	static final class ViewHolder {

		TextView tvNick;
		TextView tvName;
		TextView tvNum;
		TextView tvOpen;

		RemoteImageView ivPhoto;

		Button btnDel;
	}

}

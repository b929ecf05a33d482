/*
 * Drives a pick-friends screen as an expandable list: groups from listGroupBean, each with its
 * FriendsBean children, both with checkboxes. Group box taps send what 30 (checked) or 31
 * (unchecked) with the group position. Child taps send 32 or 33 with the user id and record the
 * choice in mapPicked. Each bind of a pickable child also sends 32 or 33 for what it now shows, so
 * the handler hears the visible state on every redraw.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.beans.FriendGroupBean;
import com.velvodex.beans.FriendsBean;
import com.velvodex.views.RemoteImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expandable list of friend groups with checkboxes. The adapter changes no bean's checked state
 * itself; it reports every change to the handler as a Message.
 */
public class ActivitiesYaoQingOneAdapter extends BaseExpandableListAdapter {
	private List<FriendGroupBean> listGroupBean;
	private Context context;
	/**
	 * Gets every checkbox report as a Message; this adapter never writes isChecked on a bean
	 * itself.
	 */
	private Handler handler;
	// A friend's own tick or untick, by user id; it outlives redraws until the group box changes.
	private Map<String, Boolean> mapPicked = new HashMap<String, Boolean>();

	// 通过构造方法将界面中的值传进来
	public ActivitiesYaoQingOneAdapter(Context context,
			List<FriendGroupBean> listGroupBean,Handler handler) {
		this.context = context;
		this.listGroupBean = listGroupBean;
		this.handler= handler;
	}

	/**
	 * Swaps the data and handler without calling notifyDataSetChanged.
	 */
	public void setData(Context context,
			List<FriendGroupBean> listGroupBean,Handler handler) {
		this.context = context;
		this.listGroupBean = listGroupBean;
		this.handler= handler;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listGroupBean.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// 返回父数据的数量
		return listGroupBean == null ? 0 : listGroupBean.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// 父数据id值
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 返回子数据的值
		List<FriendsBean> listBean = listGroupBean.get(groupPosition)
				.getListChildren();
		// Returns null when a group has no children list.
		return listBean == null ? null : listGroupBean.get(groupPosition)
				.getListChildren().get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<FriendsBean> listBean = listGroupBean.get(groupPosition)
				.getListChildren();
		// A group whose children list is null counts as having no children.
		if (listBean == null) {
			return 0;
		}
		return listGroupBean == null ? 0 : listGroupBean.get(groupPosition)
				.getListChildren().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// 返回子数据id值
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// 父view的加载
		View view = null;
		// Recycled group rows are reused and every field below is set again, so nothing stale
		// carries over.
		if (convertView == null) {
			view = View.inflate(context, R.layout.activities_yaoqing_one_item,
					null);
		} else {
			view = convertView;
		}
		TextView tvName = (TextView) view
				.findViewById(R.id.tv_activities_yaoqing_one_item_name);
		tvName.setText(listGroupBean.get(groupPosition).getG_name());
		TextView tvOpen = (TextView) view
				.findViewById(R.id.tv_activities_yaoqing_one_item_open);
		if (isExpanded) {
			// 是否展开
			tvOpen.setText("-");
		} else {
			tvOpen.setText("+");
		}
		final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_activities_yaoqing_one_item);
		// The box only reflects the bean; after a tap it shows the new state until the handler
		// updates the bean and the list redraws.
		boolean checked = listGroupBean.get(groupPosition).isChecked();
		if(checked){
			cb.setChecked(true);
		}else{
			cb.setChecked(false);
		}
		// A focusable checkbox in a group row would take the click, and the row would no longer
		// expand or collapse.
		cb.setFocusable(false);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg =new Message();
				// onClick runs after the box toggles, so isChecked() is already the new state:
				// ticking an empty box sends 30.
				msg.obj = groupPosition;
				if(cb.isChecked()){
					msg.what = 30;
				}else{
					msg.what = 31;
				}
				List<FriendsBean> listBean = listGroupBean.get(groupPosition).getListChildren();
				// Clearing the members' own choices makes all of them follow the group box again.
				// For example, friend A was unticked alone; after the group is ticked, A shows
				// ticked.
				for (int i = 0; listBean != null && i < listBean.size(); i++) {
					mapPicked.remove(listBean.get(i).getUser_id());
				}
				handler.sendMessage(msg);
			}
		});
		
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 子view的加载
		View view = null;
		if (convertView == null) {
			view = View.inflate(context,
					R.layout.activities_yaoqing_one_chlild_item, null);
		} else {
			view = convertView;
		}
		RemoteImageView ivPhoto = (RemoteImageView) view.findViewById(R.id.iv_act_yaoqing_chlild_user_pic);
		TextView tvNick = (TextView) view.findViewById(R.id.tv_act_yaoqing_chlild_nick);
		TextView tvName = (TextView) view.findViewById(R.id.tv_act_yaoqing_chlild_name);
		TextView tvNum = (TextView) view.findViewById(R.id.tv_act_yaoqing_chlild_phone);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_act_yaoqing_chlild);
		FriendGroupBean friendGroupBean = listGroupBean.get(groupPosition);
		FriendsBean friendsBean = friendGroupBean.getListChildren().get(childPosition);
		final String friend_id= friendsBean.getUser_id();
		String url= friendsBean.getUser_pic();
		if(!"".equals(url)&&url!=null){
			ivPhoto.setBg(true);
			ivPhoto.setImageUrl(url);
		}else{
			ivPhoto.setDefaultImage(R.drawable.photo_default);
		}
		tvNick.setText(friendsBean.getNick());
		tvName.setText(friendsBean.getName());
		tvNum.setText(friendsBean.getPhone_num());
		boolean check = friendsBean.isCheck();
		// A friend with isCheck() true gets a hidden, unclickable box and a gray row, and no
		// message is sent for it.
		if(check){
			cb.setClickable(false);
			cb.setVisibility(View.INVISIBLE);
			view.setBackgroundColor(context.getResources().getColor(R.color.gray));
		}else{
			// A recycled view may come from a grayed row, so enabled state, background and
			// visibility are restored here.
			view.setEnabled(true);
			cb.setClickable(true);
			view.setBackgroundDrawable(null);
			cb.setVisibility(View.VISIBLE);
			// The child checkbox mirrors its group's checked state, unless the friend was ticked
			// or unticked on its own since the group box last changed.
			boolean checked = mapPicked.containsKey(friend_id) ? mapPicked.get(friend_id) : friendGroupBean.isChecked();
			if(checked){
				cb.setChecked(true);
			}else{
				cb.setChecked(false);
			}
			// Sent on each bind, not only on a tap, so scrolling or expanding keeps repeating
			// 32/33 for visible friends.
			Message msg =new Message();
			msg.obj = friend_id;
			if(cb.isChecked()){
				msg.what = 32;
			}else{
				msg.what = 33;
			}
			handler.sendMessage(msg);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg =new Message();
					msg.obj = friend_id;
					// The friend's own choice is stored before the report, so the next redraw
					// shows the tick or untick instead of the group state.
					mapPicked.put(friend_id, cb.isChecked());
					if(cb.isChecked()){
						msg.what = 32;
					}else{
						msg.what = 33;
					}
					handler.sendMessage(msg);
				}
			});
		}
		return view;
	}

	/**
	 * Returning true lets child rows receive click events from the list.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 用来设定子数据是否可以选中的
		return true;
	}
}

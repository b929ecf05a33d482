/*
 * Shows a screen for picking friends to invite to an activity and passes the picks on to
 * ActivitiesLaunchUI. prepareData reads the activity fields from the launching Intent, loads local
 * contacts and the ids already invited, then requests the friend groups. The handler's post_ok
 * case builds the group adapter from the reply. Tapping a group requests its members, and the
 * g_f_post_ok case attaches them to that group. The adapter is given the same handler, and
 * messages 30 to 33 toggle group flags and add or remove ids in listData until completion joins
 * and forwards them.
 */
package com.velvodex.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.ActivitiesYaoQingOneAdapter;
import com.velvodex.beans.FriendGroupBean;
import com.velvodex.beans.FriendsBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.ActYaoqUserDBOpenHelper;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.ui.BaseUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类描述：activities想要邀请的人
 * 
 */
public class ActivitiesYaoQingUI extends BaseUI implements ExpandableListView.OnChildClickListener {
	private Utils util;
	private RequestReturnBean returnBean;
	/**
	 * Groups shown in the list. It is replaced as a whole on post_ok, and a group's children are
	 * set when its members arrive.
	 */
	private List<FriendGroupBean> listGroupBean;
	private ExpandableListView exmListView;
	private ActivitiesYaoQingOneAdapter oneAdapter;
	/**
	 * Local contact rows with keys "phone_num" and "phone_name". They are used to replace server
	 * names by phone match, and the field stays null when prepareData finds no network.
	 */
	private List<Map<String, String>> listMap;
	/**
	 * Id of the last tapped group, sent as the "f_g_id" parameter by getGroupUser.
	 */
	private String f_g_id;
	/**
	 * Index of the most recently clicked group. The friend list reply (g_f_post_ok) is attached to
	 * whichever group this points at when the reply arrives.
	 */
	private int gPosition;
	private String friend_id;
	private String act_id;
	private String act_member;// 需要提交的已经邀请的人员
	/**
	 * Ids ticked during this visit, kept free of duplicates by case 32. Only these ids are written
	 * to the local table on completion.
	 */
	private List<String> listData;
	/**
	 * Ids already invited to act_id, read from the local table. They pre-tick friends in the parsed
	 * lists and lead act_member on completion; this list stays empty when there is no act_id.
	 */
	private List<String> list_member;
	private String act_time;
	private String act_type;
	private String act_desc;
	private String act_state;
	private String act_address;
	private String act_name;
	private String act_fqr_id;
	/**
	 * Result codes handed to requestNet, which select the handler case that processes each reply.
	 */
	private static final int post_ok = 3;
	private static final int g_f_post_ok = 4;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1000:
				if (util != null) {
					util.showProgressDialog(ActivitiesYaoQingUI.this, null);
				}
				break;
			case -1:
				if (util != null) {
					util.dismissDialog();
				}
				break;
			case post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				// A status of 1 marks a successful reply, and any other status only shows a
				// failure toast.
				if (1 == returnBean.getStatus()) {
					listGroupBean = returnBean.getListGroupBean();
					// 更新UI
					oneAdapter = new ActivitiesYaoQingOneAdapter(ActivitiesYaoQingUI.this, listGroupBean, handler);
					exmListView.setAdapter(oneAdapter);
					Toast.makeText(ActivitiesYaoQingUI.this, "请求数据成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesYaoQingUI.this, "请求数据失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case g_f_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					List<FriendsBean> listFriendBean = returnBean.getListFriend();
					if (listFriendBean.size() > 0) {
						// Each friend takes its display name from the first local contact whose
						// phone equals its own. For example, phone "555" matching
						// {phone_num:"555", phone_name:"Ann"} becomes "Ann", and a friend with no
						// match keeps its parsed name.
						for (int i = 0; i < listFriendBean.size(); i++) {
							FriendsBean friendsBean = listFriendBean.get(i);
							for (int j = 0; j < listMap.size(); j++) {
								Map<String, String> map = listMap.get(j);
								String phone = util.checkStr(map.get("phone_num"));
								if (friendsBean.getPhone_num().equals(phone)) {
									friendsBean.setName(map.get("phone_name"));
									break;
								}
							}
						}
						listGroupBean.get(gPosition).setListChildren(listFriendBean);
						oneAdapter.setData(ActivitiesYaoQingUI.this, listGroupBean, handler);
						oneAdapter.notifyDataSetChanged();
					} else {
						// An empty reply leaves the group's earlier children in place.
						Toast.makeText(ActivitiesYaoQingUI.this, "该分组内无好友", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivitiesYaoQingUI.this, "请求数据失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// msg.obj carries the group index as an Integer, and the adapter is refreshed with the
			// changed flag.
			case 30:
				// 分组的复选框被选中时
				listGroupBean.get((Integer) msg.obj).setChecked(true);
				oneAdapter.setData(ActivitiesYaoQingUI.this, listGroupBean, handler);
				oneAdapter.notifyDataSetChanged();
				break;
			case 31:
				// 分组的复选框未被选中时
				listGroupBean.get((Integer) msg.obj).setChecked(false);
				oneAdapter.setData(ActivitiesYaoQingUI.this, listGroupBean, handler);
				oneAdapter.notifyDataSetChanged();
				break;
			// msg.obj is a friend id, so ticking the same friend twice still adds it only once.
			case 32:
				friend_id = (String) msg.obj;
				if (!listData.contains(friend_id)) {
					listData.add(friend_id);
				}
				break;
			case 33:
				friend_id = (String) msg.obj;
				// friend_id is a String, so List.remove(Object) runs and drops the first equal id;
				// an id that is absent is ignored.
				listData.remove(friend_id);
				break;
			default:
				break;
			}

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			finish();
			break;
		case R.id.btn_common_header_complete:
			// Joins the ids already invited and the ticked ones with commas, for example ["12","7"]
			// becomes "12,7". With none at all, act_member keeps its previous value, which is null
			// unless set earlier.
			List<String> listAll = new ArrayList<String>(list_member);
			listAll.addAll(listData);
			int size = listAll.size();
			if (size > 0) {
				StringBuilder strBuilder = new StringBuilder();
				boolean add = false;
				for (int i = 0; i < listAll.size(); i++) {
					if (add) {
						strBuilder.append(",");
					}
					strBuilder.append(listAll.get(i));
					if (!add) {
						add = true;
					}
				}
				act_member = strBuilder.toString();
			}
			// The table is written only for an activity that has an id. Only listData is stored,
			// on a background thread, so the database write does not block the click.
			if (!"".equals(act_id) && act_id != null) {
				Thread insertDb = new Thread() {
					@Override
					public void run() {
						super.run();
						ActYaoqUserDBOpenHelper actUserDb = new ActYaoqUserDBOpenHelper(ActivitiesYaoQingUI.this);
						actUserDb.insert(act_id, listData);
					}
				};
				insertDb.start();
			}
			// Every activity field from the incoming Intent is forwarded unchanged, along with the
			// joined act_member and isSave set to true.
			Intent intent = new Intent(ActivitiesYaoQingUI.this, ActivitiesLaunchUI.class);
			intent.putExtra("act_member", act_member);
			intent.putExtra("isSave", true);
			intent.putExtra("act_id", act_id);
			intent.putExtra("act_time", act_time);
			intent.putExtra("act_type", act_type);
			intent.putExtra("act_name", act_name);
			intent.putExtra("act_address", act_address);
			intent.putExtra("act_desc", act_desc);
			intent.putExtra("act_state", act_state);
			intent.putExtra("act_fqr_id", act_fqr_id);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.activities_yaoqing);
	}

	@Override
	public void findView_AddListener() {
		ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		tvTitle.setText("活动邀请");
		Button btnComplete = (Button) findViewById(R.id.btn_common_header_complete);
		btnComplete.setVisibility(View.VISIBLE);
		exmListView = (ExpandableListView) findViewById(R.id.ex_lv_activities_yaoqing);
		ivBack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		exmListView.setOnGroupClickListener(onGroupClick);
	}

	@Override
	public void prepareData() {
		// Collections are created before any request is sent, since the handler and the parsers
		// read them.
		util = new Utils();
		returnBean = new RequestReturnBean();
		listGroupBean = new ArrayList<FriendGroupBean>();
		listData = new ArrayList<String>();
		list_member = new ArrayList<String>();
		Intent intent = getIntent();
		act_id = intent.getStringExtra("act_id");
		act_time = intent.getStringExtra("act_time");
		act_type = intent.getStringExtra("act_type");
		act_name = intent.getStringExtra("act_name");
		act_address = intent.getStringExtra("act_address");
		act_desc = intent.getStringExtra("act_desc");
		act_state = intent.getStringExtra("act_state");
		act_fqr_id = intent.getStringExtra("act_fqr_id");

		// Without a network nothing is loaded: listMap stays null and list_member stays empty.
		if (!util.isNetworkConnected(ActivitiesYaoQingUI.this)) {
			Toast.makeText(ActivitiesYaoQingUI.this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
		} else {
			FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(ActivitiesYaoQingUI.this);
			listMap = friendDb.getAllUser();
			if (!"".equals(act_id) && act_id != null) {
				ActYaoqUserDBOpenHelper actDb = new ActYaoqUserDBOpenHelper(this);
				list_member = actDb.getAllActUser(act_id);
			}
			// Groups are requested last, so list_member is already filled when friend replies are
			// later parsed against it.
			getAllFriendsGroup();
		}

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	ExpandableListView.OnGroupClickListener onGroupClick = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// gPosition is recorded before the request is sent, so the reply attaches to this
			// group.
			gPosition = groupPosition;
			f_g_id = listGroupBean.get(groupPosition).getG_id();
			// Group id "0" loads every user for an admin and all friends for anyone else, while
			// any other id loads that group's members. Returning false keeps the list's default
			// expand and collapse.
			if ("0".equals(f_g_id)) {
				MyApplication app = (MyApplication) getApplication();
				if (app.isAdmin) {
					getAllUsers();
				} else {
					getAllFriends();
				}
			} else {
				getGroupUser();
			}
			return false;
		}
	};

	/**
	 * 从服务器端获取所有的好友分组
	 */
	private void getAllFriendsGroup() {
		// The request URL is the host string from resources followed by the group path.
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_friend_group_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		MyApplication app = (MyApplication) getApplication();
		params.put("user_id", app.user_id);
		netUtils.requestNet(ActivitiesYaoQingUI.this, 1, 1, post_ok, url,
				params, new GetAllFriendsGroupOperate(), handler);
	}

	/**
	 * 类描述：解析获取所有分组的Json数据
	 * 
	 */
	private class GetAllFriendsGroupOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean resultBean = null;
			if (isNull) {
				resultBean = null;
			} else {
				resultBean = new RequestReturnBean();
				try {
					JSONObject jo = new JSONObject((String) obj);
					int status = jo.getInt("status");
					resultBean.setStatus(status);
					resultBean.setInfo(jo.getString("info"));
					if (1 == status) {
						List<FriendGroupBean> listGroups = new ArrayList<FriendGroupBean>();
						FriendGroupBean groupBean;
						JSONArray array = jo.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject dataObject = array.getJSONObject(i);
							groupBean = new FriendGroupBean();
							groupBean.setG_id(dataObject.getString("f_g_id"));
							groupBean.setG_name(dataObject.getString("gname"));
							groupBean.setChecked(false);
							listGroups.add(groupBean);
						}
						resultBean.setListGroupBean(listGroups);
						return resultBean;
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}

			}

			return resultBean;
		}

	}

	// 获取所有的用户（不论好友与否）
	private void getAllUsers() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_all_user_url));
		NetUtils netUtils = new NetUtils();
		netUtils.requestNet(this, 0, 1, g_f_post_ok, url, null,
				new GetAllFriendsOperate(), handler);
	}

	/**
	 * 往服务器端发送请求，以获取用户的所有好友
	 */
	private void getAllFriends() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_all_velvodex_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		MyApplication app = (MyApplication) getApplication();
		params.put("user_id", app.user_id);
		netUtils.requestNet(ActivitiesYaoQingUI.this, 1, 1, g_f_post_ok,
				url, params, new GetAllFriendsOperate(), handler);
	}

	/**
	 * 往服务器端发送请求，获取分组id为f_g_id的组内的好友成员
	 */
	private void getGroupUser() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_group_user_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		MyApplication app = (MyApplication) getApplication();
		params.put("user_id", app.user_id);
		params.put("f_g_id", f_g_id);
		netUtils.requestNet(ActivitiesYaoQingUI.this, 1, 1, g_f_post_ok,
				url, params, new GetGroupUserDataOperate(), handler);
	}

	/**
	 * Parses full user profiles keyed by "user_id". For an admin, every group is marked checked
	 * once per parsed row, so an empty reply checks no groups.
	 */
	private class GetAllFriendsOperate implements DataOperate<RequestReturnBean> {
		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean resultBean = null;
			List<FriendsBean> listFriend;
			if (isNull) {
				resultBean = null;
			} else {
				resultBean = new RequestReturnBean();
				try {
					JSONObject jo = new JSONObject((String) obj);
					int status = jo.getInt("status");
					resultBean.setStatus(status);
					resultBean.setInfo(jo.getString("info"));
					if (1 == status) {
						JSONArray array = jo.getJSONArray("data");
						listFriend = new ArrayList<FriendsBean>();
						FriendsBean sBean;
						for (int i = 0; i < array.length(); i++) {
							JSONObject dataObject = array.getJSONObject(i);
							sBean = new FriendsBean();
							String user_id = dataObject.getString("user_id");
							sBean.setUser_id(user_id);
							sBean.setNick(dataObject.getString("nick"));
							sBean.setUser_pic(dataObject.getString("user_pic"));
							sBean.setPhone_num(dataObject.getString("phone_num"));
							sBean.setEmail(dataObject.getString("email"));
							sBean.setBirthday(dataObject.getString("birthday"));
							sBean.setJob(dataObject.getString("job"));
							sBean.setSchool(dataObject.getString("school"));
							sBean.setDesc(dataObject.getString("desc"));
							MyApplication app = (MyApplication) getApplication();
							// 当属于管理员时，设置所有的组勾选
							if (app.isAdmin) {
								for (int j = 0; j < listGroupBean.size(); j++) {
									FriendGroupBean friendGroupBean = listGroupBean.get(j);
									friendGroupBean.setChecked(true);
								}
							}

							// 当被邀请的成员包含该条记录时
							if (list_member.contains(user_id)) {
								sBean.setCheck(true);
							} else {
								sBean.setCheck(false);
							}
							listFriend.add(sBean);
						}
						resultBean.setListFriend(listFriend);
						return resultBean;
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}

			}

			return resultBean;
		}
	}

	/**
	 * Parses group members, which carry their id under "f_user_id" and only a picture, phone and
	 * nick.
	 */
	private class GetGroupUserDataOperate implements DataOperate<RequestReturnBean> {
		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean resultBean = null;
			List<FriendsBean> listBean;
			if (isNull) {
				resultBean = null;
			} else {
				resultBean = new RequestReturnBean();
				try {
					JSONObject jo = new JSONObject((String) obj);
					int status = jo.getInt("status");
					resultBean.setStatus(status);
					resultBean.setInfo(jo.getString("info"));
					if (1 == status) {
						JSONArray array = jo.getJSONArray("data");
						listBean = new ArrayList<FriendsBean>();
						FriendsBean sBean;
						for (int i = 0; i < array.length(); i++) {
							JSONObject dataObject = array.getJSONObject(i);
							sBean = new FriendsBean();
							String user_id = dataObject.getString("f_user_id");
							sBean.setUser_id(user_id);
							sBean.setUser_pic(dataObject.getString("user_pic"));
							sBean.setPhone_num(dataObject.getString("phone_num"));
							sBean.setNick(dataObject.getString("nick"));
							//当被邀请的成员包含该条记录时
							if (list_member.contains(user_id)) {
								sBean.setCheck(true);
							} else {
								sBean.setCheck(false);
							}
							listBean.add(sBean);
						}
						resultBean.setListFriend(listBean);
						return resultBean;
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}

			}

			return resultBean;
		}

	}

}

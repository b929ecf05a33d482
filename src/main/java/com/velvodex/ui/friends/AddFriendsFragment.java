/*
 * Shows two lists built from the phone's contacts, "checkdata" entries and "newuserdata" entries,
 * each with a count label, and lets the user add, accept or invite from those rows. onCreateView
 * reads the "config" preferences and takes the contact list from the local friends database once
 * "tongbu" is set, or else reads the phone on a background thread, stores it and sets the flag; it
 * then posts the list as JSON to the server. Every request is given mHandler and a message code,
 * and MyHandler dispatches on msg.what, both for request results and for row actions sent by the
 * adapters, which also receive mHandler. friend_id is shared state: codes 20 and 21 set it, the
 * add and accept requests send it, and the accept result uses it to remove a row.
 */
package com.velvodex.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.AddFriendsOneAdapter;
import com.velvodex.adapter.AddFriendsTwoAdapter;
import com.velvodex.beans.AddFriendBean;
import com.velvodex.beans.AddFriendNo;
import com.velvodex.beans.AddFriendOk;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendsFragment extends Fragment {

	private static final String TAG = "AddFriendsFragment";
	private SharedPreferences sp;
	private List<Map<String, String>> listData;
	private TextView tvDyzCount, tvTxlCount;
	private ListView mListViewOne, mListViewTwo;
	private AddFriendsOneAdapter adapterOne;
	private AddFriendsTwoAdapter adapterTwo;
	private AddFriendBean returnBean;
	private RequestReturnBean reqBean;
	private List<AddFriendOk> listBeanOk;
	private List<AddFriendNo> listBeanNo;
	private Handler mHandler;
	private Utils util;
	/**
	 * Holds the id of the last add or accept target until its result arrives.
	 */
	private String friend_id;
	
	private boolean isRef = false;

	/**
	 * Result codes 2 to 5 share one switch with the row codes 1, 19, 20 and 21 and with -1, so new
	 * codes must stay distinct from all of these.
	 */
	private static final int post_ok = 0x2;
	private static final int accept_post_ok = 0x3;
	private static final int invite_post_ok = 0x4;
	private static final int add_post_ok = 0x5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is built in onCreate, before onCreateView starts any request that needs it.
		mHandler = new MyHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_friends, container, false);
		initView(view);
		// prepareData uses sp, so it must run after initView has set it.
		prepareData();
		return view;
	}

	private void initView(View view) {
		sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);

		tvDyzCount = (TextView) view.findViewById(R.id.tv_add_friends_dyz_count);
		tvTxlCount = (TextView) view.findViewById(R.id.tv_add_friends_txl_count);

		mListViewOne = (ListView) view
				.findViewById(R.id.lv_add_velvodex_one);
		mListViewTwo = (ListView) view
				.findViewById(R.id.lv_add_velvodex_two);
	}

	private void prepareData() {
		util = new Utils();
		returnBean = new AddFriendBean();
		reqBean = new RequestReturnBean();
		listBeanOk = new ArrayList<AddFriendOk>();
		listBeanNo = new ArrayList<AddFriendNo>();
		// Without a network nothing is requested and the count labels keep their layout text.
		if (!util.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The dialog stays open until the handler dismisses it on code -1, on a post_ok result
			// or on a failed add or invite.
			util.showProgressDialog(getActivity(), null);
			boolean tongbu = sp.getBoolean("tongbu", false);
			if(tongbu){
				FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(getActivity());
				listData = friendDb.getAllUser();
				getAddFriends();
			}else{
				// 首次读取手机通讯录，之后标记为已同步
				final Context context = getActivity();
				Thread thread = new Thread(){	
					@Override
					public void run() {
						super.run();
						// Contacts are read off the main thread, with the activity the fragment
						// had when it started, since the user may leave meanwhile.
						listData = util.getPhoneContacts(context);
						// The flag is written only after the database write, so if reading or
						// storing throws, the flag stays false and the phone is read again next
						// time.
						new FriendsDBOpenHelper(context).updataOrInsert(listData);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("tongbu", true);
						edit.commit();
						// The request is started on the main thread, and only while the fragment
						// still has its activity.
						mHandler.post(new Runnable() {
							public void run() {
								if (getActivity() != null) {
									getAddFriends();
								}
							}
						});
					};
				};
				thread.start();
			}
		}
	}

	// 获得通讯录中可添加好友的数据
	private void getAddFriends() {
		String base_url = getResources().getString(R.string.service_host_address);
		String extra_url = getString(R.string.add_velvodex_list_url);
		String url = base_url.concat(extra_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication myApplication = (MyApplication) getActivity().getApplication();
		Gson gson = new Gson();
		// The contact maps are sent as one JSON array string under "phone_list".
		String phone_list = gson.toJson(listData);
		map.put("user_id", myApplication.user_id);
		map.put("phone_list", phone_list);
		// The post_ok branch of the handler casts msg.obj to the AddFriendBean that
		// GetAddFriendsOperate builds.
		netUtils.requestNet(getActivity(), 1, 1, post_ok, url, map,
				new GetAddFriendsOperate(), mHandler);
	}

	/**
	 * Sends a friend request for friend_id, which code 20 sets just before this call.
	 */
	private void getAddFriend() {
		String base_url = getResources().getString(R.string.service_host_address);
		String extra_url = getString(R.string.add_velvodex_url);
		String url = base_url.concat(extra_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication myApplication = (MyApplication) getActivity().getApplication();
		map.put("user_id", myApplication.user_id);
		map.put("friend_id", friend_id);
		// Only status and info are needed from the reply, so the accept parser is reused, with
		// add_post_ok as the code.
		netUtils.requestNet(getActivity(), 1, 1, add_post_ok, url, map,
				new AcceptFriendOperate(), mHandler);
	}

	// 同意添加成为好友
	private void getAcceptFriends() {
		String base_url = getResources().getString(R.string.service_host_address);
		String extra_url = getString(R.string.accept_velvodex_url);
		String url = base_url.concat(extra_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication myApplication = (MyApplication) getActivity().getApplication();
		map.put("user_id", myApplication.user_id);
		map.put("friend_id", friend_id);
		netUtils.requestNet(getActivity(), 1, 1, accept_post_ok, url, map,
				new AcceptFriendOperate(), mHandler);
	}

	// 邀请添加为好友
	private void getInviteFriends(String phone_num) {
		String base_url = getResources().getString(R.string.service_host_address);
		String extra_url = getString(R.string.invite_url);
		String url = base_url.concat(extra_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication myApplication = (MyApplication) getActivity()
				.getApplication();
		map.put("user_id", myApplication.user_id);
		map.put("phone", phone_num);
		netUtils.requestNet(getActivity(), 1, 1, invite_post_ok, url, map,
				new AcceptFriendOperate(), mHandler);
	}

	private class AcceptFriendOperate implements
			DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object result, boolean isNull) {
			// With isNull set no bean is returned, and the handler casts msg.obj without a null
			// check.
			if (isNull) {
				return null;
			}
			RequestReturnBean object = new RequestReturnBean();
			// If a key is missing, the bean keeps whatever was set before it, so a reply with
			// "status" but no "info" still carries its status.
			try {
				JSONObject json = new JSONObject((String) result);
				int status = json.getInt("status");
				object.setStatus(status);
				String info = json.getString("info");
				object.setInfo(info);
			} catch (Exception e) {
				LogUtil.e("DataOperate", "解析JSON数据失败");
			}
			return object;
		}

	}

	/**
	 * Lists are filled only when status is 1. A missing required key aborts parsing and marks the
	 * reply failed (status 0). Only user_id, nick and user_pic are optional in newuserdata.
	 */
	private class GetAddFriendsOperate implements
			DataOperate<AddFriendBean> {

		@Override
		public AddFriendBean operate(Object result, boolean isNull) {
			if (isNull) {
				return null;
			}
			AddFriendBean object = new AddFriendBean();
			try {
				JSONObject json = new JSONObject((String) result);
				int status = json.getInt("status");
				object.setStatus(status);
				String info = json.getString("info");
				object.setInfo(info);
				// Any other status yields a bean with no lists, which the handler reports as a
				// failed request.
				if (1 == status) {
					// These locals shadow the fragment's fields, which change only when the
					// handler reads the bean.
					List<AddFriendOk> listBeanOk = new ArrayList<AddFriendOk>();
					List<AddFriendNo> listBeanNo = new ArrayList<AddFriendNo>();
					JSONObject data = json.getJSONObject("data");
					JSONArray array = data.getJSONArray("checkdata");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						AddFriendOk bean = new AddFriendOk();
						String user_id = jsonObject.getString("user_id");
						bean.setUser_id(user_id);
						String phone_num = jsonObject.getString("phone_num");
						bean.setPhone_num(phone_num);
						String nick = jsonObject.getString("nick");
						bean.setNick(nick);
						String user_pic = jsonObject.getString("user_pic");
						bean.setUser_pic(user_pic);
						String add_time = jsonObject.getString("add_time");
						bean.setAdd_time(add_time);
						listBeanOk.add(bean);
					}
					object.setListBeanOk(listBeanOk);
					JSONArray array2 = data.getJSONArray("newuserdata");
					for (int i = 0; i < array2.length(); i++) {
						JSONObject jsonObject = array2.getJSONObject(i);
						AddFriendNo bean = new AddFriendNo();
						String phone_num = jsonObject.getString("phone_num");
						bean.setPhone_num(phone_num);
						String phone_name = jsonObject.getString("phone_name");
						bean.setPhone_name(phone_name);
						String state = jsonObject.getString("state");
						bean.setState(state);
						// An entry with only phone_num, phone_name and state gives a bean with
						// just those three set.
						if (jsonObject.has("user_id")) {
							String user_id = jsonObject.getString("user_id");
							bean.setUser_id(user_id);
						}
						if (jsonObject.has("nick")) {
							String friend_nick = jsonObject.getString("nick");
							bean.setNick(friend_nick);
						}
						if (jsonObject.has("user_pic")) {
							String user_pic = jsonObject.getString("user_pic");
							bean.setUser_pic(user_pic);
						}
						listBeanNo.add(bean);
					}
					object.setListBeanNo(listBeanNo);
				}
			} catch (Exception e) {
				LogUtil.e("DataOperate", "解析JSON数据失败");
				object.setStatus(0);
			}
			return object;
		}

	}

	/**
	 * Holds the fragment weakly and drops every message once it has been collected or has left
	 * its activity.
	 */
	private class MyHandler extends Handler {

		/**
		 * A weak reference keeps a pending message from holding a closed fragment in memory.
		 */
		private final WeakReference<AddFriendsFragment> ref;

		public MyHandler(AddFriendsFragment act) {
			ref = new WeakReference<AddFriendsFragment>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			AddFriendsFragment act = ref.get();
			if (act != null && act.getActivity() != null) {
				switch (msg.what) {
				// Code -1 only closes the progress dialog.
				case -1:
					if (null != util) {
						util.dismissDialog();
					}
					break;
				// 获得通讯录中可添加好友的数据请求成功后
				case post_ok:
					if (null != util) {
						util.dismissDialog();
					}
					returnBean = (AddFriendBean) msg.obj;
					if (1 == returnBean.getStatus()) {
						 listBeanOk = returnBean.getListBeanOk();
						 // A null or empty list sets the label to "(0)" and leaves the list view's
						 // current adapter as it is.
						 if (listBeanOk != null && listBeanOk.size()>0) {
							int count1=listBeanOk.size();
							tvDyzCount.setText("(" + String.valueOf(count1) + ")");
							// Passing mHandler lets the adapter send row messages back into this
							// switch.
							adapterOne = new AddFriendsOneAdapter(getActivity(),
									listBeanOk, mHandler);
							mListViewOne.setAdapter(adapterOne);
							Utils.setListViewHeight(mListViewOne);
						}else{
							tvDyzCount.setText("(" + String.valueOf(0) + ")");
						}
						 listBeanNo = returnBean.getListBeanNo();
						 if (listBeanNo != null && listBeanNo.size()>0) {
							int count2=listBeanNo.size();
							tvTxlCount.setText("(" + String.valueOf(count2) + ")");
							adapterTwo = new AddFriendsTwoAdapter(getActivity(),
									listBeanNo, mHandler);
							mListViewTwo.setAdapter(adapterTwo);
							Utils.setListViewHeight(mListViewTwo);
						}else{
							tvTxlCount.setText("(" + String.valueOf(0) + ")");
						}
					} else {
						Toast.makeText(act.getActivity(), "请求数据失败", Toast.LENGTH_SHORT).show();
					}
					break;
					// 添加或邀请好友请求成功后重新获取列表
					case add_post_ok:
						
					// add_post_ok falls through here. On success the dialog is left open while
					// getAddFriends reloads both lists, and the post_ok branch closes it.
					case invite_post_ok:	
						reqBean = (RequestReturnBean) msg.obj;
						if (1 == reqBean.getStatus()) {
							Toast.makeText(act.getActivity(), "操作成功", Toast.LENGTH_SHORT).show();
							// isRef is true only for the time of the call to getAddFriends.
							isRef = true;
							getAddFriends();
							isRef = false;
						} else {
							if (null != util) {
								util.dismissDialog();
							}
							Toast.makeText(act.getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
						}
						break;
					// Unlike add and invite, acceptance updates only the first list in place
					// instead of reloading.
					case accept_post_ok:
						if (null != util) {
							util.dismissDialog();
						}
						reqBean = (RequestReturnBean) msg.obj;
						if (1 == reqBean.getStatus()) {
							Toast.makeText(act.getActivity(), "操作成功", Toast.LENGTH_SHORT).show();
							// Removes the first row whose user_id equals friend_id and stops, so
							// the removal does not shift a loop still running; ids [a, b, c] with
							// friend_id b become [a, c] and the label reads "(2)".
							for(int i=0; i<listBeanOk.size(); i++){
								AddFriendOk friendOk = listBeanOk.get(i);
								if(friend_id.equals(friendOk.getUser_id())){
									listBeanOk.remove(friendOk);
									break;
								}
							}
							int countOne = listBeanOk.size();
							tvDyzCount.setText("(" + String.valueOf(countOne)+ ")");
							// The adapter and listBeanOk come from the last post_ok result.
							adapterOne.setData(getActivity(), listBeanOk, mHandler);
							adapterOne.notifyDataSetChanged();
							Utils.setListViewHeight(mListViewOne);
						} else {
							Toast.makeText(act.getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
						}
						break;
					// 点击邀请添加好友
					case 19:
						// Code 19 carries the phone number to invite in msg.obj.
						String phone_num = (String) msg.obj;
						util.showProgressDialog(act.getActivity(), null);
						getInviteFriends(phone_num);
						break;
					// 同意添加为好友
					case 21:
						// friend_id must be set before getAcceptFriends reads it.
						friend_id = (String) msg.obj;
						util.showProgressDialog(act.getActivity(), null);
						getAcceptFriends();
						break;
					case 20:
						//点击添加好友列表某个人
						friend_id = (String) msg.obj;
						MyApplication myApplication = (MyApplication) getActivity().getApplication();
						// Choosing oneself shows a toast and sends no request, so no dialog is
						// opened.
						if (friend_id.equals(myApplication.user_id)) {
							Toast.makeText(getActivity(), "不能添加本人为好友", Toast.LENGTH_SHORT).show();
						}else{
							util.showProgressDialog(act.getActivity(), null);
							getAddFriend();
						}
						break;
					case 1:
						// Code 1 carries a row index in arg1 and a user id in obj, and passes both
						// to FriendsInfoUI as extras.
						int index=msg.arg1;
						String user_id = (String) msg.obj;
						Intent intent = new Intent(act.getActivity(),FriendsInfoUI.class);
						intent.putExtra("user_id", user_id);
						intent.putExtra("index", index);
						act.startActivity(intent);
						break;
				}
			}
		}

	}

}

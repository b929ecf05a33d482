/*
 * Imports the phone's contacts, uploads them to the server and shows which contacts the server
 * recognises, so the user can invite or add them. BaseUI's onCreate calls loadViewLayout,
 * findView_AddListener and prepareData in that order, so the views and the config preferences
 * exist before a background thread reads the contacts, stores them locally, marks them synced and
 * uploads them. Replies come back through the handler, keyed by what code: post_ok rebuilds the
 * list, invite_post_ok and add_post_ok upload again to refresh it, and codes 10 and 11 start an
 * invite or an add. The fields listData, listResult and friend_id carry data between these steps.
 */
package com.velvodex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.AddressListAdapter;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 通讯录列表
 * 
 */
public class AddressListUI extends BaseUI {

	private Utils util;
	private RequestReturnBean returnBean;
	private ListView mListView;
	private AddressListAdapter adapter;
	/**
	 * Contacts read from the phone; set on the background thread and uploaded whole on every
	 * submit.
	 */
	private List<Map<String, String>> listData;
	/**
	 * Rows the adapter shows: server matches first, then the remaining local contacts; cleared and
	 * refilled on each successful post_ok reply.
	 */
	private List<Map<String, String>> listResult;
	/**
	 * These what codes are passed to requestNet so the handler can tell which request a reply
	 * belongs to.
	 */
	private static final int post_ok = 1;
	private static final int invite_post_ok = 4;
	private static final int add_post_ok = 5;
	Context mContext = null;
	private boolean isRef = false; // 判断操作后是否刷新
	private SharedPreferences sp;

	/**
	 * Both buttons open the next screen and finish this one, so this screen is not on the back
	 * stack afterwards.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			intent = new Intent(AddressListUI.this, RegisterSuccessUI.class);
			this.startActivity(intent);
			finish();
			break;
		case R.id.btn_address_list_ok:
			intent = new Intent(AddressListUI.this, ControlCenterUI.class);
			this.startActivity(intent);
			finish();
			break;
		}
	}

	public void loadViewLayout() {
		setContentView(R.layout.address_list);
	}

	public void findView_AddListener() {
		// Opened here because prepareData runs after this method, and its worker thread writes to
		// sp.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		ImageView ivBack = (ImageView) this
				.findViewById(R.id.iv_common_header_back);
		TextView tvTitle = (TextView) this
				.findViewById(R.id.tv_common_header_title);
		tvTitle.setText("通讯录列表"); // 设置顶部段中的标题
		mListView = (ListView) findViewById(R.id.lv_address_list);
		Button btn = (Button) findViewById(R.id.btn_address_list_ok);

		// 注册监听
		ivBack.setOnClickListener(this);
		btn.setOnClickListener(this);
	}

	public void prepareData() {
		mContext = AddressListUI.this;
		listResult = new ArrayList<Map<String, String>>();
		util = new Utils();
		returnBean = new RequestReturnBean();

		// Without a connection only a toast is shown; no contacts are read and the list stays
		// empty.
		if (!util.isNetworkConnected(AddressListUI.this)) {
			Toast.makeText(AddressListUI.this, "请检查网络连接是否正常",
					Toast.LENGTH_SHORT).show();
		} else {

			util.showProgressDialog(AddressListUI.this, null);// 开启等待框

			// Reading contacts and the database write run off the UI thread, and the upload starts
			// only after listData is set, so the post_ok handler can compare against it.
			Thread one = new Thread() {
				public void run() {
					super.run();
					listData = util
							.getPhoneContacts(AddressListUI.this);
					new FriendsDBOpenHelper(AddressListUI.this).updataOrInsert(listData);
					// Records under the key tongbu that the contacts have been stored locally;
					// commit finishes writing before the upload starts.
					SharedPreferences.Editor edit=sp.edit();
					edit.putBoolean("tongbu", true);
					edit.commit();
					submitAddressList(); // 提交数据
				}
			};
			one.start();
		}
	}

	// 提价通讯列表
	private void submitAddressList() {

		String url = this.getResources()
				.getString(R.string.service_host_address)
				.concat(getString(R.string.check_install_url));
		NetUtils insr = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		Gson gson = new Gson();
		// The whole contact list goes as one JSON array string in the phone_list parameter; for
		// example, two contacts become a two-element array.
		String json = gson.toJson(listData);
		params.put("phone_list", json);
		// This method runs again after each successful invite or add, sending the full list again
		// to get fresh results.
		insr.requestNet(AddressListUI.this, 1,
				1, post_ok, url, params,
				new SubmitAddressListDataOperate(), handler);
	}

	// 接受邀请
	private void getInviteFriends(String phone) {
		String url = this.getResources()
				.getString(R.string.service_host_address)
				.concat(getString(R.string.invite_url));

		NetUtils insr = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		// The current user's id comes from the application object, the same way as in
		// getAddFriend.
		params.put("user_id", ((MyApplication)getApplication()).user_id);
		params.put("phone", phone);
		insr.requestNet(AddressListUI.this, 1,
				1, invite_post_ok, url, params,
				new AcceptFriendOperate(), handler);
	}

	/**
	 * 添加好友
	 */
	private void getAddFriend() {

		String url = this.getResources()
				.getString(R.string.service_host_address)
				.concat(getString(R.string.add_velvodex_url));
		NetUtils insr = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", ((MyApplication)getApplication()).user_id);
		// friend_id is the field that handler case 11 sets just before calling this method.
		params.put("friend_id", friend_id);
		insr.requestNet(AddressListUI.this, 1,
				1, add_post_ok, url, params,
				new AcceptFriendOperate(), handler);
	}

	private String friend_id; // 要添加的好友id

	/**
	 * Created as a field while the activity is built, so it handles messages on the UI thread; it
	 * is also passed to the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String phone_num;
			switch (msg.what) {
			// -1 only closes the progress dialog; the list is left as it was.
			case -1:
				if (util != null)
					util.dismissDialog();
				break;
			case post_ok:
				if (util != null)
					util.dismissDialog();
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) { // 列表提交成功
					List<Map<String, String>> listParam = returnBean.getListMap();
					listResult.clear();
					if (listParam.size() > 0) {
						listResult.addAll(listParam);
					}
					// 去掉已在结果中的联系人 (from a copy: listData is uploaded again after each add / invite)
					List<Map<String, String>> listRest = new ArrayList<Map<String, String>>(listData);
					// Example: the server returns a match for 123 and listData holds 123 and 456;
					// listRest ends as [456], so listResult shows the server's 123 entry followed
					// by the local 456.
					for (int i = 0; i < listParam.size(); i++) {
						String strParam = listParam.get(i).get("phone_num");
						for (int j = 0; j < listRest.size(); j++) {
							Map<String, String> mapData = listRest.get(j);
							String strData = mapData.get("phone_num");
							// strParam is never null here, because the parser reads phone_num with
							// getString, which throws when the key is missing.
							if (strParam.equals(strData)) {
								listRest.remove(mapData);
								// Steps back after a removal so the element that shifted into slot
								// j is checked too; every duplicate of the same number is removed.
								j--;
							}
						}
					}
					listResult.addAll(listRest);
					// A new adapter is built on each successful upload, so the list view shows the
					// new rows from the top.
					adapter = new AddressListAdapter(AddressListUI.this,
							listResult, handler);
					mListView.setAdapter(adapter);

				} else {
					Toast.makeText(AddressListUI.this, "导入通讯录失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case invite_post_ok: // 接受邀请
			case add_post_ok: // 添加好友
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) { // 成功
					Toast.makeText(AddressListUI.this, "操作成功",
							Toast.LENGTH_SHORT).show();
					isRef = true;
					// Success uploads the contacts again; the resulting post_ok reply redraws the
					// list with the new results.
					submitAddressList(); // 提交数据
					isRef = false;
				} else {
					if (util != null)
						util.dismissDialog();
					Toast.makeText(AddressListUI.this, "操作失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Codes 10 and 11 are not request replies; their obj is a phone number or a friend id
			// string.
			case 10: // 接收邀请
				phone_num = (String) msg.obj;
				getInviteFriends(phone_num);
				break;
			case 11:// 添加好友
				friend_id = (String) msg.obj;
				getAddFriend();
				break;
			}
		}
	};

	/**
	 * Parses the reply to invite and add requests, keeping only status and info; returns null when
	 * isNull is set.
	 */
	private class AcceptFriendOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object content, boolean isNull) {
			RequestReturnBean bean = null;
			int ret;
			if (isNull) {
				bean = null;
			} else {
				bean = new RequestReturnBean();
				// 解析JSON

				try {
					JSONObject jsonObject = new JSONObject((String) content);
					ret = jsonObject.getInt("status");
					// 状态值
					bean.setStatus(ret);
					bean.setInfo(jsonObject.getString("info"));

				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return bean;
		}
	}

	/**
	 * Parses the upload reply into status, info and, when status is 1, the matched users; any
	 * parse error sets status to 0, so the handler shows the failure toast.
	 */
	private class SubmitAddressListDataOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object content, boolean isNull) {
			RequestReturnBean bean = null;
			if (isNull) {
				bean = null;
			} else {
				bean = new RequestReturnBean();
				// 解析JSON
				try {
					JSONObject jsonObject = new JSONObject((String) content);
					int ret = jsonObject.getInt("status");
					// 状态值
					bean.setStatus(ret);
					bean.setInfo(jsonObject.getString("info"));
					if (1 == ret) {
						// Each entry must hold all five keys. A missing key throws, so setListMap
						// is never reached, and the catch marks the reply failed.
						JSONArray jo = jsonObject.getJSONArray("data");
						List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
						// 存放数据
						for (int i = 0; i < jo.length(); i++) {
							JSONObject jsonObject2 = jo.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("user_id", jsonObject2.getString("user_id"));
							map.put("phone_num",
									jsonObject2.getString("phone_num"));
							map.put("phone_name",
									jsonObject2.getString("phone_name"));
							map.put("nick", jsonObject2.getString("nick"));
							map.put("user_pic",
									jsonObject2.getString("user_pic"));
							listMap.add(map);
						}
						bean.setListMap(listMap);
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
					bean.setStatus(0);
				}
			}
			return bean;
		}
	}

}

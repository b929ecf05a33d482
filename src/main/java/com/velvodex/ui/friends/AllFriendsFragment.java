/*
 * Shows the user's friend list in a ListView, or the list of all users for an admin, and lets rows
 * open a friend's details or delete the friend. prepareData first reads local contacts from
 * FriendsDBOpenHelper into listMap. It then sends a network request whose parsed RequestReturnBean
 * reaches MyHandler as a post_ok message. The handler attaches local contact names by phone number
 * and builds an AllFriendsAdapter that is given the same handler. A message 3 stores friend_id and
 * sends the delete request, and the del_post_ok reply removes that row. util, listFriend, listMap
 * and friend_id are fields shared across these steps.
 */
package com.velvodex.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.AllFriendsAdapter;
import com.velvodex.beans.FriendsBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllFriendsFragment extends Fragment {
	
	private static final String TAG = "AllFriendsFragment";
	
	private ListView mListView;
	
	private static final int post_ok = 2;
	private static final int del_post_ok = 4;
	
	private RequestReturnBean returnBean;
	
	private List<FriendsBean> listFriend;
	private AllFriendsAdapter adapter;
	
	private Utils util;
	
	private String friend_id;
	
	private Handler mHandler;
	
//	 定义一个集合用来存放返回的联系人数据
	private List<Map<String, String>> listMap;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created in onCreate so it exists before onCreateView calls prepareData, which passes it
		// to the requests.
		mHandler=new MyHandler(this);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.all_friends, container,false);
		
		initView(view);
		
		// Runs on every view creation, so returning to the fragment reloads both the contacts and
		// the list and resets isFirst to true.
		prepareData();
		
		return view;
	}
	
	private void initView(View view) {
		
		mListView = (ListView) view.findViewById(R.id.lv_all_velvodex);
		
		
	}
	
	private void prepareData() {
		
		util = new Utils();
		returnBean = new RequestReturnBean();
		
		listFriend = new ArrayList<FriendsBean>();
		isFirst = true;
		
		// Without a network only a toast is shown: no dialog, no request and no adapter, so the
		// list stays empty.
		if(!util.isNetworkConnected(getActivity())) {
			
			Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();

		}else {
			
			util.showProgressDialog(getActivity(), null);
			
			// listMap is filled before the request is sent, so it is in place when the post_ok
			// branch looks up local names.
			FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(getActivity());
			
			listMap = friendDb.getAllUser();
			
			MyApplication application = (MyApplication) getActivity().getApplication();
			
			// Admins request every user and others only their own friends; both replies come back
			// as post_ok and are parsed by GetAllFriendsOperate.
			if(application.isAdmin) {
				
				getAllUsers();
				
			}else {
				
				getAllFriends();
				
			}
			
		}
		
		
	}
	
	/**
	 * Set again by each load and cleared only on the non-admin path, so the helper entry is
	 * prepended once to each list that a load brings.
	 */
	private boolean isFirst = true;
	
	/**
	 * Message codes: post_ok and del_post_ok carry a RequestReturnBean from the requests. 1 and 3
	 * carry a friend user_id string and are posted through the handler given to the adapter. -1
	 * only closes the progress dialog. Messages that come once the fragment has left its activity
	 * are dropped.
	 */
	private class MyHandler extends Handler  {
		
		private final WeakReference<AllFriendsFragment> ref;  
		  
	    public MyHandler(AllFriendsFragment act) {  
	        ref = new WeakReference<AllFriendsFragment>(act);  
	    }  
	    
		@Override
		public void handleMessage(Message msg) {
			final AllFriendsFragment act = ref.get();
			if (act != null && act.getActivity() != null) {
				
				switch (msg.what) {
				case post_ok:
					
					if(util != null) {
						util.dismissDialog();
					}
					
					returnBean =(RequestReturnBean) msg.obj;
					
					if(returnBean.getStatus() == 1) {
						
						// Replaces the field with the parsed list; this same list is passed to the
						// adapter below and is the one the del_post_ok branch removes rows from.
						listFriend = returnBean.getListFriend();
						
						MyApplication application = (MyApplication) getActivity().getApplication();
						
						if(isFirst) {
							
							if(!application.isAdmin) {
								
								FriendsBean adminBean = new FriendsBean();
								adminBean.setUser_id("9999");
								adminBean.setNick("闪聚小助手");
								adminBean.setPhone_num("18200000000");
								
								// Index 0 keeps the helper entry at the top. Because it is added
								// before the size check, a non-admin with zero friends gets a
								// one-row list instead of the no-data toast.
								listFriend.add(0, adminBean);
								
								isFirst = false;
							}
							
						}
						
						if(listFriend.size() <= 0) {
							
							Toast.makeText(getActivity(), "无数据", Toast.LENGTH_SHORT).show();
							// Returns before setAdapter, so whatever adapter the ListView already
							// had stays in place.
							return;
						}
						
						// For each friend, the first local contact whose phone_num (after
						// util.checkStr) equals the friend's phone supplies phone_name as the
						// display name. For example, 3 friends and 50 contacts take up to 150
						// comparisons, and the helper entry is compared too.
						for(int i = 0; i < listFriend.size(); i++){
							
							FriendsBean friendsBean = listFriend.get(i);
							
							for(int j = 0; j < listMap.size(); j++) {
								
								Map<String, String> map = listMap.get(j);
								
								String phone = map.get("phone_num");
								
								phone = util.checkStr(phone);
								
								if(friendsBean.getPhone_num().equals(phone)) {
									
									friendsBean.setName(map.get("phone_name"));
									
									break;
								}
								
							}
							
						}
						
						// A new adapter is built on each successful load and receives mHandler, so
						// row actions come back to this handler.
						adapter = new AllFriendsAdapter(getActivity(),listFriend,mHandler);
						mListView.setAdapter(adapter);
						
						Toast.makeText(getActivity(), "请求数据成功", Toast.LENGTH_SHORT).show();
						
					}else{
						
						Toast.makeText(getActivity(), "请求数据失败", Toast.LENGTH_SHORT).show();
					
					}
					
					break;
					
					//查看好友信息
				case 1:
					
					friend_id = (String) msg.obj;
					
					Intent intent = new Intent(act.getActivity(), FriendsInfoUI.class);
					intent.putExtra("index", 0);
					intent.putExtra("user_id", friend_id);
					
					act.startActivity(intent);
					
					break;
					
					//删除好友
				case 3:
					
					// friend_id stays in the field until the reply arrives: getDelFriend reads it
					// for the request, and the del_post_ok branch matches rows against whatever
					// value it holds at that time.
					friend_id = (String) msg.obj;
					
					util.showProgressDialog(act.getActivity(), null);
					getDelFriend();
					
					break;
					
				case del_post_ok:
					
					if(util != null) {
						util.dismissDialog();
					}
					
					returnBean =(RequestReturnBean) msg.obj;
					
					if(returnBean.getStatus() == 1) {
						
						// Removes only the first row whose user_id equals friend_id and then
						// breaks, so removing inside the loop skips nothing; if no row matches,
						// the list is unchanged.
						for(int i = 0; i < listFriend.size(); i++) {
							
							FriendsBean friendsBean = listFriend.get(i);
							
							if(friend_id.equals(friendsBean.getUser_id())) {
								
								listFriend.remove(friendsBean);
								break;
							}
							
						}
						
						// The adapter is handed the shortened list and redrawn; this branch uses
						// the adapter built by an earlier post_ok.
						adapter.setData(getActivity(),
								listFriend,
								mHandler);
						adapter.notifyDataSetChanged();
						
						Toast.makeText(getActivity(), "删除好友成功", Toast.LENGTH_SHORT).show();
						
						
					}else{
						
						Toast.makeText(getActivity(), "删除好友失败", Toast.LENGTH_SHORT).show();
						
					}
					
					break;
					
				case -1:
					
					if(util != null) {
						util.dismissDialog();
					}
					
					break;

				default:
					break;
				}
			}
			
		}
	}
	
	
	private void getAllFriends() {
		
		String url = getResources().getString(
				R.string.service_host_address).concat(
						getString(R.string.get_all_velvodex_url));
		
		NetUtils netUtils = new NetUtils();
		
		Map<String, String> map = new HashMap<String, String>();

		MyApplication application = (MyApplication) getActivity().getApplication();
		
		// The user_id from the application object is the only parameter sent.
		map.put("user_id", application.user_id);
		
		netUtils.requestNet(getActivity(), 1, 1, post_ok, url, map, new GetAllFriendsOperate(), mHandler);
		
	}
	
	private void getAllUsers() {
		
		String url = getResources().getString(
				R.string.service_host_address).concat(
						getString(R.string.get_all_user_url));
		
		NetUtils netUtils = new NetUtils();
		
		// Unlike getAllFriends, this passes 0 as the second argument and no parameter map.
		netUtils.requestNet(getActivity(), 0, 1, post_ok, url, null, new GetAllFriendsOperate(), mHandler);
		
	}
	
	private void getDelFriend() {
		
		String url = getResources().getString(
				R.string.service_host_address).concat(
						getString(R.string.del_friend_url));
		
		NetUtils netUtils = new NetUtils();
		
		Map<String, String> map = new HashMap<String, String>();
		
		MyApplication application = (MyApplication) getActivity().getApplication();
		
		map.put("user_id", application.user_id);
		
		// friend_id must already have been set by the message 3 branch before this runs.
		map.put("friend_id", friend_id);
		
		netUtils.requestNet(getActivity(), 1, 1, del_post_ok, url, map, new DelFriendOperate(), mHandler);
		
	}
	
	/**
	 * Returns null when post_error is set. Every key read per row is required: a missing one
	 * throws, the catch logs it and marks the reply failed (status 0), with no list.
	 */
	private class GetAllFriendsOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object data_str, boolean post_error) {
			
			RequestReturnBean bean;
			if(post_error){
				bean = null;
			}else {
				bean = new RequestReturnBean();
				
				try {
					
					JSONObject jsonObject = new JSONObject((String) data_str);
					int status = jsonObject.getInt("status");
					bean.setStatus(status);
					bean.setInfo(jsonObject.getString("info"));
					
					// Only status 1 reads the data array; any other status returns a bean with
					// status and info but no list.
					if(1 == status){
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						List<FriendsBean> listFriend = new ArrayList<FriendsBean>();
						//解析数据
						for(int i =0; i<jsonArray.length();i++){
							JSONObject jo = jsonArray.getJSONObject(i);
							FriendsBean friendBean = new FriendsBean();
							friendBean.setUser_id(jo.getString("user_id"));
							friendBean.setNick(jo.getString("nick"));
							friendBean.setUser_pic(jo.getString("user_pic"));
							friendBean.setPhone_num(jo.getString("phone_num"));
							friendBean.setEmail(jo.getString("email"));
							friendBean.setBirthday(jo.getString("birthday"));
							friendBean.setJob(jo.getString("job"));
							friendBean.setSchool(jo.getString("school"));
							friendBean.setDesc(jo.getString("desc"));
							//将对象存入集合
							listFriend.add(friendBean);
						}
						bean.setListFriend(listFriend);
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate","解析JSON数据失败");
					bean.setStatus(0);
				}
				
			}
			
			return bean;
		}
	}
	
	/**
	 * Reads only status and info. post_error gives null, and on a parse error the bean keeps only
	 * the fields set before the failure.
	 */
	private class DelFriendOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object data_str, boolean post_error) {
			
			RequestReturnBean bean;
			if(post_error){
				bean = null;
			}else {
				bean = new RequestReturnBean();
				
				try {
					
					JSONObject jsonObject = new JSONObject((String) data_str);
					int status = jsonObject.getInt("status");
					bean.setStatus(status);
					bean.setInfo(jsonObject.getString("info"));
					
				} catch (Exception e) {
					LogUtil.e("DataOperate","解析JSON数据失败");
				}
				
			}
			
			return bean;
		}
	}
	

}

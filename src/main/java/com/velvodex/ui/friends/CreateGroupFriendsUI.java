/*
 * Screen for creating a friend group: it loads the user's friends into a list, collects friend
 * ids, and posts the group name with those ids to the server. prepareData reads local contacts
 * into listMap and requests the friend list. The reply comes back to handler as get_post_ok, which
 * names friends from the contacts and builds a CreateGroupFriendsAdapter that is given the same
 * handler. Messages 30 and 31 add or remove ids in listData, and CreateFriendGroup joins them when
 * save is pressed. A create_post_ok with status 1 sets isRefresh in the config preferences and
 * closes the screen.
 */
package com.velvodex.ui.friends;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.CreateGroupFriendsAdapter;
import com.velvodex.beans.FriendsBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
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

public class CreateGroupFriendsUI extends BaseUI {
	
	private static final String TAG = "CreateGroupFriendsUI";
	
	private EditText etName;
	private ListView mListView;
	
	private static final int get_post_ok = 1;
	private static final int create_post_ok = 2;
	
	private RequestReturnBean returnBean;
	
	private List<FriendsBean> listFriend;
	private CreateGroupFriendsAdapter adapter;
	
	private Utils util;
	
	
	private String groupName;
	
//	 定义一个集合用来存放返回的联系人数据
	private List<Map<String, String>> listMap;
	
	private SharedPreferences sp;
	
	/**
	 * Ids reported through messages 30 and 31, in arrival order; duplicates are kept as added.
	 */
	private List<String> listData;
	
	private String friend_id;
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.iv_common_header_back:
			
			// Each of the three exits (back icon, back key, successful create) writes
			// isRefresh=true, and commit writes it synchronously before finish.
			Editor editor = sp.edit();
			editor.putBoolean("isRefresh", true);
			editor.commit();
			
			finish();
			break;
			
			//保存，创建分组
		case R.id.btn_create_group_velvodex_save:
			
			groupName = etName.getText().toString();
			
			if("".equals(groupName) || groupName == null) {
				
				Toast.makeText(this, "分组名称不能为空", Toast.LENGTH_SHORT).show();
				
				return;
			}

			// util is created in prepareData, so this branch relies on prepareData having run.
			if(!util.isNetworkConnected(this)) {
				
				Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();

			}else {
				
				util.showProgressDialog(this, null);
				CreateFriendGroup();
				
			}
			
			break;

		default:
			break;
		}
		
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.create_group_friends);
	}

	@Override
	public void findView_AddListener() {
		
		// sp is set here and read by onClick, onBackPressed and the create_post_ok branch.
		sp = getSharedPreferences("config", MODE_PRIVATE);
		
		ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		tvTitle.setText("创建分组");
		
		Button btnSava = (Button) findViewById(R.id.btn_create_group_velvodex_save);
		
		mListView = (ListView) findViewById(R.id.lv_create_group_velvodex);
		
		etName = (EditText) findViewById(R.id.et_create_group_friends_name);
		
		btnSava.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		
	}

	@Override
	public void prepareData() {
		
		util = new Utils();
		returnBean = new RequestReturnBean();
		
		listFriend = new ArrayList<FriendsBean>();
		
		listData = new ArrayList<String>();
		
		if(!util.isNetworkConnected(this)) {
			
			Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();

		}else {
			
			util.showProgressDialog(this, null);
			
			FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(this);
			
			// Contacts are read before the request is sent, so the get_post_ok branch can match
			// names against them.
			listMap = friendDb.getAllUser();
			
			getAllFriends();
			
		}
		
	}
	
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case get_post_ok:
				
				if(util != null) {
					util.dismissDialog();
				}
				
				returnBean =(RequestReturnBean) msg.obj;
				
				if(returnBean.getStatus() == 1) {
					
					listFriend = returnBean.getListFriend();
					
					// An empty friend list shows a toast and returns without setting an adapter,
					// leaving listData empty.
					if(listFriend.size() <= 0) {
						
						Toast.makeText(CreateGroupFriendsUI.this, "没有好友", Toast.LENGTH_SHORT).show();
						
						return;
					}
					
					for(int i = 0; i < listFriend.size(); i++){
						
						FriendsBean friendsBean = listFriend.get(i);
						
						// The first contact whose checked phone_num equals the friend's phone
						// supplies phone_name; friends with no match keep no local name.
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
					
					// The handler passed here is the one that receives messages 30 and 31.
					adapter = new CreateGroupFriendsAdapter(CreateGroupFriendsUI.this, listFriend,handler,true);
					mListView.setAdapter(adapter);
					
					Toast.makeText(CreateGroupFriendsUI.this, "请求数据成功", Toast.LENGTH_SHORT).show();
					
				}else{
					
					Toast.makeText(CreateGroupFriendsUI.this, "请求数据失败", Toast.LENGTH_SHORT).show();
				
				}
				
				break;
				
			case create_post_ok:
				
				if(util != null) {
					util.dismissDialog();
				}
				
				returnBean =(RequestReturnBean) msg.obj;
				
				if(returnBean.getStatus() == 1) {
					
					Toast.makeText(CreateGroupFriendsUI.this, "创建分组成功", Toast.LENGTH_SHORT).show();
					
					// isRefresh is set only on status 1; a failed create keeps the screen open
					// with the same name and selection for another try.
					Editor editor = sp.edit();
					editor.putBoolean("isRefresh", true);
					editor.commit();
					
					finish();
					
				}else{
					
					Toast.makeText(CreateGroupFriendsUI.this, "创建分组失败", Toast.LENGTH_SHORT).show();
					
				}
				
				break;
				
			case 30:
				
				//加入数组
				friend_id = (String) msg.obj;
				
				// Each 30 appends, even an id already present, so the same id can appear twice in
				// group_member.
				listData.add(friend_id);
				
				break;
				
			case 31:
				
				//删除数组中的数据
				friend_id = (String) msg.obj;
				// remove(Object) drops only the first equal id; an id never added leaves the list
				// unchanged.
				listData.remove(friend_id);
				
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
		
	};
	
	private void getAllFriends() {
		
		String url = getResources().getString(
				R.string.service_host_address).concat(
						getString(R.string.get_all_velvodex_url));
		
		NetUtils netUtils = new NetUtils();
		
		Map<String, String> map = new HashMap<String, String>();

		MyApplication application = (MyApplication) getApplication();
		
		map.put("user_id", application.user_id);
		
		netUtils.requestNet(this, 1, 1, get_post_ok, url, map, new GetAllFriendsOperate(), handler);
		
	}
	
	private void CreateFriendGroup() {
		
		String url = getResources().getString(
				R.string.service_host_address).concat(
						getString(R.string.add_group_url));
		
		NetUtils netUtils = new NetUtils();
		
		Map<String, String> map = new HashMap<String, String>();

		MyApplication application = (MyApplication) getApplication();
		
		StringBuilder sb = new StringBuilder();
		
		// members are joined as a comma-separated list
		boolean isAdd = false;
		
		// The separator goes before every item but the first: ids 12, 15, 20 give 12,15,20; one id
		// gives just that id; an empty selection sends an empty string.
		for( int i = 0; i < listData.size(); i++) {
			
			if(isAdd) {
				sb.append(",");
			}
			
			sb.append(listData.get(i));
			
			if(!isAdd) {
				isAdd = true;
			}
			
		}
		
		map.put("user_id", application.user_id);
		map.put("gname", groupName);
		map.put("group_member", sb.toString());
		
		// The reply is parsed by CreateFriendGroupDataOperate and handled as create_post_ok.
		netUtils.requestNet(this, 1, 1, create_post_ok, url, map, new CreateFriendGroupDataOperate(), handler);
		
	}
	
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
					
					// Keys are read in order, and the first missing one stops parsing and is
					// logged. The bean then returns with only the fields set before the failure,
					// while post_error gives null.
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
				}
				
			}
			
			return bean;
		}
	}
	
	private class CreateFriendGroupDataOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object data_str, boolean post_error) {
			
			RequestReturnBean bean;
			if(post_error){
				bean = null;
			}else {
				bean = new RequestReturnBean();
				
				try {
					
					JSONObject jsonObject = new JSONObject((String) data_str);
					// Only status and info are read from this reply.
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
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Writes the refresh flag after the default back handling, matching the other two exits.
		Editor editor = sp.edit();
		editor.putBoolean("isRefresh", true);
		editor.commit();
		
		finish();
	}

}

/*
 * Activity detail screen that loads one activity by its id and lets the user join or leave it.
 * prepareData reads type and act_id from the intent and picks the join or leave button.
 * getActivitiesInfo then posts act_id through NetUtils, and the join and leave buttons post
 * user_id and act_id the same way. Each reply is parsed by a DataOperate into a bean and delivered
 * to mHandler, which fills the views through setTextViewVal or shows a toast. A leftward swipe on
 * the scroll view or a tap on the discussion row opens ActivitiesTaoLunUI with type, act_id and
 * act_fqr_id and closes this screen.
 */
package com.velvodex.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.ActivitiesInfoAdapter;
import com.velvodex.beans.ActivitiesBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.BaseUI;
import com.velvodex.ui.activities.utils.FaceConversionUtil;
import com.velvodex.ui.friends.FriendsInfoUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.velvodex.views.MultiScroll;
import com.velvodex.views.MyGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动详情界面，根据传入的类别显示参加或退出活动按钮，activities_info是相应的布局文件。
 */
public class ActivitiesInfoUI extends BaseUI implements View.OnTouchListener{
	
	// 返回按钮
	private ImageView ivBack;
	
	//寻找标题头的控件
	private TextView tvTitle;
	
	// 寻找活动信息的控件
	private TextView tvActTime;
	private TextView tvActName;
	private TextView tvActAdress;
	private TextView tvActDesc;
	private TextView tvActFqrName;
	private MyGridView gvMember;
	private ImageView ivType;
	private LinearLayout llTaoLun;
	private Button btnAdd;
	private Button btnExit;
	// 滚动视图
	private MultiScroll svAll;

	// 获取相关的活动信息
	private ActivitiesBean actBean;

	/**
	 * Built anew on every successful load from the member list and mHandler; mHandler is passed so
	 * the adapter can post messages back, and case 1 there expects a member user_id string.
	 */
	private ActivitiesInfoAdapter adapter;

	// 定义网络加载工具类
	private Utils util;

	private static final String TAG = ActivitiesInfoUI.class.getSimpleName();

	/**
	 * These what codes share one switch in mHandler with 1, -1 and -1000, so each must stay
	 * distinct from those values and from each other.
	 */
	private static final int post_ok = 3;
	
	private static final int confirm_join_act_post_ok = 4;
	private static final int out_join_act_post_ok = 5;

	// 活动类别
	private String act_type;
	// 活动发起人Id
	private String act_fqr_id;

	/**
	 * Defaults to 1 when the intent has no "type". A value of 1 shows the join button, 3 shows the
	 * leave button, and any other value leaves both buttons as the layout declares them.
	 */
	private int type;

	private String act_id;

	// 滑动
	private int lastX = 0;
	private int lastY = 0;
	
	/**
	 * Set when a member is tapped and passed on as the user_id extra for FriendsInfoUI.
	 */
	private String f_id;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			finish();
			break;
		case R.id.ll_activities_info_taolun:
			// 进入活动讨论界面
			Intent intent_taolun = new Intent(ActivitiesInfoUI.this,
					ActivitiesTaoLunUI.class);
			// Same extras as the swipe path in onTouch; keep the two in step when adding extras.
			// act_fqr_id is only filled by setTextViewVal, so before the details load it is null
			// here.
			intent_taolun.putExtra("type", type);
			intent_taolun.putExtra("act_id", act_id);
			intent_taolun.putExtra("act_fqr_id", act_fqr_id);
			startActivity(intent_taolun);
			overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
			// 关闭当前activity
			finish();
			break;
		case R.id.btn_activities_info_add:
			confirmJoinAct();
			break;
		case R.id.btn_activities_info_exit:
			outJoinAct();
			break;
		}
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.activities_info);
		// 开启线程加载表情数据
		initFaceData();
	}

	@Override
	public void findView_AddListener() {
		ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
		tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		tvTitle.setText("活动详情");
		llTaoLun = (LinearLayout) findViewById(R.id.ll_activities_info_taolun);
		svAll = (MultiScroll) findViewById(R.id.scrollview_activities_info);
		btnAdd = (Button) findViewById(R.id.btn_activities_info_add);
		btnExit = (Button) findViewById(R.id.btn_activities_info_exit);
		ivType = (ImageView) findViewById(R.id.iv_activities_info_shuxing);
		tvActFqrName = (TextView) findViewById(R.id.tv_activities_info_fqr_name);
		tvActName = (TextView) findViewById(R.id.tv_activities_info_name);
		tvActTime = (TextView) findViewById(R.id.tv_activities_info_time);
		tvActAdress = (TextView) findViewById(R.id.tv_activities_info_address);
		tvActDesc = (TextView) findViewById(R.id.tv_activities_info_desc);
		gvMember = (MyGridView) findViewById(R.id.gv_activities_info_member);
		
		ivBack.setOnClickListener(this);
		llTaoLun.setOnClickListener(this);
		svAll.setOnTouchListener(this);
		btnAdd.setOnClickListener(this);
		btnExit.setOnClickListener(this);

	}

	@Override
	public void prepareData() {
		util = new Utils();
		actBean = new ActivitiesBean();
		// 获取从上个界面传过来的数据
		Intent intent_info = getIntent();
		type = intent_info.getIntExtra("type", 1);
		// 获取传过来的活动Id
		act_id = intent_info.getStringExtra("act_id");
		// btnAdd and btnExit must already be looked up, so this relies on findView_AddListener
		// having run before prepareData.
		if(1 == type) {
			btnAdd.setVisibility(View.VISIBLE);
			btnExit.setVisibility(View.GONE);
		} else if(3 == type) {
			btnAdd.setVisibility(View.GONE);
			btnExit.setVisibility(View.VISIBLE);
		}
		// With no network the request is skipped and the screen keeps its empty layout; nothing
		// here retries later.
		boolean isNetWorkOK = util.isNetworkConnected(this);
		if (!isNetWorkOK) {
			Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
		} else {
			getActivitiesInfo();
		}

	}
	
	
	private void getActivitiesInfo() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_act_info_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("act_id", act_id);
		netUtils.requestNet(this, 1, 1,
				post_ok, url, map, new GetActivitiesInfoDataOperate(),
				mHandler);
	}
	
	private void confirmJoinAct() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.confirm_join_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		// user_id is read from MyApplication, where a successful auto login stores it.
		map.put("user_id", ((MyApplication) getApplication()).user_id);
		map.put("act_id", act_id);
		netUtils.requestNet(this, 1, 1,
				confirm_join_act_post_ok, url, map, new PauseOrStopActDataOperate(),
				mHandler);
	}
	
	private void outJoinAct() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.out_join_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", ((MyApplication) getApplication()).user_id);
		map.put("act_id", act_id);
		netUtils.requestNet(this, 1, 1,
				out_join_act_post_ok, url, map, new PauseOrStopActDataOperate(),
				mHandler);
	}
	
	
	private class GetActivitiesInfoDataOperate implements DataOperate<ActivitiesBean> {
		@Override
		public ActivitiesBean operate(Object obj, boolean isNull) {
			ActivitiesBean bean;
			// As in the other parsers, isNull gives null and a parse error returns the bean filled
			// up to the failing key.
			if (isNull){
				bean = null;
			} else {
				bean = new ActivitiesBean();
				try {
						JSONObject jsonObject = new JSONObject((String) obj);
						int  status = jsonObject.getInt("status");
						bean.setStatus(status);
						bean.setInfo(jsonObject.getString("info"));
						if(1 == status) {
							JSONObject joData = jsonObject.getJSONObject("data");
							bean.setAct_id(joData.getString("act_id"));
							bean.setAct_type(joData.getString("act_type"));
							bean.setAct_fqr_id(joData.getString("act_fqr_id"));
							bean.setAct_fqr_nick(joData.getString("act_fqr_nick"));
							bean.setAct_name(joData.getString("act_name"));
							bean.setAct_time(joData.getString("act_time"));
							bean.setAct_address(joData.getString("act_address"));
							bean.setAct_desc(joData.getString("act_desc"));
							bean.setAct_state(joData.getString("act_state"));
							// Each member becomes a three-element array in the order user_id,
							// nick, user_pic, so index 0 is the id used when a member is tapped.
							JSONArray jsArrMem = joData.getJSONArray("act_member");
							List<String[]> act_member = new ArrayList<String[]>();
							for(int i=0;i<jsArrMem.length();i++) {
								String[] arrMem = new String[3];
								JSONObject jsObjNem = jsArrMem.getJSONObject(i);
								arrMem[0] = jsObjNem.getString("user_id");
								arrMem[1] = jsObjNem.getString("nick");
								arrMem[2] = jsObjNem.getString("user_pic");
								act_member.add(arrMem);
							}
							bean.setAct_member(act_member);
						}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return bean;
		}
	}
	
	
	/**
	 * Used for both join and leave replies, keeping only status and info.
	 */
	private class PauseOrStopActDataOperate implements DataOperate<RequestReturnBean> {
		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean returnBean;
			if (isNull){
				returnBean = null;
			} else {
				returnBean = new RequestReturnBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int  status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return returnBean;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				// The bean replaces the empty one from prepareData; status 1 is required before
				// setTextViewVal reads its fields.
				actBean = (ActivitiesBean) msg.obj;
				if (1 == actBean.getStatus()) {
					// 添加设置数据
					setTextViewVal();
					Toast.makeText(ActivitiesInfoUI.this, "获取数据成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesInfoUI.this, "获取数据失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case confirm_join_act_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				RequestReturnBean confirmBean = (RequestReturnBean) msg.obj;
				if (1 == confirmBean.getStatus()) {
					Toast.makeText(ActivitiesInfoUI.this, "参加活动成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesInfoUI.this, "参加活动失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case out_join_act_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				RequestReturnBean outBean = (RequestReturnBean) msg.obj;
				if (1 == outBean.getStatus()) {
					Toast.makeText(ActivitiesInfoUI.this, "退出活动成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesInfoUI.this, "退出活动失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// For member taps, obj is cast to the member's user_id string and opened in
			// FriendsInfoUI without finishing this screen, so back returns here.
			case 1:
				// 点击成员，进入好友信息界面
				f_id = (String) msg.obj;
				Intent intent = new Intent(ActivitiesInfoUI.this, FriendsInfoUI.class);
				intent.putExtra("user_id", f_id);
				ActivitiesInfoUI.this.startActivity(intent);
				break;
			// -1000 shows the progress dialog, and each reply case dismisses it.
			case -1000:
				if (util != null) {
					util.showProgressDialog(ActivitiesInfoUI.this, null);
				}
				break;
			// -1 only dismisses the dialog; no toast is shown for it.
			case -1:
				if (util != null) {
					util.dismissDialog();
				}
				break;

			default:
				break;
			}
		};
	};

	private void setTextViewVal() {
		act_type = actBean.getAct_type();
		//讨论类别图标
		int[] arrIds = getActTypePic();
		// act_type "1" to "8" selects a drawable: "3" gives index 2, which is act_type_3. "0" or
		// null leaves the icon unset.
		if (!"0".equals(act_type) && act_type != null) {
			ivType.setBackgroundResource(arrIds[Integer.parseInt(act_type) - 1]);
		}
		//活动发起人信息
		act_fqr_id = actBean.getAct_fqr_id();
		tvActFqrName.setText(actBean.getAct_fqr_nick());
		//活动名称信息
		tvActName.setText(actBean.getAct_name());
		String time = actBean.getAct_time();
		// act_time is in seconds and "0" means no time, shown as empty text. Any other value is
		// converted to milliseconds, for example "60" becomes 60000, before formatting as
		// year-month-day hour:minute in the default time zone.
		if (!"0".equals(time)) {
			Long times = Long.parseLong(time) * 1000L;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			time = sdf.format(new Date(times));
		} else {
			time = "";
		}
		// 活动时间信息
		tvActTime.setText(time);
		// 活动地址信息
		tvActAdress.setText(actBean.getAct_address());
		// 活动描述信息
		tvActDesc.setText(actBean.getAct_desc());
		
		adapter = new ActivitiesInfoAdapter(this, actBean.getAct_member(), mHandler);
		gvMember.setAdapter(adapter);
	}

	/**
	 * 图片ID集合数组
	 * 
	 * @return
	 */
	private int[] getActTypePic() {
		// Order matters: position i holds the icon for act_type i+1, as used in setTextViewVal.
		int[] ids = new int[] { R.drawable.act_type_1, R.drawable.act_type_2,
				R.drawable.act_type_3, R.drawable.act_type_4,
				R.drawable.act_type_5, R.drawable.act_type_6,
				R.drawable.act_type_7, R.drawable.act_type_8, };
		return ids;
	}

	// 获取表情数据线程
	private Thread faceThread;
	private Runnable runnable;

	/**
	 * 初始化表情数据
	 */
	private void initFaceData() {
		// A new loader thread is started only when none exists or the previous one has ended, so
		// repeated calls while it runs do nothing.
		if (faceThread == null || !faceThread.isAlive()) {
			runnable = new Runnable() {

				@Override
				public void run() {
					FaceConversionUtil.getInstace().getFileText(
							ActivitiesInfoUI.this);
				}
			};
			faceThread = new Thread(runnable);
			faceThread.start();
		}
	}

	// 滑动
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The start point is recorded on press and compared on release; moves in between are
		// ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = (int) event.getX();
			lastY = (int) event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int xDistance = (int) (lastX - event.getX());
			int yDistance = (int) (lastY - event.getY());
			// A leftward swipe fires this. Pressing at x 200 and releasing at x 150 gives
			// xDistance 50, which is above 20, and the vertical drift must stay under 30 pixels
			// either way.
			if (xDistance > 20 && Math.abs(yDistance) < 30) {
				// 跳转到下一个activity的动画切换
				Intent intent_taolun = new Intent(ActivitiesInfoUI.this,
						ActivitiesTaoLunUI.class);
				// 传递类别参数
				intent_taolun.putExtra("type", type);
				intent_taolun.putExtra("act_id", act_id);
				intent_taolun.putExtra("act_fqr_id", act_fqr_id);
				startActivity(intent_taolun);
				overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
				// 关闭当前activity
				finish();
			}
		}
		// 返回false，不消费触摸事件
		return false;
	}


}

/*
 * This screen launches a new activity or shows, edits and changes the state of an existing one,
 * and it picks the mode by whether an act_id came in with the intent. prepareData reads the intent
 * and sets which views are visible, then either builds the type grid or fetches the record. Each
 * server call pairs NetUtils with a DataOperate that parses the JSON reply, plus a message code;
 * the shared handler switches on that code and casts msg.obj to the parsed bean. The act_* string
 * fields hold the form state that clicks, the handler and the intents to the invitation and
 * discussion screens all share. isEdit and act_state decide which branch a button press or a reply
 * takes.
 */
package com.velvodex.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.ActivitiesInfoAdapter;
import com.velvodex.adapter.ActivitiesTypeAdapter;
import com.velvodex.beans.ActivitiesBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.BaseUI;
import com.velvodex.ui.activities.utils.FaceConversionUtil;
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
 * 
 * @ClassName: ActivitiesLaunchUI
 * @Description: 活动发起和修改界面
 */
public class ActivitiesLaunchUI extends BaseUI implements View.OnTouchListener, AdapterView.OnItemClickListener {

	private static final String TAG = "ActivitiesLaunchUI";
	// 创建活动
	private static final int add_post_ok = 2;
	// 获取活动
	private static final int get_act_post_ok = 3;
	// 暂停活动
	private static final int pause_act_post_ok = 4;
	// 取消活动
	private static final int stop_act_post_ok = 5;

	// 时间选择器
	private static final int DATETIMESELECTOR_ID = 1;

	// ID
	private TextView tvTitle;
	private Button btnComplete;
	private LinearLayout layoutYq;
	private MyGridView gvMember;
	private MyGridView gvActType;
	private LinearLayout llTaoLun;
	private View viewLine;
	private EditText etAct_name;
	private TextView tvAct_time;
	private EditText etAct_address;
	private EditText etAct_desc;
	private ImageView ivType;
	private Button btnSubmit;
	private Button btnCancle;

	private EditText etAct_type;

	// 工具类
	private Utils util;

	// 活动信息Bean
	private ActivitiesBean actBean;
	private RequestReturnBean returnBean;

	// 确认对话框
	private Dialog mDialog;

	// 新增标记，为真表示添加，为假表示编辑
	private boolean isEdit;

	// 适配器
	private ActivitiesInfoAdapter adapter;

	// 页面类型
	private int type;
	/**
	 * An empty or null value means a new activity, and every mode check tests for both.
	 */
	private String act_id;
	/**
	 * Holds "0", "1" or "2" as a string. A confirmed submit moves "0" to "1" and "1" back to "0".
	 * A confirmed cancel sets "2", after which submit and invite are refused.
	 */
	private String act_state;
	/**
	 * Type number as a string, one more than the icon's position in the grid. setActValue shows no
	 * icon for "0" or null.
	 */
	private String act_type;
	/**
	 * The text that is shown and sent: either a "yyyy-MM-dd HH:mm" string built from the loaded
	 * record or whatever TimeUI returns.
	 */
	private String act_time;
	private String act_name;
	private String act_address;
	private String act_desc;
	/**
	 * Read only from the intent. It is passed on to addAct and to the launch broadcast unchanged.
	 */
	private String act_member;
	private String act_fqr_id;

	/**
	 * The touch-down point is kept here between ACTION_DOWN and ACTION_UP so onTouch can measure a
	 * swipe.
	 */
	private int lastX = 0;

	private int lastY = 0;

	/**
	 * Handles the header, the form and the confirm-dialog buttons, dispatching on view id. The
	 * dialog buttons arrive here because showSureDialog registers this activity as their listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 标题栏返回点击事件
		case R.id.iv_common_header_back:
			finish();
			break;
		// 标题栏允许编辑点击事件
		case R.id.btn_common_header_complete:
			// 编辑
			if (isEdit) {
				// Switches to editing: enables the fields and shows the type grid with the current
				// type ticked in place of the single icon. Setting isEdit to false makes the next
				// tap of this button save.
				setEditTextTrue();

				// act_type is 1-based and setActTypeData takes a 0-based index, hence the -1. A null
				// act_type, as after a failed load, ticks nothing.
				setActTypeData(act_type == null ? -1 : Integer.parseInt(act_type) - 1);

				gvActType.setVisibility(View.VISIBLE);
				ivType.setVisibility(View.GONE);
				// prepareData only creates the adapter when launching a new activity, so the first
				// edit of an existing one has to create it here. Later edits just refresh it with
				// the rebuilt list.
				if (typeAdapter == null) {
					typeAdapter = new ActivitiesTypeAdapter(ActivitiesLaunchUI.this, listType);
					gvActType.setAdapter(typeAdapter);
				} else {
					typeAdapter.setData(ActivitiesLaunchUI.this, listType);
					typeAdapter.notifyDataSetChanged();
				}

				// 编辑时，改变界面
				btnComplete.setText("保存");
				// An empty time, as when the loaded time was "0", shows a prompt to pick one
				// instead.
				if ("".equals(act_time)) {
					tvAct_time.setText("点击选择时间");
				}
				isEdit = false;
			} else {
				// 保存
				addAct();
			}
			break;
		// 点击提交按钮
		case R.id.btn_act_launch_submit:
			// 编辑时
			if (!"".equals(act_id) && act_id != null) {
				// index tells the dialog's confirm branch which action the dialog stands for; 0
				// means the members-full or resume toggle.
				index = 0;
				// 0 成员已满 1 恢复活动 2 活动停止
				if ("0".equals(act_state)) {
					showSureDialog("您确定要成员已满吗？");
				} else if ("1".equals(act_state)) {
					showSureDialog("您确定要恢复活动吗？");
				} else {
					// State "2", or any other value, only shows the toast and opens no dialog.
					Toast.makeText(this, "该活动已停止，不能进行操作", Toast.LENGTH_SHORT).show();
				}
			} else {
				// 发起时
				if (checkSubmit()) {
					// This network check is made only when launching. An empty name fails
					// checkSubmit first and is reported before any network test.
					if (!util.isNetworkConnected(this)) {
						Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
						return;
					}

					// checkSubmit has already copied the name, address and description into the
					// act_* fields that addAct sends.
					addAct();
				}
			}

			break;
		// 点击取消按钮
		case R.id.btn_act_launch_cancle:
			// Cancel always asks for confirmation, whatever the state. Confirming it calls
			// stopAct.
			index = 1;
			showSureDialog("您确定要取消活动吗？");
			break;
		// 点击选择时间
		case R.id.tv_act_launch_time:
			// TimeUI is given the current text. The chosen time comes back in onActivityResult
			// under request code 200.
			Intent intentTime = new Intent(this, TimeUI.class);
			intentTime.putExtra("isHs", true);
			intentTime.putExtra("time", tvAct_time.getText().toString());
			startActivityForResult(intentTime, 200);
			break;
		// 点击邀请
		case R.id.ll_activities_launch_yaoqing:
			// A null state, as for a new activity, lets the invite go ahead.
			if (act_state != null) {
				if ("1".equals(act_state)) {
					Toast.makeText(this, "该活动已暂停，不能邀请好友", Toast.LENGTH_SHORT).show();
					return;
				} else if ("2".equals(act_state)) {
					Toast.makeText(this, "该活动已取消，不能邀请好友", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// This screen finishes right after, so the unsaved form goes along in the extras.
			// prepareData's isSave branch reads the same keys.
			act_time = tvAct_time.getText().toString();
			act_name = etAct_name.getText().toString();
			act_address = etAct_address.getText().toString();
			act_desc = etAct_desc.getText().toString();
			Intent intent = new Intent(this, ActivitiesYaoQingUI.class);
			// ID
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
		// 点击讨论
		case R.id.ll_activities_launch_taolun:
			// The discussion screen gets the state, page type and organizer id, and this screen
			// closes.
			Intent intentTl = new Intent(this, ActivitiesTaoLunUI.class);
			intentTl.putExtra("act_id", act_id);
			intentTl.putExtra("act_state", act_state);
			intentTl.putExtra("type", type);
			intentTl.putExtra("act_fqr_id", act_fqr_id);
			startActivity(intentTl);

			overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);// 切换动画
			finish();
			break;
		// 点击对话框确定按钮
		case R.id.btn_register_xieyi_confirm:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// For index 0, state "0" calls pauseAct with no resume flag and state "1" calls
			// pauseAct("recovery"). A null state does nothing.
			if (index == 0) {
				if (act_state != null) {
					if ("0".equals(act_state)) {
						pauseAct("");
					} else if ("1".equals(act_state)) {
						pauseAct("recovery");
					} else if ("2".equals(act_state)) {
						Toast.makeText(this, "该活动已停止，不能进行操作", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (1 == index) {
				// index 1 comes only from the cancel button.
				stopAct();
			}
			break;
		// 点击对话框取消按钮
		case R.id.btn_register_xieyi_cancle:
			if (mDialog != null) {
				mDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the icon for act_type. For example, "3" picks arrIds[2], which is act_type_3.
	 */
	private void setActValue() {
		if (!"0".equals(act_type) && act_type != null) {
			int[] arrIds = getActTypePic();

			ivType.setBackgroundResource(arrIds[Integer.parseInt(act_type) - 1]);
		}
	}

	/**
	 * Starts loading the face data on a background thread while the layout is set.
	 */
	@Override
	public void loadViewLayout() {
		setContentView(R.layout.activities_launch);

		// 加载表情文件
		initFaceData();
	}

	/**
	 * The scroll view gets the touch listener for the left swipe, and the type grid's item taps go
	 * to onItemClick. The transparent selectors keep tapped cells from being highlighted.
	 */
	@Override
	public void findView_AddListener() {
		ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
		tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		btnComplete = (Button) findViewById(R.id.btn_common_header_complete);
		layoutYq = (LinearLayout) findViewById(R.id.ll_activities_launch_yaoqing);
		MultiScroll svAll = (MultiScroll) findViewById(R.id.gv_act_launch_all);
		llTaoLun = (LinearLayout) findViewById(R.id.ll_activities_launch_taolun);
		viewLine = findViewById(R.id.view_activities_launch_line);
		etAct_name = (EditText) findViewById(R.id.et_act_launch_name);
		tvAct_time = (TextView) findViewById(R.id.tv_act_launch_time);
		etAct_address = (EditText) findViewById(R.id.et_act_launch_address);
		etAct_desc = (EditText) findViewById(R.id.et_act_launch_desc);
		btnSubmit = (Button) findViewById(R.id.btn_act_launch_submit);
		btnCancle = (Button) findViewById(R.id.btn_act_launch_cancle);
		ivType = (ImageView) findViewById(R.id.iv_act_launch_type);

		gvMember = (MyGridView) findViewById(R.id.gv_activities_launch_member);
		gvMember.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gvActType = (MyGridView) findViewById(R.id.gv_activities_launch_act_type);
		gvActType.setSelector(new ColorDrawable(Color.TRANSPARENT));

		ivBack.setOnClickListener(this);
		layoutYq.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnCancle.setOnClickListener(this);
		tvAct_time.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
		llTaoLun.setOnClickListener(this);

		svAll.setOnTouchListener(this);
		gvActType.setOnItemClickListener(this);
	}

	/**
	 * Runs in this order: read the intent, restore a passed-in form when isSave is true, then set
	 * up the view for an existing or a new activity. type defaults to 1 when it is absent.
	 */
	@Override
	public void prepareData() {
		util = new Utils();
		returnBean = new RequestReturnBean();
		actBean = new ActivitiesBean();
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 1);
		act_id = intent.getStringExtra("act_id");
		act_state = intent.getStringExtra("act_state");
		act_member = intent.getStringExtra("act_member");

		// When true, the form values come from the extras, and no fetch is made for an existing
		// activity.
		boolean isSave = intent.getBooleanExtra("isSave", false);

		if (isSave) {
			act_type = intent.getStringExtra("act_type");
			act_time = intent.getStringExtra("act_time");
			act_name = intent.getStringExtra("act_name");
			act_address = intent.getStringExtra("act_address");
			act_desc = intent.getStringExtra("act_desc");
			act_fqr_id = intent.getStringExtra("act_fqr_id");

			tvAct_time.setText(act_time);
			etAct_name.setText(act_name);
			etAct_address.setText(act_address);
			etAct_desc.setText(act_desc);
			setActValue();
		}

		// 编辑
		if (!"".equals(act_id) && act_id != null) {
			llTaoLun.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);

			ivType.setVisibility(View.VISIBLE);
			gvActType.setVisibility(View.GONE);

			// Returning with a saved form opens straight in save mode: isEdit is false, so the
			// header button calls addAct. The fields stay enabled because setEditTextFalse is not
			// called here.
			if (isSave) {
				btnComplete.setText("保存");
				tvTitle.setText("活动详情");
				if ("0".equals(act_state)) {
					btnSubmit.setText("成员已满");
				} else if ("1".equals(act_state)) {
					btnSubmit.setText("恢复活动");
				}
				btnComplete.setText("保存");

				btnCancle.setVisibility(View.VISIBLE);
				btnComplete.setVisibility(View.VISIBLE);
				isEdit = false;
			} else {
				tvTitle.setText("活动详情");
				// 0 成员已满 1 恢复活动 2 活动停止
				if ("0".equals(act_state)) {
					btnSubmit.setText("成员已满");
				} else if ("1".equals(act_state)) {
					btnSubmit.setText("恢复活动");
				}
				btnComplete.setText("编辑");

				btnCancle.setVisibility(View.VISIBLE);
				btnComplete.setVisibility(View.VISIBLE);
				gvActType.setVisibility(View.GONE);
				isEdit = true;
				// The reply comes back to the handler as get_act_post_ok.
				getActivitiesInfo();
			}

		} else {
			// 添加
			llTaoLun.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
			tvTitle.setText("发起活动");
			gvMember.setVisibility(View.GONE);
			gvActType.setVisibility(View.VISIBLE);
			ivType.setVisibility(View.GONE);

			// Nothing is preselected when launching, so act_type stays unset until an icon is
			// tapped; back from the invitations, the type picked before is ticked again.
			setActTypeData(act_type == null ? -1 : Integer.parseInt(act_type) - 1);

			isEdit = true;

			// This adapter must exist before onItemClick runs, because item taps update it.
			typeAdapter = new ActivitiesTypeAdapter(this, listType);
			gvActType.setAdapter(typeAdapter);

		}

	}

	// 对话框操作 0 成员已满或恢复活动 1 取消活动
	private int index;

	/**
	 * 
	 * @MethodName: getActivitiesInfo
	 * @Description: 获取活动信息
	 */
	private void getActivitiesInfo() {
		// The URL is the host string followed by the info path. GetActivitiesInfoDataOperate
		// parses the reply, which arrives as get_act_post_ok.
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_act_info_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("act_id", act_id);
		netUtils.requestNet(this, 1, 1,
				get_act_post_ok, url, map, new GetActivitiesInfoDataOperate(), handler);
	}

	/**
	 * 
	 * @MethodName: pauseAct 
	 * @Description: 成员已满或恢复活动
	 * @param flg
	 */
	private void pauseAct(String flg) {
		// The "type" parameter is sent as "1" only to resume; leaving it out asks for
		// members-full. Both cases share pause_act_post_ok, and the handler tells them apart by
		// act_state.
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.pause_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", ((MyApplication) getApplication()).user_id);
		map.put("act_id", act_id);
		// 恢复
		if ("recovery".equals(flg)) {
			map.put("type", "1");
		}
		netUtils.requestNet(this, 1, 1,
				pause_act_post_ok, url, map, new PauseOrStopActDataOperate(), handler);
	}

	/**
	 * 
	 * @MethodName: stopAct 
	 * @Description: 取消活动
	 */
	private void stopAct() {
		// Sends the user and act_id. The reply arrives as stop_act_post_ok.
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.stop_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_id", ((MyApplication) getApplication()).user_id);
		map.put("act_id", act_id);
		netUtils.requestNet(this, 1, 1,
				stop_act_post_ok, url, map, new PauseOrStopActDataOperate(), handler);
	}

	/**
	 * 
	 * @MethodName: setTextViewVal 
	 * @Description: 设置文本值
	 */
	private void setTextViewVal() {

		// Copies the loaded bean into the fields and views. act_time comes in seconds: "0" means
		// no time, and for example "60" becomes 60000 ms before it is formatted in the device's
		// time zone.
		act_name = actBean.getAct_name();
		act_address = actBean.getAct_address();
		act_desc = actBean.getAct_desc();

		act_type = actBean.getAct_type();
		setActValue();
		etAct_name.setText(act_name);
		String time = actBean.getAct_time();
		if ("0".equals(time)) {
			act_time = "";
			tvAct_time.setText("");
		} else {
			Long timestamp = Long.parseLong(time) * 1000L;
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
			act_time = date;
			tvAct_time.setText(date);
		}
		etAct_address.setText(act_address);
		etAct_desc.setText(act_desc);
		// The member adapter is given the handler, so member rows can post messages to it.
		adapter = new ActivitiesInfoAdapter(this, actBean.getAct_member(), handler);
		gvMember.setAdapter(adapter);
	}

	/**
	 * 
	 * @MethodName: setEditTextFalse 
	 * @Description: 设置编辑框为不可编辑
	 */
	private void setEditTextFalse() {
		// Also disables the invite row, so a saved or loaded activity is read-only until the next
		// edit.
		etAct_name.setEnabled(false);
		tvAct_time.setEnabled(false);
		etAct_address.setEnabled(false);
		etAct_desc.setEnabled(false);
		layoutYq.setEnabled(false);
	}

	/**
	 * 
	 * @MethodName: setEditTextTrue 
	 * @Description: 设置编辑框为可编辑
	 */
	private void setEditTextTrue() {
		etAct_name.setEnabled(true);
		tvAct_time.setEnabled(true);
		etAct_address.setEnabled(true);
		etAct_desc.setEnabled(true);
		layoutYq.setEnabled(true);

	}

	/**
	 * 
	 * @MethodName: addAct 
	 * @Description: 发起或保存活动
	 */
	private void addAct() {
		// Launching and saving share one endpoint. act_id is sent only for an existing activity,
		// and in that case the fields are re-read here, because the save path does not go through
		// checkSubmit.
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.add_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();

		MyApplication application = (MyApplication) getApplication();
		if (!"".equals(act_id) && act_id != null) {
			map.put("act_id", act_id);

			act_name = etAct_name.getText().toString();
			act_address = etAct_address.getText().toString();
			act_desc = etAct_desc.getText().toString();

		}
		map.put("user_id", application.user_id);
		map.put("act_type", act_type);
		map.put("act_name", act_name);
		map.put("act_time", act_time);
		map.put("act_address", act_address);
		map.put("act_desc", act_desc);
		// 邀请成员
		if (act_member != null) {
			// The member list is sent only when it came in with the intent.
			map.put("act_member", act_member);
		}
		netUtils.requestNet(this, 1, 1, add_post_ok,
				url, map, new AddActDataOperate(), handler);
	}

	/**
	 * 校验主题
	 * 
	 * @return
	 */
	private boolean checkSubmit() {
		// Copies all three text fields into their act_* fields as a side effect. Only the name is
		// required; time and type are not checked here.
		boolean flg = false;

		act_name = etAct_name.getText().toString();
		act_address = etAct_address.getText().toString();
		act_desc = etAct_desc.getText().toString();

		if ("".equals(act_name) || act_name == null) {
			Toast.makeText(this, "主题不能为空", Toast.LENGTH_SHORT).show();
		} else {
			flg = true;
		}
		return flg;
	}

	/**
	 * Handler
	 */
	private Handler handler = new Handler() {

		// Receives progress codes -1000 (show) and -1 (dismiss) as well as the request codes.
		// Every result branch dismisses the dialog before it reads msg.obj.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 显示进度框
			case -1000:
				// util is set in prepareData, so the check covers a message that arrives earlier.
				if (util != null) {
					util.showProgressDialog(ActivitiesLaunchUI.this, null);
				}
				break;

			// 关闭进度框
			case -1:
				if (util != null) {
					util.dismissDialog();
				}
				break;
			// 创建活动成功
			case add_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				// isEdit separates the two callers of addAct: true means a launch and false means
				// saving an edit.
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					if (isEdit) {
						Toast.makeText(ActivitiesLaunchUI.this, "活动发起成功", Toast.LENGTH_SHORT).show();
						// On a successful launch, a local broadcast with key 2 and isNewFq tells
						// the activities list receiver, and then this screen closes.
						Intent intent = new Intent("com.velvodex.ui.activities.ActivitiesMainUI.ActivitiesReceiver");
						intent.putExtra("key", 2);
						intent.putExtra("isNewFq", true);
						intent.putExtra("act_member", act_member);
						LocalBroadcastManager.getInstance(ActivitiesLaunchUI.this).sendBroadcast(intent);
						finish();
					} else {
						// A successful save goes back to view mode, so the next tap of the header
						// button edits again.
						btnComplete.setText("编辑");
						isEdit = true;
						setEditTextFalse();
						Toast.makeText(ActivitiesLaunchUI.this, "活动保存成功", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (isEdit) {
						Toast.makeText(ActivitiesLaunchUI.this, "活动发起失败", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivitiesLaunchUI.this, "活动保存失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;

			// 获取活动信息成功
			case get_act_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				// act_state and act_fqr_id are taken from the bean before setTextViewVal, so the
				// submit and invite logic use the server's values.
				actBean = (ActivitiesBean) msg.obj;
				if (1 == actBean.getStatus()) {
					act_fqr_id = actBean.getAct_fqr_id();
					act_state = actBean.getAct_state();
					setTextViewVal();
					setEditTextFalse();
					Toast.makeText(ActivitiesLaunchUI.this, "获取数据成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesLaunchUI.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				break;

			// 0 成员已满 1 恢复活动 2 活动结束
			case pause_act_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				RequestReturnBean pauseBean = (RequestReturnBean) msg.obj;
				// A success flips the state between "0" and "1" along with the button label. For
				// example, "0" becomes "1" and the label becomes 恢复活动.
				if (1 == pauseBean.getStatus()) {
					if ("0".equals(act_state)) {
						Toast.makeText(ActivitiesLaunchUI.this, "成员已满成功", Toast.LENGTH_SHORT).show();
						act_state = "1";
						btnSubmit.setText("恢复活动");
					} else {
						Toast.makeText(ActivitiesLaunchUI.this, "恢复活动成功", Toast.LENGTH_SHORT).show();
						act_state = "0";
						btnSubmit.setText("成员已满");
					}
				} else {
					if ("0".equals(act_state)) {
						Toast.makeText(ActivitiesLaunchUI.this, "成员已满失败", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivitiesLaunchUI.this, "恢复活动失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case stop_act_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				RequestReturnBean stopBean = (RequestReturnBean) msg.obj;
				if (1 == stopBean.getStatus()) {
					// Only the state changes; the buttons stay the same, and later submit or
					// invite taps are refused by the "2" checks.
					act_state = "2";
					Toast.makeText(ActivitiesLaunchUI.this, "取消活动成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesLaunchUI.this, "取消活动失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * A left swipe over an existing activity opens its discussion. For example, down at x=300 and
	 * up at x=250 with a 10-pixel vertical move gives xDistance 50 > 20 and |10| < 30, so the
	 * discussion opens.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The events always go on to the scroll view, so a new form scrolls as well.
		boolean flg = false;
		// 已有活动时，左滑进入讨论
		if (!"".equals(act_id) && act_id != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
				lastX = (int) event.getX();
				lastY = (int) event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int xDistance = (int) (lastX - event.getX());
				int yDistance = (int) (lastY - event.getY());
				if (xDistance > 20 && Math.abs(yDistance) < 30) {
					Intent intent = new Intent(this, ActivitiesTaoLunUI.class);
					intent.putExtra("type", type);
					intent.putExtra("act_id", act_id);
					intent.putExtra("act_fqr_id", act_fqr_id);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);// 切换动画
					finish();
				}
			}
			flg = false;
		}

		return flg;
	}

	/**
	 * 
	 * @MethodName: showSureDialog 
	 * @Description: 显示SureDialog 
	 */
	private void showSureDialog(String content) {
		// Builds a new dialog on each call and replaces mDialog, so the confirm and cancel
		// branches dismiss the latest one. The content is rendered as HTML.
		mDialog = new Dialog(this, R.style.custom_dialog_style);
		View view = View.inflate(this, R.layout.register_xieyi_dialog, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_register_xieyi_title);
		tvTitle.setText("提示");
		Button btnConfirm = (Button) view.findViewById(R.id.btn_register_xieyi_confirm);
		Button btnCancle = (Button) view.findViewById(R.id.btn_register_xieyi_cancle);
		TextView tvContent = (TextView) view.findViewById(R.id.btn_register_xieyi_content);

		btnCancle.setVisibility(View.VISIBLE);
		tvContent.setText(Html.fromHtml(content));

		btnConfirm.setOnClickListener(this);
		btnCancle.setOnClickListener(this);

		mDialog.setContentView(view);
		mDialog.show();
		// The dialog takes nine tenths of the screen width: 1080 pixels gives 1080 - 108 = 972.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		Utils.setDialogAttributes(mDialog.getWindow(), (width - (width / 10)));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private Thread faceThread;

	private Runnable runnable;

	/**
	 * 初始化表情数据
	 */
	private void initFaceData() {
		// A new loader thread starts only when none has run yet or the last one has ended, so
		// loading never runs twice at once.
		if (faceThread == null || !faceThread.isAlive()) {
			runnable = new Runnable() {

				@Override
				public void run() {
					FaceConversionUtil.getInstace().getFileText(ActivitiesLaunchUI.this);
				}
			};

			faceThread = new Thread(runnable);
			faceThread.start();
		}
	}

	// 形式要求 序号 0， 图标 1， 是否选择 2"0"或"1"；
	private List<String[]> listType;
	private ActivitiesTypeAdapter typeAdapter;

	/**
	 * 
	 * @MethodName: setActTypeData 
	 * @Description: 兴趣图标
	 * @param index 选择的下标
	 */
	private void setActTypeData(int index) {
		// Rebuilds all eight entries as [position, drawable id, "1" or "0" for ticked]. For
		// example, index 2 ticks entry 2 and sets act_type to "3". An index of -1 ticks nothing
		// and leaves act_type as it was.
		listType = new ArrayList<String[]>();
		int[] arrIds = getActTypePic();
		String[] arrData = null;

		for (int i = 0; i < arrIds.length; i++) {
			arrData = new String[3];
			arrData[0] = String.valueOf(i);
			arrData[1] = String.valueOf(arrIds[i]);
			if (index == i) {
				// 选中项
				arrData[2] = "1";
				act_type = String.valueOf(index + 1);
			} else {
				arrData[2] = "0";
			}
			listType.add(arrData);
		}
	}

	/**
	 * 
	 * @MethodName: getActTypePic 
	 * @Description: 获取兴趣图标
	 * @return int[]
	 */
	private int[] getActTypePic() {
		// The array order fixes the type numbers: position i is type i+1.
		int[] arrIds = new int[] { R.drawable.act_type_1, R.drawable.act_type_2, R.drawable.act_type_3,
				R.drawable.act_type_4, R.drawable.act_type_5, R.drawable.act_type_6, R.drawable.act_type_7,
				R.drawable.act_type_8 };
		return arrIds;
	}

	/*
	 * GridView Item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The tapped position becomes act_type, and the adapter is refreshed with the new ticks.
		setActTypeData(position);

		typeAdapter.setData(ActivitiesLaunchUI.this, listType);
		typeAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result, as when the picker is left without choosing, is ignored entirely. Only
		// request code 200 is handled, and the result code is not checked.
		if (data != null) {
			switch (requestCode) {
			case 200:
				String time = data.getStringExtra("time");
				tvAct_time.setText(time);
				act_time = time;
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 
	 * @ClassName: AddActDataOperate
	 * @Description: 创建活动
	 */
	private class AddActDataOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean returnBean = null;
			// With isNull no bean is built and null goes to the handler.
			if (isNull) {
				returnBean = null;
			} else {
				returnBean = new RequestReturnBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
				} catch (Exception e) {

					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return returnBean;
		}
	}

	/**
	 * 
	 * @ClassName: GetActivitiesInfoDataOperate 
	 * @Description: 获取活动信息
	 */
	private class GetActivitiesInfoDataOperate implements DataOperate<ActivitiesBean> {

		@Override
		public ActivitiesBean operate(Object obj, boolean isNull) {
			ActivitiesBean bean = null;
			if (isNull) {
				bean = null;
			} else {
				bean = new ActivitiesBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int status = jsonObject.getInt("status");
					bean.setStatus(status);
					bean.setInfo(jsonObject.getString("info"));
					if (1 == status) {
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

						JSONArray jsArrMem = joData.getJSONArray("act_member");
						List<String[]> act_member = new ArrayList<String[]>();

						String[] arrMem = null;
						JSONObject jsObjNem = null;
						for (int i = 0; i < jsArrMem.length(); i++) {
							arrMem = new String[3];
							jsObjNem = jsArrMem.getJSONObject(i);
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
	 * 
	 * @ClassName: PauseOrStopActDataOperate 
	 * @Description: 修改状态
	 */
	private class PauseOrStopActDataOperate implements DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean returnBean = null;
			if (isNull) {
				returnBean = null;
			} else {
				returnBean = new RequestReturnBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
				} catch (Exception e) {

					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return returnBean;
		}
	}
}

/*
 * Hosts the main screen as three tabs (activities, friends, settings) with custom bottom labels,
 * and polls the server for new-item badges. onCreate registers a receiver that finishes this
 * activity on the exit broadcast, builds the tabs and runs the first poll; onDestroy unregisters
 * the receiver. Each poll reply reaches the handler as a TipBean whose state chooses which badges
 * show, and whether to play the sound and vibration allowed by the config preferences. Switching
 * to the activities or friends tab hides that tab's badge and polls again.
 */
package com.velvodex.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.TipBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.activities.ActivitiesMainUI;
import com.velvodex.ui.activities.utils.TlConstants;
import com.velvodex.ui.friends.FriendsMainUI;
import com.velvodex.ui.setting.SettingMainUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.TipHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主控用户中心
 */

public class ControlCenterUI extends TabActivity implements View.OnClickListener {
	private boolean isVoice;// 声音
	private boolean isVibrator;// 震动
	private TabHost mTabHost;
	private TextView tvFirst;
	private TextView tvSecond;
	private TextView tvThrid;
	private ImageView ivAct;
	private ImageView ivFriend;
	private SharedPreferences sp;
	private static final int post_ok = 1;
	private TipBean tipBean;
	private int state; // 0 全部为空、1 好友、2 活动、3 好友和活动
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_center);

		// Density is the scale from dp to pixels, for example 2.0 on a 320 dpi screen; it is
		// stored in a static field before any tab is added.
		TlConstants.DENSITY = this.getResources().getDisplayMetrics().density;
		// 广播
		exitReceiver = new ExitReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velvodex.ui.exitReceiver");
		// Paired with the unregisterReceiver in onDestroy; without that call the registration
		// would outlive the activity.
		registerReceiver(exitReceiver, filter);

		initUI();
		prepareData();
	}

	private void initUI() {
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		mTabHost = getTabHost();
		// 活动
		mTabHost.addTab(mTabHost.newTabSpec("tag1").setIndicator("活动")
				.setContent(new Intent(this, ActivitiesMainUI.class)));

		// 好友
		mTabHost.addTab(mTabHost.newTabSpec("tag2").setIndicator("好友")
				.setContent(new Intent(this, FriendsMainUI.class)));
		// 设置
		mTabHost.addTab(mTabHost.newTabSpec("tag3").setIndicator("设置")
				.setContent(new Intent(this, SettingMainUI.class)));
		// The bottom labels are looked up here, before tvFirst is used on the next lines; the
		// reverse order would hit a null field.
		loadBottomTab();
		mTabHost.setCurrentTabByTag("tag1");
		tvFirst.setTextColor(Color.WHITE);
	}

	private void loadBottomTab() {// 加载底部三个按钮
		tvFirst = (TextView) this.findViewById(R.id.tv_control_center_tag_first);
		tvSecond = (TextView) this
				.findViewById(R.id.tv_control_center_tag_second);
		tvThrid = (TextView) this
				.findViewById(R.id.tv_control_center_tag_thrid);
		ivAct = (ImageView) this.findViewById(R.id.iv_new_info_act);
		ivFriend = (ImageView) this.findViewById(R.id.iv_new_info_friend);
		tvFirst.setOnClickListener(this);
		tvSecond.setOnClickListener(this);
		tvThrid.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_control_center_tag_first:
			if (!"tag1".equals(mTabHost.getCurrentTabTag())) {
				tvFirst.setTextColor(Color.WHITE);
				tvSecond.setTextColor(Color.BLACK);
				tvThrid.setTextColor(Color.BLACK);
				mTabHost.setCurrentTabByTag("tag1");
				// The activities badge is hidden on entry, and getTip may show it again if the
				// server still reports state 2 or 3.
				ivAct.setVisibility(View.GONE);
				getTip();
			}
			break;
		case R.id.tv_control_center_tag_second:
			if (!"tag2".equals(mTabHost.getCurrentTabTag())) {
				tvFirst.setTextColor(Color.BLACK);
				tvSecond.setTextColor(Color.WHITE);
				tvThrid.setTextColor(Color.BLACK);
				mTabHost.setCurrentTabByTag("tag2");
				ivFriend.setVisibility(View.GONE);
				getTip();
			}
			break;
		case R.id.tv_control_center_tag_thrid:
			if (!"tag3".equals(mTabHost.getCurrentTabTag())) {
				tvFirst.setTextColor(Color.BLACK);
				tvSecond.setTextColor(Color.BLACK);
				tvThrid.setTextColor(Color.WHITE);
				// The settings tab has no badge and does not poll.
				mTabHost.setCurrentTabByTag("tag3");
			}

			break;
		}
	}

	private void prepareData() {
		tipBean = new TipBean();
		getTip();
	}

	/**
	 * 检查提示
	 */
	private void getTip() {

		String url = this.getResources()
				.getString(R.string.service_host_address)
				.concat(getString(R.string.check_tip_url));
		NetUtils insr = new NetUtils();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", ((MyApplication) getApplication()).user_id); // 用户id

		insr.requestNet(ControlCenterUI.this, 1,
				1, post_ok, url, params, new TipDataOperate(),
				handler);
	}

	/**
	 * Created with the activity, so replies are handled on the UI thread, where the badge views
	 * can be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case post_ok:
				tipBean = (TipBean) msg.obj;
				// A status other than 1 leaves the badges as they are.
				if (1 == tipBean.getStatus()) {
					switch (tipBean.getState()) {
					case 0:
						ivFriend.setVisibility(View.GONE);
						ivAct.setVisibility(View.GONE);
						break;
					// States 1 and 2 only show their own badge and never hide the other one, so a
					// badge shown earlier stays until its tab is opened or state 0 arrives.
					case 1:
						ivFriend.setVisibility(View.VISIBLE);
						setTip();
						break;
					case 2:
						ivAct.setVisibility(View.VISIBLE);
						setTip();
						break;
					case 3:
						ivFriend.setVisibility(View.VISIBLE);
						ivAct.setVisibility(View.VISIBLE);
						setTip();
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads status and info from the tip reply, and reads the state number from data only when
	 * status is 1; returns null when isNull is set.
	 */
	private class TipDataOperate implements DataOperate<TipBean> {

		@Override
		public TipBean operate(Object content, boolean isNull) {
			TipBean bean = null;
			int ret;
			if (isNull) {
				bean = null;
			} else {
				bean = new TipBean();
				// 解析JSON
				try {
					JSONObject jsonObject = new JSONObject((String) content);
					ret = jsonObject.getInt("status");
					bean.setStatus(ret);// 状态值
					bean.setInfo(jsonObject.getString("info"));
					if (1 == ret) {
						int state = jsonObject.getInt("data");
						bean.setState(state);
					}

				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return bean;
		}
	}

	/**
	 * Both settings default to true, so a user who never changed them gets the sound and a
	 * one-second vibration.
	 */
	private void setTip() {
		isVoice = sp.getBoolean("isVoice", true);
		isVibrator = sp.getBoolean("isVibrator", true);
		if (isVoice) {
			TipHelper.PlaySound(this);
		}
		if (isVibrator) {
			TipHelper.Vibrate(this, 1000L);
		}
	}

	// 广播退出
	private ExitReceiver exitReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
	}

	/**
	 * Finishes this activity on any broadcast it receives; it is registered only for the
	 * exitReceiver action.
	 */
	public class ExitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ControlCenterUI.this.finish();
		}
	}
}

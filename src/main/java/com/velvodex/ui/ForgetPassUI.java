/*
 * Runs the two-step password recovery screen: the user asks for a verification code for a phone
 * number, then submits that code to be checked before moving on to the reset screen. Both requests
 * go through NetUtils with GetYzmDataOperate parsing the reply, and the results come back as
 * messages to the single handler. The same handler also drives the 60-second resend countdown fed
 * by a Timer. onClick captures the shared fields phoneNum and yzm, which getYzm, checkYzm and the
 * handler read later, so they must be set before either request method runs. util is created in
 * prepareData and is null until then.
 */
package com.velvodex.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.R;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 找回密码页面
 * 
 * 
 */
public class ForgetPassUI extends BaseUI {

	private static final String TAG = ForgetPassUI.class.getSimpleName();
	/**
	 * post_ok and check_post_ok are the message codes passed to requestNet, so the handler can
	 * tell a code-send reply from a code-check reply.
	 */
	private static final int post_ok = 2;
	private static final int check_post_ok = 3;

	private Button btnSendYzm;
	private TextView tvSends;
	private EditText etPhoneNum;
	private EditText etYzm;

	private String phoneNum;
	private String yzm;
	private Utils util;
	private RequestReturnBean returnBean;

	private Timer timer;
	private int seconds;

	/**
	 * index is 1; it is the stopping value for the countdown and is also passed twice to
	 * requestNet.
	 */
	private final int index = 1;
	/**
	 * isC is true only for a code check; it decides whether the -1000 message shows a progress
	 * dialog, so sending a code shows none.
	 */
	private boolean isC = false;

	/**
	 * The handler is created on the activity's thread, so timer ticks posted from the Timer thread
	 * update views there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// -1000 shows and -1 dismisses the progress dialog; the post_ok branch never dismisses
			// it.
			case -1000:
				if (util != null && isC) {
					util.showProgressDialog(ForgetPassUI.this, null);
				}
				break;
			case -1:
				if (util != null) {
					util.dismissDialog();
				}
				break;
			case post_ok:
				returnBean = (RequestReturnBean) msg.obj;
				// Status 1 means success; only then is the resend button locked and the countdown
				// started.
				if (1 == returnBean.getStatus()) {
					Toast.makeText(ForgetPassUI.this, "验证码已发送，请注意查看", Toast.LENGTH_SHORT)
							.show();
					setStateTime();
				} else {
					Toast.makeText(ForgetPassUI.this, "验证码发送失败，请重新获取", Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case check_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				// The phone number and code are forwarded as extras so ResetPassUI gets the pair
				// that was just checked; this screen finishes so back does not return here.
				if (1 == returnBean.getStatus()) {
					Intent intent = new Intent(ForgetPassUI.this,
							ResetPassUI.class);
					intent.putExtra("phoneNum", phoneNum);
					intent.putExtra("yzm", yzm);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(ForgetPassUI.this, "验证码输入不正确",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Timer tick: seconds starts at 60, so the label shows 59S, 58S and so on down to 1S.
			// When seconds equals index (1), after 59 ticks, the timer stops, the button is
			// re-enabled and the label resets to 60S.
			case 1:// 计时器
				seconds -= 1;
				tvSends.setText(String.valueOf(seconds).concat("S"));
				if (index == seconds && timer != null) {
					timer.cancel();
					btnSendYzm.setEnabled(true);
					tvSends.setText("60S");
				}
				break;
			}
		}
	};

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back: // 返回按钮
			Intent intent = new Intent(this, LoginUI.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_forget_password_send_yzm: // 获取验证码
			// Clearing isC keeps the progress dialog hidden for the send request.
			isC = false;
			phoneNum = etPhoneNum.getText().toString();
			if (!"".equals(phoneNum) && phoneNum != null) {
				if (!Utils.isMobileNO(phoneNum)) {
					Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// The format is checked before connectivity, so an invalid number never reaches
				// the network check.
				if (!util.isNetworkConnected(this)) {
					Toast.makeText(this, "请检查网络连接是否正常",
							Toast.LENGTH_SHORT).show();
					break;
				}
				getYzm();
			} else {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_forget_password_forget_reset: // 重置密码
			// isC is set before the request so the -1000 message shows the dialog; check_post_ok
			// dismisses it.
			isC = true;
			phoneNum = etPhoneNum.getText().toString();
			yzm = etYzm.getText().toString();
			if (!"".equals(phoneNum) && phoneNum != null) {
				if ("".equals(yzm) || yzm == null) {
					Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!util.isNetworkConnected(this)) {
					Toast.makeText(this, "请检查网络连接是否正常",
							Toast.LENGTH_SHORT).show();
					break;
				}
				checkYzm();
			} else {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 加载布局
	 */
	@Override
	public void loadViewLayout() {
		setContentView(R.layout.forget_password);
	}

	/**
	 * 找到对应的控件，添加监听
	 */
	@Override
	public void findView_AddListener() {
		ImageView ivBack = (ImageView) this
				.findViewById(R.id.iv_common_header_back);
		TextView tvTitle = (TextView) this
				.findViewById(R.id.tv_common_header_title);
		tvTitle.setText("找回密码");
		btnSendYzm = (Button) this.findViewById(R.id.btn_forget_password_send_yzm);
		tvSends = (TextView) this.findViewById(R.id.tv_forget_password_seconds);
		Button btnForgetReset = (Button) this.findViewById(R.id.btn_forget_password_forget_reset);
		etPhoneNum = (EditText) this
				.findViewById(R.id.et_forget_password_pbone_num);
		etYzm = (EditText) this.findViewById(R.id.et_forget_password_yzm);

		ivBack.setOnClickListener(this);
		btnSendYzm.setOnClickListener(this);
		btnForgetReset.setOnClickListener(this);
	}

	/**
	 * 准备功能需要的数据
	 */
	@Override
	public void prepareData() {
		// util must exist before any click reaches isNetworkConnected.
		util = new Utils();
		returnBean = new RequestReturnBean();
		tvSends.setText("60S");
	}

	/**
	 * 开启计时器
	 */
	private void setStateTime() {
		// Each call makes a new Timer; the button is disabled first so a second send cannot start
		// a second countdown while one runs.
		seconds = 60;
		btnSendYzm.setEnabled(false);
		timer = new Timer();

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		// The first tick comes after one second, then one every second.
		timer.schedule(task, 1000L, 1000L);

	}
	
	/**
	 * 获取验证码
	 */
	private void getYzm(){
		String url = getResources().getString(
				R.string.service_host_address).concat(
				getString(R.string.forget_pass_getyzm_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		// GetYzmDataOperate parses the reply, which reaches handler with what set to post_ok.
		netUtils.requestNet(this, index, index, post_ok, url, map,
				new GetYzmDataOperate(), handler);
	}
	
	/**
	 * 验证验证码是否正确
	 */
	private void checkYzm() {
		String url = getResources().getString(
				R.string.service_host_address).concat(
				getString(R.string.forget_pass_checkyzm_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		map.put("code", yzm);
		// Uses the same parser as the send request, since both replies are read only for status
		// and info; the result is delivered with check_post_ok.
		netUtils.requestNet(this, index, index, check_post_ok, url, map,
				new GetYzmDataOperate(), handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no more ticks are posted after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back goes explicitly to the login screen rather than to whatever is below in the stack.
		Intent intent = new Intent(this, LoginUI.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 设置返回数据
	 * 
	 * 
	 */
	private class GetYzmDataOperate implements
			DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			// Returns null when isNull is set. If parsing fails partway, the bean keeps whatever
			// fields were already set and the error is only logged.
			RequestReturnBean returnBean = null;
			if (!isNull) {
				returnBean = new RequestReturnBean();
				String json = (String) obj;
				try {
					JSONObject jsonObject = new JSONObject(json);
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

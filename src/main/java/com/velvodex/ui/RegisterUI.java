/*
 * Runs the sign-up screen: it checks the phone number, asks the server to send a verification
 * code, runs a 60-second countdown on the code button, and submits the registration. Each request
 * goes through NetUtils.requestNet with one of the nested DataOperate parsers. The parsed
 * RequestReturnBean comes back to handler under the matching message code. The isC flag is shared
 * by onClick, the handler and the countdown, and it keeps a second code request from starting
 * while one is pending. After a successful registration the returned user id and the phone number
 * are stored on MyApplication before RegisterSuccessUI opens.
 */
package com.velvodex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.MD5Util;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterUI extends BaseUI{
	
	/**
	 * Message codes that requestNet is given, so the handler can tell which request a result
	 * belongs to.
	 */
	private static final int post_ok = 1;
	private static final int getcontent_post_ok = 2;
	private static final int getyzm_post_ok = 3;
	private static final String TAG = "RegisterUI";
	
	private EditText etPhoneNum;
	private EditText etYzm;
	private EditText etPass;
	private EditText etPassAgain;
	private EditText etNick;
	private CheckBox cbXieYi;
	private TextView tvYzmTime;
	private Button btnYzm;
	
	private String phoneNum;
	private String yzm;
	private String pass;
	private String passAgain;
	private String nick;
	private RequestReturnBean returnBean;
	private Utils util;
	private Timer timer;
	private Dialog mDialog;
	private int seconds;
	/**
	 * Message code for countdown ticks posted by the TimerTask; it must differ from the request
	 * codes above.
	 */
	private final int index = 4;
	/**
	 * Set while a code request or its countdown is running. It blocks another code request and
	 * also decides whether the -1000 message shows a progress dialog.
	 */
	private boolean  isC = false;
	
	/**
	 * Created on the activity's thread, so the Timer's ticks and the network results all update
	 * views here rather than on their own threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the progress dialog only while isC is set, so a message arriving after a
			// failure or after the countdown shows no spinner.
			case -1000:
				if (util != null) {
					if (isC)util.showProgressDialog(RegisterUI.this, null);
				}
				break;
			// Closes any dialog and clears isC, which lets the user ask for a new code.
			case -1:
				if (util != null) {
					util.dismissDialog();
				}
				isC = false;
				break;
			case post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				// arrData[0] holds the user_id that RegisterDataOperate reads from the response's
				// "data" object.
				if (1 == returnBean.getStatus()) {
					String[] arrData = returnBean.getArrReturn();
					MyApplication application = (MyApplication) getApplication();
					application.user_id = arrData[0];
					application.phone_num = phoneNum;
					Intent intent = new Intent(RegisterUI.this,RegisterSuccessUI.class);
					startActivity(intent);
					RegisterUI.this.finish();
					Toast.makeText(RegisterUI.this, "注册成功", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(RegisterUI.this, "注册失败", Toast.LENGTH_SHORT).show();
					isC = false;
				}
				break;
			case getcontent_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					returnBean.getArrReturn();
				}
				Toast.makeText(RegisterUI.this, returnBean.getInfo(), Toast.LENGTH_SHORT).show();
				break;
			// Clearing isC on failure allows a new request, but the button stays disabled until
			// the countdown started in onClick ends.
			case getyzm_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					Toast.makeText(RegisterUI.this, "验证码已发送，请注意查看", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(RegisterUI.this, "验证码发送失败，请重新获取", Toast.LENGTH_SHORT).show();
					isC = false;
				}
				break;
			// For example, seconds starts at 60, so the first tick after one second shows "59S".
			// After 59 ticks seconds is 1, and then the timer stops, the button is enabled again
			// and the label goes back to "60S".
			case index:
				seconds--;
				tvYzmTime.setText(String.valueOf(seconds).concat("S"));
				if (1 == seconds && timer != null) {
					timer.cancel();
					btnYzm.setEnabled(true);
					tvYzmTime.setText("60S");
					isC = false;
				}
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			Intent intent = new Intent(RegisterUI.this,LoginUI.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_register_getYzm:
			// The phone is checked for emptiness and format before the countdown starts, so an
			// invalid number never disables the button.
			if (!isC) {
				phoneNum = etPhoneNum.getText().toString();
				if ("".equals(phoneNum) || phoneNum == null) {
					Toast.makeText(RegisterUI.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				boolean isPhone = Utils.isMobileNO(phoneNum);
				if (!isPhone) {
					Toast.makeText(RegisterUI.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
					break;
				}
				// The countdown and isC are set before the request is sent, so a quick second tap
				// finds isC already true.
				setStateTime();
				isC = true;
				getYzm();
			}
			break;
		case R.id.tv_register_agreement:
			String str = "协议内容。。。";
			showXieYiDialog(str);
			break;
		// checkRegister also copies every field into the member strings that register() reads, so
		// it must run first.
		case R.id.btn_register_ok:
			boolean isNext = checkRegister();
			if (isNext) {
				boolean isNetOk = util.isNetworkConnected(this);
				if (isNetOk) {
					isC = true;
					register();
				}else {
					Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// The confirm button inside the agreement dialog is wired to this same listener in
		// showXieYiDialog.
		case R.id.btn_register_xieyi_confirm:
			if (mDialog !=null) {
				mDialog.dismiss();
			}
			break;
		}
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.register);
	}

	@Override
	public void findView_AddListener() {
		ImageView ivBack  = (ImageView) this.findViewById(R.id.iv_common_header_back);
		TextView tvTitle = (TextView)findViewById(R.id.tv_common_header_title);
		tvTitle.setText("注册");
		Button btnRegister = (Button) this.findViewById(R.id.btn_register_ok);
		btnYzm = (Button) this.findViewById(R.id.btn_register_getYzm);
		tvYzmTime = (TextView) this.findViewById(R.id.tv_register_yzm_time);
		cbXieYi = (CheckBox) this.findViewById(R.id.cb_register_xieyi);
		TextView tvXieYi = (TextView) this.findViewById(R.id.tv_register_agreement);
		etPhoneNum = (EditText) this.findViewById(R.id.et_register_pbone_num);
		etYzm = (EditText) this.findViewById(R.id.et_register_yzm);
		etPass = (EditText) this.findViewById(R.id.et_register_pass);
		etPassAgain = (EditText) this.findViewById(R.id.et_register_passagain);
		etNick = (EditText) this.findViewById(R.id.et_register_nick);

		ivBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		tvXieYi.setOnClickListener(this);
		btnYzm.setOnClickListener(this);
	}

	@Override
	public void prepareData() {
		// util must exist before any click reaches util.isNetworkConnected.
		util = new Utils();
		returnBean = new RequestReturnBean();
		tvYzmTime.setText("60S");
	}
	
	/**
	 * 注册请求方法
	 */
	private void register(){
		// The request URL is the shared host address resource with the registration path appended.
		String host_url = getResources().getString(R.string.service_host_address);
		String target_url = getString(R.string.register_url);
		String url = host_url.concat(target_url);
		NetUtils netUtils = new NetUtils();
		MD5Util md5 = new MD5Util();
		// If hashing throws, psw stays empty and an empty user_pass is sent.
		String psw = "";
		try {
			psw = md5.createMD5(pass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone_num", phoneNum);
		map.put("code", yzm);
		map.put("user_pass", psw);
		map.put("nick", nick);
		RegisterDataOperate dataOperate = new RegisterDataOperate();
		// The parsed result comes back to handler as message code post_ok.
		netUtils.requestNet(this, 1, 1, post_ok, url, map, dataOperate, handler);
		
	}
	
	/**
	 * 获取协议内容
	 */
	private void getContent(){
		
	}
	
	/**
	 * 获取验证码
	 */
	private void getYzm(){
		// Only the phone number is sent. The result is parsed by GetYzmDataOperate and comes back
		// as getyzm_post_ok.
		String host_url = getResources().getString(R.string.service_host_address);
		String target_url = getString(R.string.getyzm_url);
		String url = host_url.concat(target_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		GetYzmDataOperate dataOperate = new GetYzmDataOperate();
		netUtils.requestNet(this, 1, 1, getyzm_post_ok, url, map, dataOperate, handler);	
	}

	/**
	 * 本地输入检查
	 */
	private boolean checkRegister(){
		// All fields are read first, then checked in screen order. The first failure shows its own
		// toast and returns false, so only one message appears per tap.
		phoneNum = etPhoneNum.getText().toString();
		yzm = etYzm.getText().toString();
		pass = etPass.getText().toString();
		passAgain = etPassAgain.getText().toString();
		nick = etNick.getText().toString();
		
		if ("".equals(phoneNum) || phoneNum == null) {
			Toast.makeText(RegisterUI.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		boolean isPhone = Utils.isMobileNO(phoneNum);
		if (!isPhone) {
			Toast.makeText(RegisterUI.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(yzm) || yzm == null) {
			Toast.makeText(RegisterUI.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(pass) || pass == null) {
			Toast.makeText(RegisterUI.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(passAgain) || passAgain == null) {
			Toast.makeText(RegisterUI.this, "再次输入密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!pass.equals(passAgain)) {
			Toast.makeText(RegisterUI.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(nick) || nick == null) {
			Toast.makeText(RegisterUI.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The agreement checkbox is checked last, so field errors are reported before the
		// agreement is.
		boolean isXy = cbXieYi.isChecked();
		if (!isXy) {
			Toast.makeText(RegisterUI.this, "请同意注册服务协议", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 设置按钮状态和验证码倒计时
	 */
	private void setStateTime() {
		// The timer's first tick is one second after scheduling, and it then ticks every second;
		// each tick posts an index message to handler.
		seconds = 60;
		btnYzm.setEnabled(false);
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = index;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(task, 1000, 1000);
	}
	
	private void showXieYiDialog(String str){
		// The dialog is kept in mDialog so the confirm-button click can dismiss it.
		mDialog = new Dialog(this, R.style.custom_dialog_style);
		View dialogView = View.inflate(this, R.layout.register_xieyi_content_dialog, null);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_register_xieyi_confirm);
		WebView webView = (WebView)dialogView.findViewById(R.id.webview);
		
		// The agreement is loaded from a bundled asset, so the str argument is not used for its
		// content.
		String url = "file:///android_asset/xieyi.html";
		webView.loadUrl(url);
		btnConfirm.setOnClickListener(this);
		mDialog.setContentView(dialogView);
		mDialog.show();
		@SuppressWarnings("deprecation")
		int w = getWindowManager().getDefaultDisplay().getWidth();
		Window dialogWindow = mDialog.getWindow();
		// The dialog width is nine tenths of the screen: a 1080-pixel display gives 1080 - 108 =
		// 972.
		Utils.setDialogAttributes(dialogWindow, w-w/10);
	}
	
	/**
	 * 解析获取协议内容返回实体方法
	 */
	private class GetContentDataOperate implements DataOperate<RequestReturnBean>{

		@Override
		public RequestReturnBean operate(Object obj, boolean b) {
			RequestReturnBean returnBean = null;
			// When b is true the parser returns null without reading obj; otherwise obj is cast to
			// a String and parsed as JSON.
			if (b) {
				return null;
			}else {
				try {
					returnBean = new RequestReturnBean();
					JSONObject jsonObject = new JSONObject((String)obj);
					int status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
					if (1 == status) {
						String[] arrData = new String[1];
						arrData[0] = jsonObject.getString("content");
						returnBean.setArrReturn(arrData);
					}
				} catch (Exception e) {
					// If parsing fails, the bean set up so far is still returned, possibly without
					// a status or info.
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			
			return returnBean;
		}
	}
	
	/**
	 * 解析获取验证码返回实体方法
	 */
	private class GetYzmDataOperate implements DataOperate<RequestReturnBean>{

		@Override
		public RequestReturnBean operate(Object obj, boolean b) {
			RequestReturnBean returnBean = null;
			if (b) {
				return null;
			}else {
				try {
					// Only status and info are read; the handler checks whether status is 1.
					returnBean = new RequestReturnBean();
					JSONObject jsonObject = new JSONObject((String)obj);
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
	 * 解析注册请求返回实体方法
	 */
	private class RegisterDataOperate implements DataOperate<RequestReturnBean>{

		@Override
		public RequestReturnBean operate(Object obj, boolean b) {
			RequestReturnBean returnBean = null;
			if (b) {
				return null;
			}else {
				try {
					returnBean = new RequestReturnBean();
					JSONObject jsonObject = new JSONObject((String)obj);
					int status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
					// The user_id is read from the nested "data" object only when status is 1.
					if (1 == status) {
						JSONObject jsonObject2 = jsonObject.getJSONObject("data");
						String[] arrData = new String[2];
						arrData[0] = jsonObject2.getString("user_id");
						returnBean.setArrReturn(arrData);
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			
			return returnBean;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick task so no more countdown messages reach the handler after the activity
		// is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back goes to LoginUI and closes this screen, the same as the header back arrow.
		Intent intent = new Intent(RegisterUI.this,LoginUI.class);
		startActivity(intent);
		this.finish();
	}
	
	

}

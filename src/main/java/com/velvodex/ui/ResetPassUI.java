/*
 * Serves two password flows on one screen, chosen by the "isUpdata" intent extra read in
 * prepareData. In change mode the old-password row is shown, and both passwords are MD5-hashed and
 * sent with the user_id stored on MyApplication. In reset mode the phone number and code come from
 * the intent and are sent with the new password. Both requests use SubmitPassOperate and post
 * their result to handler under post_ok. A status of 1 leads to LoginUI, and the server's info
 * text is shown as a toast either way.
 */
package com.velvodex.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONObject;

public class ResetPassUI extends BaseUI {

	private static final int post_ok = 1;
	private static final String TAG = "ResetPassUI";

	private TextView tvTitle; 
	private LinearLayout layout;
	private EditText etOldPass;
	private EditText etNewPass;
	private EditText etNewPassAgain;
	
	/**
	 * True for change mode and false for reset mode. It sets the title, whether the old-password
	 * row shows, which request is sent and where back navigation goes.
	 */
	private boolean isUpdata;
	private String oldPass;
	private String newPass;
	private String newPassAgain;
	private String phoneNum;
	private String yzm;
	private RequestReturnBean returnBean;
	private Utils util;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Here the progress dialog is shown for every -1000 message, with no busy flag.
			case -1000:
				if (util != null) {
					util.showProgressDialog(ResetPassUI.this, null);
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
				// On success the screen goes to LoginUI, and the toast then shows the server's
				// message on success or failure.
				if (1 == returnBean.getStatus()) {
					Intent intent = new Intent(ResetPassUI.this,LoginUI.class);
					startActivity(intent);
					ResetPassUI.this.finish();
				}
				Toast.makeText(ResetPassUI.this, returnBean.getInfo(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			// In reset mode back reopens ForgetPassUI; in change mode it only closes this screen.
			if (!isUpdata) {
				Intent intent = new Intent(ResetPassUI.this,ForgetPassUI.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.btn_reset_password_ok:
			boolean isBreak = checkSubmit();
			
			// checkSubmit also copies the fields into the member strings that both request methods
			// read.
			if (isBreak) {
				boolean isNetOk = util.isNetworkConnected(this);
				if (isNetOk) {	
					if(isUpdata){
						updataPassData();
					}else {
						resetPassData();
					}
				}else {
					Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.reset_password);
	}

	@Override
	public void findView_AddListener() {
		ImageView ivBack = (ImageView) this
				.findViewById(R.id.iv_common_header_back);
		tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		Button btnOk = (Button) this.findViewById(R.id.btn_reset_password_ok);
		layout = (LinearLayout) findViewById(R.id.ll_reset_password_old_psw);
		etOldPass = (EditText) findViewById(R.id.et_reset_password_old_psw);
		etNewPass = (EditText) findViewById(R.id.et_reset_password_new_psw);
		etNewPassAgain = (EditText) findViewById(R.id.et_reset_password_new_psw_again);

		ivBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void prepareData() {
		util = new Utils();
		returnBean = new RequestReturnBean();
		Intent intent = getIntent();
	    // If the extra is missing it defaults to false, so the screen opens in reset mode.
	    isUpdata = intent.getBooleanExtra("isUpdata", false);
	    phoneNum = intent.getStringExtra("phoneNum");
	    yzm = intent.getStringExtra("yzm");
	    
		if (isUpdata) {
			tvTitle.setText("更改密码");
			layout.setVisibility(View.VISIBLE);
		}else {
			tvTitle.setText("重置密码");
			layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更改密码请求方法
	 */
	private void updataPassData(){
		String host_url = getResources().getString(R.string.service_host_address);
		String target_url = getString(R.string.updata_pass_url);
		String url = host_url.concat(target_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication application = (MyApplication) getApplication();
		MD5Util md5 = new MD5Util();
		// user_id comes from MyApplication, where registration and other screens store it.
		map.put("user_id", application.user_id);
		try {
			// If hashing throws partway, one or both password keys may be missing from the map.
			map.put("old_pass", md5.createMD5(oldPass));
			map.put("new_pass", md5.createMD5(newPass));
		} catch (Exception e) {
			e.printStackTrace();
		}
		SubmitPassOperate dataOperate = new SubmitPassOperate();
		netUtils.requestNet(this, 1, 1, post_ok, url, map, dataOperate, handler);
	}
	
	/**
	 * 重置密码请求方法
	 */
	private void resetPassData(){
		String host_url = getResources().getString(R.string.service_host_address);
		String target_url = getString(R.string.reset_pass_url);
		String url = host_url.concat(target_url);
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		map.put("code", yzm);
		// Unlike updataPassData, the new password goes into the map as typed, without MD5Util.
		map.put("user_pass", newPass);
		SubmitPassOperate dataOperate = new SubmitPassOperate();
		netUtils.requestNet(this, 1, 1, post_ok, url, map, dataOperate, handler);
	}

	/**
	 * 重置密码和更改密码本地输入检查
	 */
	private boolean checkSubmit(){
		oldPass = etOldPass.getText().toString();
		newPass = etNewPass.getText().toString();
		newPassAgain = etNewPassAgain.getText().toString();
		
		// The old password is required only in change mode, because its row is hidden in reset
		// mode.
		if (isUpdata) {
			if ("".equals(oldPass) || oldPass == null) {
				Toast.makeText(ResetPassUI.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if ("".equals(newPass) || newPass == null) {
			Toast.makeText(ResetPassUI.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(newPassAgain) || newPassAgain == null) {
			Toast.makeText(ResetPassUI.this, "再次输入密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!newPass.equals(newPassAgain)) {
			Toast.makeText(ResetPassUI.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 重置密码和更改密码提交返回实体方法
	 */
	private class SubmitPassOperate implements DataOperate<RequestReturnBean>{

		@Override
		public RequestReturnBean operate(Object obj, boolean b) {
			RequestReturnBean returnBean = null;
			// When b is true no parsing happens and null is returned; otherwise only status and
			// info are read from the JSON string.
			if (b) {
				return null;
			}else {
				try {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Mirrors the header back arrow: reset mode goes back to ForgetPassUI, and change mode
		// just finishes.
		if (!isUpdata) {
			Intent intent = new Intent(ResetPassUI.this,ForgetPassUI.class);
			startActivity(intent);
		}
		finish();
	}
	
}

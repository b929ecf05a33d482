/*
 * Handles sign-in: the fields are prefilled from the last successful login, the password is sent
 * as an MD5 hash, and on success the server's profile data is copied into MyApplication before
 * ControlCenterUI opens. UserDBOpenHelper stores the remembered password as its hash, and psd
 * carries that hash from prepareData into login so an untouched prefilled field is not hashed
 * twice. The handler receives the login reply parsed by LoginDataOperate and records the user name
 * and the remember choice in the "config" preferences. findView_AddListener must run before
 * prepareData, which reads mSharedPreferences and the views.
 */
package com.velvodex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.FriendsBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.UserDBOpenHelper;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.MD5Util;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginUI extends BaseUI {

	private static final String TAG = LoginUI.class.getSimpleName();
	private static final int post_ok = 1;

	private EditText etUserName;
	private EditText etPassword;
	private CheckBox cbLogin;
	private SharedPreferences mSharedPreferences;

	private String userName;
	private String password;
	/**
	 * psd starts empty and is replaced either by the stored hash or by the hash of the typed
	 * password.
	 */
	private String psd = ""; // 发送和记住的密码MD5

	private Utils util;
	private FriendsBean returnBean;

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_login: // 登陆
			userName = etUserName.getText().toString();
			password = etPassword.getText().toString();
			// Checks run in order: empty name, phone-number format, empty password, then
			// connectivity; the first failure shows a toast and stops.
			if (!"".equals(userName) && userName != null) {
				if (!Utils.isMobileNO(userName)) {
					Toast.makeText(this, "用户名格式不正确", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				if ("".equals(password) || password == null) {
					Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!util.isNetworkConnected(this)) {
					Toast.makeText(this, "请检查网络连接是否正常",
							Toast.LENGTH_SHORT).show();
					break;
				}
				login();
			} else {
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_login_register: // 注册
			// Register and forgot-password both finish this screen; ForgetPassUI comes back here
			// by starting LoginUI again.
			Intent intent = new Intent(this, RegisterUI.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_login_forget_password: // 忘记密码
			Intent intent1 = new Intent(this, ForgetPassUI.class);
			startActivity(intent1);
			finish();
			break;
		}

	}

	/**
	 * 加载布局
	 */
	@Override
	public void loadViewLayout() {
		setContentView(R.layout.login);
	}

	/**
	 * 找到对应的控件，添加监听
	 */
	@Override
	public void findView_AddListener() {
		mSharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
		ImageView ivBack = (ImageView) this
				.findViewById(R.id.iv_common_header_back);
		ivBack.setVisibility(View.GONE);
		TextView tvTitle = (TextView) this
				.findViewById(R.id.tv_common_header_title);
		tvTitle.setText("闪聚");
		Button btnLogin = (Button) this.findViewById(R.id.btn_login_login);
		Button btnRegister = (Button) this
				.findViewById(R.id.btn_login_register);
		TextView tvForgetPassword = (TextView) this
				.findViewById(R.id.tv_login_forget_password);
		etUserName = (EditText) this.findViewById(R.id.et_login_username);
		etPassword = (EditText) this.findViewById(R.id.et_login_password);
		cbLogin = (CheckBox) this.findViewById(R.id.cb_login_remember_password);

		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		tvForgetPassword.setOnClickListener(this);
		// onClick has no case for the checkbox, so clicking it only toggles its own state, which
		// is read later on success.
		cbLogin.setOnClickListener(this);
	}

	/**
	 * 准备功能需要的数据
	 */
	@Override
	public void prepareData() {
		util = new Utils();
		returnBean = new FriendsBean();
		userName = mSharedPreferences.getString("autoLoginUser", "");
		etUserName.setText(userName);
		// With no remembered user, the password field stays empty and psd stays "".
		if(!"".equals(userName)){
			UserDBOpenHelper dbOpenHelper = new UserDBOpenHelper(this);
			// 记住的是密码的MD5，原样填入
			psd = dbOpenHelper.queryPassword(userName);
			// The stored hash is placed in the password field as it is; the checkbox is restored
			// only when a hash exists.
			if(!"".equals(psd)){
				etPassword.setText(psd);
				cbLogin.setChecked(mSharedPreferences.getBoolean("isAutoLogin", false));
			}
		}
	}

	/**
	 * 登陆
	 */
	private void login() {
		String url = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.login_url));
		MD5Util md5Util = new MD5Util();
		try {
			// 仍是记住的MD5时原样发送
			if (!password.equals(psd)) {
				psd = md5Util.createMD5(password);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone_num", userName);
		map.put("user_pass", psd);
		// The parsed reply reaches handler with what set to post_ok.
		netUtils.requestNet(this, 1, 1, post_ok, url, map,
				new LoginDataOperate(), handler);
	}

	/**
	 * 跳转到控制中心
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1000:
				if (util != null) {
					util.showProgressDialog(LoginUI.this, null);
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
				returnBean = (FriendsBean) msg.obj;
				// Status 1 means success; every profile field is copied into the application
				// object so later screens can read it.
				if (1 == returnBean.getStatus()) {
					String user_id = returnBean.getUser_id();
					MyApplication application = (MyApplication) getApplication();
					application.user_id = user_id;
					application.phone_num = returnBean.getPhone_num();
					application.nick = returnBean.getNick();
					application.email = returnBean.getEmail();
					application.birthday = returnBean.getBirthday();
					application.job = returnBean.getJob();
					application.school = returnBean.getSchool();
					application.desc = returnBean.getDesc();
					application.user_pic = returnBean.getUser_pic();
					// The admin flag is set only for user id "9999" and cleared otherwise, so it
					// never carries over from an earlier login.
					if("9999".equals(user_id)){
						application.isAdmin = true;
					}else{
						application.isAdmin = false;
					}
					// The user name is saved on every successful login, so it is prefilled next
					// time even when the password is not remembered.
					SharedPreferences.Editor edit = mSharedPreferences.edit();
					edit.putString("autoLoginUser", userName);
					edit.putBoolean("isAutoLogin", cbLogin.isChecked());
					edit.commit();
					// Remembering stores the hash that was actually sent; unticking blanks the
					// stored value rather than removing the row.
					if(cbLogin.isChecked()){
						savePassword(userName, psd);
					}else{
						deletePassword(userName);
					}
					Intent intent = new Intent(LoginUI.this,
							ControlCenterUI.class);
					startActivity(intent);
					finish();
					Toast.makeText(LoginUI.this, "登录成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(LoginUI.this, "登录失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * 保存密码的MD5到数据库
	 */
	public void savePassword(String userName, String password) {
		UserDBOpenHelper dbOpenHelper = new UserDBOpenHelper(this);
        dbOpenHelper.insertPassword(userName, password);
	}
	
	/**
	 * 取消记住密码后，更新密码为空
	 */
	public void deletePassword(String userName){
		UserDBOpenHelper dbOpenHelper = new UserDBOpenHelper(this);
		dbOpenHelper.replacePassword(userName, "");
	}

	@Override
	public void onBackPressed() {
		// Only closes this screen; no other screen is started.
		super.onBackPressed();
		finish();
	}

	/**
	 * 设置返回数据
	 * 
	 * 
	 */
	private class LoginDataOperate implements DataOperate<FriendsBean> {

		@Override
		public FriendsBean operate(Object obj, boolean isNull) {
			// Returns null when isNull is set. status and info are read first, and the profile
			// fields under "data" are read only for status 1. A missing key stops the rest and
			// leaves earlier fields set, with the error only logged.
			FriendsBean returnBean = null;
			if (!isNull) {
				returnBean = new FriendsBean();
				String json = (String) obj;
				try {
					JSONObject jsonObject = new JSONObject(json);
					int status = jsonObject.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jsonObject.getString("info"));
					if (1 == status) {
						JSONObject jo = jsonObject.getJSONObject("data");
						returnBean.setUser_id(jo.getString("user_id"));
						returnBean.setPhone_num(jo.getString("phone_num"));
						returnBean.setNick(jo.getString("nick"));
						returnBean.setEmail(jo.getString("email"));
						returnBean.setBirthday(jo.getString("birthday"));
						returnBean.setJob(jo.getString("job"));
						returnBean.setSchool(jo.getString("school"));
						returnBean.setDesc(jo.getString("desc"));
						returnBean.setUser_pic(jo.getString("user_pic"));
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return returnBean;
		}

	}

}

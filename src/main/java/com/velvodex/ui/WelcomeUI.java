/*
 * Splash screen that decides where the user goes next. loadViewLayout sends first-time users to
 * GuideUI; otherwise it shows a layout on which findView_AddListener runs a two-second timer
 * animation. When the timer ends, stored preferences choose between the login screen and a silent
 * login. The silent login posts the remembered phone number and password through NetUtils.
 * LoginDataOperate turns the JSON reply into a FriendsBean, and the handler copies it into
 * MyApplication before opening ControlCenterUI; each exit branch calls finish so this screen
 * leaves the back stack.
 */
package com.velvodex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.FriendsBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.UserDBOpenHelper;
import com.velvodex.ui.activities.utils.TlConstants;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeUI extends BaseUI {
	
	private static final String TAG = WelcomeUI.class.getSimpleName();
	
	/**
	 * Set once in loadViewLayout; findView_AddListener reads it to know whether the welcome layout
	 * was ever set as the content view.
	 */
	private boolean guide;
	
	private String userName;
	
	/**
	 * Holds the parsed login result; the handler replaces it with the bean carried by the reply
	 * message.
	 */
	private FriendsBean returnBean;
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void loadViewLayout() {
	
		// The same "config" preferences file also supplies isAutoLogin and autoLoginUser, which
		// are read when the timer ends.
		SharedPreferences settings = getSharedPreferences("config", Context.MODE_PRIVATE);
		guide = settings.getBoolean("guide", false);
		// A missing "guide" key counts as false, so a fresh install always goes to GuideUI and no
		// layout is set here.
		if (!guide) {
			Intent intent = new Intent(WelcomeUI.this, GuideUI.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.welcome);
		}
	}

	@Override
	public void findView_AddListener() {
		// Without this guard findViewById would run on an activity that has no content view
		// because it is already redirecting to GuideUI.
		if (guide) {
			View view = findViewById(R.id.iv_welcome);
			// 设置动画，透明度保持不变，仅用于计时
			AlphaAnimation anim = new AlphaAnimation(1, 1);
			anim.setDuration(2 * 1000);// 动画持续时间2秒

			// 为View（欢迎界面）控件设置Animation动画
			view.startAnimation(anim);

			/**
			 * 为动画设置监听事件，需要实现的三个方法 public void onAnimationStart(Animation anim);
			 * public void onAnimationRepeat(Animation anim); public void
			 * onAnimationEnd(Animation anim);
			 */
			anim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					returnBean = new FriendsBean();
					SharedPreferences settings = getSharedPreferences("config",
							Context.MODE_PRIVATE);
					boolean isAutoLogin = settings.getBoolean("isAutoLogin",
							false);
					// Auto login is off by default; only when the flag is true is the stored user
					// name tried.
					if (isAutoLogin) {
						userName = settings
								.getString("autoLoginUser", null);
						autoLogin(userName);
						
					} else {
						Intent intent = new Intent(WelcomeUI.this,
								LoginUI.class);
						startActivity(intent);
						finish();
					}
					
				}
			});
		}

	}

	@Override
	public void prepareData() {
		WindowManager manager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Stored in static fields so other screens can read the display size without querying the
		// WindowManager again.
		TlConstants.WIDTH = width;
		TlConstants.HEIGHT = height;
	}
	
	/**
	 * 自动登录
	 */
	private void autoLogin(String userName) {
		// Both null and empty names fall back to the manual login screen; the return keeps the
		// request from being sent.
		if((userName == null) || ("".equals(userName))) {
			startActivity(new Intent(WelcomeUI.this, LoginUI.class));
			finish();
			return;
		}
		UserDBOpenHelper userHelper = new UserDBOpenHelper(this);
		String password = userHelper.queryPassword(userName);
		// An empty stored password means nothing usable was remembered for this user, so manual
		// login is shown instead.
		if ("".equals(password)) {
			startActivity(new Intent(WelcomeUI.this, LoginUI.class));
			finish();
			return;
		}
		String url = getString(R.string.service_host_address).concat(
				getString(R.string.login_url));
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone_num", userName);
		map.put("user_pass", password); // 记住的已是密码的MD5
		NetUtils netUtils = new NetUtils();
		// The reply is expected on handler with what equal to post_ok, carrying the FriendsBean
		// built by LoginDataOperate.
		netUtils.requestNet(this, 1, 1,
				post_ok, url, map, new LoginDataOperate(),
				handler);
	}
	
	
	private class LoginDataOperate implements DataOperate<FriendsBean> {
		@Override
		public FriendsBean operate(Object obj, boolean isNull) {
			FriendsBean bean;
			// isNull yields a null bean; otherwise a parse error leaves a bean holding only the
			// fields set before the failing key.
			if (isNull){
				bean = null;
			} else {
				bean = new FriendsBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int  status = jsonObject.getInt("status");
					bean.setStatus(status);
					bean.setInfo(jsonObject.getString("info"));
					// Profile fields are read only when status is 1; any other status keeps just
					// status and info.
					if(1 == status) {
						JSONObject jo = jsonObject.getJSONObject("data");
						bean.setUser_id(jo.getString("user_id"));
						bean.setPhone_num(jo.getString("phone_num"));
						bean.setNick(jo.getString("nick"));
						bean.setEmail(jo.getString("email"));
						bean.setBirthday(jo.getString("birthday"));
						bean.setJob(jo.getString("job"));
						bean.setSchool(jo.getString("school"));
						bean.setDesc(jo.getString("desc"));
						bean.setUser_pic(jo.getString("user_pic"));
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
			}
			return bean;
		}
	}

	private static final int post_ok = 1;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case post_ok:
				returnBean = (FriendsBean) msg.obj;
				// Status 1 means the server accepted the stored credentials; the profile is copied
				// into the application object so later screens can read it.
				if (1 == returnBean.getStatus()) {
					String user_id = returnBean.getUser_id();
					MyApplication mApplication = (MyApplication) getApplication();
					mApplication.user_id = user_id;
					mApplication.phone_num = returnBean.getPhone_num();
					mApplication.nick = returnBean.getNick();
					mApplication.email = returnBean.getEmail();
					mApplication.birthday = returnBean.getBirthday();
					mApplication.job = returnBean.getJob();
					mApplication.school = returnBean.getSchool();
					mApplication.desc = returnBean.getDesc();
					mApplication.user_pic = returnBean.getUser_pic();
					// The admin flag is decided only by this exact user_id string, compared as
					// text.
					if ("9999".equals(user_id)) {
						mApplication.isAdmin = true;
					} else {
						mApplication.isAdmin = false;
					}
					Intent intent_main = new Intent(WelcomeUI.this,
							ControlCenterUI.class);
					startActivity(intent_main);
					finish();
				} else {
					Intent intent = new Intent(WelcomeUI.this, LoginUI.class);
					startActivity(intent);
					finish();
				}	
				break;
			// A what of -1 also sends the user to the manual login screen and closes this one.
			case -1:
				Intent intent_out_time = new Intent(WelcomeUI.this, LoginUI.class);
				startActivity(intent_out_time);
				finish();
				break;
			default:
				break;
			}
		};
	};

}

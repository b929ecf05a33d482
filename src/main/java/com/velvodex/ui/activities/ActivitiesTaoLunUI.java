/*
 * Shows the discussion thread of one activity and lets the user post text, picture and voice
 * messages to it. History comes from the server one page at a time. ActMessDataOperate parses each
 * JSON reply into MessBean entries and delivers them to mHandler as get_post_ok, which puts them
 * above the current list. Each send first appends a local MessBean and refreshes the list, then
 * posts the request; the result comes back as send_post_ok and only shows a toast. Voice recording
 * is a small state machine kept in the static TlConstants.CHAT_RECODE_STATE, driven by onTouch, a
 * polling thread and recordHandler. Both findView_AddListener and prepareData must have run before
 * a history reply arrives, because the handler uses mListView and listMessBean.
 */
package com.velvodex.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.ActivitiesInfoTaoLunAdapter;
import com.velvodex.beans.MessBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.BaseUI;
import com.velvodex.ui.activities.utils.AudioRecorder;
import com.velvodex.ui.activities.utils.TlConstants;
import com.velvodex.ui.activities.views.FaceRelativeLayout;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.velvodex.views.RefreshLoadListView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 活动讨论
 * 
 */
public class ActivitiesTaoLunUI extends BaseUI implements View.OnTouchListener,
		View.OnLongClickListener, AbsListView.OnScrollListener,RefreshLoadListView.OnScrollRefreshListener {

	/**
	 * Log tag used only by the voice recording code.
	 */
	private final String TAG = "ActivitiesInfoUI";

	/**
	 * Holds the last parsed history reply; the send_post_ok branch declares its own local instead.
	 */
	private RequestReturnBean returnBean;
	/**
	 * The two message codes given to NetUtils, which come back as msg.what on mHandler; they must
	 * stay distinct from -1, -1000 and 1, which the handler also handles.
	 */
	private static final int get_post_ok = 2;
	private static final int send_post_ok = 3;
	
	/**
	 * Created lazily by whichever comes first, a history reply or a send.
	 */
	private RefreshLoadListView mListView;
	private ActivitiesInfoTaoLunAdapter taoLunAdapter;

	// 所有的历史信息实体集合
	private List<MessBean> listAllMessBean;
	// 显示的消息实体集合
	private List<MessBean> listMessBean;

	/**
	 * Shows and dismisses the progress dialog for network requests.
	 */
	private Utils util;

	private InputMethodManager imm;
	private CheckBox mCbInput;
	private Button mBtnSend;
	private EditText mEditTextContent;
	private Button mBtnSendVoice;

	private Thread recordThread;
	/**
	 * Recording length in seconds. The record thread adds 0.2 per tick and the UI thread reads it
	 * on release or timeout; it is static, so it is shared across instances.
	 */
	private static float recordTime = 0;

	private Resources res;

	private String content; // 消息文本内容

	// 表情容器
	private RelativeLayout faceRl;
	// 加号容器
	private RelativeLayout addRl;

	// 系统剪贴板变量
	private ClipboardManager clipboardManager;

	/**
	 * Base folder for camera output: the external storage root when it is mounted, otherwise the
	 * app cache dir.
	 */
	private String path;// 存储路径
	/**
	 * Seconds timestamp taken on each press of the voice button; getAmrPath builds the file name
	 * from it.
	 */
	private String amrName;// amr文件名
	private File imgfile;
	/**
	 * Set when the camera is launched and read again in onActivityResult to find the captured
	 * file.
	 */
	private String imgName;// 图片文件名
	private String picPath;// 图片存储路径
	private Dialog voiceDialog;// 录音对话框
	private ImageView chatRecordIv;// 录音时显示图片图标

	/**
	 * History page to request next. It starts at 1, is raised by scrollRefresh and is lowered
	 * again when a page comes back empty or fails, so the next pull asks for the same page.
	 */
	private int currentPage;

	/**
	 * Read from the launching intent with a default of 1; the value 2 sends back-navigation to
	 * ActivitiesLaunchUI instead of ActivitiesInfoUI.
	 */
	private int type;
	private String act_id;
	private String act_state;
	/**
	 * User id of the activity's organiser; messages from this user are marked setLeft(true).
	 */
	private String act_fqr_id;

	/**
	 * True while a pull-to-refresh load runs, so codes -1000 and -1 neither show nor dismiss the
	 * progress dialog; every send resets it to false.
	 */
	private boolean isLoad = false;
	private boolean isFirst = true;

	/**
	 * 用于线程间通信的handler
	 */
	private Handler mHandler = new Handler() {
		// Created without a looper argument in a field initializer, so it runs on the thread that
		// built the activity, where touching views is allowed.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Codes -1 and -1000 dismiss or show the progress dialog, except during a
			// pull-to-refresh.
			case -1:
				if (util != null && !isLoad) {
					util.dismissDialog();
				}
				break;
			case -1000:
				if (util != null && !isLoad) {
					util.showProgressDialog(ActivitiesTaoLunUI.this, null);
				}
				break;
			// Returns to the activity detail screen and closes this one.
			case 1:// 回退
				Intent intentBack = new Intent(ActivitiesTaoLunUI.this,
						ActivitiesInfoUI.class);
				intentBack.putExtra("type", type);
				intentBack.putExtra("act_id", act_id);
				startActivity(intentBack);
				overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
				finish();
				break;
			case get_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				mListView.refreshFinish();
				// 返回的是解析后的实体
				returnBean = (RequestReturnBean) msg.obj;
				// Status 1 means success; anything else rolls back the page and shows a failure
				// toast.
				if (1 == returnBean.getStatus()) {
					List<MessBean> list = returnBean.getListMessBean();
					if(list.size()>0){
						// The page is reversed and inserted at index 0, above the messages already
						// shown. A page [a, b] over an existing list [c, d] gives [b, a, c, d].
						Collections.reverse(list);// 将list倒序
						listMessBean.addAll(0, list);
					}else{
						// An empty page means there is nothing older, so the page number goes back
						// down and the next pull asks for the same page again.
						currentPage=currentPage-1;
					}
					// On the first load the adapter is created and the list jumps to its last row,
					// the newest message; later loads keep the current scroll position.
					if (taoLunAdapter == null) {
						taoLunAdapter = new ActivitiesInfoTaoLunAdapter(
								ActivitiesTaoLunUI.this, clipboardManager, listMessBean);
						mListView.setAdapter(taoLunAdapter);
						mListView.setSelection(mListView.getCount()-1);// 设置默认位置
					} else {
						taoLunAdapter.setData(ActivitiesTaoLunUI.this, clipboardManager,
								listMessBean);
						taoLunAdapter.notifyDataSetChanged();
					}
					Toast.makeText(ActivitiesTaoLunUI.this, "获取历史消息成功",
							Toast.LENGTH_SHORT).show();
				} else {
					currentPage=currentPage-1;
					Toast.makeText(ActivitiesTaoLunUI.this, "获取历史消息失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case send_post_ok:
				if (util != null) {
					util.dismissDialog();
				}
				// Local copy of the reply; it hides the field, which keeps the last history reply.
				RequestReturnBean returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					Toast.makeText(ActivitiesTaoLunUI.this, "发送消息成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ActivitiesTaoLunUI.this, "发送消息失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	/**
	 * Turns the raw reply string into a RequestReturnBean for both history and send requests. It
	 * reads "status" and "info", and only when status is 1 does it also read the "data" array into
	 * MessBean entries.
	 */
	private class ActMessDataOperate implements
			DataOperate<RequestReturnBean> {

		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {

			// A null reply gives null instead of a bean.
			if (isNull) {
				return null;
			} else {
				RequestReturnBean returnBean = new RequestReturnBean();
				// 从obj 中取出json串，然后解析其中的status
				try {
					// The reply must be a JSON object string; anything else lands in the catch
					// below.
					String objStr = (String) obj;
					JSONObject jo = new JSONObject(objStr);
					int status = jo.getInt("status");
					returnBean.setStatus(status);
					returnBean.setInfo(jo.getString("info"));

					if (1 == status) {
						JSONArray joArrData = jo.getJSONArray("data");
						// 创建实体集合
						List<MessBean> listMessBean = new ArrayList<MessBean>();

						MyApplication app = (MyApplication) getApplication();

						for (int i = 0; i < joArrData.length(); i++) {
							// Reuses jo for the current array element; the top-level object is no
							// longer needed.
							jo = joArrData.getJSONObject(i);
							MessBean messBean = new MessBean();

							String user_id = jo.getString("user_id");
							// Own messages are flagged with setComMeg(true); messages from others
							// keep MessBean's default.
							if (user_id.equals(app.user_id)) {
								messBean.setComMeg(true);
							}

							if (user_id.equals(act_fqr_id)) {// 活动发起人
								messBean.setLeft(true);
							} else {
								messBean.setLeft(false);
							}
							messBean.setMsg_id(jo.getString("msg_id"));
							messBean.setUser_id(user_id);
							messBean.setUser_pic(jo.getString("user_pic"));
							messBean.setNick(jo.getString("nick"));
							messBean.setMsg_type(jo.getString("type"));
							messBean.setMsg_content(jo.getString("content"));
							messBean.setMsg_time(jo.getString("content_time"));

							String time = jo.getString("add_time");
							// add_time is in epoch seconds. For example "60" becomes 60000 ms,
							// which is then formatted as "yyyy-MM-dd HH:mm" in the device time
							// zone. A value that is not a number throws into the catch.
							Long timestamp = Long.parseLong(time) * 1000;
							String date = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm")
									.format(new Date(timestamp));
							messBean.setAdd_time(date);

							messBean.setFiled(1);
							// Keeps the raw seconds string next to the formatted date.
							messBean.setTime(time);
							listMessBean.add(messBean);
						}
						returnBean.setListMessBean(listMessBean);
					}
				} catch (Exception e) {
					// On any parse error the bean is still returned, with whatever status and info
					// were already set before the failure.
					LogUtil.e("DataOperate", "解析JSON数据失败");
				}
				return returnBean;
			}

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_common_header_back: // 回退按钮
			// Type 2 goes back to ActivitiesLaunchUI and also passes act_state; any other type
			// goes back to ActivitiesInfoUI. In both cases this screen is finished.
			if(2==type){
			Intent intentBack = new Intent(ActivitiesTaoLunUI.this,
					ActivitiesLaunchUI.class);
			intentBack.putExtra("type", type);
			intentBack.putExtra("act_id", act_id);
			intentBack.putExtra("act_state", act_state);
			startActivity(intentBack);
			overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
			finish();
			}else{
				Intent intentBack = new Intent(ActivitiesTaoLunUI.this,
						ActivitiesInfoUI.class);
				intentBack.putExtra("type", type);
				intentBack.putExtra("act_id", act_id);
				startActivity(intentBack);
				overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
				finish();
			}
			break;
		case R.id.btn_send:
			// The text is stored in the field first, because sendActMess reads it from there.
			content = mEditTextContent.getText().toString();
			sendActMess();
			break;
		case R.id.tv_face:
			// Showing the emoji panel hides the app panel so only one is visible at a time.
			faceRl.setVisibility(View.VISIBLE);
			panelLin.setVisibility(View.GONE);
			break;
		case R.id.tv_pic:// 发送图片
			// The picker returns the chosen file as the "photo_path" extra, which onActivityResult
			// reads.
			Intent pickIntent = new Intent(ActivitiesTaoLunUI.this,
					PreviewActivity.class);
			startActivityForResult(pickIntent, TlConstants.PICK_PIC_REQUEST_CODE);
			break;
		case R.id.tv_camera:// 发送照相
			// The file name is the current time in seconds plus ".jpg". For example 1234 s gives
			// "1234.jpg".
			imgName = System.currentTimeMillis() / 1000 + ".jpg";
			if (imgName == null || "".equals(imgName)) {
				imgName = System.currentTimeMillis() / 1000 + ".jpg";
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The target folder is path/com.velvodex/img/, created if missing. The camera writes
			// to it through EXTRA_OUTPUT, and onActivityResult rebuilds the same path to find the
			// photo.
			File file = new File(path, "/com.velvodex/img/");
			if (!file.exists()) {
				file.mkdirs();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(file.getAbsolutePath(), imgName)));
			startActivityForResult(intent, TlConstants.TAKE_PHO_REQUEST_CODE);
			break;
		}
	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.activities_info_taolun);
	}

	@Override
	public void findView_AddListener() {

		// Clears the system clipboard text every time this screen is set up.
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.setText("");

		ImageView iv_common_header_back = (ImageView) findViewById(R.id.iv_common_header_back);
		TextView tv_common_header_title = (TextView) findViewById(R.id.tv_common_header_title);
		tv_common_header_title.setText("活动讨论");
		iv_common_header_back.setOnClickListener(this);
		// The list gets both listeners: onScroll forwards scroll events back to it, and
		// scrollRefresh loads older pages.
		mListView = (RefreshLoadListView) findViewById(R.id.lv_activities_info_taolun);
		mListView.setOnScrollListener(this);
		mListView.setOnScrollRefreshListener(this);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mCbInput = (CheckBox) findViewById(R.id.cb_input_type);
		mCbInput.setChecked(false);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnSendVoice = (Button) findViewById(R.id.btn_voice_send);
		// The voice button is driven by touch, not click: pressing starts a recording and
		// releasing ends it.
		mBtnSendVoice.setOnTouchListener(this);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// A long press on the input box opens the paste dialog.
		mEditTextContent.setOnLongClickListener(this);

		faceRl = (RelativeLayout) findViewById(R.id.rl_faceview);
		addRl = (RelativeLayout) findViewById(R.id.ll_facechoose);
		panelLin = (LinearLayout) findViewById(R.id.ll_app_panel);

		// These four views form the add panel; onClick has cases for emoji, picture and camera.
		faceTv = (TextView) findViewById(R.id.tv_face);
		picTv = (TextView) findViewById(R.id.tv_pic);
		cameraTv = (TextView) findViewById(R.id.tv_camera);
		clearTv = (TextView) findViewById(R.id.tv_clear);

		faceTv.setOnClickListener(this);
		picTv.setOnClickListener(this);
		cameraTv.setOnClickListener(this);
		clearTv.setOnClickListener(this);

	}

	/**
	 * Resets the message lists and page number, picks the storage folder, reads the launch extras,
	 * and sends the first history request.
	 */
	@Override
	public void prepareData() {

		listMessBean = new ArrayList<MessBean>();
		listAllMessBean = new ArrayList<MessBean>();
		util = new Utils();
		returnBean = new RequestReturnBean();
		res = getResources();

		currentPage = 1;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = getCacheDir().getPath();
		}

		Intent intent = getIntent();
		// A missing "type" extra is treated as 1.
		type = intent.getIntExtra("type", 1);

		act_id = intent.getStringExtra("act_id");
		act_state = intent.getStringExtra("act_state");
		act_fqr_id = intent.getStringExtra("act_fqr_id");

		// 请求服务器网络获取数据
		getActMess();

	}

	/**
	 * 请求网络获取活动的讨论消息
	 */
	private void getActMess() {
		// The URL is the host string plus the get-messages path. The reply returns on mHandler as
		// get_post_ok, carrying the bean built by ActMessDataOperate.
		String urlStr = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.get_mess_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> paramsMap = new HashMap<String, String>();
		// "p" is the page number; page 1 is sent first, and each pull-to-refresh sends the next
		// one.
		paramsMap.put("p", String.valueOf(currentPage));
		paramsMap.put("act_id", act_id);
		netUtils.requestNet(ActivitiesTaoLunUI.this, 1,
				1, get_post_ok, urlStr, paramsMap,
				new ActMessDataOperate(), mHandler);

	}

	/**
	 * 发送活动信息内容
	 */
	private void sendActMess() {

		// Only an empty string is rejected; text made only of spaces has a length above zero and
		// is sent.
		if (content.length() <= 0) {
			Toast.makeText(ActivitiesTaoLunUI.this, "您发送的内容为空",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			
			// Clears the refresh flag so the progress dialog is shown for this request.
			isLoad = false;
			String urlStr = getResources().getString(
					R.string.service_host_address).concat(
					getString(R.string.send_mess_url));
			NetUtils netUtils = new NetUtils();
			Map<String, String> paramsMap = new HashMap<String, String>();
			MyApplication app = (MyApplication) getApplication();
			paramsMap.put("act_id", act_id);
			paramsMap.put("user_id", app.user_id);
			paramsMap.put("type", "0");
			paramsMap.put("content", content);
			
			// The message is added to the list before the request is sent. The send_post_ok
			// handler only shows a toast, so the entry stays in the list whatever the server
			// answers.
			MessBean messBean = new MessBean();
			// Time in epoch seconds, the same unit the server uses for add_time.
			messBean.setTime(String.valueOf(System.currentTimeMillis()/1000));
			messBean.setUser_id(app.user_id);
			messBean.setNick(app.nick);
			messBean.setUser_pic(app.user_pic);
			messBean.setMsg_type("0");
			messBean.setMsg_content(content);
			messBean.setMsgType(false);
			messBean.setAdd_time(getDate());
			messBean.setFiled(1);
			// Own messages take the organiser's side only when the current user is the organiser.
			if (app.user_id.equals(act_fqr_id)) {// 活动发起人
				messBean.setLeft(true);
			} else {
				messBean.setLeft(false);
			}
			listMessBean.add(messBean);
			if (taoLunAdapter == null) {
				// No history has arrived yet (or its load failed): the list gets its adapter here.
				taoLunAdapter = new ActivitiesInfoTaoLunAdapter(ActivitiesTaoLunUI.this, clipboardManager, listMessBean);
				mListView.setAdapter(taoLunAdapter);
			}
			taoLunAdapter.setData(ActivitiesTaoLunUI.this, clipboardManager,
					listMessBean);
			taoLunAdapter.notifyDataSetChanged();
			// Scrolls to the last row so the new message is visible.
			mListView.setSelection(mListView.getCount()-1);
			
			// The reply returns on mHandler as send_post_ok.
			netUtils.requestNet(ActivitiesTaoLunUI.this, 1,
					1, send_post_ok, urlStr, paramsMap,
					new ActMessDataOperate(), mHandler);
			// After the request is sent, the add panel is closed, the keyboard hidden and the
			// input box cleared.
			addRl.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
			mEditTextContent.setText("");
		}

	}

	/**
	 * 发送图片到服务器上
	 * 
	 * @param picPath
	 *            图片路径
	 */
	private void sendActMessPic(String picPath) {
		// Same flow as the text send, but with type "1" and the image uploaded as the "content"
		// file part. The local entry stores the device path as its content.
		String urlStr = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.send_mess_url));
		
		isLoad = false;
		
		NetUtils netUtils = new NetUtils();
		Map<String, String> paramsMap = new HashMap<String, String>();
		MyApplication app = (MyApplication) getApplication();
		paramsMap.put("act_id", act_id);
		paramsMap.put("user_id", app.user_id);
		paramsMap.put("type", "1");
		Map<String, File> requestFileParams = new HashMap<String, File>();
		File file = new File(picPath);
		requestFileParams.put("content", file);
		
		MessBean messBean = new MessBean();
		messBean.setTime(String.valueOf(System.currentTimeMillis()/1000));
		messBean.setUser_id(app.user_id);
		messBean.setNick(app.nick);
		messBean.setUser_pic(app.user_pic);
		messBean.setMsg_type("1");
		messBean.setMsg_content(picPath);
		messBean.setMsgType(false);
		messBean.setAdd_time(getDate());
		messBean.setFiled(1);
		if (app.user_id.equals(act_fqr_id)) {// 活动发起人
			messBean.setLeft(true);
		} else {
			messBean.setLeft(false);
		}
		listMessBean.add(messBean);
		if (taoLunAdapter == null) {
			// No history has arrived yet (or its load failed): the list gets its adapter here.
			taoLunAdapter = new ActivitiesInfoTaoLunAdapter(ActivitiesTaoLunUI.this, clipboardManager, listMessBean);
			mListView.setAdapter(taoLunAdapter);
		}
		taoLunAdapter.setData(ActivitiesTaoLunUI.this, clipboardManager,
				listMessBean);
		taoLunAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount()-1);
		
		//异步
		netUtils.requestNetFile(ActivitiesTaoLunUI.this, send_post_ok, urlStr,
				paramsMap, requestFileParams, new ActMessDataOperate(),
				mHandler);
	}

	/**
	 * 发送语音到服务器上
	 * 
	 * @param voicePath
	 *            语音路径
	 */
	private void sendActMessVoice(String voicePath,String voiceLength) {
		
		// Voice send: type "2" with the length in whole seconds as "content_time". The file goes
		// up as "content", and the local entry keeps the device path and the length.
		String urlStr = getResources().getString(R.string.service_host_address)
				.concat(getString(R.string.send_mess_url));
		
		isLoad = false;
		
		NetUtils netUtils = new NetUtils();
		Map<String, String> paramsMap = new HashMap<String, String>();
		MyApplication app = (MyApplication) getApplication();
		paramsMap.put("act_id", act_id);
		paramsMap.put("user_id", app.user_id);
		paramsMap.put("type", "2");
		paramsMap.put("content_time", voiceLength);
		
		Map<String, File> requestFileParams = new HashMap<String, File>();
		File file = new File(voicePath);
		requestFileParams.put("content", file);
		
		MessBean messBean = new MessBean();
		messBean.setTime(String.valueOf(System.currentTimeMillis()/1000));
		messBean.setUser_id(app.user_id);
		messBean.setNick(app.nick);
		messBean.setUser_pic(app.user_pic);
		messBean.setMsg_type("2");
		messBean.setMsg_content(voicePath);
		messBean.setMsgType(false);
		messBean.setAdd_time(getDate());
		messBean.setMsg_time(voiceLength);
		messBean.setFiled(1);
		if (app.user_id.equals(act_fqr_id)) {// 活动发起人
			messBean.setLeft(true);
		} else {
			messBean.setLeft(false);
		}
		listMessBean.add(messBean);
		if (taoLunAdapter == null) {
			// No history has arrived yet (or its load failed): the list gets its adapter here.
			taoLunAdapter = new ActivitiesInfoTaoLunAdapter(ActivitiesTaoLunUI.this, clipboardManager, listMessBean);
			mListView.setAdapter(taoLunAdapter);
		}
		taoLunAdapter.setData(ActivitiesTaoLunUI.this, clipboardManager,
				listMessBean);
		taoLunAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount()-1);
		
		netUtils.requestNetFile(ActivitiesTaoLunUI.this, send_post_ok, urlStr,
				paramsMap, requestFileParams, new ActMessDataOperate(),
				mHandler);
		
	}
	
	/**
	 * 获取当前进行消息插入的时间
	 * 
	 * @return
	 */
	private String getDate() {
		// Builds the display time for locally added messages. Calendar.MONTH counts from 0, so 1
		// is added. Only minutes get zero padding: March 7 at 9:05 gives "…-3-7 9:05", while
		// parsed history shows "…-03-07 09:05".
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH)+ 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		// Minutes below 10 get a leading zero, so 5 becomes "05" and 12 stays "12".
		String mins = String.valueOf(c.get(Calendar.MINUTE)> 9 ? c.get(Calendar.MINUTE) : "0" + c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-"	+ day + " " + hour + ":" + mins);

		return sbBuffer.toString();

	}

	/**
	 * App panel that is hidden when the emoji panel opens.
	 */
	private LinearLayout panelLin;

	private TextView faceTv;
	private TextView picTv;
	private TextView cameraTv;
	private TextView clearTv;

	
	/**
	 * Shows a one-button dialog that replaces the input text with the clipboard text. Returning
	 * false leaves the long click unconsumed for the view's own handling.
	 */
	@Override
	public boolean onLongClick(final View v) {
		new AlertDialog.Builder(ActivitiesTaoLunUI.this)
				.setNegativeButton("粘贴", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mEditTextContent.setText(clipboardManager.getText());
					}
				})
				.create().show();
		return false;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add panel is closed for every result, including a cancelled one.
		addRl.setVisibility(View.GONE);
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == TlConstants.PICK_PIC_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
				if (data == null || "".equals(data)) {
					return;
				}
				// The picker puts the chosen file's path in the "photo_path" extra.
				String path = data.getStringExtra("photo_path");
				sendActMessPic(path);
			}
			if (requestCode == TlConstants.TAKE_PHO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				// Rebuilds the directory used when the camera was launched; the captured file is
				// expected at path/com.velvodex/img/imgName, and nothing is sent without it.
				File file = new File(path, "/com.velvodex/img/");
				if (!file.exists()) {
					file.mkdirs();
				}
				File imgfile = new File(file.getAbsolutePath(), imgName);
				if (!imgfile.exists()) {
					return;
				}

				// The photo is sent only if the camera actually wrote the file.
				picPath = imgfile.getAbsolutePath();
				if (picPath != null) {
					sendActMessPic(picPath);
				}

			}
			// Fills the input box with the phrase returned in "phrasebook_word"; nothing is sent
			// until the user presses send.
			if (requestCode == TlConstants.CHAT_COMMON_WORD_CODE) {
				if (data != null && resultCode == Activity.RESULT_OK) {
					mEditTextContent.setText(data
							.getStringExtra("phrasebook_word"));
				}
			}

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// If the emoji view was open, the first back press only closes it, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& ((FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout))
						.hideFaceView()) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Same navigation as the header back button. super.onKeyDown is still called
			// afterwards.
			if(2==type){
			Intent intent = new Intent(ActivitiesTaoLunUI.this,
					ActivitiesLaunchUI.class);
			intent.putExtra("type", type);
			intent.putExtra("act_id", act_id);
			intent.putExtra("act_state", act_state);
			startActivity(intent);
			overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
			finish();
			}else{
				Intent intentBack = new Intent(this,
						ActivitiesInfoUI.class);
				intentBack.putExtra("type", type);
				intentBack.putExtra("act_id", act_id);
				startActivity(intentBack);
				overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// A new file name is taken on every press, before checking whether a recording is
			// already running.
			amrName = System.currentTimeMillis() / 1000 + "";
			Log.i(TAG, "amrName  =  " + amrName);
			// 录音状态：0 初始，1 正在录音，2 录音结束
			if (TlConstants.CHAT_RECODE_STATE != TlConstants.CHAT_RECODE_ING) {
				// 设置按钮文字
				mBtnSendVoice.setText(res.getString(R.string.chat_voice_end));
				// 初始化录音
				mAr = new AudioRecorder(ActivitiesTaoLunUI.this, amrName);
				// 修改录音状态为正在录音
				TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_ING;
				// 显示录音Dialog
				showVoiceDialog();
				try {
					mAr.start();

				} catch (IOException e) {
					e.printStackTrace();
					// Nothing records: the state, dialog and button go back, and nothing polls or sends.
					TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_NO;
					voiceDialog.dismiss();
					mBtnSendVoice.setText(res.getString(R.string.chat_voice_start));
					break;
				}
				// The polling thread starts only after the recorder started without an exception.
				recordThread();
			}
			break;

		case MotionEvent.ACTION_UP:

			// Acts only while recording. The state is set to ended before stopping the recorder,
			// so both the polling loop and a pending timeout message stop doing anything.
			if (TlConstants.CHAT_RECODE_STATE == TlConstants.CHAT_RECODE_ING) {
				// 修改录音状态为录音结束
				TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_ED;
				// 停止录音
				if (voiceDialog.isShowing()) {
					voiceDialog.dismiss();
				}
				try {
					mAr.stop();
					voiceValue = 0.0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 设置按钮文字
				mBtnSendVoice.setText(res.getString(R.string.chat_voice_start));
				// Recordings shorter than CHAT_MIX_TIME are discarded with a warning and the state
				// goes back to idle. Otherwise the length is cut to whole seconds, so 3.8 s is
				// sent as "3".
				if (recordTime < TlConstants.CHAT_MIX_TIME) {
					// 录音时间太短
					showWarnToast();
					TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_NO;
				} else {
					Log.i(TAG, "record time = " + recordTime);
					Log.i(TAG, "amr path = " + getAmrPath());
					// 读取录音文件
					sendActMessVoice(getAmrPath(),String.valueOf((int)recordTime));
				}
			}
			break;
		}
		// Returning false lets the button keep its own touch handling, such as its pressed look.
		return false;

	}

	/**
	 * The recorder for the current press; a new one is created on each ACTION_DOWN.
	 */
	private AudioRecorder mAr;

	/**
	 * Latest amplitude, written by the polling thread and read by setDialogImage on the UI thread.
	 */
	private static double voiceValue = 0.0; //下面是关于录音的变量

	/**
	 * 录音时显示Dialog
	 */
	private void showVoiceDialog() {
		// A new fullscreen dialog without a title is built for every recording. chatRecordIv is
		// its image, which setDialogImage updates with the volume.
		voiceDialog = new Dialog(this, R.style.ChatDialogStyle);
		voiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		voiceDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		voiceDialog.setContentView(R.layout.record_dialog);
		chatRecordIv = (ImageView) voiceDialog.findViewById(R.id.dialog_img);
		voiceDialog.show();
	}

	/**
	 * 录音线程
	 */
	private Runnable recordRunnable = new Runnable() {

		@Override
		public void run() {
			// Each recording starts counting from zero.
			recordTime = 0;
			while (TlConstants.CHAT_RECODE_STATE == TlConstants.CHAT_RECODE_ING) {
				// Each tick sleeps 200 ms and adds 0.2 s; after about 50 s message 0 stops and sends the
				// recording from the UI thread, which ends this loop by setting the state to 2.
				if (recordTime >= TlConstants.CHAT_MAX_TIME) {
					// 录音超时
					recordHandler.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						recordTime += 0.2;
						// The state is checked again after sleeping, so the amplitude is not read
						// after the user has released the button.
						if (TlConstants.CHAT_RECODE_STATE == TlConstants.CHAT_RECODE_ING) {
							voiceValue = mAr.getAmplitude();
							// Message 1 tells the UI thread to redraw the volume image.
							recordHandler.sendEmptyMessage(1);
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Receives messages from the polling thread on the UI thread. Message 0 does the same
	 * stop-and-send work as ACTION_UP when the maximum length is reached, and its state check
	 * makes it act only once.
	 */
	private Handler recordHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (TlConstants.CHAT_RECODE_STATE == TlConstants.CHAT_RECODE_ING) {
					// 修改录音状态为录音结束
					TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_ED;
					// 停止录音
					if (voiceDialog.isShowing()) {
						voiceDialog.dismiss();
					}
					try {
						mAr.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 设置按钮文字
					mBtnSendVoice.setText(res
							.getString(R.string.chat_voice_start));
					if (recordTime < TlConstants.CHAT_MIX_TIME) {
						// 录音时间太短
						showWarnToast();
						TlConstants.CHAT_RECODE_STATE = TlConstants.CHAT_RECODE_NO;
					} else {
						Log.i(TAG, "record time = " + recordTime);
						Log.i(TAG, "amr path = " + getAmrPath());
						sendActMessVoice(getAmrPath(),String.valueOf((int)recordTime));
					}

				}
				break;
			case 1:
				setDialogImage();
				break;
			}
		}

	};

	/**
	 * A new thread is started for every recording; it ends when the state leaves "recording".
	 */
	private void recordThread() {
		recordThread = new Thread(recordRunnable);
		recordThread.start();
	}

	/*
	 * 
	 * 音量图片改变
	 */
	private void setDialogImage() {
		// Maps the amplitude to one of fourteen images in rising bands. For example 0 shows image
		// 01 and 350 shows image 02.
		if (voiceValue < 200.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_01);
		} else if (voiceValue > 200.0 && voiceValue < 400) {
			chatRecordIv.setImageResource(R.drawable.record_animate_02);
		} else if (voiceValue > 400.0 && voiceValue < 800) {
			chatRecordIv.setImageResource(R.drawable.record_animate_03);
		} else if (voiceValue > 800.0 && voiceValue < 1600) {
			chatRecordIv.setImageResource(R.drawable.record_animate_04);
		} else if (voiceValue > 1600.0 && voiceValue < 3200) {
			chatRecordIv.setImageResource(R.drawable.record_animate_05);
		} else if (voiceValue > 3200.0 && voiceValue < 5000) {
			chatRecordIv.setImageResource(R.drawable.record_animate_06);
		} else if (voiceValue > 5000.0 && voiceValue < 7000) {
			chatRecordIv.setImageResource(R.drawable.record_animate_07);
		} else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_08);
		} else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_09);
		} else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_10);
		} else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_11);
		} else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_12);
		} else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_13);
		} else if (voiceValue > 28000.0) {
			chatRecordIv.setImageResource(R.drawable.record_animate_14);
		}

	}

	/**
	 * 录音时间太短时Toast显示
	 */
	private void showWarnToast() {
		// A centred toast with a custom view, an icon above white text, used when a recording is
		// too short.
		Toast toast = new Toast(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(20, 20, 20, 20);

		// 定义一个ImageView
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.voice_to_short); // 图标

		TextView mTv = new TextView(this);
		mTv.setText("录音时间太短！");
		mTv.setTextSize(14);
		mTv.setTextColor(Color.WHITE);// 字体颜色

		// 设置LinearLayout添加ImageView
		linearLayout.addView(imageView);
		// 设置LinearLayout添加TextView
		linearLayout.addView(mTv);
		linearLayout.setGravity(Gravity.CENTER);// 设置居中
		linearLayout.setBackgroundResource(R.drawable.record_bg);// 设置背景图片
		toast.setView(linearLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Joins the recorder's folder with "com.velvodex/" + amrName + ".amr". For example amrName
	 * "1234" gives …/com.velvodex/1234.amr. It depends on mAr and amrName from the last press.
	 */
	private String getAmrPath() {

		File file = new File(mAr.getPath(), "com.velvodex/" + amrName + ".amr");
		return file.getAbsolutePath();
	}
	
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Passes scroll events to the list so it can detect the pull-to-refresh gesture.
		mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void scrollRefresh() {
		// Called by the list on a pull. It requests the next older page with the progress dialog
		// suppressed; for example page 1 becomes 2, and if page 2 comes back empty the handler
		// sets it back to 1.
		currentPage=currentPage+1;
		isLoad = true;
		getActMess();
	}
	
}

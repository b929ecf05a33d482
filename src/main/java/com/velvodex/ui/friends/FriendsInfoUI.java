/*
 * Shows one user's profile from the server and, depending on how the screen was opened, lets the
 * signed-in user accept that user's friend request or send one. prepareData reads the "index" and
 * "user_id" extras, chooses which action button to show, loads the local contacts and requests the
 * profile. Each request gives NetUtils.requestNet a message code and a parser,
 * GetFriendInfoOperate or AcceptFriendOperate, and the parsed bean comes back to handler under
 * that same code. The handler fills the views through setValue, or closes the screen after a
 * successful accept or add. prepareData needs the buttons already bound by findView_AddListener.
 */
package com.velvodex.ui.friends;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.FriendsBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.ui.BaseUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.velvodex.views.RemoteImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FriendsInfoUI extends BaseUI {
    private static final String TAG = "FriendsInfoUI";
    /**
     * Each request constant is the message code given to requestNet and is handled under the same
     * value in handleMessage.
     */
    private static final int accept_post_ok = 3;
    private static final int add_post_ok = 5;
    /**
     * Code for the profile request made by getFriendInfo.
     */
    private static final int post_ok = 1;
    private Button btnAgain;
    private Button btnAdd;
    private RemoteImageView ivPic;
    private TextView tvDesc;
    private TextView tvSchool;
    private TextView tvJob;
    private TextView tvBirthday;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvName;
    private TextView tvNick;
    /**
     * Picks the buttons in prepareData: 0 hides both, 1 shows only accept, 2 shows only add, and
     * any other value leaves the layout's own visibility.
     */
    private int index;
    /**
     * Id of the user being shown. It is sent as user_id when fetching the profile and as friend_id
     * when accepting or adding.
     */
    private String user_id;
    // 本机通讯录联系人，用于显示好友在手机中保存的姓名
    private List<Map<String, String>> listMap;
    private Utils util;
    /**
     * Replaced by msg.obj when post_ok arrives; setValue reads its fields.
     */
    private FriendsBean returnBean;
    private RequestReturnBean reqBean;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * handleMessage runs there and may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Code -1000 only shows the progress dialog, and code -1 below only dismisses it;
                // neither reads msg.obj.
                case -1000:
                    if (null != util) {
                        util.showProgressDialog(FriendsInfoUI.this, null);
                    }
                    break;
                case post_ok:
                    // 获取个人信息
                    if (null != util) {
                        util.dismissDialog();
                    }
                    // msg.obj is the bean built by GetFriendInfoOperate. Only a status of 1 means
                    // its profile fields were parsed, so setValue runs only then.
                    returnBean = (FriendsBean) msg.obj;
                    if (1 == returnBean.getStatus()) {
                        setValue();
                        Toast.makeText(FriendsInfoUI.this, "获取数据成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FriendsInfoUI.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case add_post_ok:
                    if (null != util) {
                        util.dismissDialog();
                    }
                    //业务完成
                    reqBean = (RequestReturnBean) msg.obj;
                    // On status 1 the screen closes; on any other status it stays open so the
                    // button can be pressed again.
                    if (1 == reqBean.getStatus()) {
                        Toast.makeText(FriendsInfoUI.this, "操作成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(FriendsInfoUI.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Handled the same way as add_post_ok, with a RequestReturnBean in msg.obj.
                case accept_post_ok:
                    if (null != util) {
                        util.dismissDialog();
                    }
                    reqBean = (RequestReturnBean) msg.obj;
                    if (1 == reqBean.getStatus()) {
                        Toast.makeText(FriendsInfoUI.this, "操作成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(FriendsInfoUI.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case -1:
                    if (null != util) {
                        util.dismissDialog();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_common_header_back:
                finish();
                break;
            case R.id.btn_friends_info_again:
                // 同意添加好友
                getAcceptFriends();
                break;
            case R.id.btn_friends_info_add:
                // 添加好友
                getAddFriend();
                break;
        }
    }

    private void getAddFriend() {
        // The URL is the host-address string resource followed by the add path. user_id is the
        // signed-in user's id held by MyApplication, and friend_id is the user on this screen.
        String url_user = getResources().getString(R.string.service_host_address).concat(getString(R.string.add_velvodex_url));

        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", ((MyApplication) getApplication()).user_id);
        map.put("friend_id", user_id);

        // The RequestReturnBean built by AcceptFriendOperate is delivered to handler with what =
        // add_post_ok.
        netUtils.requestNet(this, 1, 1,
                add_post_ok, url_user, map, new AcceptFriendOperate(), handler);
    }

    /**
     * 调用同意添加好友接口
     */
    private void getAcceptFriends() {
        // Same request as getAddFriend, but with the accept path, and the result arrives under
        // accept_post_ok.
        String url_user = getResources().getString(R.string.service_host_address).concat(getString(R.string.accept_velvodex_url));

        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", ((MyApplication) getApplication()).user_id);
        map.put("friend_id", user_id);

        netUtils.requestNet(this, 1, 1,
                accept_post_ok, url_user, map, new AcceptFriendOperate(), handler);
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.friends_info);
    }

    @Override
    public void findView_AddListener() {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        TextView tvTb = (TextView) findViewById(R.id.tv_common_header_title);
        tvTb.setText("个人信息");
        btnAgain = (Button) findViewById(R.id.btn_friends_info_again);
        btnAdd = (Button) findViewById(R.id.btn_friends_info_add);
        ivPic = (RemoteImageView) findViewById(R.id.iv_friends_info_pic);
        tvNick = (TextView) findViewById(R.id.tv_friends_info_nick);
        tvName = (TextView) findViewById(R.id.tv_friends_info_name);
        tvPhone = (TextView) findViewById(R.id.tv_friends_info_phone);
        tvEmail = (TextView) findViewById(R.id.tv_friends_info_email);
        tvBirthday = (TextView) findViewById(R.id.tv_friends_info_birthday);
        tvJob = (TextView) findViewById(R.id.tv_friends_info_job);
        tvSchool = (TextView) findViewById(R.id.tv_friends_info_school);
        tvDesc = (TextView) findViewById(R.id.tv_friends_info_desc);

        ivBack.setOnClickListener(this);
        btnAgain.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
    }

    @Override
    public void prepareData() {
        util = new Utils();
        returnBean = new FriendsBean();
        reqBean = new RequestReturnBean();

        Intent intent = getIntent();
        // A missing "index" extra reads as 0, which hides both action buttons.
        index = intent.getIntExtra("index", 0);
        user_id = intent.getStringExtra("user_id");

        if (0 == index) {
            btnAgain.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
        } else if (1 == index) {
            btnAgain.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
        } else if (2 == index) {
            btnAgain.setVisibility(View.GONE);
            btnAdd.setVisibility(View.VISIBLE);
        }

        // With no connection only a toast is shown: no contacts are loaded and no request is made.
        if (!util.isNetworkConnected(FriendsInfoUI.this)) {
            Toast.makeText(FriendsInfoUI.this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
        } else {
            // This dialog is dismissed by handler when post_ok or -1 arrives.
            util.showProgressDialog(FriendsInfoUI.this, null);

            FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(FriendsInfoUI.this);
            // Contacts are loaded before the request so that setValue can match the friend's
            // number against them.
            listMap = friendDb.getAllUser();

            getFriendInfo();
        }
    }

    /**
     * 调用获取好友信息的接口
     */
    private void getFriendInfo() {
        String url_user = getResources().getString(R.string.service_host_address).concat(getString(R.string.get_user_info_url));

        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        // Only the viewed user's id is sent; the signed-in user's id is not part of this request.
        map.put("user_id", user_id);

        netUtils.requestNet(this, 1, 1,
                post_ok, url_user, map, new GetFriendInfoOperate(), handler);
    }

    /**
     * 设置好友个人信息
     */
    private void setValue() {
        String pic_url = returnBean.getUser_pic();
        // A null or empty picture URL falls back to the default photo.
        if (!"".equals(pic_url) && null != pic_url) {
            ivPic.setBg(true);    //是否需要自己设置背景
            ivPic.setImageUrl(pic_url);
        } else {
            ivPic.setDefaultImage(R.drawable.photo_default);
        }
        String phoneNum = returnBean.getPhone_num();

        tvNick.setText(returnBean.getNick());
        tvPhone.setText(phoneNum);
        tvEmail.setText(returnBean.getEmail());
        tvBirthday.setText(returnBean.getBirthday());
        tvJob.setText(returnBean.getJob());
        tvSchool.setText(returnBean.getSchool());
        tvDesc.setText(returnBean.getDesc());

        // The name is the first local contact whose phone_num, tidied by checkStr as the lists do,
        // matches the friend's number. With no match the label is set to an empty string.
        String name = "";
        for (int i = 0; i < listMap.size(); i++) {
            Map<String, String> map = listMap.get(i);
            // The friend's number is compared as received; only the stored contact number goes
            // through checkStr.
            if (phoneNum.equals(util.checkStr(map.get("phone_num")))) {
                name = map.get("phone_name");
                break;
            }
        }
        tvName.setText(name);
    }

    // 操作方法
    private class AcceptFriendOperate implements DataOperate<RequestReturnBean> {
        @Override
        public RequestReturnBean operate(Object obj, boolean is_null) {
            // Returns null when is_null is set. Otherwise it returns a bean even if parsing fails:
            // the exception is logged, and any field not yet set keeps its default.
            RequestReturnBean returnBean = null;
            int status;
            if (is_null) {
                returnBean = null;
            } else {
                returnBean = new RequestReturnBean();
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    status = jo.getInt("status");
                    returnBean.setStatus(status);
                    returnBean.setInfo(jo.getString("info"));
                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }
            }
            return returnBean;
        }
    }

    // 操作方法
    private class GetFriendInfoOperate implements DataOperate<FriendsBean> {
        @Override
        public FriendsBean operate(Object obj, boolean is_null) {
            // Builds the profile bean. Status and info are always read first; the profile fields
            // are read only when status is 1.
            FriendsBean returnBean = null;
            int status;
            if (is_null) {
                returnBean = null;
            } else {
                returnBean = new FriendsBean();
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    status = jo.getInt("status");
                    returnBean.setStatus(status);
                    returnBean.setInfo(jo.getString("info"));
                    if (1 == status) {
                        // The fields come from the nested "data" object. A missing key throws and
                        // stops the remaining setters. For example, if "email" is absent, user_id,
                        // nick, user_pic and phone_num are set and the rest keep their defaults.
                        jo = jo.getJSONObject("data");
                        returnBean.setUser_id(jo.getString("user_id"));
                        returnBean.setNick(jo.getString("nick"));
                        returnBean.setUser_pic(jo.getString("user_pic"));
                        returnBean.setPhone_num(jo.getString("phone_num"));
                        returnBean.setEmail(jo.getString("email"));
                        returnBean.setBirthday(jo.getString("birthday"));
                        returnBean.setJob(jo.getString("job"));
                        returnBean.setSchool(jo.getString("school"));
                        returnBean.setDesc(jo.getString("desc"));
                    }
                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }
            }
            return returnBean;
        }
    }
}

/*
 * Shows the friends in one friend group fetched from the server, lets the user open a friend's
 * details or remove a friend from the group, and offers a jump to the add screen. prepareData
 * reads the group id and name from the launching Intent, loads local contacts from
 * FriendsDBOpenHelper and posts the group request. The reply comes back to mHandler, which fills
 * in local contact names and binds GroupFriendsListAdapter. The adapter is also handed mHandler,
 * and messages 1 and 2 carrying a user id either open details or start a removal, whose reply
 * arrives as yichu_post_ok; listFriendsBean and friend_id are the state these handler cases share.
 */
package com.velvodex.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.GroupFriendsListAdapter;
import com.velvodex.beans.FriendsBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.ui.BaseUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupFriendsListUI extends BaseUI {

    private static final String TAG = "GroupFriendsListUI";
    /**
     * Message codes passed to NetUtils.requestNet; each reply reaches mHandler with this value as
     * msg.what, so they have to differ from the 1, 2 and -1 codes the handler also reacts to.
     */
    private static final int post_ok = 10;
    private static final int yichu_post_ok = 11;
    private TextView tvGname;
    private ListView mListView;
    private RelativeLayout rlAdd;

    private Utils util;
    private RequestReturnBean returnBean;
    private String f_g_name;
    private String f_g_id;

    private List<FriendsBean> listFriendsBean;
    /**
     * Local contacts read from FriendsDBOpenHelper; each map's phone_num and phone_name give
     * server friends a local display name. It is only set when the network check in prepareData
     * passes.
     */
    private List<Map<String,String>> listMap;
    private GroupFriendsListAdapter adapter;
    private SharedPreferences sp;  //配置文件

    /**
     * User id from the most recent message 1 or 2; the removal request sends it and its reply
     * removes the entry with this id, so it has to stay unchanged until that reply is handled.
     */
    private String friend_id;


    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case post_ok:
                    // Close the progress dialog opened before the request, whatever the outcome.
                    if (util!=null) {
                        util.dismissDialog();
                    }
                    returnBean = (RequestReturnBean) msg.obj;
                    // Status 1 is success; a parse failure in GetGroupUserDataOperate forces
                    // status 0 and lands in the failure toast.
                    if (1==returnBean.getStatus()) {
                        listFriendsBean = returnBean.getListFriend();
                        // An empty group only shows a toast; no adapter is set, so the list stays
                        // as it was.
                        if (listFriendsBean.size()<=0){
                            Toast.makeText(GroupFriendsListUI.this, "该分组下无好友", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(GroupFriendsListUI.this, "获取数据成功", Toast.LENGTH_SHORT).show();
                            // For each server friend, scan the local contacts for the same phone
                            // number, with util.checkStr applied to the local value, and copy that
                            // contact's phone_name into the bean's name; for example a friend with
                            // phone_num "123" and a local map with phone_num "123" takes that
                            // map's phone_name. The inner break keeps only the first match, and
                            // friends with no match are left untouched.
                            for (int j=0;j<listFriendsBean.size();j++){
                                FriendsBean friendsBean = listFriendsBean.get(j);
                                for (int i=0;i<listMap.size();i++){
                                    Map<String,String> map = listMap.get(i);
                                    String phone = util.checkStr(map.get("phone_num"));
                                    if (friendsBean.getPhone_num().equals(phone)){
                                        String name = map.get("phone_name");
                                        friendsBean.setName(name);
                                        break;
                                    }
                                }
                            }

                            // A new adapter is built on every non-empty load and is handed
                            // mHandler.
                            adapter = new GroupFriendsListAdapter(GroupFriendsListUI.this,listFriendsBean,mHandler);
                            mListView.setAdapter(adapter);

                        }
                    }else {
                        Toast.makeText(GroupFriendsListUI.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case yichu_post_ok:
                    if (util!=null) {
                        util.dismissDialog();
                    }
                    returnBean = (RequestReturnBean) msg.obj;
                    if (1==returnBean.getStatus()){
                        // Remove the first friend whose user id equals friend_id; the break ends
                        // the scan right after the removal, so no index is read from the shifted
                        // list.
                        for (int i=0;i<listFriendsBean.size();i++){
                            FriendsBean friendsBean = listFriendsBean.get(i);
                            if (friend_id.equals(friendsBean.getUser_id())){

                                listFriendsBean.remove(friendsBean);

                                break;
                            }
                        }

                        // This relies on an earlier non-empty load having built the adapter; the
                        // same list is handed back and the view is told to redraw.
                        adapter.setData(GroupFriendsListUI.this,listFriendsBean,mHandler);
                        adapter.notifyDataSetChanged();

                        Toast.makeText(GroupFriendsListUI.this, "移除好友成功", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(GroupFriendsListUI.this, "移除好友失败", Toast.LENGTH_SHORT).show();
                    }
                    break;


                // Code 2 carries the user id to remove as a String in msg.obj; it is saved in
                // friend_id before getYiChuUser reads it, and a progress dialog covers the
                // request.
                case 2:
                    friend_id = (String) msg.obj;
                    util.showProgressDialog(GroupFriendsListUI.this,null);
                    getYiChuUser();

                    break;
                // Code 1 carries a user id and opens FriendsInfoUI for it with index 0; it also
                // overwrites friend_id.
                case 1:
                    friend_id = (String) msg.obj;
                    Intent intent = new Intent(GroupFriendsListUI.this,FriendsInfoUI.class);
                    intent.putExtra("index",0);
                    intent.putExtra("user_id",friend_id);
                    GroupFriendsListUI.this.startActivity(intent);
                    break;
                // Code -1 only closes the progress dialog.
                case -1:
                    if (util!=null) {
                        util.dismissDialog();
                    }
                    break;


                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Writes isRefresh false to the config preferences before closing; commit writes
            // synchronously, so the value is stored before finish.
            case R.id.iv_common_header_back: //返回
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isRefresh",false);
                editor.commit();
                finish();
                break;
            case R.id.tv_group_friends_list_add:
                // Opens the add screen with this group's id and name and finishes this one, so
                // going back from there doesn't return to this list instance.
                Intent intent = new Intent(this, GroupFriendsAddUI.class);
                intent.putExtra("f_g_id",f_g_id);
                intent.putExtra("f_g_name",f_g_name);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.group_friends_list);

    }

    @Override
    public void findView_AddListener() {
        // sp is created here; onClick and onBackPressed both read it.
        sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("好友分组列表");
        TextView tvAdd = (TextView) findViewById(R.id.tv_group_friends_list_add);
        tvGname= (TextView) findViewById(R.id.tv_group_friends_list_name);
        mListView = (ListView) findViewById(R.id.lv_group_friends_list);
        rlAdd = (RelativeLayout) findViewById(R.id.rl_group_friend_list_add);


        ivBack.setOnClickListener(this);
        tvAdd.setOnClickListener(this);

    }

    @Override
    public void prepareData() {
        util = new Utils();
        returnBean = new RequestReturnBean();
        listFriendsBean = new ArrayList<>();
        //首先获取上个页面跳转传过来的分组名称和id
        Intent intent = getIntent();
        f_g_id = intent.getStringExtra("f_g_id");
        f_g_name = intent.getStringExtra("f_g_name");
        tvGname.setText(f_g_name);
        // A group id of "0" hides the add row, so that group offers no way to add friends from
        // here.
        if ("0".equals(f_g_id)){
            rlAdd.setVisibility(View.GONE);
        }

        // Without a network only a toast is shown; listMap stays unset and no request is sent.
        if (!util.isNetworkConnected(GroupFriendsListUI.this)) {
            Toast.makeText(GroupFriendsListUI.this, "请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
        } else {
            util.showProgressDialog(GroupFriendsListUI.this,null);
            FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(GroupFriendsListUI.this);
            // Local contacts are loaded before the request so they are ready when the reply is
            // matched by phone number.
            listMap = friendDb.getAllUser();
            getGroupUser();
        }
    }
    /**
     * 获取分组中相应的好友
     */
    private void getGroupUser() {
        // The URL joins the host resource with the group-user path; the body sends the logged-in
        // user id from MyApplication and the group id from the Intent.
        String url = getResources().getString(R.string.service_host_address)+getString(R.string.get_group_user_url);
        NetUtils netUtils = new NetUtils();
        Map<String,String> map = new HashMap<String,String>();
        map.put("user_id", ((MyApplication)getApplication()).user_id);
        map.put("f_g_id", f_g_id);
        netUtils.requestNet(this, 1, 1, post_ok, url, map, new GetGroupUserDataOperate(), mHandler);
    }
    /**
     * 移除好友
     */
    private void getYiChuUser() {
        // Sends the logged-in user id, the friend to remove as f_user_id and this group's id; the
        // reply comes back as yichu_post_ok.
        String url = getResources().getString(R.string.service_host_address)+getString(R.string.remove_group_user_url);
        NetUtils netUtils = new NetUtils();
        Map<String,String> map = new HashMap<String,String>();
        map.put("user_id", ((MyApplication)getApplication()).user_id);
        map.put("f_user_id", friend_id);
        map.put("f_g_id", f_g_id);
        netUtils.requestNet(this, 1, 1, yichu_post_ok, url, map, new YiChuUserDataOperate(), mHandler);
    }

    /**
     * 获取分组好友的json解析实现类
     */
    private class GetGroupUserDataOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object obj, boolean isCache) {
            // Cached replies yield null instead of a parsed bean.
            if(isCache) {
                return null;
            }
            else {
                RequestReturnBean requestReturnBean = new RequestReturnBean();
                try {
                    JSONObject jsonObject = new JSONObject((String)obj);
                    int status = jsonObject.getInt("status");
                    requestReturnBean.setStatus(status);
                    String info = jsonObject.getString("info");
                    requestReturnBean.setInfo(info);
                    // The friend list is parsed only when status is 1; other statuses return only
                    // status and info.
                    if(1==status){
                        // Every entry needs f_user_id, user_pic, phone_num and nick. A single
                        // missing key aborts the whole parse, leaves no list and marks the reply
                        // failed.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<FriendsBean> listBean = new ArrayList<FriendsBean>();
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            FriendsBean friendsBean = new FriendsBean();
                            friendsBean.setUser_id(jsonObject2.getString("f_user_id"));
                            friendsBean.setUser_pic(jsonObject2.getString("user_pic"));
                            friendsBean.setPhone_num(jsonObject2.getString("phone_num"));
                            friendsBean.setNick(jsonObject2.getString("nick"));
                            listBean.add(friendsBean);
                        }

                        requestReturnBean.setListFriend(listBean);
                    }

                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                    // Any parse error, including a missing status, info or data, turns the result
                    // into a failure with status 0.
                    requestReturnBean.setStatus(0);
                }

                return requestReturnBean;
            }
        }
    }

    /**
     * 移除好友的json解析实现类
     */
    private class YiChuUserDataOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object obj, boolean isCache) {
            if(isCache) {
                return null;
            }
            else {
                RequestReturnBean requestReturnBean = new RequestReturnBean();
                try {
                    JSONObject jsonObject = new JSONObject((String)obj);
                    int status = jsonObject.getInt("status");
                    requestReturnBean.setStatus(status);
                    String info = jsonObject.getString("info");
                    requestReturnBean.setInfo(info);

                } catch (Exception e) {
                    // A parse error is only logged; the bean goes back with whatever status and
                    // info were set before the failure.
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }

                return requestReturnBean;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same isRefresh false write as the header back button.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isRefresh",false);
        editor.commit();
        finish();
    }
}

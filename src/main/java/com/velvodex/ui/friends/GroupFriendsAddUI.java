/*
 * Lets the user pick friends to add to one friend group and sends the picks to the server.
 * prepareData reads the group id and name from the launching intent, loads the local contacts and
 * asks the server for the friend list for that group id. The handler renames those friends from
 * the contacts, fills the list, and tracks picks that arrive as messages 30 and 31. The complete
 * button joins the picked ids into one request, and on success the handler removes the added
 * friends from the list. Back, by header button or key, reopens GroupFriendsListUI for the same
 * group.
 */
package com.velvodex.ui.friends;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.CreateGroupFriendsAdapter;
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

public class GroupFriendsAddUI extends BaseUI {

    private Utils util;
    private ListView mListView;
    private CreateGroupFriendsAdapter adapter;
    private RequestReturnBean returnBean;
    /**
     * Holds user ids as Strings in pick order; it is emptied only after a successful add, so a
     * failed add keeps the picks for another try.
     */
    private List<String> listData;//存放需要加入好友分组的好友
    /**
     * Rows from the local contacts database, read under the keys phone_num and phone_name; set
     * only when the network check passes, which is also the only path that requests the friend
     * list.
     */
    private List<Map<String, String>> listMap;
    /**
     * The friends currently shown, as returned by the server; the adapter is given this same list,
     * and it is trimmed in place after a successful add.
     */
    private List<FriendsBean> listFriend;
    /**
     * Group id from the launching intent; sent with both requests and handed back to
     * GroupFriendsListUI on leaving.
     */
    private String f_g_id;
    private String f_g_name;
    private String friend_id;

    /**
     * Message codes passed to NetUtils.requestNet; the handler's cases with these codes cast
     * msg.obj to the RequestReturnBean that the matching DataOperate builds.
     */
    private static final int get_post_ok = 1;
    private static final int add_post_ok = 2;
    private static final String TAG = "GroupFriendsAddUI";

    /**
     * Created as a field of the activity with no Looper argument, so it handles messages on the
     * thread that builds the activity, where list and adapter changes belong.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // msg.obj is a friend's user id; it is appended with no duplicate check, so each
                // 30 needs its own 31 to undo it.
                case 30://添加分组好友列表
                    friend_id = (String) msg.obj;
                    listData.add(friend_id);
                    break;
                // List.remove(Object) drops only the first equal id and does nothing if the id is
                // absent.
                case 31://删除分组好友列表
                    friend_id = (String) msg.obj;
                    listData.remove(friend_id);
                    break;
                case get_post_ok:
                    if (null != util) {
                        util.dismissDialog();
                    }
                    returnBean = (RequestReturnBean) msg.obj;
                    // Status 1 means success; any other value shows the failure toast and leaves
                    // the list as it was.
                    if (1 == returnBean.getStatus()) {
                        listFriend = returnBean.getListFriend();
                        if (listFriend.size() <= 0) {
                            Toast.makeText(GroupFriendsAddUI.this, "该分组外外无好友", Toast.LENGTH_SHORT).show();
                        } else {
                            // For each server friend, the first local contact with the same phone
                            // number supplies its display name, and friends with no match keep the
                            // name already on the bean. Example: a friend with phone_num 555 and a
                            // contact row with phone_num 555 takes that row's phone_name.
                            for (int i = 0; i < listFriend.size(); i++) {
                                FriendsBean friendsBean = listFriend.get(i);
                                for (int j = 0; j < listMap.size(); j++) {
                                    Map<String, String> map = listMap.get(j);
                                    String phone = util.checkStr(map.get("phone_num"));
                                    if (friendsBean.getPhone_num().equals(phone)) {
                                        friendsBean.setName(map.get("phone_name"));
                                        break;
                                    }
                                }
                            }
                            // The adapter is given this handler and the live listFriend, so later
                            // removals from listFriend show after notifyDataSetChanged.
                            adapter = new CreateGroupFriendsAdapter(GroupFriendsAddUI.this, listFriend, handler, true);
                            mListView.setAdapter(adapter);
                        }
                    } else {
                        Toast.makeText(GroupFriendsAddUI.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case add_post_ok:
                    if (null != util) {
                        util.dismissDialog();
                    }
                    returnBean = (RequestReturnBean) msg.obj;
                    if (1 == returnBean.getStatus()) {
                        //将listData  中的好友从listFriend中去除之后更新ListView视图
                        for (int i = 0; i < listData.size(); i++) {
                            String f_id = listData.get(i);
                            for (int j = 0; j < listFriend.size(); j++) {
                                FriendsBean friendsBean = listFriend.get(j);
                                if (f_id.equals(friendsBean.getUser_id())) {
                                    //从listFriend中删除当前好友
                                    listFriend.remove(friendsBean);
                                    break;
                                }
                            }
                        }
                        // Clears the picks so the next press of complete starts empty and a later
                        // 31 for a removed row finds nothing.
                        listData.clear();
                        adapter.setData(GroupFriendsAddUI.this, listFriend, handler, true);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(GroupFriendsAddUI.this, "分组添加好友成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GroupFriendsAddUI.this, "分组添加好友失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Only the progress dialog is closed here; no toast is shown.
                case -1:
                    if (null != util) {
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
            case R.id.iv_common_header_back:
                Intent mainInt = new Intent(GroupFriendsAddUI.this, GroupFriendsListUI.class);
                mainInt.putExtra("f_g_id", f_g_id);
                mainInt.putExtra("f_g_name", f_g_name);
                startActivity(mainInt);
                finish();
                break;
            case R.id.btn_common_header_complete:
                // Stops a request with an empty user_list from being sent; the dialog shown below
                // is closed by the add_post_ok or -1 case.
                if (listData.size() <= 0) {
                    Toast.makeText(GroupFriendsAddUI.this, "您未选中需要添加的好友", Toast.LENGTH_SHORT).show();
                    return;
                }
                util.showProgressDialog(GroupFriendsAddUI.this, null);
                addFriendList();
                break;
            default:
                break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.group_friends_add);
    }

    @Override
    public void findView_AddListener() {
        ImageView btnBack = (ImageView) findViewById(R.id.iv_common_header_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("添加分组成员");
        Button btnOK = (Button) findViewById(R.id.btn_common_header_complete);
        // Made visible because this screen submits the picks through it.
        btnOK.setVisibility(View.VISIBLE);

        mListView = (ListView) findViewById(R.id.lv_group_friends_add);

        //监听
        btnBack.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    @Override
    public void prepareData() {
        // util, the picks list and a placeholder bean are created first because the handler and
        // onClick read them.
        util = new Utils();
        returnBean = new RequestReturnBean();
        listData = new ArrayList<String>();
        Intent getInt = getIntent();
        f_g_id = getInt.getStringExtra("f_g_id");
        f_g_name = getInt.getStringExtra("f_g_name");
        // Without a network nothing is requested, listMap stays unset and the list gets no
        // adapter.
        if (!util.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
        } else {
            util.showProgressDialog(this, null);
            FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(this);
            // Contacts are read before the request starts, so they are ready when get_post_ok
            // matches phone numbers.
            listMap = friendDb.getAllUser();
            getFriendList();
        }
    }

    /**
     * 获取用户的所有添加的好友
     */
    private void getFriendList() {
        // 拼接网址
        String serviceUrl = getResources().getString(R.string.service_host_address);
        String getFrientUrl = serviceUrl.concat(getString(R.string.get_all_velvodex_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        // The logged-in user id comes from the application object; f_g_id tells the server which
        // group the list is for.
        map.put("user_id", ((MyApplication) getApplication()).user_id);
        map.put("f_g_id", f_g_id);
        // 开启线程异步请求网络数据
        netUtils.requestNet(GroupFriendsAddUI.this, 1, 1, get_post_ok, getFrientUrl, map, new GetAllFriendsOperate(), handler);
    }

    /**
     * 分组获取好友
     */
    private class GetAllFriendsOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object res, boolean isNull) {
            // Returns null when NetUtils reports an empty response; otherwise status and info are
            // filled first, and the friend list only when status is 1.
            RequestReturnBean returnBean;
            if (isNull) {
                returnBean = null;
            } else {
                returnBean = new RequestReturnBean();
                try {
                    JSONObject jo = new JSONObject((String) res);
                    int status = jo.getInt("status");
                    returnBean.setStatus(status);
                    returnBean.setInfo(jo.getString("info"));
                    if (1 == status) {
                        int i = 0;
                        JSONObject jo_f;
                        JSONArray joArr = jo.getJSONArray("data");
                        List<FriendsBean> listFriend = new ArrayList<FriendsBean>();
                        FriendsBean friendBean;
                        // Every friend object must carry all nine keys; JSONObject.getString
                        // throws on a missing one, which ends parsing for the whole array.
                        while (i < joArr.length()) {
                            jo_f = joArr.getJSONObject(i);
                            friendBean = new FriendsBean();
                            friendBean.setUser_id(jo_f.getString("user_id"));
                            friendBean.setNick(jo_f.getString("nick"));
                            friendBean.setUser_pic(jo_f.getString("user_pic"));
                            friendBean.setPhone_num(jo_f.getString("phone_num"));
                            friendBean.setEmail(jo_f.getString("email"));
                            friendBean.setBirthday(jo_f.getString("birthday"));
                            friendBean.setJob(jo_f.getString("job"));
                            friendBean.setSchool(jo_f.getString("school"));
                            friendBean.setDesc(jo_f.getString("desc"));
                            listFriend.add(friendBean);
                            i++;
                        }
                        returnBean.setListFriend(listFriend);
                    }
                } catch (Exception e) {
                    // A parse failure is only logged; fields set before the failing key stay on
                    // the bean, and the friend list is not set if the array was not fully read.
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }
            }
            return returnBean;
        }
    }

    /**
     * 将选中的好友添加到分组
     */
    private void addFriendList() {
        // 拼接网址
        String serviceUrl = getResources().getString(R.string.service_host_address);
        String addGroupUserUrl = serviceUrl.concat(getString(R.string.add_group_user_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        MyApplication application = ((MyApplication) getApplication());
        StringBuilder str = new StringBuilder();
        // Joins the picks with commas in pick order, e.g. [7, 9] becomes 7,9; onClick ensures
        // there is at least one id.
        for (int i = 0; i < listData.size(); i++) {
            if (i > 0) {
                str.append(",");
            }
            str.append(listData.get(i));
        }
        map.put("user_id", application.user_id);
        map.put("f_g_id", f_g_id);
        map.put("user_list", str.toString());
        // 开启线程异步请求网络数据
        netUtils.requestNet(GroupFriendsAddUI.this, 1, 1, add_post_ok, addGroupUserUrl, map, new AddFriendListOperate(), handler);
    }

    /**
     * Parses the add response into status and info only, returning null when the response is
     * empty.
     */
    private class AddFriendListOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object res, boolean isNull) {
            RequestReturnBean returnBean;
            if (isNull) {
                returnBean = null;
            } else {
                returnBean = new RequestReturnBean();
                try {
                    JSONObject jo = new JSONObject((String) res);
                    returnBean.setStatus(jo.getInt("status"));
                    returnBean.setInfo(jo.getString("info"));
                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }
            }
            return returnBean;
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the inherited back handling, then opens the list screen with the same group extras,
        // as the header back button does.
        super.onBackPressed();
        Intent mainInt = new Intent(this, GroupFriendsListUI.class);
        mainInt.putExtra("f_g_id", f_g_id);
        mainInt.putExtra("f_g_name", f_g_name);
        startActivity(mainInt);
        finish();
    }

}

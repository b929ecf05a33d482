/*
 * Shows the user's friend groups and lets the user open, create or delete one. When the view is
 * created, and on each resume while the shared preference isRefresh is true, it asks the server
 * for the groups. GetAllFriendsGroupOperate drops the entry named 全部好友, and MyHandler puts the
 * rest in the list. Messages 1 and 2, sent through the handler that the adapter is given, open a
 * group in GroupFriendsListUI or delete it, with id 0 refused. A successful delete fetches the
 * list again, and codes -1000 and -1 show and close the progress dialog.
 */
package com.velvodex.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.GroupFriendsAdapter;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友分组列表
 */
public class GroupFriendsFragment extends Fragment implements View.OnClickListener {

    private Utils util;
    /**
     * The private config preferences; isRefresh is reset to false when the view is built and read
     * on each resume.
     */
    private SharedPreferences sp;
    private RequestReturnBean returnBean;
    private ListView mListView;
    private GroupFriendsAdapter adapter;
    private boolean isRefresh;
    /**
     * Group chosen by the last message 1 or 2; delFriendsGroup sends this id, so case 2 stores it
     * before calling.
     */
    private String f_g_id;
    private String f_g_name;
    /**
     * Created in onCreate, before onCreateView starts any request that replies to it.
     */
    private Handler mHandler;

    /**
     * Request codes; their handler cases cast msg.obj to the bean built by the matching
     * DataOperate.
     */
    private static final int post_ok = 3;
    private static final int del_post_ok = 4;

    private static final String TAG = "GroupFriendsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);
    }

    /**
     * Static with a weak reference, so a queued network result does not keep the fragment alive.
     * Messages that arrive after the fragment is collected, or has left its activity, are
     * dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GroupFriendsFragment> ref;

        public MyHandler(GroupFriendsFragment act) {
            ref = new WeakReference<GroupFriendsFragment>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupFriendsFragment act = ref.get();
            // Also drops messages while the fragment is detached, since every case needs
            // getActivity() for toasts, intents or dialogs.
            if (act != null && act.getActivity() != null) {
                switch (msg.what) {
                    case post_ok:
                        if (null != act.util) {
                            act.util.dismissDialog();
                        }
                        act.returnBean = (RequestReturnBean) msg.obj;
                        // The adapter is rebuilt on each successful fetch from the new list of id
                        // and name pairs.
                        if (1 == act.returnBean.getStatus()) {
                            act.adapter = new GroupFriendsAdapter(act.getActivity(), act.returnBean.getListReturn(), act.mHandler);
                            act.mListView.setAdapter(act.adapter);
                            Toast.makeText(act.getActivity(), "获取数据成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(act.getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case del_post_ok:
                        if (null != act.util) {
                            act.util.dismissDialog();
                        }
                        act.returnBean = (RequestReturnBean) msg.obj;
                        // Shows the server's info text on both success and failure; on success the
                        // group list is fetched again without the deleted group.
                        Toast.makeText(act.getActivity(), act.returnBean.getInfo(), Toast.LENGTH_SHORT).show();
                        if (1 == act.returnBean.getStatus()) {
                            act.getAllFriendsGroup();
                        }
                        break;
                    // Shows the progress dialog; case -1 closes it.
                    case -1000:
                        if (null != act.util) {
                            act.util.showProgressDialog(act.getActivity(), null);
                        }
                        break;
                    case -1:
                        if (null != act.util) {
                            act.util.dismissDialog();
                        }
                        break;
                    case 1:
                        // msg.obj is a two-item array, with index 0 the group id and index 1 its
                        // name, the same shape GetAllFriendsGroupOperate builds.
                        String[] arrGroup = (String[]) msg.obj;
                        act.f_g_id = arrGroup[0];
                        act.f_g_name = arrGroup[1];
                        Intent mainInt = new Intent(act.getActivity(), GroupFriendsListUI.class);
                        mainInt.putExtra("f_g_id", act.f_g_id);
                        mainInt.putExtra("f_g_name", act.f_g_name);
                        act.startActivity(mainInt);
                        break;
                    case 2:
                        //删除分组
                        act.f_g_id = (String)msg.obj;
                        // Id 0 is treated as the default group and never sent for deletion; any
                        // other id starts delFriendsGroup with the id just stored.
                        if ("0".equals(act.f_g_id)) {
                            Toast.makeText(act.getActivity(), "该分组为默认分组，不能删除", Toast.LENGTH_SHORT).show();
                        } else {
                            act.delFriendsGroup();
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        //参数1（layout资源id）、参数2（指定该layout的父组件）、参数3（true表示将该layout作为参数2指定组件的子组件）
        View v = inflater.inflate(R.layout.group_friends, container, false);
        initView(v);
        prepareData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is not cleared here, so while it stays true every resume fetches the groups
        // again; in this class only prepareData sets it back to false.
        isRefresh = sp.getBoolean("isRefresh", false);
        if (isRefresh) {
            if (!util.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
            } else {
                getAllFriendsGroup();
            }
        }

    }

    private void initView(View v) {
        // Opened here because prepareData and onResume both read sp and run after this.
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        TextView tv_create = (TextView) v.findViewById(R.id.tv_group_friends_create);

        tv_create.setOnClickListener(this);

        mListView = (ListView) v.findViewById(R.id.lv_group_velvodex);

    }

    private void prepareData() {
        util = new Utils();
        returnBean = new RequestReturnBean();
        // Clears isRefresh so the first onResume after view creation does not fetch the list a
        // second time; commit writes synchronously, so the cleared value is in place before
        // onResume reads it.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isRefresh", false);
        editor.commit();
        if (!util.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
        } else {
            getAllFriendsGroup();
        }
    }

    /**
     *  获取用户的所有好友分组
     */
    private void getAllFriendsGroup() {
        // 拼接网址
        String serviceUrl = getResources().getString(R.string.service_host_address);
        String getFrientUrl = serviceUrl.concat(getString(R.string.get_friend_group_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        // Needs the fragment attached because the user id is read through getActivity(); MyHandler
        // checks for that before it calls here.
        map.put("user_id", ((MyApplication) getActivity().getApplication()).user_id);
        // 开启线程异步请求网络数据
        netUtils.requestNet(getActivity(), 1, 1, post_ok, getFrientUrl, map, new GetAllFriendsGroupOperate(), mHandler);
    }

    private void delFriendsGroup() {
        // 拼接网址
        String serviceUrl = getResources().getString(R.string.service_host_address);
        String delGroupUrl = serviceUrl.concat(getString(R.string.del_group_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", ((MyApplication) getActivity().getApplication()).user_id);
        map.put("f_g_id", f_g_id);
        // 开启线程异步请求网络数据
        netUtils.requestNet(getActivity(), 1, 1, del_post_ok, delGroupUrl, map, new DelFriendsGroupOperate(), mHandler);
    }

    /*
     * 初始化分组
     */
    private class GetAllFriendsGroupOperate implements
            DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object res, boolean isNull) {
            // Returns null on an empty response; on status 1 the data array becomes a list of
            // {f_g_id, gname} pairs. Example: groups (0, 全部好友) and (5, A) yield only the pair for
            // id 5.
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
                        JSONArray joArr;
                        int i = 0;
                        String str[];
                        joArr = jo.getJSONArray("data");
                        List<String[]> listData = new ArrayList<String[]>();
                        while (i < joArr.length()) {
                            // jo is reused for each array element, since the outer object is not
                            // needed once data has been read.
                            jo = joArr.getJSONObject(i);
                            str = new String[2];
                            str[0] = jo.getString("f_g_id");
                            str[1] = jo.getString("gname");
                            if (!"全部好友".equals(str[1])) {
                                listData.add(str);
                            }
                            i++;
                        }
                        // 设置好友分组列表
                        returnBean.setListReturn(listData);
                    }
                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                    // Forcing status 0 makes MyHandler show the failure toast instead of building
                    // an adapter from a partial result.
                    returnBean.setStatus(0);
                }
            }
            return returnBean;
        }
    }

    /*
     * 删除分组
     */
    private class DelFriendsGroupOperate implements
            DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object res, boolean isNull) {
            // Parses only status and info; a parse error is only logged, so only the fields set
            // before the failing key are on the bean.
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
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the create screen; on return the list is fetched again only if isRefresh is
            // true when onResume reads it.
            case R.id.tv_group_friends_create:
                Intent createInt = new Intent(getActivity(), CreateGroupFriendsUI.class);
                startActivity(createInt);
                break;
            default:
                break;
        }
    }
}

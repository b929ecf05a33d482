/*
 * Shows activities fetched for the application's user_id (request type 2) in a pull-to-refresh
 * list, 15 per page, up to 5 pages. onCreateView builds the list and its loading footer, then
 * prepareData resets the paging state and sends the first request through getMeActList. NetUtils
 * parses the reply with GetMeActListDataOperate and posts messages to MyHandler: -1000 shows the
 * dialog, -1 ends a failed load, and post_ok binds the parsed rows. The shared fields currentPage,
 * isSlidingLoad and isRef link scroll paging, pull refresh and the handler's choice between dialog
 * and footer. When the arguments set isNewFq, the first non-empty reply also stores the invited
 * members in a local database on a background thread.
 */
package com.velvodex.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.adapter.MeActivitesAdapter;
import com.velvodex.beans.NewActBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.db.operate.ActYaoqUserDBOpenHelper;
import com.velvodex.ui.friends.FriendsInfoUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.velvodex.views.RefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeActivitiesFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, RefreshListView.OnScrollRefreshListener {

    private static final String TAG = "MeActivitiesFragment";
    /**
     * Message code handed to NetUtils and matched in MyHandler for a parsed reply; it must differ
     * from -1000, -1 and 1, which the same switch handles.
     */
    private static final int post_ok = 2;
    private RefreshListView mListView;
    private Handler mHandler;
    private RequestReturnBean returnBean;
    private List<NewActBean> listNewAct;
    private MeActivitesAdapter adapter;
    /**
     * True while a scroll-page or refresh request is pending; it stops further scroll paging and
     * makes the handler hide the footer instead of the dialog; -1 and post_ok clear it.
     */
    private boolean isSlidingLoad;
    /**
     * One-based page number sent as "p"; scroll paging increments it and refresh resets it to 1.
     */
    private int currentPage;
    private LinearLayout linearLayout;
    private Utils util;
    /**
     * Read from the arguments, and cleared after the first non-empty reply so the invited members
     * are written once.
     */
    private boolean isNewFq;
    /**
     * Comma-separated member ids from the arguments, split and stored against the new activity's
     * id.
     */
    private String act_member;
    /**
     * While true, the next post_ok reply replaces the list instead of appending to it, and taps
     * are ignored.
     */
    private boolean isRef = false;//是否是刷新时发起的加载

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any request, since every reply is delivered to mHandler.
        mHandler = new MyHandler(this);
        // The arguments are required; without them the bundle is null and the next line throws.
        Bundle bundle = getArguments();
        isNewFq = bundle.getBoolean("isNewFq");
        act_member = bundle.getString("act_member");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_activities, container, false);
        // The list and footer exist before the first request, so the handler always has views to
        // update.
        initView(view);
        prepareData();
        return view;
    }

    private void initView(View view) {
        mListView = (RefreshListView) view.findViewById(R.id.lv_new_activities);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnScrollRefreshListener(this);
        loadingDataWidget();
    }

    public void loadingDataWidget() {
        // The footer row is added to the list, so it counts in getCount() and is the last position
        // the scroll check looks for.
        View view = View.inflate(getActivity(), R.layout.listview_loadview, null);
        linearLayout = (LinearLayout) view.findViewById(R.id.ll_listview_loading);
        linearLayout.setVisibility(View.GONE);
        mListView.addFooterView(view);
    }

    private void prepareData() {
        util = new Utils();
        returnBean = new RequestReturnBean();
        listNewAct = new ArrayList<NewActBean>();
        // A recreated view has a new list view, which gets an adapter of its own.
        adapter = null;
        currentPage = 1;
        isSlidingLoad = false;
        // With no network only a toast is shown; the list stays without an adapter until a pull
        // refresh succeeds.
        if (!util.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
        } else {
            getMeActList();
        }
    }

    /**
     * 获取活动列表
     */
    private void getMeActList() {
        String url = getResources().getString(R.string.service_host_address).concat(getString(R.string.get_all_act_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        MyApplication applicition = (MyApplication) getActivity().getApplication();
        // Example: the second scroll load sends p=2, num=15, type=2 and the user_id field of
        // MyApplication.
        map.put("p", String.valueOf(currentPage));
        map.put("num", "15");
        map.put("user_id", applicition.user_id);
        map.put("type", "2");
        // The parser runs on the reply, and its result arrives in MyHandler as msg.obj with what
        // == post_ok.
        netUtils.requestNet(getActivity(), 1, 1, post_ok, url, map, new GetMeActListDataOperate(), mHandler);
    }

    /**
     * Turns the reply text into a RequestReturnBean: null when isNull is set, otherwise status and
     * info, plus the parsed rows only when status is 1.
     */
    private static class GetMeActListDataOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object jsonData, boolean isNull) {
            RequestReturnBean returnBean = null;
            if (isNull) {
                return null;
            }
            returnBean = new RequestReturnBean();
            try {
                // Each key is read with getString, so one item missing any field makes the whole
                // page fail. The exception is logged, and the bean is returned with status 0.
                JSONObject jsonObject = new JSONObject((String) jsonData);
                int status = jsonObject.getInt("status");
                returnBean.setStatus(status);
                returnBean.setInfo(jsonObject.getString("info"));
                // For any status other than 1 the bean carries no list, and the handler only shows
                // the failure toast.
                if (1 == status) {
                    JSONArray jo = jsonObject.getJSONArray("data");
                    List<NewActBean> listNewActBean = new ArrayList<NewActBean>();
                    //解析返回的json
                    for (int i = 0; i < jo.length(); i++) {
                        JSONObject jsonObj = jo.getJSONObject(i);
                        NewActBean newActBean = new NewActBean();
                        newActBean.setAct_id(jsonObj.getString("act_id"));
                        newActBean.setAct_name(jsonObj.getString("act_name"));
                        newActBean.setAct_count(jsonObj.getString("act_count"));
                        newActBean.setAct_lt_count(jsonObj.getString("act_lt_count"));
                        newActBean.setAct_fqr_id(jsonObj.getString("act_fqr_id"));
                        newActBean.setAct_fqr_nick(jsonObj.getString("act_fqr_nick"));
                        newActBean.setAct_fqr_pic(jsonObj.getString("act_fqr_pic"));
                        newActBean.setAct_state(jsonObj.getString("act_state"));
                        listNewActBean.add(newActBean);
                    }
                    returnBean.setListNewAct(listNewActBean);
                    return returnBean;
                }
            } catch (Exception e) {
                LogUtil.e("DataOperate", "解析JSON数据失败");
                returnBean.setStatus(0);
            }
            return returnBean;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while a refresh is pending, because the list is about to be replaced,
        // and on the pull header and the loading footer, which hold no activity.
        if (!isRef && parent.getItemAtPosition(position) != null) {
            // getItemAtPosition accounts for header and footer rows, so the position maps to the
            // right bean.
            NewActBean newActBean = (NewActBean) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), ActivitiesLaunchUI.class);
            intent.putExtra("type", 2);
            intent.putExtra("act_id", newActBean.getAct_id());
            intent.putExtra("act_state", newActBean.getAct_state());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This fragment is the list's scroll listener, so the list's own onScroll is called from
        // here for its pull-refresh tracking.
        mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                //当在滑动过程中再次滚动，则不再进行后续的判断
                if (isSlidingLoad) {
                    return;
                }
                //当前可见列表的最后一个条目的position
                int lastVisiblePosition = view.getLastVisiblePosition();
                //当前列表总共显示的条目数
                int count = view.getCount();
                // Fires when the last visible position is the footer row; for example, with
                // getCount() of 17, paging starts once position 16 is visible.
                if (lastVisiblePosition == count - 1) {
                    // The page counter rises on every scroll to the end, even past 5, where no
                    // further request is made.
                    currentPage++;
                    // Keeps the last visible row selected so the list does not jump while the next
                    // page loads.
                    mListView.setSelection(lastVisiblePosition);
                    //最多加载5页
                    if (currentPage <= 5) {
                        linearLayout.setVisibility(View.VISIBLE);
                        // Set before the request, so idle or fling events during the load return
                        // early above.
                        isSlidingLoad = true;
                        getMeActList();
                    }
                }
                break;
        }
    }

    @Override
    public void scrollRefresh() {
        // Reloads page 1; isSlidingLoad stops the dialog and scroll paging, and isRef makes the
        // reply replace the list.
        currentPage = 1;
        isSlidingLoad = true;
        isRef = true;
        getMeActList();
    }

    /**
     * Checks the fragment through the weak reference, but reads util, isSlidingLoad, isRef,
     * listNewAct and the views through the enclosing instance.
     */
    private class MyHandler extends Handler {

        private final WeakReference<MeActivitiesFragment> ref;

        public MyHandler(MeActivitiesFragment data) {
            ref = new WeakReference<MeActivitiesFragment>(data);
        }

        @Override
        public void handleMessage(Message msg) {
            MeActivitiesFragment act = ref.get();
            // A reply that comes after the fragment has left its activity is dropped.
            if (act != null && act.getActivity() != null) {
                switch (msg.what) {
                    case -1000:
                        // The dialog is shown only for the first load. During a scroll load the
                        // footer shows until the reply or the failure hides it.
                        if (null != util && !isSlidingLoad) {
                            util.showProgressDialog(act.getActivity(), null);
                        }
                        break;
                    case -1:
                        if (null != util && !isSlidingLoad) {
                            util.dismissDialog();
                        } else {
                            linearLayout.setVisibility(View.GONE);
                        }
                        // A failed scroll or refresh load ends here too, so that paging, refresh
                        // and taps work again.
                        if (isRef) {
                            // Returns the pull header to its idle state.
                            mListView.refreshFinish();
                            isRef = false;
                        }
                        isSlidingLoad = false;
                        break;
                    case post_ok:
                        // The dialog or footer is hidden before isSlidingLoad is cleared at the
                        // end, because that flag tells which one is showing.
                        if (null != util && !isSlidingLoad) {
                            util.dismissDialog();
                        } else {
                            linearLayout.setVisibility(View.GONE);
                        }

                        //判断是否是刷新发起的请求
                        if (isRef) {
                            mListView.refreshFinish();
                            // A new list replaces the old one, so page 1 of a refresh is not
                            // appended after the old rows; setData below passes it to the adapter.
                            listNewAct = new ArrayList<NewActBean>();
                            isRef = false;
                        }

                        // The bean built by GetMeActListDataOperate.
                        returnBean = (RequestReturnBean) msg.obj;
                        if (1 == returnBean.getStatus()) {
                            List<NewActBean> newActBeans = returnBean.getListNewAct();
                            //获取到数据时才加入列表
                            if (newActBeans.size() > 0) {

                                //新发起活动时，将邀请的成员写入数据库
                                if (isNewFq) {
                                    // The first row of this reply is taken as the activity the
                                    // invited members are stored under.
                                    final String act_id = newActBeans.get(0).getAct_id();
                                    // Taken now, as the fragment may have left its activity
                                    // by the time the thread runs.
                                    final Context context = act.getActivity().getApplicationContext();
                                    Thread thread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            // A null or empty member string writes nothing;
                                            // "12,34" becomes the two entries "12" and "34".
                                            if (!"".equals(act_member) && act_member != null) {
                                                String[] arrData = act_member.split(",");
                                                List<String> listData = new ArrayList<String>();
                                                for (int i = 0; i < arrData.length; i++) {
                                                    listData.add(arrData[i]);
                                                }
                                                ActYaoqUserDBOpenHelper db = new ActYaoqUserDBOpenHelper(context);
                                                db.insert(act_id, listData);
                                            }
                                        }
                                    };
                                    thread.start();
                                    // Cleared on the handler thread right after the start, so
                                    // later pages and refreshes do not write again.
                                    isNewFq = false;
                                }
                                listNewAct.addAll(newActBeans);
                            }
                            //绑定活动数据
                            if (adapter == null) {
                                adapter = new MeActivitesAdapter(act.getActivity(), listNewAct, mHandler);
                                mListView.setAdapter(adapter);
                            } else {
                                adapter.setData(act.getActivity(), listNewAct, mHandler);
                                adapter.notifyDataSetChanged();
                            }
                            // Shown for every status-1 reply, including one with no rows.
                            Toast.makeText(act.getActivity(), "获取数据成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(act.getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                        isSlidingLoad = false;
                        break;
                    // Code 1 opens the friend screen with the application's own user_id; msg.obj
                    // is not read.
                    case 1:
                        Intent intent = new Intent(act.getActivity(), FriendsInfoUI.class);
                        intent.putExtra("user_id", ((MyApplication) MeActivitiesFragment.this.getActivity().getApplication()).user_id);
                        act.startActivity(intent);
                        break;
                }
            }
        }
    }
}

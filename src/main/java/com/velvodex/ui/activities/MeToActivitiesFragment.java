/*
 * Shows activities fetched from the join-activity URL for the application's user_id in a
 * pull-to-refresh list, 15 per page, up to 5 pages. onCreateView builds the list and loading
 * footer, then prepareData resets paging and calls getAllActivities. NetUtils parses each reply
 * with GetAllActivitiesDataOperate and posts to MyHandler, which shows or hides the dialog or
 * footer, ends refreshes, and appends or replaces rows. currentPage, isSlidingLoad and isRef are
 * shared between the scroll listener, the refresh callback and the handler. Code 1 messages, which
 * carry a user id in msg.obj, open the friend screen.
 */
package com.velvodex.ui.activities;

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
import com.velvodex.adapter.MeToActivitesAdapter;
import com.velvodex.beans.NewActBean;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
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

public class MeToActivitiesFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, RefreshListView.OnScrollRefreshListener{

    private static final String TAG = "MeToActivitiesFragment";
    /**
     * Message code for a parsed reply; it must not collide with -1000, -1 or 1 in MyHandler's
     * switch.
     */
    private static final int post_ok = 2;
    private RefreshListView mListView;
    private Handler mHandler;
    private RequestReturnBean returnBean;
    private List<NewActBean> listNewAct;
    private MeToActivitesAdapter adapter;
    /**
     * True while a scroll or refresh request is pending; it blocks scroll paging and selects the
     * footer over the dialog.
     */
    private boolean isSlidingLoad;
    /**
     * Page sent as "p", incremented by scroll paging and reset to 1 by refresh.
     */
    private int currentPage;
    private LinearLayout linearLayout;
    private Utils util;
    private boolean isRef = false;//是否是刷新时发起的加载
    /**
     * Set only from msg.obj of a code 1 message, just before the friend screen opens.
     */
    private String user_id;//将朋辈的id传入友人详情界面

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before prepareData sends the first request.
        mHandler = new MyHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_activities, container, false);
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
        // As a footer row it counts in getCount(), which the scroll check compares against.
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
        // Without a network only a toast appears; a later pull refresh can still load data.
        if (!util.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
        } else {
            getAllActivities();
        }
    }

    private void getAllActivities() {
        String url = getResources().getString(R.string.service_host_address).concat(getString(R.string.get_join_act_url));
        NetUtils netUtils = new NetUtils();
        Map<String, String> map = new HashMap<String, String>();
        MyApplication applicition = (MyApplication) getActivity().getApplication();
        // Unlike the request for created activities, no "type" parameter is sent.
        map.put("p", String.valueOf(currentPage));
        map.put("num", "15");
        map.put("user_id", applicition.user_id);
        // The parsed bean reaches MyHandler as msg.obj with what == post_ok.
        netUtils.requestNet(getActivity(), 1, 1, post_ok, url, map, new GetAllActivitiesDataOperate(), mHandler);
    }

    /**
     * Returns null for an empty reply, otherwise a bean with status and info, and the parsed rows
     * only when status is 1.
     */
    private static class GetAllActivitiesDataOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object jsonData, boolean isNull) {
            RequestReturnBean returnBean = null;
            if (isNull) {
                return null;
            }
            returnBean = new RequestReturnBean();
            try {
                // Besides the shared fields, each item must carry act_t_u_id, act_t_u_nick and
                // act_t_u_pic. One missing key fails the whole page: the exception is logged and
                // the bean is returned with status 0.
                JSONObject jsonObject = new JSONObject((String) jsonData);
                int status = jsonObject.getInt("status");
                returnBean.setStatus(status);
                returnBean.setInfo(jsonObject.getString("info"));
                // Any other status leaves the list unset, and the handler shows the failure toast.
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
                        // The act_t_u fields are read only here; the other parser does not read
                        // them.
                        newActBean.setAct_t_u_id(jsonObj.getString("act_t_u_id"));
                        newActBean.setAct_t_u_nick(jsonObj.getString("act_t_u_nick"));
                        newActBean.setAct_t_u_pic(jsonObj.getString("act_t_u_pic"));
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
        // Clicks are ignored while a refresh is pending, and on the pull header and the loading
        // footer, which hold no activity.
        if (!isRef && parent.getItemAtPosition(position) != null) {
            // Only the activity id is passed on, not its state.
            NewActBean newActBean = (NewActBean) parent.getItemAtPosition(position);
            Intent intent = new Intent(getActivity(), ActivitiesInfoUI.class);
            // The info screen receives type 3 and the activity id.
            intent.putExtra("type", 3);
            intent.putExtra("act_id", newActBean.getAct_id());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwards scroll events to the list, whose own listener slot this fragment occupies.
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
                // Example: with getCount() of 17, paging begins when position 16, the footer, is
                // the last visible.
                if (lastVisiblePosition == count - 1) {
                    // Incremented even past 5, so after the cap, scrolling to the end changes only
                    // the counter.
                    currentPage++;
                    mListView.setSelection(lastVisiblePosition);
                    //最多加载5页
                    if (currentPage <= 5) {
                        linearLayout.setVisibility(View.VISIBLE);
                        // Set before the request so repeated idle or fling events return early.
                        isSlidingLoad = true;
                        getAllActivities();
                    }
                }
                break;
        }
    }

    @Override
    public void scrollRefresh() {
        // Page 1 is reloaded; isRef makes the reply replace the list, and isSlidingLoad keeps the
        // dialog hidden.
        currentPage = 1;
        isSlidingLoad = true;
        isRef = true;
        getAllActivities();
    }

    /**
     * The weak reference is used only for the liveness check; fields and views are read through
     * the enclosing instance.
     */
    private class MyHandler extends Handler {

        private final WeakReference<MeToActivitiesFragment> ref;

        public MyHandler(MeToActivitiesFragment data) {
            ref = new WeakReference<MeToActivitiesFragment>(data);
        }

        @Override
        public void handleMessage(Message msg) {
            MeToActivitiesFragment act = ref.get();
            // A reply that comes after the fragment has left its activity is dropped.
            if (act != null && act.getActivity() != null) {
                switch (msg.what) {
                    case -1000:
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
                            mListView.refreshFinish();
                            isRef = false;
                        }
                        isSlidingLoad = false;
                        break;
                    case post_ok:
                        // The flag is read before it is cleared below, to decide whether the
                        // dialog or the footer is showing.
                        if (null != util && !isSlidingLoad) {
                            util.dismissDialog();
                        } else {
                            linearLayout.setVisibility(View.GONE);
                        }

                        //判断是否是刷新发起的请求
                        if (isRef) {
                            mListView.refreshFinish();
                            // A refresh swaps in a new list, so its page 1 does not follow the old
                            // rows.
                            listNewAct = new ArrayList<NewActBean>();
                            isRef = false;
                        }

                        returnBean = (RequestReturnBean) msg.obj;
                        if (1 == returnBean.getStatus()) {
                            List<NewActBean> newActBeans = returnBean.getListNewAct();
                            //获取到数据时才加入列表
                            if (newActBeans.size() > 0) {
                                listNewAct.addAll(newActBeans);
                            }

                            //绑定活动数据
                            if (adapter == null) {
                                adapter = new MeToActivitesAdapter(act.getActivity(), listNewAct, mHandler);
                                mListView.setAdapter(adapter);
                            } else {
                                adapter.setData(act.getActivity(), listNewAct, mHandler);
                                adapter.notifyDataSetChanged();
                            }
                            Toast.makeText(act.getActivity(), "获取数据成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(act.getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                        // Cleared last, so scroll paging resumes only after the reply is bound.
                        isSlidingLoad = false;
                        break;
                    case 1:
                        // The cast assumes the sender put a String user id in msg.obj.
                        user_id = (String) msg.obj;
                        Intent intent = new Intent(act.getActivity(), FriendsInfoUI.class);
                        intent.putExtra("user_id", user_id);
                        act.startActivity(intent);
                        break;
                }
            }
        }
    }
}

/*
 * Shows a paged list of activities fetched from the server, with pull-to-refresh and loading on
 * scroll to the bottom. onCreateView builds the list and its footer, then prepareData resets
 * paging and calls getAllActivities, which sends a request through NetUtils.
 * GetAllActivitiesDataOperate turns the JSON reply into a RequestReturnBean, and MyHandler
 * receives it as a post_ok message and appends it to listNewAct. scrollRefresh and
 * onScrollStateChanged send the same request and steer the handler through the isRef and
 * isSlidingLoad flags. MyHandler also opens a user's profile when a code 1 message carries a user
 * id.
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
import com.velvodex.adapter.NewActivitesAdapter;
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

/**
 * 最新聚会
 * 
 */
public class NewActivitiesFragment extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, RefreshListView.OnScrollRefreshListener {

	private static final String TAG = "NewActivitiesFragment";

	/**
	 * Created in onCreate, so it exists before prepareData hands it to the first request.
	 */
	private Handler mHandler;
	private RefreshListView mListView;
	/**
	 * Loading footer row: shown during a scroll load, and hidden again by the reply or the failure
	 * message.
	 */
	private LinearLayout linearLayout;
	
	private List<NewActBean> listNewAct;
	private NewActivitesAdapter adapter;

	private Utils util;
	private RequestReturnBean returnBean;
	/**
	 * Page that getAllActivities sends as parameter p. It starts at 1, prepareData and
	 * scrollRefresh reset it, and each scroll to the bottom increments it.
	 */
	private int currentPage;
	/**
	 * True while a scroll load or a refresh is in flight. It blocks another scroll load and makes
	 * the handler skip the progress dialog.
	 */
	private boolean isSlidingLoad;
	/**
	 * True from scrollRefresh until its reply or failure. The reply then finishes the pull header
	 * and replaces listNewAct instead of appending to it.
	 */
	private boolean isRef=false;
	/**
	 * Message code passed to NetUtils and matched in MyHandler for a parsed reply.
	 */
	private static final int post_ok = 2;
	private String user_id;
	private String act_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// Added here, before the handler calls setAdapter, because older ListView versions accept
		// footers only before an adapter is set.
		View footerView = View.inflate(getActivity(), R.layout.listview_loadview, null);
		linearLayout = (LinearLayout) footerView.findViewById(R.id.ll_listview_loading);
		linearLayout.setVisibility(View.GONE);
		mListView.addFooterView(footerView);
	}

	/**
	 * Resets paging to page 1 with an empty list and no adapter, as a recreated view has a new list
	 * view. With no network, no request is made and adapter stays null.
	 */
	private void prepareData() {
		util = new Utils();
		returnBean = new RequestReturnBean();
		listNewAct = new ArrayList<NewActBean>();
		adapter = null;
		currentPage = 1;
		isSlidingLoad = false;
		if (!util.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
		} else {
			getAllActivities();
		}

	}

	/**
	 * 获取最新聚会
	 */
	private void getAllActivities() {
		// The URL is the host string resource followed by the path resource. Each call asks for
		// page currentPage with 15 items, type 1 and the user id held by MyApplication.
		String url = getResources().getString(R.string.service_host_address).concat(getString(R.string.get_all_act_url));
		NetUtils netUtils = new NetUtils();
		Map<String, String> map = new HashMap<String, String>();
		MyApplication applicition = (MyApplication) getActivity().getApplication();
		map.put("p", String.valueOf(currentPage));
		map.put("num", "15");
		map.put("user_id", applicition.user_id);
		map.put("type", "1");
		netUtils.requestNet(getActivity(), 1, 1, post_ok, url, map,
				new GetAllActivitiesDataOperate(), mHandler);
	}

	/**
	 * 解析最新聚会返回数据的回调
	 * 
	 */
	private static class GetAllActivitiesDataOperate implements DataOperate<RequestReturnBean> {
		/**
		 * Returns null when isNull is true. The bean's list is set only when status is 1. A parse
		 * failure returns the bean with status 0.
		 */
		@Override
		public RequestReturnBean operate(Object obj, boolean isNull) {
			RequestReturnBean bean = null;
			if (!isNull) {
				bean = new RequestReturnBean();
				try {
					JSONObject jsonObject = new JSONObject((String) obj);
					int status = jsonObject.getInt("status");
					bean.setStatus(status);
					bean.setInfo(jsonObject.getString("info"));
					// Only status 1 carries a data array, and every entry must hold all eight
					// keys. A missing key makes the catch below turn the whole reply into status
					// 0.
					if (1 == status) {
						JSONArray jo = jsonObject.getJSONArray("data");
						List<NewActBean> listNewActBean = new ArrayList<NewActBean>();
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
						bean.setListNewAct(listNewActBean);
					}
				} catch (Exception e) {
					LogUtil.e("DataOperate", "解析JSON数据失败");
					bean.setStatus(0);
				}
			}
			return bean;
		}
	}

	/**
	 * Holds the fragment weakly and drops messages once it has been collected or has left its
	 * activity.
	 */
	private class MyHandler extends Handler {

		private final WeakReference<NewActivitiesFragment> ref;

		public MyHandler(NewActivitiesFragment act) {
			ref = new WeakReference<NewActivitiesFragment>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			NewActivitiesFragment act = ref.get();
			if (act == null || act.getActivity() == null) {
				return;
			}
			Intent intent = null;

			switch (msg.what) {
			case -1000:
				// A progress dialog appears only for a load that is neither a scroll load nor a
				// refresh. The footer of a scroll load shows until the reply or the failure hides it.
				if (null != util && !isSlidingLoad) {
					util.showProgressDialog(getActivity(), null);
				}
				break;
			case -1:
				if (null != util && !isSlidingLoad) {
					util.dismissDialog();
				} else {
					linearLayout.setVisibility(View.GONE);
				}
				// A failed scroll or refresh load ends here too, so that paging, refresh and taps
				// work again.
				if(isRef){
					mListView.refreshFinish();
					isRef=false;
				}
				isSlidingLoad = false;
				break;
			case post_ok:
				if (null != util && !isSlidingLoad) {
					util.dismissDialog();
				} else {
					linearLayout.setVisibility(View.GONE);
				}
				if(isRef){
					mListView.refreshFinish();
					// A refresh drops earlier pages by starting a new list. The adapter receives
					// that list through setData below, or through its constructor on the first
					// reply.
					listNewAct = new ArrayList<NewActBean>();
					isRef=false;
				}
				// A reply whose status is not 1 leaves listNewAct and the adapter unchanged, apart
				// from the refresh reset above.
				returnBean = (RequestReturnBean) msg.obj;
				if (1 == returnBean.getStatus()) {
					List<NewActBean> newActBeans = returnBean.getListNewAct();
					if (newActBeans.size() > 0) {
						listNewAct.addAll(newActBeans);
					}
					if (adapter == null) {
						// The adapter is given mHandler, the same handler whose case 1 opens a
						// profile from a String user id in msg.obj.
						adapter = new NewActivitesAdapter(getActivity(), listNewAct, mHandler);
						mListView.setAdapter(adapter);
					} else {
						adapter.setData(getActivity(), listNewAct, mHandler);
						adapter.notifyDataSetChanged();
					}
					Toast.makeText(getActivity(), "获取数据成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// Cleared only after the list is updated, so scroll loading resumes once this page
				// is in place.
				isSlidingLoad = false;
				break;

			case 1:
				user_id = (String) msg.obj;
				intent=new Intent(act.getActivity(), FriendsInfoUI.class);
				intent.putExtra("user_id", user_id);
				act.startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks are ignored while a refresh is pending, because listNewAct is about to be
		// replaced, and on the pull header and the loading footer, which hold no activity.
		if(!isRef && parent.getItemAtPosition(position) != null){
			NewActBean newActBean = (NewActBean) parent.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(), ActivitiesInfoUI.class);
			intent.putExtra("act_id", newActBean.getAct_id());
			intent.putExtra("type", 1);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwarded because initView made this fragment the list's scroll listener, so the list's
		// own onScroll runs only through this call.
		mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (!isSlidingLoad) {
				int lastVisiblePosition = view.getLastVisiblePosition();
				int count = view.getCount();
				// Fires when the last position of getCount, which includes the footer, is visible.
				// With page 1 holding 15 items, reaching the footer moves currentPage to 2.
				// Requests go out only up to page 5, at most 75 items. Past that, currentPage
				// keeps rising with no request until a refresh resets it.
				if (lastVisiblePosition == (count - 1)) {
					currentPage = currentPage + 1;
					mListView.setSelection(lastVisiblePosition);
					if(currentPage<=5){
						linearLayout.setVisibility(View.VISIBLE);
						isSlidingLoad=true;
						getAllActivities();
					}
				}
			}
			break;
		}
	}

	@Override
	public void scrollRefresh() {
		// Sets isSlidingLoad too, so no progress dialog shows and no scroll load starts while the
		// refresh runs.
		currentPage=1;
		isSlidingLoad=true;
		isRef=true;
		getAllActivities();
		
	}

}

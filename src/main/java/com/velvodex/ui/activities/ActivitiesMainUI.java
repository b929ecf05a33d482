/*
 * Shows one of three activity lists in a single container and switches between them by local
 * broadcast. Each tab click sends an int key from 1 to 3, and the nested receiver swaps the
 * fragment and recolors the tab labels. The labels are static, so the static receiver can reach
 * them. The receiver is registered in onCreate and unregistered in onDestroy. The header button
 * opens the launch screen, and the back key asks before sending an app-wide exit broadcast.
 */
package com.velvodex.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvodex.R;

import java.lang.ref.WeakReference;

public class ActivitiesMainUI extends FragmentActivity implements View.OnClickListener{

	/**
	 * Static so the static receiver can recolor them; each initView points them at the newest
	 * instance's views.
	 */
	private static TextView tvNew, tvMe, tvMeTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_main);

		// Registered before initView, so tab clicks, which only send a broadcast, already have a
		// listener. The broadcast stays inside the app: other apps can neither send nor see it.
		receiver = new ActivitiesReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velvodex.ui.activities.ActivitiesMainUI.ActivitiesReceiver");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		initView();
	}

	private void initView() {

		TextView tv_title = (TextView) findViewById(R.id.tv_common_header_title);
		tv_title.setText("活动");

		ImageView iv_back = (ImageView) findViewById(R.id.iv_common_header_back);
		iv_back.setVisibility(View.GONE);

		Button btnActLaunch = (Button) findViewById(R.id.btn_common_header_complete);
		btnActLaunch.setText("发起活动");
		btnActLaunch.setVisibility(View.VISIBLE);

		tvNew = (TextView) findViewById(R.id.tv_activities_main_new);
		tvMe  = (TextView) findViewById(R.id.tv_activities_main_me);
		tvMeTo= (TextView) findViewById(R.id.tv_activities_main_me_to);

		tvNew.setOnClickListener(this);
		tvMe.setOnClickListener(this);
		tvMeTo.setOnClickListener(this);
		btnActLaunch.setOnClickListener(this);

		// Recreated (a rotation), the screen keeps the list the system restored and marks its tab.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_activities_main_layout);
		// For example, a restored MeToActivitiesFragment turns tvMeTo green, and an empty
		// container falls back to tvNew. Only the chosen label is colored here.
		TextView tvShown = shown instanceof MeActivitiesFragment ? tvMe
				: shown instanceof MeToActivitiesFragment ? tvMeTo : tvNew;
		tvShown.setTextColor(getResources().getColor(R.color.green));
		if (shown != null) {
			return;
		}

		//默认加载热点活动
		NewActivitiesFragment newActFragment = new NewActivitiesFragment();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.fl_activities_main_layout, newActFragment);
		// Entries are named by tab key, and each tab switch adds another entry.
		transaction.addToBackStack("1");
		// Unlike commit(), this does not throw if the activity state is already saved, but the
		// change may be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View view) {

		// Tab labels never swap fragments directly; they only send the key the receiver acts on.
		switch (view.getId()){

		//跳转到热点活动
		case R.id.tv_activities_main_new:
			// A tab click sets only "key", so the receiver reads act_member as null and isNewFq as
			// false.
			Intent newActIntent = new Intent("com.velvodex.ui.activities.ActivitiesMainUI.ActivitiesReceiver");
			newActIntent.putExtra("key", 1);
			LocalBroadcastManager.getInstance(this).sendBroadcast(newActIntent);
			break;

			//跳转到我发起的活动
		case R.id.tv_activities_main_me:
			Intent meActIntent = new Intent("com.velvodex.ui.activities.ActivitiesMainUI.ActivitiesReceiver");
			meActIntent.putExtra("key", 2);
			LocalBroadcastManager.getInstance(this).sendBroadcast(meActIntent);
			break;

			//跳转到报名的活动
		case R.id.tv_activities_main_me_to:
			Intent meToActIntent = new Intent("com.velvodex.ui.activities.ActivitiesMainUI.ActivitiesReceiver");
			meToActIntent.putExtra("key", 3);
			LocalBroadcastManager.getInstance(this).sendBroadcast(meToActIntent);
			break;

		case R.id.btn_common_header_complete:
			Intent intent = new Intent(this, ActivitiesLaunchUI.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Holds the most recent dialog; each back press builds a new one.
	 */
	private AlertDialog finishDialog;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A repeat count of 0 reacts only to the first press, so holding the key does not stack
		// dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitiesMainUI.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle("退出");
			builder.setMessage("您确认退出闪聚么？");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Global broadcast, unlike the tab broadcasts, so receivers outside this
					// screen registered for this action can react.
					Intent intent = new Intent("com.velvodex.ui.exitReceiver");
					sendBroadcast(intent);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			this.finishDialog = builder.create();
			// Not cancelable, so only the two buttons close it.
			this.finishDialog.setCancelable(false);
			this.finishDialog.show();
			// Returning true consumes the press without calling super.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private ActivitiesReceiver receiver;
	/**
	 * The weak reference keeps the registered receiver from strongly holding the activity.
	 */
	public static class ActivitiesReceiver extends BroadcastReceiver {

		WeakReference<FragmentActivity> ref;
		ActivitiesReceiver(FragmentActivity act) {
			ref = new WeakReference<FragmentActivity>(act);
		}
		@Override
		public void onReceive(Context context, Intent intent) {

			FragmentActivity act = ref.get();
			FragmentManager manager = act.getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();

			// Read for every broadcast, but only key 2 passes them on; absent extras give null and
			// false.
			String act_member =intent.getStringExtra("act_member");
			boolean isNewFq   =intent.getBooleanExtra("isNewFq", false);

			// A missing key defaults to 0 and does nothing. A key outside 1 to 3 matches no case,
			// so the begun transaction is never committed.
			int key = intent.getIntExtra("key", 0);
			if(key != 0) {
				switch(key){

				//跳转到热点活动
				case 1:
					NewActivitiesFragment newActFragment = new NewActivitiesFragment();
					// replace drops whatever fragment the container holds, so only one list is
					// attached at a time.
					transaction.replace(R.id.fl_activities_main_layout, newActFragment);
					transaction.addToBackStack("1");
					transaction.commitAllowingStateLoss();

					// The chosen tab turns green and the other two turn dh_black; cases 2 and 3
					// follow the same pattern.
					tvNew.setTextColor(act.getResources().getColor(R.color.green));
					tvMe.setTextColor(act.getResources().getColor(R.color.dh_black));
					tvMeTo.setTextColor(act.getResources().getColor(R.color.dh_black));
					break;

					//跳转到我发起的活动
				case 2:
					MeActivitiesFragment meActFragment = new MeActivitiesFragment();
					Bundle bundle = new Bundle();
					// Hands the broadcast extras to MeActivitiesFragment as its arguments.
					bundle.putBoolean("isNewFq", isNewFq);
					bundle.putString("act_member", act_member);
					meActFragment.setArguments(bundle);
					transaction.replace(R.id.fl_activities_main_layout, meActFragment);
					transaction.addToBackStack("2");
					transaction.commitAllowingStateLoss();

					tvNew.setTextColor(act.getResources().getColor(R.color.dh_black));
					tvMe.setTextColor(act.getResources().getColor(R.color.green));
					tvMeTo.setTextColor(act.getResources().getColor(R.color.dh_black));
					break;

					//跳转到报名的活动
				case 3:
					MeToActivitiesFragment meToActFragment = new MeToActivitiesFragment();
					transaction.replace(R.id.fl_activities_main_layout, meToActFragment);
					transaction.addToBackStack("3");
					transaction.commitAllowingStateLoss();

					tvNew.setTextColor(act.getResources().getColor(R.color.dh_black));
					tvMe.setTextColor(act.getResources().getColor(R.color.dh_black));
					tvMeTo.setTextColor(act.getResources().getColor(R.color.green));
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate, so no broadcast reaches this instance after it
		// is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
}

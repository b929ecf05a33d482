/*
 * Hosts the friends screen: one frame that shows the all-friends, group or add-friend fragment,
 * switched by a broadcast instead of direct calls. A tab click sends an intent with the receiver's
 * action and a "key" of 1 to 3. FriendsReceiver, registered in onCreate and unregistered in
 * onDestroy, then replaces the fragment and recolors the three static tab labels. Admin users see
 * a single all-user label, with no tab listeners and no sync button. The header button copies
 * phone contacts into the local friends database on a background thread. Back asks for
 * confirmation before broadcasting an app-wide exit.
 */
package com.velvodex.ui.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.db.operate.FriendsDBOpenHelper;
import com.velvodex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class FriendsMainUI extends FragmentActivity implements View.OnClickListener {
    /**
     * Static so that the static FriendsReceiver can recolor the tabs; they hold the labels found
     * by the latest initView call.
     */
    private static TextView tvAll;
    private static TextView tvGroup;
    private static TextView tvAdd;
    private SharedPreferences sp;
    private FriendsReceiver receiver;
    private AlertDialog finishDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_main);

        receiver = new FriendsReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvodex.ui.velvodex.FriendsMainUI.FriendsReceiver");
        // Registered before initView so that tab broadcasts are received as soon as the tabs can
        // be clicked; onDestroy unregisters it.
        registerReceiver(receiver, filter);

        initView();
    }

    private void initView() {
        sp = getSharedPreferences("config", MODE_PRIVATE);

        // 初始化界面
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        ivBack.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("我的好友");
        Button btnTb = (Button) findViewById(R.id.btn_common_header_complete);
        btnTb.setText("手机号同步");
        btnTb.setVisibility(View.VISIBLE);
        btnTb.setOnClickListener(this);

        tvAll = (TextView) findViewById(R.id.tv_friends_main_all);
        tvGroup = (TextView) findViewById(R.id.tv_friends_main_group);
        tvAdd = (TextView) findViewById(R.id.tv_friends_main_add);
        TextView tvAllUser = (TextView) findViewById(R.id.tv_friends_main_all_user);

        MyApplication application = (MyApplication) getApplication();
        if (application.isAdmin) {
            tvAll.setVisibility(View.GONE);
            tvGroup.setVisibility(View.GONE);
            tvAdd.setVisibility(View.GONE);
            btnTb.setVisibility(View.GONE);
            tvAllUser.setVisibility(View.VISIBLE);
        } else {
            tvAll.setVisibility(View.VISIBLE);
            tvGroup.setVisibility(View.VISIBLE);
            tvAdd.setVisibility(View.VISIBLE);
            btnTb.setVisibility(View.VISIBLE);
            tvAllUser.setVisibility(View.GONE);

            tvAll.setOnClickListener(this);
            tvGroup.setOnClickListener(this);
            tvAdd.setOnClickListener(this);
        }

        // The all-friends tab starts highlighted, matching the fragment added below.
        tvAll.setTextColor(getResources().getColor(R.color.green));

        // The first fragment is added rather than replaced, because the frame is still empty;
        // later switches replace it.
        AllFriendsFragment allFragment = new AllFriendsFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.add(R.id.fl_friends_main_layout, allFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_common_header_complete:
                // Declared final so the background thread can use the same instance to dismiss the
                // dialog it showed.
                final Utils util = new Utils();

                util.showProgressDialog(FriendsMainUI.this, "正在同步中。。。");
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Contacts are read off the main thread. The "tongbu" flag is saved before
                        // the database write, then the contacts are merged into the local friends
                        // table.
                        List<Map<String, String>> listMap = util.getPhoneContacts(FriendsMainUI.this);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("tongbu", true);
                        edit.commit();
                        FriendsDBOpenHelper friendDb = new FriendsDBOpenHelper(FriendsMainUI.this);
                        friendDb.updataOrInsert(listMap);
                        util.dismissDialog();
                    }
                };
                thread.start();
                break;
            case R.id.tv_friends_main_all:
                // Tabs do not swap fragments themselves. FriendsReceiver handles this intent, and
                // key 1 selects the all-friends view.
                Intent intent1 = new Intent("com.velvodex.ui.velvodex.FriendsMainUI.FriendsReceiver");
                intent1.putExtra("key", 1);
                sendBroadcast(intent1);
                break;
            case R.id.tv_friends_main_group:
                Intent intent2 = new Intent("com.velvodex.ui.velvodex.FriendsMainUI.FriendsReceiver");
                intent2.putExtra("key", 2);
                sendBroadcast(intent2);
                break;
            case R.id.tv_friends_main_add:
                Intent intent3 = new Intent("com.velvodex.ui.velvodex.FriendsMainUI.FriendsReceiver");
                intent3.putExtra("key", 3);
                sendBroadcast(intent3);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 means a held Back key opens only one dialog. Returning
        // true consumes the key, so the activity is not finished here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(FriendsMainUI.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("退出");
            builder.setMessage("您确认退出闪聚么？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 发送广播退出整个程序
                    Intent intent = new Intent("com.velvodex.ui.exitReceiver");
                    FriendsMainUI.this.sendBroadcast(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            finishDialog = builder.create();
            // Not cancelable, so the dialog closes only through one of its two buttons.
            finishDialog.setCancelable(false);
            finishDialog.show();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Holds the activity through a WeakReference, so the registered receiver does not keep the
     * activity alive by itself.
     */
    public static class FriendsReceiver extends BroadcastReceiver {
        WeakReference<FragmentActivity> ref;

        FriendsReceiver(FragmentActivity activity) {
            ref = new WeakReference<FragmentActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = ref.get();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // A missing key reads as 0 and is ignored. Any value other than 1 to 3 matches no
            // case, so the transaction is never committed.
            int key = intent.getIntExtra("key", 0);

            if (0 == key) {
                return;
            }
            switch (key) {
                case 1:
                    AllFriendsFragment ALLFragment = new AllFriendsFragment();
                    transaction.replace(R.id.fl_friends_main_layout, ALLFragment);
                    // Each switch is pushed onto the back stack under its key's name, so every tab
                    // press adds an entry.
                    transaction.addToBackStack("1");
                    transaction.commitAllowingStateLoss();

                    tvAll.setTextColor(activity.getResources().getColor(R.color.green));
                    tvGroup.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    tvAdd.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    break;
                case 2:
                    GroupFriendsFragment groupFragment = new GroupFriendsFragment();
                    transaction.replace(R.id.fl_friends_main_layout, groupFragment);
                    transaction.addToBackStack("2");
                    transaction.commitAllowingStateLoss();

                    tvAll.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    tvGroup.setTextColor(activity.getResources().getColor(R.color.green));
                    tvAdd.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    break;
                case 3:
                    AddFriendsFragment addFragment = new AddFriendsFragment();
                    transaction.replace(R.id.fl_friends_main_layout, addFragment);
                    transaction.addToBackStack("3");
                    transaction.commitAllowingStateLoss();

                    tvAll.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    tvGroup.setTextColor(activity.getResources().getColor(R.color.dh_black));
                    tvAdd.setTextColor(activity.getResources().getColor(R.color.green));
                    break;
            }
        }
    }
}

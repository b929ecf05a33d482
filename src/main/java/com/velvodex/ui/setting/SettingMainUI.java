/*
 * Settings hub that opens the profile, password, push setting and feedback screens, logs the user
 * out, and asks before leaving the app on the back key. Logging out clears the user id in
 * MyApplication, turns off isAutoLogin in the config preferences, deletes the stored user record
 * for the current phone number and opens LoginUI. The back key is caught in onKeyDown, and its
 * confirmation dialog sends an exit broadcast instead of finishing this screen directly.
 */
package com.velvodex.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.db.operate.UserDBOpenHelper;
import com.velvodex.ui.BaseUI;
import com.velvodex.ui.LoginUI;
import com.velvodex.ui.ResetPassUI;

public class SettingMainUI extends BaseUI {

    private AlertDialog finishDialog;
    private SharedPreferences sp;  //配置文件

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_setting_main_updata_info:
                intent = new Intent(this,UpdataInfo.class);
                startActivity(intent);
                break;
            case R.id.btn_setting_main_updata_password:
                intent = new Intent(this,ResetPassUI.class);
                intent.putExtra("isUpdata",true);
                startActivity(intent);
                break;
            case R.id.btn_setting_main_push:
                intent = new Intent(this,PushSettingUI.class);
                startActivity(intent);

                break;
            case R.id.btn_setting_main_suggertion_feedback:
                intent = new Intent(this,SuggestionFeedbackUI.class);
                startActivity(intent);
                break;
            case R.id.btn_setting_main_cancellation: //注销账号
                MyApplication application = (MyApplication) getApplication();
                // Clears the session's user id held in MyApplication, which the request screens
                // here read for their user_id parameter.
                application.user_id = null;
                //修改登录标志位
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("isAutoLogin",false);
                // Committed synchronously, so the flag is stored before the login screen opens.
                edit.commit();
                //注销账号后应该删除数据库的认证信息，下次登录需要重新验证
                UserDBOpenHelper userDB = new UserDBOpenHelper(this);
                // Removes the stored user by the phone number still held in MyApplication;
                // phone_num itself is not cleared here.
                userDB.delUser(application.phone_num);
                intent = new Intent(this,LoginUI.class);
                startActivity(intent);
                // Finishing after starting LoginUI drops this screen from the back stack.
                this.finish();

                break;
            default:
                break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.setting_main);

    }

    @Override
    public void findView_AddListener() {
        sp = SettingMainUI.this.getSharedPreferences("config", Context.MODE_PRIVATE);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        // The header back icon is hidden, so leaving goes only through the system back key handled
        // in onKeyDown.
        ivBack.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("设置");
        Button btnInfo = (Button) findViewById(R.id.btn_setting_main_updata_info);
        Button btnPass = (Button) findViewById(R.id.btn_setting_main_updata_password);
        Button btnPush = (Button) findViewById(R.id.btn_setting_main_push);
        Button btnFanKui = (Button) findViewById(R.id.btn_setting_main_suggertion_feedback);
        Button btnCancellation = (Button) findViewById(R.id.btn_setting_main_cancellation);
        btnInfo.setOnClickListener(this);
        btnPass.setOnClickListener(this);
        btnPush.setOnClickListener(this);
        btnCancellation.setOnClickListener(this);
        btnFanKui.setOnClickListener(this);

    }

    @Override
    public void prepareData() {

    }

    /**
     * 监听手机返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, so holding back doesn't stack several dialogs; other
        // keys get the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingMainUI.this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("退出");
            builder.setMessage("您确认退出闪聚么？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming sends a broadcast with action com.velvodex.ui.exitReceiver for
                    // whatever receiver is registered for it; this screen doesn't finish itself
                    // here.
                    Intent intent = new Intent("com.velvodex.ui.exitReceiver");
                    SettingMainUI.this.sendBroadcast(intent);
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
            // Not cancelable, so the back key or a touch outside can't dismiss it; only the two
            // buttons close it.
            finishDialog.setCancelable(false);
            finishDialog.show();
            // Returning true consumes the key, so the default back handling doesn't finish this
            // screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

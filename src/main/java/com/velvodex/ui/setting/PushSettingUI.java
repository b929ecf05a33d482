/*
 * Lets the user switch message sound and vibration on and off, keeping each as a boolean in the
 * config preferences under isVoice and isVibrator. prepareData reads both and sets each button's
 * selected state to match; each click flips the button, commits the new value and then flips the
 * field.
 */
package com.velvodex.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.ui.BaseUI;

/**
 * 推送设置页面
 */

public class PushSettingUI extends BaseUI{


    private SharedPreferences sp;  //配置文件

    /**
     * In-memory copies of the stored flags; they must match the preferences, since each click
     * writes the negation of the current field.
     */
    private boolean isVoice;
    private boolean isVibrator;

    private Button btnVoice;
    private Button btnVibrator;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_common_header_back: //返回
                this.finish();
                break;
            case R.id.btn_setting_voice:
                // The button and the stored flag both take !isVoice before the field itself flips,
                // so all three agree afterwards; for example true becomes false in the button, the
                // preference and the field.
                btnVoice.setSelected(!isVoice);
                //修改标志位
                SharedPreferences.Editor editVoi = sp.edit();
                editVoi.putBoolean("isVoice",!isVoice);
                editVoi.commit();
                isVoice = !isVoice;
                break;
            case R.id.btn_setting_vibrator:
                // Same flip order as the sound button, applied to the vibration flag.
                btnVibrator.setSelected(!isVibrator);
                //修改标志位
                SharedPreferences.Editor editVib = sp.edit();
                editVib.putBoolean("isVibrator",!isVibrator);
                editVib.commit();
                isVibrator = !isVibrator;
                break;

            default:
                break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.setting);

    }

    @Override
    public void findView_AddListener() {
        sp = PushSettingUI.this.getSharedPreferences("config", Context.MODE_PRIVATE);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("消息设置");
        btnVoice = (Button) findViewById(R.id.btn_setting_voice);
        btnVibrator = (Button) findViewById(R.id.btn_setting_vibrator);

        ivBack.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnVibrator.setOnClickListener(this);
    }

    @Override
    public void prepareData() {
        // Missing keys count as true, so both options start on when nothing has been stored yet.
        isVoice = sp.getBoolean("isVoice",true);
        isVibrator = sp.getBoolean("isVibrator",true);

        if (isVoice){
            btnVoice.setSelected(true);
        }else {
            btnVoice.setSelected(false);
        }
        if (isVibrator){
            btnVibrator.setSelected(true);
        }else {
            btnVibrator.setSelected(false);
        }


    }


}

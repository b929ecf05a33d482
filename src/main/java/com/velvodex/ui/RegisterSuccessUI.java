/*
 * Shown after registration with two exits: one button opens AddressListUI and the other opens
 * ControlCenterUI, and either one finishes this screen. No data is prepared.
 */
package com.velvodex.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velvodex.R;

/**
 * 注册成功页面
 * 
 * 
 */
public class RegisterSuccessUI extends BaseUI {

	/**
	 * 按钮事件点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_success_phone: // 手机联系人
			Intent intent1 = new Intent(this, AddressListUI.class);
			startActivity(intent1);
			finish();
			break;
		case R.id.btn_register_success_ok: // 完成闪聚
			Intent intent2 = new Intent(this, ControlCenterUI.class);
			startActivity(intent2);
			finish();
			break;
		}

	}

	/**
	 * 加载布局
	 */
	@Override
	public void loadViewLayout() {
		setContentView(R.layout.register_success);
	}

	/**
	 * 找到对应的控件，注册监听
	 */
	@Override
	public void findView_AddListener() {
		Button btnPhone = (Button) this
				.findViewById(R.id.btn_register_success_phone);
		Button btnRegisterOk = (Button) this
				.findViewById(R.id.btn_register_success_ok);

		ImageView ivBack = (ImageView) this
				.findViewById(R.id.iv_common_header_back);
		// Hiding the header back icon leaves the two buttons as the only way on from this screen.
		ivBack.setVisibility(View.GONE);

		btnPhone.setOnClickListener(this);
		btnRegisterOk.setOnClickListener(this);
	}

	/**
	 * 准备功能需要的数据
	 */
	@Override
	public void prepareData() {

	}

}

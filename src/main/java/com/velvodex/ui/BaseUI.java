package com.velvodex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class BaseUI extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findView_AddListener();
		prepareData();
	}
	/**
	 * 程序运行前的初始化方法
	 */
	protected void init() {
		loadViewLayout();
	}
	/**
	 * loading view layout file and stroke it out
	 */
	public abstract void loadViewLayout();
	/**
	 * find out view and stroke them
	 */
	public abstract void findView_AddListener();
	/**
	 * prepare data
	 */	
	public abstract void prepareData();
}

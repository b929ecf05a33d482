/*
 * Inherits all pull handling from RefreshListView and gives the protected constructor its own
 * header layout and three tip texts.
 */
package com.velvodex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.velvodex.R;

/**
 * 下拉加载更早消息的列表
 * 
 * The pull list of the discussion screen: the same pull header (listview_head_load) as row 0, but
 * pulling down at the top loads older messages rather than refreshing.
 */
public class RefreshLoadListView extends RefreshListView {

	public RefreshLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.listview_head_load, "下拉加载更早的消息", "松开加载", "正在加载...");
	}
}

/*
 * Overrides only onMeasure: it replaces the height spec it is given and passes the width spec
 * through unchanged.
 */
package com.velvodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that sits inside a scroll view: it measures itself as tall as all its rows, so it never
 * scrolls on its own and the scroll view shows every row.
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Because the given height limit is dropped, the grid also ignores an EXACTLY height from its
	 * parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a MeasureSpec can carry, as AT_MOST: the grid takes the height of all rows.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

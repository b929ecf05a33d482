package com.velvodex.ui.activities.utils;

import android.content.Context;

/**
 * 尺寸有关的工具类
 */

public class SizeUtils {

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 * 
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(float dipValue) {
		// Adding 0.5 before the cast rounds to nearest: 3dp at density 1.5 is 4.5, giving 5px.
		return (int) (dipValue * TlConstants.DENSITY + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px 的单位 转成为 dp
	 * 
	 * @param pxValue
	 * @return
	 */
	public static int px2dip(float pxValue) {
		return (int) (pxValue / TlConstants.DENSITY + 0.5f);
	}

	/**
	 * 将DIP或DP值转换为PX值，保证尺寸大小不变
	 * 
	 * @param dip
	 *            将DIP或DP值
	 * @return PX值
	 */
	public static int DipToPixels(Context context, int dip) {
		// Uses the context's density, not TlConstants.DENSITY.
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}

}

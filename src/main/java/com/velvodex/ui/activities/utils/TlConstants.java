/*
 * Collects app-wide constants: screen metrics that start at 0 and are filled at runtime, chat and
 * recording values, key names, and request codes for picking or taking a photo.
 */
package com.velvodex.ui.activities.utils;

/**
 * 单独收集常量的类
 */

public class TlConstants {

	/**
	 * SizeUtils.dip2px multiplies by this value, so before it is set any input gives (int)(x * 0 +
	 * 0.5f) = 0.
	 */
	public static float DENSITY = 0;
	// 屏幕的宽高
	public static int WIDTH = 0;
	public static int HEIGHT = 0;

	public static final String CHAT_ACTION = "com.velvodex.ui.activities.chat_action";
	public static int CHAT_COMMON_WORD_CODE = 110;
	public static final int CHAT_MIX_TIME = 1;
	public static final int CHAT_MAX_TIME = 50;
	public static final int CHAT_TEMP_TIME = 30000;
	/**
	 * The three recording states are 0, 1 and 2, and CHAT_RECODE_STATE holds one of them, starting
	 * at CHAT_RECODE_NO.
	 */
	public static final int CHAT_RECODE_NO = 0;
	public static final int CHAT_RECODE_ING = 1;
	public static final int CHAT_RECODE_ED = 2;
	public static int CHAT_RECODE_STATE = 0;

	public static String TEXT_MESSAGE = "text_message";
	public static String VOICE_LENGTH = "voice_length";
	public static String CONTENT_TYPE = "content_type";


	public static final int PICK_PIC_REQUEST_CODE = 1;
	public static final int TAKE_PHO_REQUEST_CODE = 2;
	public static final String IMG_PATH = "img_path";
	public static final String ISCOMMING = "iscomming";
}

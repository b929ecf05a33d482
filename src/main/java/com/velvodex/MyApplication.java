package com.velvodex;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Holds the signed-in user's profile in process-wide fields; all start null except isAdmin, which
 * starts false.
 */
public class MyApplication extends Application {
	public String nick; // 用户昵称
	public String user_id; // 用户id
	public String user_pic; // 用户头像
	public Bitmap user_top_pic = null;// 用户头像
	public String desc; // 简介
	public String email; // 电子邮件
	public String job; // 职业
	public String birthday; // 生日
	public String school; // 学校信息
	public String phone_num;//联系电话号码
	public boolean isAdmin = false;

}

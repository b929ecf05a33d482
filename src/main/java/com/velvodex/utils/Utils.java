/*
 * Helpers that share nothing except the waiting dialog: static checks for phone numbers, dialog
 * width and list height, plus instance methods for network state, stream reading and contacts.
 * showProgressDialog and dismissDialog work as a pair on mDialog, so each Utils instance shows at
 * most one waiting dialog. getString builds on getByteArray, and getPhoneContacts pairs with
 * checkStr, which cleans the numbers it returns.
 */
package com.velvodex.utils;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvodex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用工具: 手机号检查, 网络状态, 等待框, 流读取, 通讯录.
 */
public class Utils {

	//等待框
	private Dialog mDialog;

	/**
	 * 是否是大陆手机号: 11 digits, 1 then 3-9, e.g. "13800138000".
	 */
	public static boolean isMobileNO(String mobiles) {
		if (mobiles == null) {
			return false;
		}
		// matches needs the whole string to fit, so a number with spaces or a +86 prefix fails.
		// Run such a number through checkStr first.
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 网络是否已连接
	 */
	public boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// With no active network this is null, which counts as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 显示等待框. content is shown under the spinner when given; null keeps the layout's text. A
	 * dialog this Utils still shows is closed first.
	 */
	public void showProgressDialog(Context context, String content) {
		// Closing the earlier dialog first keeps a second call from leaving one on screen with
		// nothing pointing at it.
		dismissDialog();
		mDialog = new Dialog(context, R.style.custom_dialog_style);
		mDialog.setContentView(R.layout.common_waiting_dialog);
		if (content != null) {
			TextView tvContent = (TextView) mDialog
					.findViewById(R.id.tv_common_waiting_dialog_content);
			tvContent.setText(content);
		}
		mDialog.show();
	}

	/**
	 * 关闭等待框. Safe from any thread: Dialog posts the dismissal to its own thread.
	 */
	public void dismissDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Clearing the field makes a later dismissDialog do nothing and lets a later show
			// start fresh.
			mDialog = null;
		}
	}

	/**
	 * 读取流为UTF-8字符串
	 */
	public String getString(InputStream is) throws IOException {
		return new String(getByteArray(is), "UTF-8");
	}

	/**
	 * 读取流为byte[]
	 */
	public byte[] getByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks until read returns -1. The stream is left open for the caller
		// to close.
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * 读取流为图片, null when the data is not a picture.
	 */
	public Bitmap getBigmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * 读取通讯录: one map per number with keys phone_num and phone_name, numbers as stored in the
	 * contacts (see checkStr). The list is empty when the phone has no contacts.
	 */
	public List<Map<String, String>> getPhoneContacts(Context context) {
		List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The indexes follow the projection order: 0 is the display name and 1 is the
				// number. A contact with two numbers gives two rows, and so two maps.
				String phone_name = cursor.getString(0);
				String phone_num = cursor.getString(1);
				// Rows with no number are skipped, while a missing name is kept as null.
				if (phone_num == null) {
					continue;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone_num", phone_num);
				map.put("phone_name", phone_name);
				listMap.add(map);
			}
			cursor.close();
		}
		return listMap;
	}

	/**
	 * 整理通讯录号码: drops spaces, dashes and a leading +86, e.g. "+86 138-0013-8000" gives
	 * "13800138000".
	 */
	public String checkStr(String str) {
		if (str == null) {
			return null;
		}
		String phone = str.replace(" ", "").replace("-", "");
		// Only the +86 prefix is cut; other country codes and brackets stay in the number.
		if (phone.startsWith("+86")) {
			phone = phone.substring(3);
		}
		return phone;
	}

	/**
	 * 设置对话框的宽度(px)
	 */
	public static void setDialogAttributes(Window window, int width) {
		// The changed attributes take effect only when they are handed back through setAttributes.
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		window.setAttributes(params);
	}

	/**
	 * Sets the ListView's height to the sum of its rows and dividers, so a list inside a
	 * ScrollView shows every row.
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Rows wrap their text at the list's width once it is laid out
		int widthSpec = listView.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(
				listView.getWidth(), View.MeasureSpec.EXACTLY) : View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Example: three rows of 40 px with a 2 px divider give 120 + 2 * 2 = 124 px. A single row
		// gives just its own height, with no divider.
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a new row for each measurement.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
		listView.setLayoutParams(params);
	}

}

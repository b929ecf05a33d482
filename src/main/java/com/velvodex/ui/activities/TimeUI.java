/*
 * Screen for picking a date and, unless the isHs extra is false, an hour and an S part. The result
 * goes back to the caller as the time extra with result code 200. prepareData reads the starting
 * time from the intent and fills the option arrays and button labels. Each field button opens a
 * PopWindowMenu with its array, the handler and its tag, and the handler writes the picked string
 * into the matching button and str field. OK joins the str fields, while back returns the original
 * time unchanged.
 */
package com.velvodex.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvodex.R;
import com.velvodex.ui.BaseUI;
import com.velvodex.utils.PopWindowMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 选择时间段
 * 
 */
public class TimeUI extends BaseUI {

	/**
	 * Tags given to each PopWindowMenu along with the handler. handleMessage matches msg.what
	 * against them to pick the field to update.
	 */
	private static final int tagY = 1;
	private static final int tagM = 2;
	private static final int tagD = 3;
	private static final int tagH = 4;
	private static final int tagS = 5;

	/**
	 * Time passed in by the caller. It is parsed for the starting labels and returned as is on
	 * back.
	 */
	private String oldTime;
	/**
	 * When false, the hour row is hidden, the H and S parts are left out of the result, and the
	 * years start at 1900.
	 */
	private boolean isHs;
	private String time;
	/**
	 * The launching intent, reused as the result intent in both exits.
	 */
	Intent intent;

	private Button btnY;
	private Button btnM;
	private Button btnD;
	private Button btnH;
	private Button btnS;
	private LinearLayout llHs;

	private String[] arrY;
	private String[] arrM;
	private String[] arrD;
	private String[] arrH;
	private String[] arrS;

	/**
	 * Current pick for each field. OK builds the result from them, so prepareData must set them
	 * before OK is pressed.
	 */
	private String strY;
	private String strM;
	private String strD;
	private String strH;
	private String strS;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_header_back:
			intent.putExtra("time", oldTime);
			setResult(200, intent);
			finish();
			break;
		case R.id.btn_year:
			new PopWindowMenu(v, this, arrY, handler, tagY);
			break;
		case R.id.btn_month:
			new PopWindowMenu(v, this, arrM, handler, tagM);
			break;
		case R.id.btn_day:
			new PopWindowMenu(v, this, arrD, handler, tagD);
			break;
		case R.id.btn_h:
			new PopWindowMenu(v, this, arrH, handler, tagH);
			break;
		case R.id.btn_s:
			new PopWindowMenu(v, this, arrS, handler, tagS);
			break;
		case R.id.btn_time_ok:
			// Produces year-month-day, plus a space and H:S when isHs is set, at the same
			// positions prepareData reads back.
			time = strY.concat("-").concat(strM).concat("-").concat(strD);
			if (isHs) {
				time = time.concat(" ").concat(strH).concat(":").concat(strS);
			}
			intent.putExtra("time", time);
			setResult(200, intent);
			finish();
			break;
		}
	}

	public void loadViewLayout() {
		setContentView(R.layout.time);
	}

	public void findView_AddListener() {
		ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
		ivBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
		tvTitle.setText("日期选择");
		btnY = (Button) findViewById(R.id.btn_year);
		btnM = (Button) findViewById(R.id.btn_month);
		btnD = (Button) findViewById(R.id.btn_day);
		btnH = (Button) findViewById(R.id.btn_h);
		btnS = (Button) findViewById(R.id.btn_s);
		Button btnOk = (Button) findViewById(R.id.btn_time_ok);
		llHs = (LinearLayout) findViewById(R.id.ll_time_hs);

		btnY.setOnClickListener(this);
		btnM.setOnClickListener(this);
		btnD.setOnClickListener(this);
		btnH.setOnClickListener(this);
		btnS.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	/**
	 * Uses llHs and the buttons found by findView_AddListener, so that method must run first.
	 */
	public void prepareData() {
		intent = getIntent();
		oldTime = intent.getStringExtra("time");
		isHs = intent.getBooleanExtra("isHs", true);
		if (isHs) {
			llHs.setVisibility(View.VISIBLE);
			arrH = getResources().getStringArray(R.array.time_h);
			arrS = getResources().getStringArray(R.array.time_s);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			// Years run for 25 entries, from the current year through the current year plus 24.
			int year = Integer.parseInt(sdf.format(new Date()));
			arrY = new String[25];
			for (int i = year; i < (year + 25); i++) {
				arrY[i - year] = String.valueOf(i);
			}
		} else {
			llHs.setVisibility(View.GONE);
			// Without hours, the list covers 138 years, from 1900 through 2037.
			int year = 1900;
			arrY = new String[138];
			for (int i = year; i < (year + 138); i++) {
				arrY[i - year] = String.valueOf(i);
			}
		}
		arrM = getResources().getStringArray(R.array.time_m);
		arrD = getResources().getStringArray(R.array.time_d);

		// An empty, null or placeholder-prompt time starts every field at its first option.
		if ("".equals(oldTime) || null == oldTime || "点击选择时间".equals(oldTime)) {
			btnY.setText(arrY[0]);
			btnM.setText(arrM[0]);
			btnD.setText(arrD[0]);
			strY = arrY[0];
			strM = arrM[0];
			strD = arrD[0];
			if (isHs) {
				btnH.setText(arrH[0]);
				btnS.setText(arrS[0]);
				strH = arrH[0];
				strS = arrS[0];
			}
		} else {
			// Otherwise the time is read at fixed positions: 0-4 year, 5-7 month, 8-10 day, and
			// with isHs 11-13 and 14-16. A shorter string makes substring throw
			// StringIndexOutOfBoundsException.
			btnY.setText(oldTime.substring(0, 4));
			btnM.setText(oldTime.substring(5, 7));
			btnD.setText(oldTime.substring(8, 10));
			strY = oldTime.substring(0, 4);
			strM = oldTime.substring(5, 7);
			strD = oldTime.substring(8, 10);
			if (isHs) {
				btnH.setText(oldTime.substring(11, 13));
				btnS.setText(oldTime.substring(14, 16));
				strH = oldTime.substring(11, 13);
				strS = oldTime.substring(14, 16);
			}
		}
	}

	/**
	 * Receives picks with msg.what as one of the tags and msg.obj as the chosen string. Other
	 * codes are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = (String) msg.obj;
			switch (msg.what) {
			case tagY:
				btnY.setText(str);
				strY = str;
				break;
			case tagM:
				btnM.setText(str);
				strM = str;
				break;
			case tagD:
				btnD.setText(str);
				strD = str;
				break;
			case tagH:
				btnH.setText(str);
				strH = str;
				break;
			case tagS:
				btnS.setText(str);
				strS = str;
				break;
			default:
				break;
			}
		};
	};

}

/*
 * Reads the emoji list into an ordered map from each code to its drawable id, shared through a
 * lazily created singleton. getFaceMap loads the map on first use; getExpressionString lays an
 * ImageSpan over every occurrence of every code in a text, while the text itself keeps the codes.
 */
package com.velvodex.ui.activities.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.velvodex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情转换工具
 * 
 * The emoji list lives in the asset "emoji", a line per emoji: its code, a comma, and the name of
 * its drawable (e.g. "[微笑],emoji_1"). A text keeps the codes; getExpressionString draws each code
 * as its picture.
 */
public class FaceConversionUtil {

	private static final String TAG = "FaceConversionUtil";

	private static FaceConversionUtil mFaceConversionUtil;

	// 表情代码 -> 图片资源id，按文件中的顺序
	private volatile Map<String, Integer> faceMap = new LinkedHashMap<String, Integer>();

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 读取表情文件
	 */
	public void getFileText(Context context) {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open("emoji"), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The line is split at its last comma, so a code that contains commas still
				// parses; lines with no comma, or with one only at position 0, are skipped.
				int comma = line.lastIndexOf(',');
				if (comma <= 0) {
					continue;
				}
				int resId = context.getResources().getIdentifier(line.substring(comma + 1).trim(),
						"drawable", context.getPackageName());
				// A name with no matching drawable gives 0 and is left out, so the map holds only
				// codes that can be drawn.
				if (resId != 0) {
					map.put(line.substring(0, comma).trim(), resId);
				}
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "读取表情文件失败");
		}
		// Swapped in whole, so a reader on another thread sees the old list or the new one.
		faceMap = map;
	}

	/**
	 * The emoji codes and their pictures, in the file's order (read on first use).
	 */
	public Map<String, Integer> getFaceMap(Context context) {
		// An empty map, for example after a failed read, triggers a new read on each call.
		if (faceMap.isEmpty()) {
			getFileText(context);
		}
		return faceMap;
	}

	/**
	 * 将文本中的表情代码转换成图片
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str);
		int size = SizeUtils.DipToPixels(context, 20);
		for (Map.Entry<String, Integer> face : getFaceMap(context).entrySet()) {
			String code = face.getKey();
			// Each search resumes just past the previous match, so "[a][a]" gets two spans and one
			// occurrence is never spanned twice by the same code.
			for (int start = str.indexOf(code); start >= 0; start = str.indexOf(code, start + code.length())) {
				// A fresh drawable for each occurrence, so that every span has its own bounds.
				Drawable drawable = context.getResources().getDrawable(face.getValue());
				drawable.setBounds(0, 0, size, size);
				spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start,
						start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
}

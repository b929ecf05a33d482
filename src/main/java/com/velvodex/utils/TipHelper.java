/*
 * Two static helpers for new-message alerts. Each asks the Context for a system service and does
 * nothing when that service is missing.
 */
package com.velvodex.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

/**
 * 新消息提示: 声音和震动
 */
public class TipHelper {

	/**
	 * 播放系统默认的通知铃声
	 */
	public static void PlaySound(Context context) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// No ringtone when the phone has no default notification sound.
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/**
	 * 震动 milliseconds 毫秒
	 */
	public static void Vibrate(Context context, long milliseconds) {
		// getSystemService can return null here, and the check keeps the vibrate call from
		// throwing.
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}

}

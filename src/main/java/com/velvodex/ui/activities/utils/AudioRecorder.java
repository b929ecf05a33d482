/*
 * Wraps a MediaRecorder for one named clip: the constructor fixes the root directory, start
 * creates the com.velvodex folder and begins recording, and stop ends the recording and frees the
 * recorder. stop needs a prior start, since it uses the recorder that start creates.
 */
package com.velvodex.ui.activities.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 录音
 * 
 * Records the microphone as AMR into getPath()/com.velvodex/<name>.amr; getPath() is the external
 * storage directory when it is mounted, otherwise the app's files directory.
 */
public class AudioRecorder {

	private MediaRecorder recorder;
	private String path;
	private String name;

	public AudioRecorder(Context context, String name) {
		this.name = name;
		// Checked once at construction, so the target stays the same even if storage is mounted or
		// removed later.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = context.getFilesDir().getPath();
		}
	}

	/**
	 * 开始录音
	 */
	public void start() throws IOException {
		File dir = new File(path, "com.velvodex");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// The output format must be set before the encoder, and prepare must follow both;
		// MediaRecorder throws IllegalStateException for any other order.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(new File(dir, name + ".amr").getAbsolutePath());
		recorder.prepare();
		recorder.start();
	}

	/**
	 * 停止录音
	 */
	public synchronized void stop() throws IOException {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder refuses to stop when nothing was recorded yet; the file is then unusable.
			throw new IOException("录音失败", e);
		} finally {
			recorder.release();
			// Cleared so that getAmplitude returns 0 instead of touching a released recorder.
			recorder = null;
		}
	}

	/**
	 * 当前音量（自上次调用以来的最大振幅）; 0 once stopped, as the recording thread may still ask.
	 */
	public synchronized double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		return recorder.getMaxAmplitude();
	}

	/**
	 * 录音文件所在的根目录
	 */
	public String getPath() {
		return path;
	}
}

/*
 * Lets the user pick one picture and returns its file path. The gallery request is sent from
 * onCreate and again on reelect; onActivityResult decodes the choice at preview size, keeps the
 * last good pick in photoPath and bmp, and finishes only when no pick was ever made. getPicPath
 * turns the returned Uri into a readable file path.
 */
package com.velvodex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvodex.R;
import com.velvodex.utils.ImageUtils;
import com.velvodex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 发送图片前的预览
 * 
 * Opens the gallery at once and shows the picked picture: cancel gives RESULT_CANCELED, reelect
 * opens the gallery again, resume gives RESULT_OK with the picture's file path as "photo_path".
 * Leaving the gallery before any picture was picked cancels.
 */
public class PreviewActivity extends Activity implements View.OnClickListener {

	/**
	 * The request code matched in onActivityResult, so results for any other request are ignored.
	 */
	private static final int PICK_PIC = 1;

	private ImageView ivPreview;
	private String photoPath;
	/**
	 * The bitmap on screen; it is recycled when a newer pick replaces it and in onDestroy.
	 */
	private Bitmap bmp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		ivPreview = (ImageView) findViewById(R.id.preview_iv);
		findViewById(R.id.preview_cancle).setOnClickListener(this);
		findViewById(R.id.preview_reelect).setOnClickListener(this);
		findViewById(R.id.preview_resume).setOnClickListener(this);
		pickPic();
	}

	/**
	 * 打开图库
	 */
	private void pickPic() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PIC) {
			return;
		}
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = getPicPath(data.getData());
			// A null result keeps the previous picture and shows a toast instead.
			Bitmap picked = ImageUtils.fitSizeImg(path);
			if (picked != null) {
				// The old bitmap is recycled only after the new one has decoded, so a failed
				// reelect leaves the old one showing.
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = picked;
				photoPath = path;
				ivPreview.setImageBitmap(bmp);
			} else {
				Toast.makeText(this, "无法读取该图片", Toast.LENGTH_SHORT).show();
			}
		}
		// A picture picked before stays when the reelection is left.
		if (photoPath == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * The file path of a picked picture: a file Uri's own path, else the media store's DATA column;
	 * where the provider gives none, the picture is copied into the cache directory.
	 */
	private String getPicPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// try-with-resources closes the cursor even on an exception; a provider that throws for
		// the DATA column lands in the catch and falls through to copying.
		try (Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			// a provider without a DATA column: copied below
		}
		// Named after the current milliseconds, so repeated picks do not overwrite each other's
		// copy.
		File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			// The whole picture is read into memory before it is written; an IOException,
			// including a stream that cannot be opened, returns null.
			out.write(new Utils().getByteArray(in));
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_cancle:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.preview_reelect:
			pickPic();
			break;
		case R.id.preview_resume:
			Intent intent = new Intent();
			// The path of the last picture that decoded; a reelection that failed does not change
			// it.
			intent.putExtra("photo_path", photoPath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		super.onDestroy();
	}
}

/*
 * Decodes, shrinks and reshapes Android Bitmaps through static helpers that keep no state. comp
 * re-encodes a picture in memory. fitSizeImg reads a file in two decoding passes, asking
 * computeSampleSize (built on computeInitialSampleSize) for the inSampleSize that fits MAX_PIXELS.
 * resizeImage and toRoundCorner return their result and never change the bitmap they are given.
 */
package com.velvodex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

/**
 * 图片处理: 压缩, 缩放, 圆角. Each method gives null for a null picture.
 */
public class ImageUtils {

	//本地图片解码时的最大像素数
	private static final int MAX_PIXELS = 480 * 800;

	//压缩后的最大大小(KB)
	private static final int MAX_KB = 100;

	/**
	 * 质量压缩: re-encodes the picture as JPEG, lowering the quality in steps of 10 until it is at
	 * most 100 KB (or the quality is down to 10), and decodes the result.
	 */
	public static Bitmap comp(Bitmap image) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		// The first pass at quality 100 may already fit, and then the loop never runs.
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// The size is compared in whole KB, so up to 1023 bytes over MAX_KB still passes. For a
		// 350 KB first pass the loop tries 90, 80 and so on, and stops at the first quality that
		// fits or at 10.
		while (baos.size() / 1024 > MAX_KB && quality > 10) {
			// reset empties the stream, so each pass measures only its own JPEG.
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] data = baos.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// When decoding fails, the uncompressed original is returned instead of null.
		return bitmap != null ? bitmap : image;
	}

	/**
	 * The inSampleSize that decodes options' picture with at most maxNumOfPixels pixels and its
	 * shorter side no less than minSideLength (-1 leaves either limit out). Up to 8 it is a power
	 * of 2, above that a multiple of 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		// Example: a 1920 x 1080 picture against 384000 pixels gives an initial size of 3, which
		// rounds up to 4. An initial size of 10 becomes (10 + 7) / 8 * 8 = 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * Works on the bounds in options, so outWidth and outHeight must already be filled, as a
	 * bounds-only decode does. lowerBound is the smallest factor that meets the pixel limit, e.g.
	 * ceil(sqrt(1920 * 1080 / 384000)) = 3. upperBound is the largest factor that keeps both sides
	 * at least minSideLength, or 128 without that limit.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// a pixel limit of 0 or less (screen size not yet known) counts as no limit
		int lowerBound = (maxNumOfPixels <= 0) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels <= 0 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * 按合适的大小读取本地图片: decodes the file at path with a sample size that keeps it within
	 * 480 x 800 pixels. null when the file is missing or not a picture.
	 */
	public static Bitmap fitSizeImg(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inJustDecodeBounds makes this first decode only fill outWidth and outHeight, without
		// allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A missing or undecodable file leaves the bounds non-positive, so the method stops here.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = computeSampleSize(opts, -1, MAX_PIXELS);
		// The flag must be cleared, or the second decode would again return no bitmap.
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 缩放图片 so its longer side is size pixels, keeping the aspect ratio.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= 0 || height <= 0 || size <= 0) {
			return bitmap;
		}
		// Example: 1000 x 500 with size 200 gives a scale of 0.2 and a result of 200 x 100.
		float scale = (float) size / Math.max(width, height);
		// Rounding can reach 0 for a very thin picture (1000 x 2 at size 100 gives 0.2), so each
		// side is kept at 1 px or more, which createScaledBitmap needs.
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * 圆角图片: a copy of bitmap with its corners rounded by pixels.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 keeps an alpha channel, which the transparent corners need.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		// The opaque rounded rectangle is the mask, and pixels is the corner radius on both axes.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// 只保留圆角矩形内的原图
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

}

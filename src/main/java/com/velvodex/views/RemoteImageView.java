/*
 * An ImageView that shows pictures from URLs, local files or resources, keeping downloaded bitmaps
 * in one LruCache shared by every instance. Each URL setter stores the URL in mUrl and asks
 * isCached to show a cached bitmap at once; on a miss it starts one of three AsyncTasks. A task
 * decodes the stream on a background thread and puts the bitmap into the cache. Then, on the UI
 * thread, it shows the bitmap only if the URL still equals mUrl, so a view given a new URL ignores
 * older results. Plain and round-corner loads share the bare-URL entry and shape the bitmap each
 * time it is shown, while resized loads keep a separately keyed, down-sampled copy.
 */
package com.velvodex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.velvodex.R;
import com.velvodex.utils.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteImageView extends ImageView {
	/**
	 * Log tag used by the download tasks; the trailing space is part of the tag string.
	 */
	private final String tag = RemoteImageView.class.getSimpleName() + " ";
	/**客户端缓存图片数据*/
	private static LruCache<String, Bitmap> imageCache;
	/** Suffix of the cache key that keeps the half-size copy from a resized round-corner load. */
	private static final String RESIZED = "#resized";
	/**
	 * Most recent URL requested; cache hits and finished tasks compare against it, so only the
	 * latest request reaches the view.
	 */
	private String mUrl;
	private Context mContext;

	private boolean isBg = false;

	/**
	 * The same lock guards cache reads in getImage and removals in entryRemoved, so a read never
	 * overlaps a removal.
	 */
	private static final Lock cacheLock = new ReentrantLock();
	static {
		// Capacity is counted in the units sizeOf returns, kilobytes at four bytes per pixel. An
		// 800x600 bitmap weighs 800*600*4/1024 = 1875, so about 21 such bitmaps fit in 40000.
		// Integer division makes a 10x10 bitmap weigh 0.
		imageCache = new LruCache<String, Bitmap>(40000) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Calculate in KB
				return value.getHeight() * value.getWidth() * 4 / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				
				// Evicted bitmaps are only dropped from the cache, not recycled, since a view may
				// still display one.
				cacheLock.lock();
				if (evicted) {
					remove(key);
				}
				cacheLock.unlock();
			}
		};
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Returns null on a miss; callers use it only as a presence check and then read the entry
	 * again with imageCache.get.
	 */
	private Bitmap getImage(String key) {
		Bitmap bm = null;
		cacheLock.lock();
		bm = imageCache.get(key);
		cacheLock.unlock();
		return bm;
	}

	public void setDefaultImage(int resId) {
		setImageResource(resId);
	}
	
	/**
	 * Decodes the resource synchronously on the calling thread and rounds it with the same 10 that
	 * the URL loads pass to toRoundCorner.
	 */
	public void setDefaultRoundCornerImage(int resId) {
		setImageBitmap(ImageUtils.toRoundCorner(BitmapFactory.decodeResource(mContext.getResources(), resId), 10));
	}
	
	public void setDefaultRoundCornerImage(String path) {
		setImageBitmap(ImageUtils.toRoundCorner(BitmapFactory.decodeFile(path), 10));
	}
	
	/**
	 * Applies only resizeImage with 150, the same default size that
	 * setResizeRoundCornerImageUrl(String) uses.
	 */
	public void setDefaultResizeRoundCornerImage(int resId) {
		setImageBitmap(ImageUtils.resizeImage(BitmapFactory.decodeResource(mContext.getResources(), resId), 150));
	}
	
	/**
	 * Chains fitSizeImg, comp and resizeImage to 150 on the calling thread; local files never get
	 * a cache entry.
	 */
	public void setLocalResizeRoundCornerImage(String path) {
		setImageBitmap(ImageUtils.resizeImage(ImageUtils.comp(ImageUtils.fitSizeImg(path)), 150));
	}
	
	public void setLocalResizeRoundCornerfitImage(String path) {
		setImageBitmap(ImageUtils.fitSizeImg(path));
	}

	public void setLocalResizeRoundCornerImage(String path,int size) {
		setImageBitmap(ImageUtils.resizeImage(BitmapFactory.decodeFile(path),size));
	}

	/**
	 * Passing size 0 to isCached shows the cached bitmap unscaled; a miss leaves the current image
	 * in place until the task finishes.
	 */
	public void setImageUrl(String url) {
		mUrl = url;

		if (!isCached(url, false, false, 0))
			startDownload(url);// 图片没有被缓存,加载
	}

	public void setImageUrl(String url, int size) {
		mUrl = url;

		if (!isCached(url, false, false, size))
			startDownload(url, size);// 图片没有被缓存,加载
	}

	public void setImageUrlWithError(String url, int size) {
		mUrl = url;

		if (!isCached(url, false, false, size))
			startDownloadWithError(url, size, true);// 图片没有被缓存,加载
	}

	public void setRoundCornerImageUrl(String url) {
		mUrl = url;

		if (!isCached(url, true, false, 0))
			startRoundCornerDownload(url);// 图片没有被缓存,加载
	}
	
	public void setResizeRoundCornerImageUrl(String url) {
		mUrl = url;

		// The cache holds one half-sampled copy per URL whatever the size, so calls with different
		// sizes share that entry and only the final scaling differs.
		if (!isCached(url, true, true, 150))
			startRoundCornerResizeDownload(url, 150);// 图片没有被缓存,加载
	}
	
	public void setResizeRoundCornerImageUrl(String url, int size) {
		mUrl = url;

		if (!isCached(url, true, true, size))
			startRoundCornerResizeDownload(url, size);// 图片没有被缓存,加载
	}
	
	
	/** size is the display size, as the download tasks take it; 0 means no resizing. */
	public boolean isCached(String url, boolean isRoundCorner, boolean isResize, int size) {
		// Plain and round-corner checks read the same bare URL key, so a bitmap stored by either
		// download task serves both. The url.equals(mUrl) test holds for the setters because they
		// assign mUrl first.
		if(!isRoundCorner) {
			if (getImage(url) != null && url.equals(mUrl)) {
				this.setImageBitmap(size == 0 ? imageCache.get(url)
						: ImageUtils.resizeImage(imageCache.get(url), size));
				return true;
			}
		} else {
			if(!isResize) {
				if (getImage(url) != null && url.equals(mUrl)) {
					this.setImageBitmap(ImageUtils.toRoundCorner(imageCache.get(url), 10));
					return true;
				}
			} else {
				if (getImage(url + RESIZED) != null && url.equals(mUrl)) {
					this.setImageBitmap(ImageUtils.resizeImage(imageCache.get(url + RESIZED), size));
					return true;
				}
			}
		}
		return false;
	}

	private void startDownload(String url) {
		try {
			new DownloadTask(mContext).execute(url);
		} catch (RejectedExecutionException e) {
			// executor is full; the download is dropped
		}
	}

	/**
	 * Same as startDownload(String), but the task scales the result to size when size is non-zero.
	 */
	private void startDownload(String url, int size) {
		try {
			new DownloadTask(mContext, size).execute(url);
		} catch (RejectedExecutionException e) {
			System.out.println(" 报异常了");
			e.printStackTrace();
		}
	}

	private void startDownloadWithError(String url, int size, boolean isWithError) {
		try {
			new DownloadTask(mContext, size, isWithError).execute(url);
		} catch (RejectedExecutionException e) {
			System.out.println(" 报异常了");
			e.printStackTrace();
		}
	}
	
	private void startRoundCornerDownload(String url) {
		try {
			new RoundCornerDownloadTask(mContext).execute(url);
		} catch (RejectedExecutionException e) {
			// executor is full; the download is dropped
		}
	}
	
	private void startRoundCornerResizeDownload(String url, int size) {
		try {
			new RoundCornerResizeDownloadTask(mContext, size).execute(url);
		} catch (RejectedExecutionException e) {
			// executor is full; the download is dropped
		}
	}

	/**
	 * Re-enters the public setter, so a bitmap cached in the meantime is shown at once and
	 * otherwise a new task starts.
	 */
	private void reDownload(String url) {
		setImageUrl(url);
	}

	private void reDownload(String url, int size) {
		setImageUrl(url, size);
	}
	
	private void reRoundCornerDownload(String url) {
		setRoundCornerImageUrl(url);
	}
	
	private void reRoundCornerResizeDownload(String url) {
		setResizeRoundCornerImageUrl(url);
	}

	public boolean isBg() {
		return isBg;
	}

	public void setBg(boolean isBg) {
		this.isBg = isBg;
	}

	/**
	 * Each instance runs once with a single URL. The one-argument constructor leaves size at 0,
	 * which shows the bitmap unscaled; the Context argument is not stored.
	 */
	class DownloadTask extends AsyncTask<String, Void, String> {
		private String imageUrl;
		private int size;
		private boolean isWithError = false;

		public DownloadTask(Context mContext) {

		}

		public DownloadTask(Context mContext, int size) {
			this.size = size;
		}

		public DownloadTask(Context mContext, int size, boolean withError) {
			this.size = size;
			this.isWithError = withError;
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in a field and returned, so onPostExecute receives the URL even when decoding
			// failed and nothing was cached.
			imageUrl = params[0];

			InputStream is = null;
			try {
				Log.i(tag, "imageUrl : " + imageUrl);
				URL url = new URL(imageUrl);
				is = url.openStream();

				// decodeStream returns null for data it cannot decode; the null check keeps such
				// results out of the cache, and onPostExecute then treats the load as failed.
				Bitmap bmp = BitmapFactory.decodeStream(is);
				if (bmp != null) {
					imageCache.put(imageUrl, bmp);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return imageUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Re-checking the cache instead of passing the bitmap along
			// means an entry evicted since the put also counts as missing.
			if (getImage(result) != null && result.equals(mUrl)) {

				Bitmap bmp = imageCache.get(result);
				if (size == 0)
					RemoteImageView.this.setImageBitmap(bmp);
				else
					RemoteImageView.this.setImageBitmap(ImageUtils.resizeImage(
							bmp, size));
			} else if (isWithError && result.equals(mUrl)) {
				// The placeholder is shown only when the download for the current URL failed.
				RemoteImageView.this
						.setImageResource(R.drawable.photo_default);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Caches the full bitmap under the bare URL like DownloadTask and rounds it only when
	 * displaying it.
	 */
	class RoundCornerDownloadTask extends AsyncTask<String, Void, String> {
		private String imageUrl;

		public RoundCornerDownloadTask(Context mContext) {

		}

		@Override
		protected String doInBackground(String... params) {
			imageUrl = params[0];

			InputStream is = null;
			try {
				Log.i(tag, "imageUrl : " + imageUrl);
				URL url = new URL(imageUrl);
				is = url.openStream();

				Bitmap bmp = BitmapFactory.decodeStream(is);
				if (bmp != null) {
					imageCache.put(imageUrl, bmp);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return imageUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			if (getImage(result) != null && result.equals(mUrl)) {
				Bitmap bmp = imageCache.get(result);
				RemoteImageView.this.setImageBitmap(ImageUtils.toRoundCorner(bmp, 10));
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Stores under url + RESIZED and scales to size when shown; the one-argument constructor
	 * leaves size at 0.
	 */
	class RoundCornerResizeDownloadTask extends AsyncTask<String, Void, String> {
		private String imageUrl;
		private int size;

		public RoundCornerResizeDownloadTask(Context mContext) {

		}

		public RoundCornerResizeDownloadTask(Context mContext, int size) {
			this.size = size;
		}

		@Override
		protected String doInBackground(String... params) {
			imageUrl = params[0];

			InputStream is = null;
			try {
				Log.i(tag, "imageUrl : " + imageUrl);
				URL url = new URL(imageUrl);
				is = url.openStream();
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.inJustDecodeBounds = false;
	            // Decoding at half width and half height keeps a quarter of the pixels, e.g.
	            // 800x600 becomes 400x300. This smaller, compressed bitmap is cached under its own
	            // key, so later plain loads of the same URL still fetch the full picture.
	            opt.inSampleSize = 2;
	            Bitmap bmp = ImageUtils.comp(BitmapFactory.decodeStream(is, null, opt));
				if (bmp != null) {
					imageCache.put(imageUrl + RESIZED, bmp);
					// System.gc() only asks the runtime for a collection after the decode; it does
					// not force one.
					System.gc();
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return imageUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// Checks the suffixed key that doInBackground wrote; a failed fetch leaves no entry,
			// so the view keeps its current image.
			if (getImage(result + RESIZED) != null && result.equals(mUrl)) {
				Bitmap bmp = imageCache.get(result + RESIZED);

				RemoteImageView.this.setImageBitmap(ImageUtils.resizeImage(bmp, size));
				System.gc();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Any exception thrown while drawing is swallowed, so that frame stays as far as it got
	 * instead of the exception reaching the caller.
	 */
	@Override
	    protected void onDraw(Canvas canvas) {
	        try {
	            super.onDraw(canvas);
	        } catch (Exception e) {
	            // Canvas: trying to use a recycled  bitmap
	        	System.out.println("trying to use a recycled bitmap");
	        }
	    }
}

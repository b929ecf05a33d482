/*
 * Shows one image full screen. The path from the Intent is loaded as a remote URL through
 * RemoteImageView when ISCOMMING is true, which is the default. Otherwise it is decoded from a
 * local file with downsampling, and that bitmap is recycled in onDestroy.
 */
package com.velvodex.ui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.velvodex.R;
import com.velvodex.ui.activities.utils.TlConstants;
import com.velvodex.utils.ImageUtils;
import com.velvodex.views.RemoteImageView;

import java.io.File;

public class LookOverActivity extends Activity{

	private Bitmap bmp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and the no-title feature are set before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		String imgPath = getIntent().getStringExtra(TlConstants.IMG_PATH);
        boolean isComming= getIntent().getBooleanExtra(TlConstants.ISCOMMING, true);
           
        
        setContentView(R.layout.activity_look_over);
        
        RemoteImageView iv = (RemoteImageView)findViewById(R.id.alo_iv);
        if(imgPath!=null){
           if(isComming){
            	 iv.setImageUrl(imgPath);
           }else{
        	   BitmapFactory.Options opts = new BitmapFactory.Options();
	           // The first decode reads only the image bounds, so the sample size is found without
	           // allocating pixels.
	           opts.inJustDecodeBounds = true;
	           File file = new File(imgPath);
	           BitmapFactory.decodeFile(file.getPath(), opts);
	                 
	           // The sample size is computed against a pixel budget of WIDTH times HEIGHT.
	           opts.inSampleSize = ImageUtils.computeSampleSize(opts, -1, TlConstants.WIDTH * TlConstants.HEIGHT);
	           opts.inJustDecodeBounds = false;
	           try {
	            	bmp = BitmapFactory.decodeFile(file.getPath(), opts);
	            	iv.setImageBitmap(bmp);
	           } catch (OutOfMemoryError e) {
	           }
           }
        	
        }
			
	}

	@Override
	protected void onDestroy() {
		// Only the local file branch sets bmp, so remote images skip this step.
		if(bmp!=null){
			bmp.recycle();
			bmp=null;
		}
		super.onDestroy();
	}
	

}

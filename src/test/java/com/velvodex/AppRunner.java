/*
 * Walks the app's Activities in order under Robolectric. It resolves the package's launch intent,
 * sets up each Activity and drains the main looper, then prints the class name and saves a PNG of
 * the window. drive then gives that screen the input it needs to move on. The next Activity that
 * the shadow records as started becomes the next iteration's target. The walk ends when nothing is
 * started or when ten screens have been shown.
 */
package com.velvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velvodex.ui.GuideUI;
import com.velvodex.ui.WelcomeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the app's host here. Launches the manifest's launcher Activity as on a
 * fresh install, follows each Activity it starts, prints its name and writes target/NN-Name.png.
 * Run: mvn -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velvodex");
		Activity activity;
		int count = 0;
		// The launch intent must name a component, since the loop works on the class. The count
		// cap of ten ends a cycle of Activities that keep starting each other.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		while (cls != null && count < 10) {
			// setup() runs create through resume, and the original intent is passed so extras from
			// the previous screen reach this one.
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Activity: " + cls.getSimpleName());
			// count is incremented before formatting, so files are numbered from 01, e.g. the
			// first screen is saved as target/01-Name.png.
			screenshot(activity, String.format("target/%02d-%s.png", ++count, cls.getSimpleName()));
			drive(activity);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// Cleared first, so the loop ends when no Activity was started or the started intent
			// has no component.
			cls = null;
			if (started != null && started.getComponent() != null) {
				intent = started;
				cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			}
		}
	}

	/** Does what a person would on each screen to go on: the guide's last button, the welcome pause. */
	private void drive(Activity activity) {
		if (activity instanceof GuideUI) {
			ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_guide);
			// Jumps to the last page and idles so that page is laid out. The button is only looked
			// up on the pager's last child.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			View button = pager.getChildAt(pager.getChildCount() - 1)
					.findViewById(R.id.btn_guide_viewpager_item);
			button.performClick();
		} else if (activity instanceof WelcomeUI) {
			// Advances the main looper's clock by three seconds, so tasks the welcome screen
			// scheduled within that time run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void screenshot(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A window that was never laid out has zero width, and createBitmap rejects a zero size,
		// so no file is written for it.
		if (decor.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

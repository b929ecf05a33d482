/*
 * Robolectric tests of the first-start guide: WelcomeUI is built on a fresh install, must start
 * GuideUI, and leaving the guide's last page, by its button or by a leftward swipe, must store
 * true under "guide" in the "config" preferences and start WelcomeUI again, which then goes on to
 * LoginUI. A swipe on an earlier page must neither store the flag nor start anything. Each test
 * builds its own activities from scratch; guideOnLastPage and guideFlag hold the shared steps.
 */
package com.velvodex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.velvodex.ui.GuideUI;
import com.velvodex.ui.LoginUI;
import com.velvodex.ui.WelcomeUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The first start's guide, and WelcomeUI's routing. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndWelcomeTest {

	/**
	 * Reads the stored flag with false as the default, so it reads false until the guide writes
	 * it.
	 */
	private boolean guideFlag() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("guide", false);
	}

	/**
	 * Moves the pager to item 2, taken as the last page, and drains the main looper so the page
	 * change has settled before any touch or click reaches it.
	 */
	private GuideUI guideOnLastPage() {
		WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		GuideUI guide = TestSupport.next(welcome, GuideUI.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		return guide;
	}

	@Test
	public void lastPageButtonStoresFlagAndOpensWelcome() {
		GuideUI guide = guideOnLastPage();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		// The pager's last child is taken to be the page now shown, the one that carries the
		// finishing button.
		View lastPage = pager.getChildAt(pager.getChildCount() - 1);
		assertFalse(guideFlag());
		lastPage.findViewById(R.id.btn_guide_viewpager_item).performClick();
		assertTrue(guideFlag());
		WelcomeUI welcome = TestSupport.next(guide, WelcomeUI.class);
		// Lets three seconds of main-looper time pass so WelcomeUI's delayed step runs; only after
		// it may LoginUI be the next started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestSupport.next(welcome, LoginUI.class);
	}

	@Test
	public void swipePastLastPageStoresFlagAndOpensWelcome() {
		GuideUI guide = guideOnLastPage();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		long now = SystemClock.uptimeMillis();
		// Down at x=200 and a move to x=50 ten milliseconds later is a 150-pixel drag to the left,
		// the gesture that pages forward; with no page after item 2 it must end the guide instead.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
		assertTrue(guideFlag());
		TestSupport.next(guide, WelcomeUI.class);
	}

	@Test
	public void swipeOnEarlierPageStaysInGuide() {
		WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class).setup().get();
		GuideUI guide = TestSupport.next(welcome, GuideUI.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
		// Same drag on the first page only turns the page: the flag stays false and GuideUI starts
		// nothing.
		assertFalse(guideFlag());
		assertTrue(shadowOf(guide).peekNextStartedActivity() == null);
	}
}

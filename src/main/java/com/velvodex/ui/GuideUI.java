/*
 * Shows a three-page swipeable introduction with a row of dots marking the current page. It leaves
 * for WelcomeUI either when the button on the last page is pressed or when the user drags left
 * while already on the last page. Both exits write the boolean "guide" to the "config" preferences
 * before starting WelcomeUI. onPageSelected keeps currentIndex in step with the pager, and onTouch
 * relies on it to know when the last page is showing.
 */
package com.velvodex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvodex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动引导
 * 
 * 
 */
public class GuideUI extends BaseUI implements ViewPager.OnPageChangeListener,
		View.OnTouchListener {

	private int[] guidePics;
	private List<View> views;
	private int currentIndex;
	/**
	 * isLoading stops the drag-left exit from firing again on later move events before the
	 * activity finishes.
	 */
	private boolean isLoading;
	private int lastX = 0;

	private ViewPager viewPager;
	private LinearLayout llPoint;

	@Override
	public void onClick(View v) {

		// commit writes the flag synchronously before the next screen starts.
		if (v.getId() == R.id.btn_guide_viewpager_item) { // 点击进入应用
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("guide", true);
			edit.commit();

			startActivity(new Intent(this, WelcomeUI.class));
			finish();
		} else {
			// Any other clicked view must carry its page index as an Integer tag; setCurView
			// ignores indexes outside the page range.
			int position = (Integer) v.getTag();
			setCurView(position);
		}

	}

	@Override
	public void loadViewLayout() {
		setContentView(R.layout.guide);
	}

	@Override
	public void findView_AddListener() {
		isLoading = false;
		guidePics = new int[] { R.drawable.guide_1, R.drawable.guide_2,
				R.drawable.guide_3 };
		LayoutInflater mInflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.vp_guide);
		llPoint = (LinearLayout) findViewById(R.id.ll_guide_point);
		views = new ArrayList<View>();

		// viewpager加入3个页面切换
		for (int i = 0; i < guidePics.length; i++) {
			View view = mInflater.inflate(R.layout.guide_viewpager_item, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.iv_guide_viewpager_item);
			imageView.setImageResource(guidePics[i]);
			views.add(view);

			// Only the last page shows the enter button and listens for its click.
			if (i == guidePics.length - 1) {
				View v = view.findViewById(R.id.btn_guide_viewpager_item);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			}
			
			// 添加小圆点
			View point = new View(this);
			// Each dot is 10 by 10 pixels with a 10-pixel left gap, one dot per page.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					10, 10);
			params.setMargins(10, 0, 0, 0);
			point.setLayoutParams(params);
			point.setBackgroundResource(R.drawable.viewpager_point_background);
			llPoint.addView(point);
		}

		currentIndex = 0;
		// The current page's dot is the disabled one; onPageSelected keeps exactly one dot
		// disabled.
		llPoint.getChildAt(currentIndex).setEnabled(false);

		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);

		// The pages are prebuilt in views, so the adapter only attaches and detaches the same view
		// objects.
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = views.get(position);
				container.addView(v);
				return v;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
	}

	/**
	 * 切换到某个页面
	 * 
	 * @param position
	 */
	private void setCurView(int position) {
		if (position < 0 || position >= guidePics.length) {
			return;
		}
		viewPager.setCurrentItem(position);
	}

	@Override
	public void prepareData() {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * 利用状态标志切换
	 */
	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < llPoint.getChildCount(); i++) {
			llPoint.getChildAt(i).setEnabled(i != position);
		}
		currentIndex = position;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive difference means the finger moved left, the direction that would go past
			// the last page.
			if (lastX - event.getX() > 0
					&& currentIndex == views.size() - 1 && !isLoading) {
				isLoading = true;
				SharedPreferences sp = getSharedPreferences("config",
						MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("guide", true);
				edit.commit();

				startActivity(new Intent(GuideUI.this, WelcomeUI.class));
				finish();
			}
			break;
		default:
			break;
		}

		// Returning false lets the ViewPager still handle the swipe itself.
		return false;
	}

}

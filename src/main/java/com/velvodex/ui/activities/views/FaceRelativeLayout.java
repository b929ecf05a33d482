/*
 * Lays out the chat input bar and its panel. onFinishInflate looks up the child views, wires the
 * listeners and splits the emoji codes into pages of 21, one GridView per page inside a ViewPager.
 * A click on btn_face toggles the panel and hides the keyboard when opening it; a click in the
 * text field hides the panel; picking an emoji inserts its code, drawn as a picture, at the
 * cursor. hideFaceView is public so the host screen can close the panel itself.
 */
package com.velvodex.ui.activities.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvodex.R;
import com.velvodex.ui.activities.utils.FaceConversionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论界面的输入栏与表情面板（custom_facerelativelayout 的根）
 * 
 * btn_face opens and closes the panel ll_facechoose, which first shows the app panel
 * (ll_app_panel: face, picture, camera); the screen's tv_face turns it to the emoji pages
 * (rl_faceview, ViewPager vp_contains). A picked emoji goes into et_sendmessage as its code, drawn
 * as its picture. cb_input_type switches between typing and the hold-to-talk button.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	// 每页表情数：3行7列
	private static final int PAGE_SIZE = 21;

	/**
	 * The context given at inflation, used for resources, the emoji map and the input method
	 * service.
	 */
	private Context context;
	private EditText etSendmessage;
	private View btnSend;
	private View btnVoiceSend;
	// 表情与功能面板的容器
	private View faceChoose;
	private View appPanel;
	private View faceView;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each of these ids must exist among the inflated children; a missing one gives null and a
		// NullPointerException on first use.
		etSendmessage = (EditText) findViewById(R.id.et_sendmessage);
		btnSend = findViewById(R.id.btn_send);
		btnVoiceSend = findViewById(R.id.btn_voice_send);
		faceChoose = findViewById(R.id.ll_facechoose);
		appPanel = findViewById(R.id.ll_app_panel);
		faceView = findViewById(R.id.rl_faceview);

		findViewById(R.id.btn_face).setOnClickListener(this);
		etSendmessage.setOnClickListener(this);
		((CheckBox) findViewById(R.id.cb_input_type)).setOnCheckedChangeListener(this);
		initFacePages();
	}

	/**
	 * 表情分页：每页一个 GridView
	 */
	private void initFacePages() {
		List<String> codes = new ArrayList<String>(FaceConversionUtil.getInstace()
				.getFaceMap(context).keySet());
		final List<View> pages = new ArrayList<View>();
		// Pages start every 21 codes: 45 codes give pages 0-20, 21-41 and 42-44, the last holding
		// 3.
		for (int start = 0; start < codes.size(); start += PAGE_SIZE) {
			GridView gridView = new GridView(context);
			// 21 / 3 = 7 columns, so each full page has 3 rows.
			gridView.setNumColumns(PAGE_SIZE / 3);
			// subList returns views into codes; codes is not changed afterwards, so the pages stay
			// valid.
			gridView.setAdapter(new FaceAdapter(codes.subList(start,
					Math.min(start + PAGE_SIZE, codes.size()))));
			gridView.setOnItemClickListener(this);
			pages.add(gridView);
		}
		ViewPager vpFace = (ViewPager) findViewById(R.id.vp_contains);
		vpFace.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Every page is built up front, and the adapter only attaches and detaches them.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * 隐藏表情面板
	 * 
	 * @return whether the panel was shown (and so has just been hidden)
	 */
	public boolean hideFaceView() {
		if (faceChoose.getVisibility() == View.VISIBLE) {
			faceChoose.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_face:
			// hideFaceView doubles as the toggle: when it returns false the panel was closed, so
			// it now opens on the app panel with the emoji pages hidden.
			if (!hideFaceView()) {
				hideSoftInput();
				faceChoose.setVisibility(View.VISIBLE);
				appPanel.setVisibility(View.VISIBLE);
				faceView.setVisibility(View.GONE);
			}
			break;
		case R.id.et_sendmessage:
			// Typing brings the keyboard up, which takes the panel's place.
			hideFaceView();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String code = (String) parent.getItemAtPosition(position);
		// Negative when the field has no selection, in which case the emoji is appended at the
		// end.
		int start = etSendmessage.getSelectionStart();
		if (start < 0) {
			start = etSendmessage.length();
		}
		// The inserted span keeps the code's text, so getText() still holds the code for sending.
		etSendmessage.getText().insert(start,
				FaceConversionUtil.getInstace().getExpressionString(context, code));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked: talk (hold btn_voice_send); unchecked: type and send.
		etSendmessage.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		btnSend.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		btnVoiceSend.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// Both are hidden when switching to talk, so neither the panel nor the keyboard covers the
		// hold button.
		if (isChecked) {
			hideFaceView();
			hideSoftInput();
		}
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
		imm.hideSoftInputFromWindow(etSendmessage.getWindowToken(), 0);
	}

	/**
	 * 一页表情的适配器
	 */
	private class FaceAdapter extends ArrayAdapter<String> {

		FaceAdapter(List<String> codes) {
			super(context, R.layout.item_face, codes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflated against the parent but not attached, so the item's layout params apply
				// inside the grid.
				view = LayoutInflater.from(context).inflate(R.layout.item_face, parent, false);
			}
			ImageView ivFace = (ImageView) view.findViewById(R.id.item_iv_face);
			// Looks up the drawable id again in the current map, by the code held in this cell.
			ivFace.setImageResource(FaceConversionUtil.getInstace().getFaceMap(context)
					.get(getItem(position)));
			return view;
		}
	}
}

/*
 * Inflates the parent_window layout, fills its ListView from items through an ArrayAdapter, and
 * opens it in a PopupWindow under anchor, all inside the constructor. The only state is the window
 * itself, which the click listener closes after sending the message to the handler.
 */
package com.velvodex.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvodex.R;

/**
 * 下拉选择菜单: shows items in a list under anchor as soon as it is built. A pick sends handler a
 * message with what=tag and obj=the picked string, then closes the menu; a touch outside closes
 * it without a message.
 */
public class PopWindowMenu {

	/**
	 * Read by the click listener. It is assigned before the window is shown, so it is set by the
	 * time any pick arrives.
	 */
	private PopupWindow popupWindow;

	public PopWindowMenu(View anchor, Context context, final String[] items,
			final Handler handler, final int tag) {
		View view = LayoutInflater.from(context).inflate(R.layout.parent_window, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_window);
		listView.setAdapter(new ArrayAdapter<String>(context,
				R.layout.parent_window_item, R.id.tv_window, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Message msg = handler.obtainMessage(tag, items[position]);
				handler.sendMessage(msg);
				popupWindow.dismiss();
			}
		});

		// as wide as the button it drops from, once that is laid out
		int width = anchor.getWidth() > 0 ? anchor.getWidth()
				: ViewGroup.LayoutParams.WRAP_CONTENT;
		// The last argument makes the window focusable, so it takes touches and the back key while
		// it is open.
		popupWindow = new PopupWindow(view, width,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.showAsDropDown(anchor);
	}

}

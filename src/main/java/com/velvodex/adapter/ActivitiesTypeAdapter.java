/*
 * Draws one icon per activity type, with a tick over the chosen one, reading everything from the
 * list of string arrays it holds. The list is held by reference, so changes the caller makes to
 * its entries appear on the next redraw; setData swaps the list and context but does not notify
 * the view itself.
 */
package com.velvodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvodex.R;

import java.util.List;

/**
 * 活动类型图标
 * 
 * Adapter over String arrays [index, icon drawable id, "1" when chosen else "0"]; the chosen icon
 * shows the tick.
 */
public class ActivitiesTypeAdapter extends BaseAdapter {

	private Context context;
	private List<String[]> listData;

	public ActivitiesTypeAdapter(Context context, List<String[]> listData) {
		this.context = context;
		this.listData = listData;
	}

	public void setData(Context context, List<String[]> listData) {
		this.context = context;
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.activities_type_item, null);
		}
		ImageView ivType = (ImageView) view.findViewById(R.id.iv_act_item_type);
		ImageView ivOk = (ImageView) view.findViewById(R.id.iv_act_item_ok);

		String[] arrData = listData.get(position);
		// The second element must be a decimal resource id; anything else throws
		// NumberFormatException.
		ivType.setImageResource(Integer.parseInt(arrData[1]));
		// Set on every call, so a recycled row never keeps the tick of the entry it showed before.
		ivOk.setVisibility("1".equals(arrData[2]) ? View.VISIBLE : View.GONE);
		return view;
	}
}

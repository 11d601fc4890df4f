/*
 * Binds a list of string maps to workout history rows showing date, time, distance and calories.
 * The date cell's background cycles through five drawables by row position.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *运动历史的listView适配器

 *
 */
public class HistoryListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflator;
	private ArrayList<HashMap<String, String>> mItemList;

	public HistoryListAdapter(Context mContext,
			ArrayList<HashMap<String, String>> _items) {
		this.mContext = mContext;
		// The list is held by reference. clear() empties the caller's list without notifying the
		// view.
		this.mItemList = _items;
		mInflator = LayoutInflater.from(mContext);
	}

	public void clear() {
		mItemList.clear();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		HashMap<String, String> map = mItemList.get(position);

		if (convertView == null) {
			// The holder is built once per inflated row and stored as its tag, so recycled rows
			// reuse the four looked-up text views.
			convertView = mInflator.inflate(R.layout.history_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.text_time = (TextView) convertView
					.findViewById(R.id.text_time);
			viewHolder.run_time = (TextView) convertView
					.findViewById(R.id.run_time);
			viewHolder.run_distance = (TextView) convertView
					.findViewById(R.id.run_distance);
			viewHolder.consume_cal = (TextView) convertView
					.findViewById(R.id.consume_cal);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// For any non-negative position, position % 5 is 0 to 4, so one branch always runs and
		// overwrites the background of a recycled row. Rows 0 and 5 share a background, as do rows
		// 1 and 6.
		if (position % 5 == 0) {
			//朱红
			viewHolder.text_time
					.setBackgroundResource(R.drawable.juhong);
		}else if (position % 5 == 1) {
			//绿色
			viewHolder.text_time
					.setBackgroundResource(R.drawable.lvse);
		}else if (position % 5 == 2) {
			//淡蓝
			viewHolder.text_time
					.setBackgroundResource(R.drawable.lanse);
		}else if (position % 5 == 3) {
			//玫红
			viewHolder.text_time
					.setBackgroundResource(R.drawable.meihong);
		}else if (position % 5 == 4) {
			//紫色
			viewHolder.text_time
					.setBackgroundResource(R.drawable.zise);
		}
		// Values are shown as stored under keys "date", "time", "distance" and "calorie". No units
		// or formatting are added here.
		viewHolder.text_time.setText(map.get("date"));
		viewHolder.run_time.setText(map.get("time"));
		viewHolder.run_distance.setText(map.get("distance"));
		viewHolder.consume_cal.setText(map.get("calorie"));
		return convertView;
	}

	static class ViewHolder {
		TextView text_time;
		TextView run_time;
		TextView run_distance;
		TextView consume_cal;
	}
}

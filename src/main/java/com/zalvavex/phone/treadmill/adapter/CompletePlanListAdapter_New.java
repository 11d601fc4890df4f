/*
 * Binds a list of string maps to rows that each show a plan name and a total time. Each value gets
 * a localized label in front, and the time also gets a minute label after it. The list is held by
 * reference, so this adapter and the caller always see the same items.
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
 * 完成方案(新)的listView的适配器 
 *
 */
public class CompletePlanListAdapter_New extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflator;
	private ArrayList<HashMap<String, String>> mItemList;

	public CompletePlanListAdapter_New(Context mContext,
			ArrayList<HashMap<String, String>> _items) {
		this.mContext = mContext;
		// The list is kept by reference, not copied. clear() empties the caller's list too and
		// does not redraw, so callers call notifyDataSetChanged afterwards.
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
		HashMap<String, String> item = mItemList.get(position);
		// A row is inflated only when no recycled view is offered. The holder stored as its tag
		// saves the findViewById lookups on reuse.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.complete_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.text_plan_name = (TextView) convertView.findViewById(R.id.text_plan_name);
			viewHolder.text_total_time = (TextView) convertView.findViewById(R.id.text_total_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The text reads keys "name" and "allTime". A missing key gives null, which concatenation
		// shows as the text null.
		viewHolder.text_plan_name.setText(mContext.getResources().getString(R.string.programitem) + item.get("name"));
		viewHolder.text_total_time.setText(mContext.getResources().getString(R.string.totalitem) + item.get("allTime") + mContext.getResources().getString(R.string.minute));
		return convertView;
	}

	static class ViewHolder {
		TextView text_plan_name;
		TextView text_total_time;
	}
}

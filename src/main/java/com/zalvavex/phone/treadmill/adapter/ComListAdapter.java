/*
 * Lists string choices for a picker and appends the same unit text to every row. The row at the
 * index given at construction is marked selected so that the item layout can highlight it. The
 * index never changes afterwards.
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

/**
 * 选择列表适配器: one row per item with the unit after it; the row at the current index is
 * highlighted.
 */
public class ComListAdapter extends BaseAdapter {
	private ArrayList<String> mItemList;
	/**
	 * An index outside the list highlights no row, so -1 shows a list with nothing selected.
	 */
	private int mIndex;
	private String mUnit;
	private LayoutInflater mInflater;

	public ComListAdapter(Context context, ArrayList<String> itemList, int index, String unit) {
		mItemList = itemList;
		mIndex = index;
		mUnit = unit;
		mInflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the root layout parameters of the item layout are not
			// applied.
			convertView = mInflater.inflate(R.layout.com_list_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.com_list_text);
		// There is no space between value and unit: item "30" with unit "min" shows "30min".
		text.setText(mItemList.get(position) + mUnit);
		text.setSelected(position == mIndex);
		return convertView;
	}
}

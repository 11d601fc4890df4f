/*
 * Shows weight records in a list, one row per WeightInfo with its date and time strings. Each
 * stored weight is turned into the unit saved under "key_unit", kg by default, through
 * DataUtil.getShowWeight. The unit's text follows the number.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;

import java.util.ArrayList;

/**
 * The weight records, one row each (date, time, weight in the chosen unit). It keeps the caller's
 * list, which the caller changes in place before notifyDataSetChanged.
 */
public class WeightListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Rows are read by position from this list on every redraw, so the count and the rows always
	 * match its current contents.
	 */
	private ArrayList<WeightInfo> mList;

	public WeightListAdapter(Context context, ArrayList<WeightInfo> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.weight_list_item, parent, false);
		}
		WeightInfo info = mList.get(position);
		// Read on every row, so a change of unit shows on the next redraw without a new adapter.
		String unit = PreferenceUtil.getString(mContext, "key_unit", "kg");
		((TextView) convertView.findViewById(R.id.weight_date)).setText(info.getDate());
		((TextView) convertView.findViewById(R.id.weight_time)).setText(info.getTime());
		((TextView) convertView.findViewById(R.id.weight_value)).setText(DataUtil.getShowWeight(info.getWeight(), unit) + unit);
		return convertView;
	}
}

/*
 * Shows the steps of a plan being built, one row per step with time, speed and slope, and lets the
 * user delete a step from its row. Deleting removes the step straight from the list passed in,
 * then asks the list view to redraw.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.PlanStep;

import java.util.ArrayList;

/**
 * A listView in the make custom plan.
 * 
 *
 */
public class CustomAddPlanListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PlanStep> mItemList;
	private LayoutInflater mInflator;

	public CustomAddPlanListAdapter(Context mContext,
			ArrayList<PlanStep> _item) {
		this.mContext = mContext;
		// The list is shared by reference, so deletions made by the row buttons are visible to
		// whoever owns it.
		this.mItemList = _item;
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

		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.custom_add_plan_listitem, null);
			viewHolder = new ViewHolder();
			viewHolder.custom_time = (TextView) convertView.findViewById(R.id.custom_time);
			viewHolder.custom_speed = (TextView) convertView.findViewById(R.id.custom_speed);
			viewHolder.custom_gradient = (TextView) convertView.findViewById(R.id.custom_gradient);
			viewHolder.button_delect = (ImageView) convertView.findViewById(R.id.button_delect);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PlanStep step = mItemList.get(position);
		viewHolder.custom_time.setText(String.valueOf(step.getTime()));
		// Speed is stored in tenths, so a stored 65 shows as 6.5.
		viewHolder.custom_speed.setText(String.valueOf(step.getSpeed()/10f));
		viewHolder.custom_gradient.setText(String.valueOf(step.getSlope()));
	
		// A new listener is set on every bind because a recycled row can now sit at another
		// position. The captured position must match the row currently shown.
		viewHolder.button_delect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mItemList.remove(position);
				// Redrawing rebinds every visible row, so each remaining delete button gets a
				// listener with its shifted position.
				CustomAddPlanListAdapter.this.notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView custom_time;
		TextView custom_speed;
		TextView custom_gradient;
		ImageView button_delect;
	}
}

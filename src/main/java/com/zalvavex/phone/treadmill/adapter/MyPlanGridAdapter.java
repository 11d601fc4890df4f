/*
 * Shows sports plans in a grid, each cell with a picture loaded from the plan's URL, its effect,
 * distance, user count and name. Labels come from string resources and are joined with the plan's
 * values. The picture load is handed to PhotoUtil together with a fallback drawable.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.SportsPlan;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

import java.util.ArrayList;

/**
 * 我的方案列表适配器
 * 
 * 
 */
public class MyPlanGridAdapter extends BaseAdapter {
	private LayoutInflater mInflator;
	private ArrayList<SportsPlan> mItemList;
	private Context context;

	public MyPlanGridAdapter(Context context, ArrayList<SportsPlan> list) {
		this.context=context;
		// The list is held by reference. clear() empties the caller's list and does not redraw.
		this.mItemList = list;
		mInflator = LayoutInflater.from(context);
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
		SportsPlan plan = mItemList.get(position);
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.my_plan_grid_item,null);
			viewHolder = new ViewHolder();
			viewHolder.plan_item_img = (ImageView) convertView.findViewById(R.id.plan_item_img);
			viewHolder.plan_effect = (TextView) convertView.findViewById(R.id.plan_effect);
			viewHolder.plan_distance = (TextView) convertView.findViewById(R.id.plan_distance);
			viewHolder.user_number = (TextView) convertView.findViewById(R.id.user_number);
			viewHolder.plan_name = (TextView) convertView.findViewById(R.id.plan_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Resources are looked up on each bind to build the labelled texts below.
		Resources res = context.getResources();

		// This is called on every bind, so a recycled cell's image is requested again for its new
		// plan. ic_custom_bg is passed as the fallback image.
		PhotoUtil.loadPicture(plan.getUrl(), viewHolder.plan_item_img, R.drawable.ic_custom_bg);
		
		viewHolder.plan_effect.setText(res.getString(R.string.effect) +  plan.getEffect());
		// The distance is appended unformatted between its label and the R.string.m suffix. For
		// example, a distance of 3000 reads as label + 3000 + suffix.
		viewHolder.plan_distance.setText(res.getString(R.string.planitemdistance)  + plan.getDistance() + res.getString(R.string.m));
		viewHolder.user_number.setText(res.getString(R.string.persion)  + plan.getUserNum());
		viewHolder.plan_name.setText(plan.getName());
		return convertView;
	}

	static class ViewHolder {
		ImageView plan_item_img;
		TextView plan_effect;
		TextView plan_distance;
		TextView user_number;
		TextView plan_name;
	}
	
	
}

/*
 * Fills a grid of custom running plans. The last cell is always an add tile, and every other cell
 * shows a plan's name, time, distance, calories and a strip of twelve step icons. So the caller's
 * list needs one trailing entry that stands for the add tile; that entry is fetched but its fields
 * are never read. Each icon comes from passing a step's speed to PlayUtil.getSpeedBlock and that
 * result to PlayUtil.getStepIcon.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.PlanInfo;
import com.zalvavex.phone.treadmill.util.PlayUtil;

import java.util.ArrayList;

/**
 * 自定义跑布键功能的gridView的适配器
 * 
 * 
 */
public class CustomGridAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PlanInfo> mItemList;
	private LayoutInflater mInflator;

	public CustomGridAdapter(Context mContext,
			ArrayList<PlanInfo> itemList) {
		this.mContext = mContext;
		// The list is held by reference. clear() empties this same list and does not trigger a
		// redraw.
		this.mItemList = itemList;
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

		// The twelve image views and the text views are looked up once per inflated cell. They are
		// cached in the holder so recycled cells skip the lookups.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.custom_gridview_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.add_button = (ImageView) convertView
					.findViewById(R.id.add_button);
			viewHolder.layout_plan_info = (RelativeLayout) convertView
					.findViewById(R.id.layout_plan_info);
			viewHolder.custom_plan_name = (TextView) convertView
					.findViewById(R.id.custom_plan_name);
			viewHolder.custom_time = (TextView) convertView
					.findViewById(R.id.custom_time);
			viewHolder.custom_distance = (TextView) convertView
					.findViewById(R.id.custom_distance);
			viewHolder.custom_heat = (TextView) convertView
					.findViewById(R.id.custom_heat);
			viewHolder.step_img_1 = (ImageView) convertView
					.findViewById(R.id.step_img_1);
			viewHolder.step_img_2 = (ImageView) convertView
					.findViewById(R.id.step_img_2);
			viewHolder.step_img_3 = (ImageView) convertView
					.findViewById(R.id.step_img_3);
			viewHolder.step_img_4 = (ImageView) convertView
					.findViewById(R.id.step_img_4);
			viewHolder.step_img_5 = (ImageView) convertView
					.findViewById(R.id.step_img_5);
			viewHolder.step_img_6 = (ImageView) convertView
					.findViewById(R.id.step_img_6);
			viewHolder.step_img_7 = (ImageView) convertView
					.findViewById(R.id.step_img_7);
			viewHolder.step_img_8 = (ImageView) convertView
					.findViewById(R.id.step_img_8);
			viewHolder.step_img_9 = (ImageView) convertView
					.findViewById(R.id.step_img_9);
			viewHolder.step_img_10 = (ImageView) convertView
					.findViewById(R.id.step_img_10);
			viewHolder.step_img_11 = (ImageView) convertView
					.findViewById(R.id.step_img_11);
			viewHolder.step_img_12 = (ImageView) convertView
					.findViewById(R.id.step_img_12);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PlanInfo plan = mItemList.get(position);

		// The final position is the add tile, so the info layout is hidden there. Its name is
		// blanked so that a recycled plan cell does not carry a stale name. With an empty list
		// getCount is zero and this method is not reached.
		if (position == mItemList.size() - 1) {
			viewHolder.add_button.setVisibility(View.VISIBLE);
			viewHolder.layout_plan_info.setVisibility(View.GONE);
			viewHolder.custom_plan_name.setText("");
		} else {
			viewHolder.add_button.setVisibility(View.GONE);
			viewHolder.layout_plan_info.setVisibility(View.VISIBLE);
			// Integer division first drops the last digit, then dividing by 100f gives two
			// decimals. A stored 12345 becomes 1234 and shows as 12.34.
			int distanceValue = plan.getDistance() / 10;
			viewHolder.custom_plan_name.setText(plan.getName());
			viewHolder.custom_time.setText(String.valueOf(plan.getTime()));
			viewHolder.custom_distance.setText(String.valueOf(distanceValue
					/ (100f)));
			// Integer division truncates, so a heat of 2999 shows as 2 and any value under 1000
			// shows as 0.
			viewHolder.custom_heat.setText(String.valueOf(plan.getHeat() / 1000));

			// Only the first twelve steps are drawn. Shorter plans are padded with speed 0 so
			// every icon on a recycled cell is reset, and steps past the twelfth are not shown.
			int[] speed = new int[12];
			for (int i = 0; i < 12; i++) {
				if (i < plan.getPlanList().size()) {
					speed[i] = plan.getPlanList().get(i).getSpeed();
				} else {
					speed[i] = 0;
				}
			}
			// Icons follow the order of the step list: icon n shows step n, or a zero-speed icon
			// when that step is missing.
			viewHolder.step_img_1.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[0])));
			viewHolder.step_img_2.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[1])));
			viewHolder.step_img_3.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[2])));
			viewHolder.step_img_4.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[3])));
			viewHolder.step_img_5.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[4])));
			viewHolder.step_img_6.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[5])));
			viewHolder.step_img_7.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[6])));
			viewHolder.step_img_8.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[7])));
			viewHolder.step_img_9.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[8])));
			viewHolder.step_img_10.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[9])));
			viewHolder.step_img_11.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[10])));
			viewHolder.step_img_12.setImageResource(PlayUtil
					.getStepIcon(PlayUtil.getSpeedBlock(speed[11])));
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView add_button;
		RelativeLayout layout_plan_info;
		ImageView step_img_1;
		ImageView step_img_2;
		ImageView step_img_3;
		ImageView step_img_4;
		ImageView step_img_5;
		ImageView step_img_6;
		ImageView step_img_7;
		ImageView step_img_8;
		ImageView step_img_9;
		ImageView step_img_10;
		ImageView step_img_11;
		ImageView step_img_12;
		TextView custom_plan_name;
		TextView custom_time;
		TextView custom_distance;
		TextView custom_heat;
	}
}

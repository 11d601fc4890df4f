/*
 * Binds a list of plans to grid cells. Each cell shows the plan's name, time, distance and heat, a
 * background picked by the plan's run flag, and up to twelve step icons derived from the speeds of
 * its steps. getView inflates the cell layout only when there is no view to recycle, caches the
 * children in a ViewHolder stored as the view's tag, and refills every field on each call so a
 * recycled cell never keeps another plan's values. The adapter reads the caller's ArrayList
 * directly, so list changes appear only after the caller notifies the grid.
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
 * 课程详情适配器
 */
public class PlanDetailGridAdapter extends BaseAdapter {
    private ArrayList<PlanInfo> mItemList;
    private LayoutInflater mInflator;

    public PlanDetailGridAdapter ( Context context, ArrayList<PlanInfo> itemList ) {
        mItemList = itemList;
        mInflator = LayoutInflater.from( context );
    }

    /**
     * Empties the caller's shared list but does not notify observers, so the caller must refresh
     * the grid afterwards.
     */
    public void clear () {
        mItemList.clear();
    }

    public int getCount () {
        return mItemList.size();
    }

    public Object getItem ( int i ) {
        return mItemList.get( i );
    }

    /**
     * The position doubles as the id, so an id stops naming the same plan once items are inserted
     * or removed.
     */
    public long getItemId ( int i ) {
        return i;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        PlanInfo pi = mItemList.get( position );
        ViewHolder holder;
        
        // A null convertView means there is no cell to recycle, so the layout is inflated and its
        // children looked up once; later binds reach them through the tag.
        if ( convertView == null ) {
            convertView = mInflator.inflate( R.layout.plan_detail_gridview_item, null );
            holder = new ViewHolder();
            
            holder.add_button = (ImageView) convertView.findViewById( R.id.add_button );
            holder.layout_plan_info = (RelativeLayout) convertView.findViewById( R.id.layout_plan_info );
            holder.custom_plan_name = (TextView) convertView.findViewById( R.id.custom_plan_name );
            holder.custom_time = (TextView) convertView.findViewById( R.id.custom_time );
            holder.custom_distance = (TextView) convertView.findViewById( R.id.custom_distance );
            holder.custom_heat = (TextView) convertView.findViewById( R.id.custom_heat );
            
            holder.step_img_1 = (ImageView) convertView.findViewById( R.id.step_img_1 );
            holder.step_img_2 = (ImageView) convertView.findViewById( R.id.step_img_2 );
            holder.step_img_3 = (ImageView) convertView.findViewById( R.id.step_img_3 );
            holder.step_img_4 = (ImageView) convertView.findViewById( R.id.step_img_4 );
            holder.step_img_5 = (ImageView) convertView.findViewById( R.id.step_img_5 );
            holder.step_img_6 = (ImageView) convertView.findViewById( R.id.step_img_6 );
            holder.step_img_7 = (ImageView) convertView.findViewById( R.id.step_img_7 );
            holder.step_img_8 = (ImageView) convertView.findViewById( R.id.step_img_8 );
            holder.step_img_9 = (ImageView) convertView.findViewById( R.id.step_img_9 );
            holder.step_img_10 = (ImageView) convertView.findViewById( R.id.step_img_10 );
            holder.step_img_11 = (ImageView) convertView.findViewById( R.id.step_img_11 );
            holder.step_img_12 = (ImageView) convertView.findViewById( R.id.step_img_12 );
            
            convertView.setTag( holder );
        } else {
            // Every cell this adapter creates carries the holder set above, so the cast holds for
            // recycled cells.
            holder = (ViewHolder) convertView.getTag();
        }
        // The run flag is a string compared exactly with "true"; any other value, including
        // "True", selects the normal background, and getIsRun must not return null.
        if ( pi.getIsRun().equals( "true" ) ) {
            holder.layout_plan_info.setBackgroundResource( R.drawable.plan_detail_item_run_bg );
        } else {
            holder.layout_plan_info.setBackgroundResource( R.drawable.plan_detail_item_bg );
        }
        
        // Set on every bind so each cell shows the plan details and hides the add button, whatever
        // state the layout or a recycled cell had.
        holder.add_button.setVisibility( View.GONE );
        holder.layout_plan_info.setVisibility( View.VISIBLE );
        
        // Integer division drops the last digit before the float division, so at most two decimals
        // are shown: 12345 becomes 1234 and displays as 12.34.
        int distance = pi.getDistance() / 10;
        holder.custom_plan_name.setText( pi.getName() );
        holder.custom_time.setText( String.valueOf( pi.getTime() )  );
        holder.custom_distance.setText( String.valueOf( ( (float) distance ) / 100 ) );
        // Integer division truncates: a heat of 2999 shows as 2, and anything under 1000 shows as
        // 0.
        holder.custom_heat.setText( String.valueOf( pi.getHeat() / 1000 ) );
        
        // Only the first twelve steps have icons; later steps are ignored, and a five-step plan
        // fills slots six to twelve with speed 0.
        int [] speed = new int [ 12 ];
        for ( int i = 0; i < 12; i++ ) {
            if ( i < pi.getPlanList().size() ) {
                speed[ i ] = pi.getPlanList().get( i ).getSpeed();
            } else {
                speed[ i ] = 0;
            }
        }
        
        // 步骤图标
        holder.step_img_1.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 0 ] ) ) );
        // Each slot maps its speed to a block with getSpeedBlock and the block to a drawable id
        // with getStepIcon, so padded slots show whatever icon speed 0 yields.
        holder.step_img_2.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 1 ] ) ) );
        holder.step_img_3.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 2 ] ) ) );
        holder.step_img_4.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 3 ] ) ) );
        holder.step_img_5.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 4 ] ) ) );
        holder.step_img_6.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 5 ] ) ) );
        holder.step_img_7.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 6 ] ) ) );
        holder.step_img_8.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 7 ] ) ) );
        holder.step_img_9.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 8 ] ) ) );
        holder.step_img_10.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 9 ] ) ) );
        holder.step_img_11.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 10 ] ) ) );
        holder.step_img_12.setImageResource( PlayUtil.getStepIcon( PlayUtil.getSpeedBlock( speed[ 11 ] ) ) );
        
        return convertView;
    }

    /**
     * Holds the cell's child views so findViewById runs only when a cell is first inflated.
     */
    static class ViewHolder {
        ImageView add_button;
        RelativeLayout layout_plan_info;
        TextView custom_plan_name;
        TextView custom_time;
        TextView custom_distance;
        TextView custom_heat;
        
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
    }

}

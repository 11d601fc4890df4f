/*
 * Shows sports plans in a grid. Each cell loads the plan's picture from its URL through PhotoUtil,
 * prints effect, distance and user count after label strings, and shows the name. The stored
 * Context supplies those labels on each bind, while views are inflated once and reused through a
 * ViewHolder tag.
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

public class SportsPlanGridAdapter extends BaseAdapter {
    /**
     * Kept only to read label strings while binding.
     */
    private Context mContext;
    private ArrayList<SportsPlan> mItemList;
    private LayoutInflater mInflator;

    public SportsPlanGridAdapter ( Context context, ArrayList<SportsPlan> itemList ) {
        mContext = context;
        mItemList = itemList;
        mInflator = LayoutInflater.from( context );
    }

    /**
     * Clears the caller's list without notifying observers; the caller must refresh the grid.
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

    public long getItemId ( int i ) {
        return i;
    }

    public View getView ( int position, View convertView, ViewGroup parent ) {
        SportsPlan sp = mItemList.get( position );

        ViewHolder holder;
        if ( convertView == null ) {
            convertView = mInflator.inflate( R.layout.sports_plan_grid_item, null );
            holder = new ViewHolder();
            holder.plan_item_img = (ImageView) convertView.findViewById( R.id.plan_item_img );
            holder.plan_effect = (TextView) convertView.findViewById( R.id.plan_effect );
            holder.plan_distance = (TextView) convertView.findViewById( R.id.plan_distance );
            holder.user_number = (TextView) convertView.findViewById( R.id.user_number );
            holder.plan_name = (TextView) convertView.findViewById( R.id.plan_name );
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Labels are joined to values by plain concatenation, so any spacing must come from the
        // string resources themselves.
        Resources res = mContext.getResources();
        
        String url = sp.getUrl();
        // Requested on every bind, recycled cells included, so each cell gets this plan's picture;
        // the ic_custom_bg drawable is passed along with the URL and target view.
        PhotoUtil.loadPicture( url, holder.plan_item_img, R.drawable.ic_custom_bg );
        holder.plan_effect.setText( res.getString( R.string.effect ) + sp.getEffect());
        // Distance sits between two strings: a distance of 500 renders as the planitemdistance
        // text, then "500", then the m text.
        holder.plan_distance.setText( res.getString( R.string.planitemdistance ) + sp.getDistance() + res.getString( R.string.m ) );
        holder.user_number.setText( res.getString( R.string.persion ) + sp.getUserNum() );
        holder.plan_name.setText( sp.getName() );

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

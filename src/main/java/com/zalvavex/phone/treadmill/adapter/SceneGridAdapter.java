/*
 * Fills grid cells with scenes, each showing the scene's name and an image taken from the scene's
 * drawable resource id. getView inflates scene_gridview_item only when no view is offered for
 * reuse, keeps the children in a ViewHolder tag, and rebinds image and name on every call so
 * recycled cells switch to the current scene.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.SceneInfo;

import java.util.ArrayList;

/**
 * 场景适配器
 */
public class SceneGridAdapter extends BaseAdapter {
    private ArrayList<SceneInfo> mItemList;
    private LayoutInflater mInflator;

    public SceneGridAdapter ( Context context, ArrayList<SceneInfo> itemList ) {
        mItemList = itemList;
        mInflator = LayoutInflater.from( context );
    }

    /**
     * Clears the caller's own list without notifying observers; the grid redraws only when the
     * caller triggers it.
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
     * Ids are positions, so they shift whenever scenes are inserted or removed.
     */
    public long getItemId ( int i ) {
        return i;
    }

    @Override
    public View getView ( int position, View convertView, ViewGroup parent ) {
        SceneInfo scene = mItemList.get( position );
        ViewHolder holder;
        
        if ( convertView == null ) {
            convertView = mInflator.inflate( R.layout.scene_gridview_item, null );
            holder = new ViewHolder();
            
            holder.scene_img = (ImageView) convertView.findViewById( R.id.scene_img );
            holder.scene_name = (TextView) convertView.findViewById( R.id.scene_name );
            holder.start_pause_button = (CheckBox) convertView.findViewById( R.id.start_pause_button );
            holder.download_progressBar = (ProgressBar) convertView.findViewById( R.id.download_progressBar );
            
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // getBgId must return a drawable resource id, because it goes straight to
        // setImageResource.
        int id = scene.getBgId();
        holder.scene_img.setImageResource( id );
        
        holder.scene_name.setText( scene.getName() );
        
        return convertView;
    }

    /**
     * Caches the child views found when the cell was inflated.
     */
    static class ViewHolder {
        ImageView scene_img;
        TextView scene_name;
        CheckBox start_pause_button;
        ProgressBar download_progressBar;
    }

}

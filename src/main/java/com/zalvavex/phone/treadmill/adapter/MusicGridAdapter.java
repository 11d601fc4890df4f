/*
 * Shows songs in a grid with album art, or a default image when there is none. The name of the
 * song at the play index is coloured green and all others white.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.bean.MusicInfo;

import java.util.ArrayList;

/**
 * 我的音乐的gridView适配器
 * 
 * 
 */
public class MusicGridAdapter extends BaseAdapter {
	private LayoutInflater mInflator;
	private ArrayList<MusicInfo> mItemList;
	/**
	 * -1 matches no position, so no song is highlighted until an index is set.
	 */
	private int playIndex = -1;

	public MusicGridAdapter(Context context, ArrayList<MusicInfo> list) { 
		this.mItemList = list;
		mInflator = LayoutInflater.from(context);
	}
	
	public void setPlayIndex(int position){
		// Only stores the index. The grid shows the new highlight after the caller triggers a
		// redraw, for example with notifyDataSetChanged.
		this.playIndex=position;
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
		MusicInfo music = mItemList.get(position);
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.music_gridview_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.music_img = (ImageView) convertView
					.findViewById(R.id.music_img);
			viewHolder.music_name = (TextView) convertView
					.findViewById(R.id.music_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both branches set an image, so a recycled cell never keeps the previous song's art.
		if(music.getAlbumBitmap()!=null){
			viewHolder.music_img.setImageBitmap(music.getAlbumBitmap());
		}else{
			viewHolder.music_img.setImageResource(R.drawable.default_music_bg);
		}
		// Colour is set in both branches for the same reason: a recycled cell may come from the
		// highlighted position.
		if(playIndex==position){
			viewHolder.music_name.setTextColor(Color.GREEN);
			viewHolder.music_name.setText(music.getName().trim());
		}else{
			viewHolder.music_name.setTextColor(Color.WHITE);
			viewHolder.music_name.setText(music.getName().trim());
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView music_img;
		TextView music_name;
	}
}

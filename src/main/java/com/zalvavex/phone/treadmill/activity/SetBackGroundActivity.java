/*
 * Shows a grid of background pictures. The first cell is always the built-in picture, and the rest
 * are the files directly inside PhotoUtil.bgPath in sorted order. mPathList backs the adapter, and
 * a cell's position is its index in that list. The screen's own background is set again on every
 * resume, so a choice made in ShowBackGroundActivity shows on return.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The background pictures: the built-in one and those under PhotoUtil.bgPath. A picture opens in
 * ShowBackGroundActivity, which sets or deletes it; the list is read again after a delete.
 */
public class SetBackGroundActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** "" stands for the built-in picture, the others are file paths. */
	private ArrayList<String> mPathList = new ArrayList<String>();
	/**
	 * Reads the activity's mPathList directly, so a rebuilt list shows after notifyDataSetChanged.
	 */
	private BackGroundAdapter mAdapter = new BackGroundAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_background_activity);
		findViewById(R.id.button_back).setOnClickListener(this);
		GridView bg_gridview = (GridView) findViewById(R.id.bg_gridview);
		bg_gridview.setAdapter(mAdapter);
		bg_gridview.setOnItemClickListener(this);
		loadPictures();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including back from ShowBackGroundActivity after a
		// new picture was set.
		PhotoUtil.setBackground(this);
	}

	private void loadPictures() {
		// The list is rebuilt from scratch each time, so a deleted file drops out and no path
		// appears twice.
		mPathList.clear();
		mPathList.add("");
		// listFiles gives null when the folder is missing or unreadable; the grid then holds only
		// the built-in picture.
		File[] files = new File(PhotoUtil.bgPath).listFiles();
		if (files != null) {
			// Files are sorted by path name, so the grid keeps the same order between loads.
			Arrays.sort(files);
			for (File file : files) {
				// Subfolders are skipped.
				if (file.isFile()) {
					mPathList.add(file.getPath());
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ShowBackGroundActivity.class);
		// Position 0 sends the empty path of the built-in picture.
		intent.putExtra("path", mPathList.get(position));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ShowBackGroundActivity reports RESULT_OK only when it deleted the picture.
		if (resultCode == RESULT_OK) {
			loadPictures();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private class BackGroundAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPathList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPathList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused cell is the ImageView inflated earlier, because the item layout's root is
			// an ImageView.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = (ImageView) getLayoutInflater().inflate(R.layout.set_background_item, parent, false);
			}
			String path = mPathList.get(position);
			if (TextUtils.isEmpty(path)) {
				image.setImageResource(R.drawable.beijing);
			} else {
				// A small copy is enough for the grid.
				BitmapFactory.Options option = new BitmapFactory.Options();
				// With a sample size of 4 each side is a quarter, so a 2000 by 1200 picture
				// decodes as 500 by 300, one sixteenth of the pixels.
				option.inSampleSize = 4;
				// decodeFile gives null for an unreadable file, which leaves the cell blank.
				image.setImageBitmap(BitmapFactory.decodeFile(path, option));
			}
			return image;
		}
	}
}

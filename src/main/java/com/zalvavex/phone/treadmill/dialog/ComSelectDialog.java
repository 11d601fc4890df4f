/*
 * Shows a titled list of strings for the user to pick one from, with index marking the current
 * choice and unit passed to the adapter for display. A tap reports the chosen string through
 * SelectListener and closes the dialog; the cancel button closes it without reporting anything.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.ComListAdapter;

import java.util.ArrayList;

public class ComSelectDialog extends Dialog implements OnClickListener, OnItemClickListener {
	private ComListAdapter mUnitListAdapter;
	private ArrayList<String> mItemList = new ArrayList<String>();
	private TextView btn_cancle;
	private ListView unit_listview;
	private int mIndex = 0;
	private Activity mActivity;
	private SelectListener mSelectListener;
	private String mTitle = "";
	private String mUnit = "";

	public ComSelectDialog(Activity activity, String title, ArrayList<String> list, int index,String unit, SelectListener selectListener) {
		super(activity, R.style.MyDialog2);
		mActivity = activity;
		mSelectListener = selectListener;
		// The caller's list object is kept as is, not copied, and the same object goes to the
		// adapter.
		mItemList = list;
		mIndex = index;
		mTitle = title;
		mUnit = unit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.com_select_dialog, null);
		contentView.setVisibility(View.VISIBLE);
		setContentView(contentView);
		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(mTitle);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		unit_listview = (ListView) findViewById(R.id.unit_listview);
		initListView();
	}

	/**
	 * 初始化单位的listview
	 */
	private void initListView() {
		// The index goes both to the adapter and to setSelection, which scrolls the list so that
		// row is in view when the dialog opens.
		mUnitListAdapter = new ComListAdapter(mActivity, mItemList, mIndex, mUnit);
		unit_listview.setAdapter(mUnitListAdapter);
		unit_listview.setOnItemClickListener(this);
		unit_listview.setSelection(mIndex);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:// 取消设置按钮
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
		// The adapter item is cast to String, so the adapter must return the list's strings as
		// items.
		String unit = (String) parent.getAdapter().getItem(position);
		// Unlike the other dialogs, a null listener is allowed here; a tap then only closes the
		// dialog.
		if (mSelectListener != null) {
			mSelectListener.unitName(unit);
		}
		dismiss();
	}

	public interface SelectListener {
		void unitName(String unit);
	}
}

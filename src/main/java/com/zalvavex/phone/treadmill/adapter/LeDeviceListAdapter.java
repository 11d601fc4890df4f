/*
 * Backs a list of Bluetooth LE devices found by a scan. The scanner adds each result with
 * addDevice, and clear empties the list before a new scan. Neither method calls
 * notifyDataSetChanged, so the caller must do that for the list to redraw.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

import java.util.ArrayList;

/**
 * The BLE devices a scan found, each listed once with its name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {
	private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private final Activity mActivity;

	public LeDeviceListAdapter(Activity activity) {
		mActivity = activity;
	}

	public void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares hardware addresses, so a device reported many times
		// during a scan is listed once, in the order first seen.
		if (!mLeDevices.contains(device)) {
			mLeDevices.add(device);
		}
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public BluetoothDevice getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mActivity.getLayoutInflater().inflate(R.layout.ble_device_item, parent, false);
		}
		BluetoothDevice device = mLeDevices.get(position);
		((TextView) view.findViewById(R.id.device_item_name)).setText(device.getName());
		((TextView) view.findViewById(R.id.device_item_address)).setText(device.getAddress());
		return view;
	}
}

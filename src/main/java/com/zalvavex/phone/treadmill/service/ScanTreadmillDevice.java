/*
 * Constructing this object starts a legacy LE scan right away. Each matching result is posted to
 * the main thread, where the found flag lets only the first one through. That first match stops
 * the scan and reports, in order: a status text, whether its address differs from the one saved
 * under key_device_treadmill, and the address itself. Nothing here stops the scan if no match is
 * found.
 */
package com.zalvavex.phone.treadmill.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.phone.treadmill.db.PreferenceUtil;

/**
 * Scans for a treadmill (a BLE device whose name contains "ESLinker") as soon as it is made, and
 * hands the address of the first one found to the listener on the main thread.
 */
public class ScanTreadmillDevice {
	private final Context mContext;
	private final SearchListener mListener;
	private final BluetoothAdapter mBluetoothAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean found = false;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			final String name = device.getName();
			// Devices that advertise no name are skipped.
			if (name == null || !name.contains("ESLinker")) {
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// found is read and written only on the main thread, so this check needs no
					// lock even though scan callbacks come from other threads.
					if (found) {
						return;
					}
					found = true;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					String address = device.getAddress();
					mListener.setStatus("found " + name + " " + address);
					String bound = PreferenceUtil.getString(mContext, "key_device_treadmill", "");
					// With nothing saved, the default never matches a real address, so the device
					// counts as new.
					mListener.setNewOrOld(!address.equals(bound));
					mListener.setAddress(address);
				}
			});
		}
	};

	public ScanTreadmillDevice(Context context, SearchListener listener) {
		mContext = context;
		mListener = listener;
		mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Without an adapter no scan starts and the listener only ever receives this status.
		if (mBluetoothAdapter == null) {
			listener.setStatus("no bluetooth");
			return;
		}
		listener.setStatus("scanning");
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	public interface SearchListener {
		void setStatus(String status);

		void setNewOrOld(boolean newDevice);

		void setAddress(String address);
	}
}

/*
 * Lists nearby BLE devices so the user can pick a treadmill or scale, and hands the chosen address
 * back through SelectListener. onCreate builds the views and starts a 20-second scan; the scan
 * callback moves each result onto the UI thread, filters it by name according to the dialog title
 * and adds it to the list adapter, with mHandler redrawing the list. A timed task stops the scan
 * and starts a new one when nothing was found. The timer, item taps, onStop and the
 * connected-device row share mScanning to tell whether a scan is running.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.LeDeviceListAdapter;
import com.zalvavex.phone.treadmill.config.GVariable;

public class BoundBleDialog extends Dialog implements OnClickListener,OnItemClickListener{
	private ProgressBar search_progressbar;
	private TextView btn_cancle;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private ListView mDeviceListView;
	private TextView text_search_ble;
	private String mTitle;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True from startLeScan until a stop; the delayed task checks it so that it does nothing once
	 * the scan has already been stopped.
	 */
	private boolean mScanning = false;
	// 默认扫描20秒
	private static final long SCAN_PERIOD = 20 * 1000;
	private SelectListener mSelectListener;
	private Activity mActivity;
	private LinearLayout layout_conneted_dev;
	private TextView device_name;
	private TextView device_address;
	private TextView tv_title;
	private Resources resources;
	public BoundBleDialog(Activity activity,String title,SelectListener selectListener){
		super(activity, R.style.MyDialog2);
		mActivity = activity;
		mSelectListener = selectListener;
		mTitle = title;
		resources = activity.getResources();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.bound_ble_dialog, null);
		setContentView(contentView);
		System.gc();
		initView();
		scanLeDevice(true);
	}
	private void initView() {
		layout_conneted_dev = (LinearLayout) findViewById(R.id.layout_conneted_dev);
		layout_conneted_dev.setOnClickListener(this);
		device_name = (TextView) findViewById(R.id.device_name);
		device_address = (TextView) findViewById(R.id.device_address);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mTitle);
		btn_cancle = (TextView) findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(this);
		text_search_ble = (TextView) findViewById(R.id.text_search_ble);
		search_progressbar = (ProgressBar) findViewById(R.id.search_progressbar);
		
		mDeviceListView = (ListView) findViewById(R.id.scale_device_listview);
		mLeDeviceListAdapter = new LeDeviceListAdapter(mActivity);
		// The already-connected row shows only in treadmill mode, and only when a stored treadmill
		// address exists and the connection flag is set.
		if (mTitle.equals(resources.getString(R.string.bindtreadmill)) && !TextUtils.isEmpty(GVariable.treadmillDevice)&&GVariable.isConnected) {
			layout_conneted_dev.setVisibility(View.VISIBLE);
			device_name.setText("ESLinker   (已连接)");
			device_address.setText(GVariable.treadmillDevice);
		}
		mDeviceListView.setAdapter(mLeDeviceListAdapter);
		mDeviceListView.setOnItemClickListener(this);
		
		final BluetoothManager bluetoothManager =(BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Without an adapter the dialog cancels itself; scanLeDevice then returns at once because
		// mBluetoothAdapter stays null.
		if (mBluetoothAdapter == null) {
			Toast.makeText(mActivity, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			cancel();
			return;
		}
	}
	  /**
     * ble蓝牙控制
     * 
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        // 不支持蓝牙时不扫描
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
				public void run() {
                    // Runs SCAN_PERIOD after the start; if a tap or onStop has already cleared
                    // mScanning, the task leaves everything as it is.
                    if (mScanning) {
						search_progressbar.setVisibility(View.GONE);
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						 // An empty list after 20 seconds starts a new scan at once; the no-device
						 // text is set after that restart, so it replaces the searching text the
						 // restart wrote while the new scan runs.
						 if (mLeDeviceListAdapter.getCount() == 0) {
								// 步虚扫描
								scanLeDevice(true);
							 text_search_ble.setText(resources
										.getString(R.string.nodevice));
								return;
							}
					}

                }
            }, SCAN_PERIOD);

            mScanning = true;
			search_progressbar.setVisibility(View.VISIBLE);
			text_search_ble.setText(resources
					.getString(R.string.searching));
			//清除数据，并且重新搜索，搜索过程大约在20s，搜索到的蓝牙设备会随时动态更新到UI界面上；
			mLeDeviceListAdapter.clear();
			// The list is cleared and redrawn before scanning so devices from an earlier scan do
			// not remain.
			mHandler.sendEmptyMessage(1);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			
		} else {
			// This stop also hides the status text, while the timed stop leaves it visible.
			search_progressbar.setVisibility(View.GONE);
			text_search_ble.setVisibility(View.GONE);
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

    }

	/**
	 * ble蓝牙搜索的回调函数
	 */
    private LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
	public void onLeScan(final BluetoothDevice device, final int rssi,
			 byte[] scanRecord) { 
    	 
    		// Adapter and view changes are posted with runOnUiThread, so nothing relies on which
    		// thread the scan callback arrives on.
    		mActivity.runOnUiThread(new Runnable() {
                @Override
				public void run() {                
					 String devName = device.getName();
	                    
	    				if (devName != null) {
	    					// The title string picks the filter: treadmill mode keeps names
	    					// containing ESLinker, scale mode keeps Body-Scale; any other title
	    					// adds nothing, and devices with no name are skipped.
	    					if (mTitle.equals(resources
	    							.getString(R.string.bindtreadmill))) {
	    						//单独显示包含"ESLinker"的ble设备
	    						if (devName.contains("ESLinker")) {
	    							//向ListAdapter添加列表项目
	    							mLeDeviceListAdapter.addDevice(device);
	    							mHandler.sendEmptyMessage(1);
	    							text_search_ble.setVisibility(View.GONE);
									}
							}
	    					else if (mTitle.equals(resources
	    							.getString(R.string.bindscale))) {
	    						//单独显示包含"Body-Scale"的ble设备
	    						if (devName.contains("Body-Scale")) {
	    							//向ListAdapter添加列表项目
	    							mLeDeviceListAdapter.addDevice(device);
	    							mHandler.sendEmptyMessage(1);
	    							text_search_ble.setVisibility(View.GONE);
									}
							}
	    				}
	    				
                }
                
            });
    	 	
		};
		
	};
	
	@SuppressLint("HandlerLeak")
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mLeDeviceListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}			
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("TAG", "onStop");
		// Stops scanning whenever the dialog stops, whether or not a scan is running.
		scanLeDevice(false);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		// Stops a running scan first, then reports the tapped device's address and closes.
		if (mScanning) {
			search_progressbar.setVisibility(View.GONE);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		BluetoothDevice bluetoothDevice = (BluetoothDevice) parent
				.getAdapter().getItem(position);
		mSelectListener.address(bluetoothDevice.getAddress());
		
		dismiss();

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			dismiss();
			break;
		case R.id.layout_conneted_dev:
			if (mScanning) {
				search_progressbar.setVisibility(View.GONE);
				mScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			// The row reports the stored treadmill address rather than a scanned device.
			mSelectListener.address(GVariable.treadmillDevice);
			
			dismiss();
			break;
		default:
			break;
		}
	}
	public interface SelectListener{
	 void address(String address);
	}
}

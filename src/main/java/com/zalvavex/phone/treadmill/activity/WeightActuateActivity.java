/*
 * Drives a weighing screen: it binds a Bluetooth scale service, shows each reading with a figure
 * derived from the member's height, and keeps the signed-in member's weight records in step with a
 * server. onCreate registers a receiver for weight broadcasts, binds the service and starts a
 * timer that asks it to scan every five seconds; once bound, the service is told to connect to the
 * scale address saved in preferences. Readings arrive either as raw bytes through the GATT
 * receiver, which is registered between onStart and onStop, or as ready-made floats through two
 * custom broadcasts, and every path stores the latest value in mWeightValue. onResume fetches the
 * member's profile and history, while the save button and the long-press delete send recordWeight
 * and deleteWeight requests. All three requests share one pattern of loading dialog, success or
 * failure handling and a two-second timeout toast, and GVariable.currentMember, shared with other
 * screens, decides what the user may do.
 */
package com.zalvavex.phone.treadmill.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.WeightListAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.DelectItemDialog;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.service.BluetoothScaleService;
import com.zalvavex.phone.treadmill.tts.Speach;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.DataUtil;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.view.CircleView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each clickable view on the screen is routed to onClick through this class, and the activity
 * stays in GVariable.activityList from onCreate until onDestroy.
 */
public class WeightActuateActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "WeightActuateActivity";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving weight
     * broadcasts even while the screen is stopped.
     */
    private BLEServiceBroadcastReceiver breceiver;

    private CircleView mWeightView;
    private ImageView portrait, scale_connected;
    private ProgressBar scale_connecting;
    private TextView name, button_weight_analyze, button_save;

    private ListView weight_record_listview;
    private WeightListAdapter mWeightListAdapter;
    /**
     * The adapter is built around this same list object, so it must be changed in place (clear,
     * addAll, remove) and never reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<WeightInfo> mWeightListData = new ArrayList<WeightInfo>();

    private BluetoothScaleService mBluetoothLeService;
    /**
     * Stays empty unless Bluetooth was already on in initBlueTooth and a scale address was saved;
     * setConnectState passes it to connect as it stands.
     */
    private String scaleDevice = "";

    private Handler handler;

    /**
     * Read once in onCreate from the "is_speach" preference, which defaults to true; it controls
     * only the spoken prompt one second after start.
     */
    private boolean isSpeach;

    /**
     * A daemon Timer, so its thread does not keep the process alive; it is cancelled in onDestroy.
     */
    private Timer scanTimer;

    /**
     * 按一定的周期扫描蓝牙设备
     */
    TimerTask scan_task = new TimerTask() {
        // Runs on the Timer's own thread, not the UI thread. An uncaught exception would end that
        // thread and stop every later scan, so failures are swallowed, and no scan is asked for
        // before the service is bound.
        public void run() {
            try {
                if (WeightActuateActivity.this.mBluetoothLeService != null) {
                    mBluetoothLeService.scanLeDevice(true);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * 列表长按
     */
    private AdapterView.OnItemLongClickListener mItemLongClick = new AdapterView.OnItemLongClickListener() {

        // Shows a confirmation dialog for the pressed row and deletes only when the dialog calls
        // back with the position.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            DelectItemDialog dialog = new DelectItemDialog(WeightActuateActivity.this, position, new DelectItemDialog.DelectListener() {

                @Override
                public void delect(int position) {
                    deleteWeight(position);
                }
            });
            dialog.show();

            // Returns false, so the long press is reported as not consumed.
            return false;
        }
    };

    /**
     * The latest reading from any source. Zero is the start value and also the default when a
     * broadcast has no extra, and submitWeight refuses to save while it is exactly zero.
     */
    private float mWeightValue = 0;

    /**
     * Order matters: the two status views are looked up before initBlueTooth, which may change
     * their visibility, and the service is bound after the receiver is registered.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GVariable.activityList.add(WeightActuateActivity.this);
        setContentView(R.layout.home_fragment);

        System.gc();

        PhotoUtil.setBackground(this);

        // 动态获取蓝牙权限
        checkBlePermission();

        breceiver = new BLEServiceBroadcastReceiver();
        // This receiver also lists the GATT data action, but its onReceive acts only on the two
        // custom weight actions; raw scale data is handled by mGattUpdateReceiver.
        IntentFilter bfilter = new IntentFilter(BluetoothScaleService.ACTION_DATA_AVAILABLE);
        bfilter.addAction("com.crg.BLE_WEIGHT");
        bfilter.addAction("com.crg.ble_service_weight");
        registerReceiver(breceiver, bfilter);

        // 连接蓝牙状态图
        scale_connecting = (ProgressBar) findViewById(R.id.scale_connecting);
        scale_connected = (ImageView) findViewById(R.id.scale_connected);

        // 初始化蓝牙
        initBlueTooth();
        // 初始化服务
        initBleService();

        // 初始化ali icon
        initAliIcon();

        isSpeach = PreferenceUtil.getBoolean(WeightActuateActivity.this, "is_speach", true);

        ImageView button_share = (ImageView) findViewById(R.id.button_share);
        button_share.setOnClickListener(WeightActuateActivity.this);

        ImageView button_intelligent_plan = (ImageView) findViewById(R.id.button_intelligent_plan);
        button_intelligent_plan.setOnClickListener(WeightActuateActivity.this);

        mWeightView = (CircleView) findViewById(R.id.weight_Progress_Bar);

        button_weight_analyze = (TextView) findViewById(R.id.button_weight_analyze);
        button_save = (TextView) findViewById(R.id.button_save);

        button_weight_analyze.setOnClickListener(WeightActuateActivity.this);
        button_save.setOnClickListener(WeightActuateActivity.this);

        mWeightView.setProgress(0);
        mWeightView.setBMI("BMI:" + 0);

        RelativeLayout layout_portrait = (RelativeLayout) findViewById(R.id.layout_portrait);
        layout_portrait.setOnClickListener(WeightActuateActivity.this);
        portrait = (ImageView) findViewById(R.id.portrait);
        name = (TextView) findViewById(R.id.name);

        weight_record_listview = (ListView) findViewById(R.id.weight_record_listview);
        mWeightListAdapter = new WeightListAdapter(WeightActuateActivity.this, mWeightListData);
        weight_record_listview.setAdapter(mWeightListAdapter);
        weight_record_listview.setOnItemLongClickListener(mItemLongClick);


        // Message 1 asks the bound service to initialise its Bluetooth again; other message codes
        // are ignored, and nothing happens before the service is bound.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    if (WeightActuateActivity.this.mBluetoothLeService != null) {
                        WeightActuateActivity.this.mBluetoothLeService.initializeB();
                    }
                }
            }
        };

        // One second after start, and only if spoken prompts are on, asks the user to step on the
        // scale in English or Chinese, depending on HkApplication.isEn; speech failures are
        // ignored.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (isSpeach) {
                    try {
                        if (HkApplication.isEn(WeightActuateActivity.this)) {
                            Speach.TTSPlay("Please stand on body skill.");
                        } else {
                            Speach.TTSPlay("请站在体重秤上");
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }, 1000);

        // 定时器
        scanTimer = new Timer(true);

        // First scan one second after start, then every five seconds, until onDestroy cancels the
        // timer.
        scanTimer.schedule(scan_task, 1000, 5000);
    }

    /**
     * Runs on every return to the screen, so profile and history are fetched again, for example
     * after the user edits the profile or logs in elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "HomeFragment", "queryUserInfo");
        queryUserInfo();
    }

    /**
     * The back button is wired here rather than in onCreate; AliIconUtil then applies its icon to
     * that TextView.
     */
    private void initAliIcon() {
        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(WeightActuateActivity.this);

        AliIconUtil.initIcon(WeightActuateActivity.this, button_back);
    }

    /**
     * 初始化用户信息
     *
     * @param memberInfo
     */
    private void initUserInfo(MemberInfo memberInfo) {


        // Fills the header and the record list from a member built by queryUserInfo. The weight
        // shown is formatted for the "key_unit" preference, which defaults to "kg", and the unit
        // text is appended after it.
        TextView set_heights = (TextView) findViewById(R.id.set_heights);
        TextView set_waist_circumference = (TextView) findViewById(R.id.set_waist_circumference);
        TextView set_hip_circumference = (TextView) findViewById(R.id.set_hip_circumference);
        TextView set_weight = (TextView) findViewById(R.id.set_weight);

        PhotoUtil.loadPhoto(memberInfo.getAvatar(), portrait);
        name.setText(memberInfo.getNick());
        set_heights.setText(memberInfo.getHeight() + "cm");
        set_waist_circumference.setText(memberInfo.getWaistline() + "cm");
        set_hip_circumference.setText(memberInfo.getHipline() + "cm");

        String unit = PreferenceUtil.getString(WeightActuateActivity.this, "key_unit", "kg");
        set_weight.setText(DataUtil.getShowWeight(memberInfo.getWeight(), unit) + unit);

        // The whole history is replaced rather than merged, so a refresh after a save or delete
        // shows exactly the server's list.
        mWeightListData.clear();
        mWeightListData.addAll(memberInfo.getWeightInfoList());
        mWeightListAdapter.notifyDataSetChanged();
    }

    /**
     * Unbinding is wrapped in a try because unbindService throws if the connection is not bound,
     * for example when binding failed.
     */
    @Override
    public void onDestroy() {
        GVariable.activityList.remove(WeightActuateActivity.this);
        super.onDestroy();
        unregisterReceiver(breceiver);
        // The periodic scan ends with the screen, before the service it calls is unbound.
        scanTimer.cancel();
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }

    }

    /**
     * Back finishes; share and plan open their screens; the portrait opens login or the profile
     * editor; analyze and save need a signed-in member.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_back:
                finish();
                break;
            case R.id.button_share:
                // Later cases assign this variable without declaring it, because every case shares
                // one scope, so moving or removing this case breaks them.
                Intent intent = new Intent(WeightActuateActivity.this, ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_portrait:

                if (GVariable.currentMember == null) {
                    intent = new Intent(WeightActuateActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(WeightActuateActivity.this, UserInfoActivity.class);
                    intent.putExtra("isAddMember", false);
                    // The editor gets the current member and the flag false, marking an edit of an
                    // existing member rather than the addition of a new one.
                    intent.putExtra("memberInfo", GVariable.currentMember);
                    startActivity(intent);
                }

                break;
            case R.id.button_weight_analyze:
                // 登录状态才允许分析体重

                if (GVariable.currentMember != null) {
                    intent = new Intent(WeightActuateActivity.this, WeightTrendActivity.class);
                    // The member id is passed under the extra key "token".
                    intent.putExtra("token", GVariable.currentMember.getId());
                    startActivity(intent);
                } else {
                    Toast.makeText(WeightActuateActivity.this, R.string.pleaselogin, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_save:

                submitWeight();

                break;
            case R.id.button_intelligent_plan:
                intent = new Intent(WeightActuateActivity.this, IntelligentPlanActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /**
     * Handles raw bytes from the GATT data broadcast: DataUtil.getWeight turns them into a float
     * that becomes mWeightValue and the dial's progress. With a signed-in member,
     * DataUtil.getHealth combines his stored height with the weight and its suggestion text is
     * appended; without one, "BMI:0" is shown.
     */
    private void updateWeight(byte[] value) {

        float weight = DataUtil.getWeight(value);

        mWeightValue = weight;

        mWeightView.setProgress(mWeightValue);
        MemberInfo peopleInfo = GVariable.currentMember;

        if (peopleInfo != null) {

            float health = DataUtil.getHealth(peopleInfo.getHeight(), mWeightValue);
            mWeightView.setBMI("BMI:" + health + DataUtil.getHealthSuggest(health));
        } else {

            mWeightView.setBMI("BMI:" + 0);
        }

    }

    /**
     * The GATT receiver is paired with onStop, so connection events and raw readings that arrive
     * while the screen is stopped are not seen here.
     */
    @Override
    public void onStart() {

        super.onStart();
        // 注册蓝牙设备广播
        registerBTReceiver();
        // 注册接收服务连接的广播
        registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());
    }

    /**
     * Unregisters the same two receivers that onStart registered; both calls must stay balanced,
     * or unregisterReceiver throws.
     */
    @Override
    public void onStop() {

        // 注销Blue Tooth 状态监听广播
        unregisterBTReceiver();

        // 注销接收服务连接的广播
        unregisterReceiver(mGattUpdateReceiver);

        super.onStop();
    }

    /**
     * 初始化蓝牙
     */
    private void initBlueTooth() {

        // Without BLE support the screen is told to finish after a toast, but the method still
        // carries on to read the adapter state.
        BluetoothManager bManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        final BluetoothAdapter bluetoothAdapter = bManager.getAdapter();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.supportble, Toast.LENGTH_SHORT).show();
            this.finish();
        }

        // Only when Bluetooth is already on is the saved scale address read and the spinner shown;
        // otherwise enabling is posted to the main looper and scaleDevice stays empty.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

            String device = PreferenceUtil.getString(WeightActuateActivity.this, "key_device_scale", "");

            if (!TextUtils.isEmpty(device)) {
                scaleDevice = device;
                scale_connecting.setVisibility(View.VISIBLE);
                scale_connected.setVisibility(View.GONE);
            }
        } else {

            Handler handler = new Handler();

            handler.post(new Runnable() {
                public void run() {
                    bluetoothAdapter.enable();
                }
            });
        }
    }

    private long bindTime;

    /**
     * 初始化服务
     */
    private void initBleService() {

        // Binding with BIND_AUTO_CREATE creates the service if needed; the work continues in
        // mServiceConnection.onServiceConnected, not here.
        Log.w("ct--", "initBleService");

        if (this != null) {

            Intent gattServiceIntent = new Intent(this,
                    BluetoothScaleService.class);
            boolean isBind = bindService(gattServiceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.w("BluetoothScaleService", "Try to bindService=" + isBind);

            Log.i("BluetoothScaleService", "initBleService()");

            bindTime = SystemClock.elapsedRealtime();

        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so the service must run in this
            // process.
            mBluetoothLeService = ((BluetoothScaleService.LocalBinder) service).getService();

            // If initializeB fails, only a toast follows; on success setConnectState(false) shows
            // the spinner and starts a connection to the saved scale.
            if (!mBluetoothLeService.initializeB()) {
                Log.e(TAG, "蓝牙初始化失败 initialize");
                Toast.makeText(WeightActuateActivity.this, R.string.blefail, Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, "蓝牙初始化成功");

                Log.i("TAG", "蓝牙初始化成功  setConnectState");
                WeightActuateActivity.this.setConnectState(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * 设置连接状态监听
     *
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Exceptions are swallowed so that a bad broadcast, or one that comes before the service
        // is bound, cannot crash the screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

                if (BluetoothScaleService.ACTION_GATT_CONNECTED.equals(action)) {

                    LogUtil.d(TAG, "onReceive", "ACTION_GATT_CONNECTED");

                    Log.w("ct--", "ACTION_GATT_CONNECTED---->");

                } else if (BluetoothScaleService.ACTION_GATT_DISCONNECTED
                        .equals(action)) {

                    LogUtil.d(TAG, "onReceive", "ACTION_GATT_DISCONNECTED");

                    Log.w("ct--", "ACTION_GATT_DISCONNECTED---->");

                    // A disconnect resets the dial to zero and closes the service's connection;
                    // mWeightValue keeps the last reading, so it can still be saved.
                    mWeightView.setProgress(0);
                    mWeightView.setBMI("BMI:" + 0);

                    mBluetoothLeService.close();

                } else if (BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED
                        .equals(action)) {
                    // 真正连接成功

                    LogUtil.i(TAG, "onReceive", "ACTION_GATT_SERVICES_DISCOVERED");

                    Log.w("ct--", "ACTION_GATT_SERVICES_DISCOVERED---->");

                    // Only service discovery, not the bare connect event, swaps the spinner for
                    // the connected icon.
                    setConnectState(true);

                } else if (BluetoothScaleService.ACTION_DATA_AVAILABLE
                        .equals(action)) {// 接受

                    byte[] data = intent
                            .getByteArrayExtra(BluetoothScaleService.EXTRA_DATA);

                    // An intent without the extra gives null here; any exception that follows is
                    // caught below.
                    updateWeight(data);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Covers the four service actions and ACTION_UUID; it is rebuilt on every onStart.
     */
    private static IntentFilter gattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothScaleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothScaleService.ACTION_GATT_DISCONNECTED);
        intentFilter
                .addAction(BluetoothScaleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothScaleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);

        return intentFilter;
    }

    /**
     * 设置连接状态
     *
     * @param connected
     */
    private void setConnectState(boolean connected) {
        // The true branch swaps the icons through runOnUiThread. The false branch touches views
        // directly, so it must be called on the UI thread, as onServiceConnected is; it does
        // nothing until the service is bound.
        if (connected) {

            runOnUiThread(new Runnable() {
                public void run() {
                    scale_connecting.setVisibility(View.GONE);
                    scale_connected.setVisibility(View.VISIBLE);
                }
            });

        } else {
            {
                if (mBluetoothLeService != null) {

                    scale_connecting.setVisibility(View.VISIBLE);
                    scale_connected.setVisibility(View.GONE);

                    // Any old connection is closed before connecting, so each call starts a fresh
                    // connection to scaleDevice.
                    mBluetoothLeService.close();

                    Log.i(TAG, "连接蓝牙");
                    mBluetoothLeService.connect(scaleDevice);
                }
            }
        }
    }

    /**
     * 监听蓝牙设备状态
     *
     */
    public class BTBroadcastReceiver extends BroadcastReceiver {

        /**
         * Checks the adapter state on each ACTION_STATE_CHANGED, reading EXTRA_STATE with -1 as
         * the default when it is absent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_ON) {
                }

                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                }
            }
        }
    }

    /**
     * 注册蓝牙设备广播
     */
    private void registerBTReceiver() {
        // A new receiver is created on every onStart and registered on the application context, so
        // the same context must be used to unregister it in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBTReceiver = new BTBroadcastReceiver();
        getApplication().registerReceiver(mBTReceiver, filter);
    }

    /**
     * 注销Blue Tooth 状态监听广播
     */
    private void unregisterBTReceiver() {

        // Must be called on the application context, the one that registered it.
        getApplication().unregisterReceiver(mBTReceiver);
    }

    private BTBroadcastReceiver mBTReceiver;

    /**
     * 接受广播
     *
     */
    private class BLEServiceBroadcastReceiver extends BroadcastReceiver {

        /**
         * Both actions carry a float weight under different extra keys, each defaulting to 0, and
         * both update the dial and the suggestion text in the same way as updateWeight.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.crg.ble_service_weight".equals(intent
                        .getAction())) {
                    float weight = intent.getFloatExtra("bweight", 0);

                    Log.w("ct--", "weight---->" + weight);
                    mWeightValue = weight;

                    mWeightView.setProgress(mWeightValue);
                    MemberInfo peopleInfo = GVariable.currentMember;

                    if (peopleInfo != null) {

                        float health = DataUtil.getHealth(peopleInfo.getHeight(), mWeightValue);
                        mWeightView.setBMI("BMI:" + health + DataUtil.getHealthSuggest(health));
                    } else {

                        mWeightView.setBMI("BMI:" + 0);
                    }

                } else if ("com.crg.BLE_WEIGHT".equals(intent
                        .getAction())) {

                    float BLEWeight = intent.getFloatExtra("BLEWeight", 0);

                    Log.w("ct--", "weight---->" + BLEWeight);
                    mWeightValue = BLEWeight;

                    mWeightView.setProgress(mWeightValue);
                    MemberInfo peopleInfo = GVariable.currentMember;

                    if (peopleInfo != null) {

                        float health = DataUtil.getHealth(peopleInfo.getHeight(), mWeightValue);
                        mWeightView.setBMI("BMI:" + health + DataUtil.getHealthSuggest(health));
                    } else {

                        mWeightView.setBMI("BMI:" + 0);
                    }
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Set true before the profile request and cleared by onSuccess or onFailure; onFinish checks
     * it two seconds later to decide on a timeout toast.
     */
    private boolean isUserInfoTimeOut = true;
    /**
     * Stays 1 in this class; with a page size of 99999 the whole history comes in one response.
     */
    private int page = 1;

    /**
     * 获取用户信息
     */
    private void queryUserInfo() {

        // Only for a signed-in member. The member id is used as msgToken, falling back to the
        // stored "key_token" if it is empty.
        if (GVariable.currentMember != null) {
            String msgToken = GVariable.currentMember.getId();
            if (TextUtils.isEmpty(msgToken)) {
                msgToken = PreferenceUtil.getString(WeightActuateActivity.this, "key_token", "");
            }

            RequestParams params = new RequestParams();

            String requestId = HkApplication.application.getAppId();

            params.put("requestId", requestId);
            params.put("method", "detailWeight");
            params.put("msgToken", msgToken);
            params.put("page", page);
            // The type "day" asks for daily records, and "language" is added only for the English
            // locale.
            params.put("pageSize", 99999);
            params.put("type", "day");

            if (HkApplication.isEn(WeightActuateActivity.this)) {
                params.put("language","en");
            }

            final LoadingDialog loadingDialog = new LoadingDialog(WeightActuateActivity.this);
            loadingDialog.show();

            isUserInfoTimeOut = true;

            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

                // Only the URI path is logged.
                @Override
                public void setRequestURI(URI requestURI) {

                    // 不记录查询参数，其中包含msgToken
                    LogUtil.i(TAG, "getUserInfo/setRequestURI", requestURI.getPath());

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    isUserInfoTimeOut = false;

                    // optString gives "" when "error" is absent and the text "null" when it holds
                    // a JSON null, so both count as no error.
                    JSONObject result = response.optJSONObject("result");

                    String error = response.optString("error");
                    // Any error text containing "500" is taken as an expired session: the stored
                    // token is cleared, login opens and this screen finishes.
                    if (error != null && error.contains("500")) {
                        PreferenceUtil.setString(WeightActuateActivity.this, "key_token", "");
                        Intent intent = new Intent(WeightActuateActivity.this, LoginActivity.class);
                        WeightActuateActivity.this.startActivity(intent);
                        WeightActuateActivity.this.finish();
                    } else if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                        Toast.makeText(WeightActuateActivity.this, error, Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject detailWeight = result.optJSONObject("detailWeight");

                        MemberInfo userInfo = new MemberInfo();

                        // detailWeight
                        userInfo.setNick(detailWeight.optString("nickName"));
                        userInfo.setAvatar(detailWeight.optString("userImg"));

                        JSONObject appListWeightResult = result.optJSONObject("appListWeightResult");
                        // The screen is refreshed only when appListWeightResult is present;
                        // otherwise the previous header and list stay as they were.
                        if (appListWeightResult != null) {

                            userInfo.setId(appListWeightResult.optString("msgToken"));
                            userInfo.setIsAdmin(appListWeightResult.optString("isAdmin"));
                            userInfo.setHeight(appListWeightResult.optString("height"));
                            // The weight shown in the header is the server's targetWeight, which
                            // also fills the target field below.
                            userInfo.setWeight(appListWeightResult.optString("targetWeight"));
                            userInfo.setWaistline(appListWeightResult.optString("waistline"));
                            userInfo.setHipline(appListWeightResult.optString("hipline"));
                            userInfo.setAge(appListWeightResult.optString("age"));
                            userInfo.setSignature(appListWeightResult.optString("userSignature"));
                            userInfo.setSex(appListWeightResult.optString("gender"));
                            userInfo.setTarget(appListWeightResult.optString("targetWeight"));
                            userInfo.setDistance(appListWeightResult.optString("distance"));
                            userInfo.setHeat(appListWeightResult.optString("calorie"));

                            // 历史记录
                            JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");

                            if (listRecordWeight != null && listRecordWeight.length() > 0) {

                                // Reads the array from last to first, so the screen shows the
                                // server's order reversed: records [a, b, c] become rows c, b, a.
                                for (int j = listRecordWeight.length() - 1; j >= 0; j--) {

                                    JSONObject weightJSON = listRecordWeight.optJSONObject(j);

                                    WeightInfo weightInfo = new WeightInfo();
                                    weightInfo.setId(weightJSON.optString("id"));
                                    weightInfo.setDate(weightJSON.optString("date"));
                                    weightInfo.setTime(weightJSON.optString("time"));
                                    weightInfo.setWeight(weightJSON.optString("weight"));

                                    userInfo.getWeightInfoList().add(weightInfo);
                                }
                            }

                            initUserInfo(userInfo);

                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // Any transport or HTTP failure gives a generic data-failed toast and clears
                    // the timeout flag.
                    isUserInfoTimeOut = false;

                    if (WeightActuateActivity.this != null) {
                        Toast.makeText(WeightActuateActivity.this, R.string.datafail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (WeightActuateActivity.this != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }

                    // onFinish follows onSuccess or onFailure, so the timeout toast two seconds
                    // later shows only if neither ran.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isUserInfoTimeOut) {
                                if (WeightActuateActivity.this != null) {
                                    Toast.makeText(WeightActuateActivity.this, R.string.networktimeout, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, 2000);
                }
            });
        }
    }

    private boolean isSubmitWeightTimeOut = true;

    /**
     * 提交体重
     */
    private void submitWeight() {
        // Refuses to save without a signed-in member or with a zero reading; otherwise it sends
        // mWeightValue as it stands.
        if (GVariable.currentMember == null) {
            Toast.makeText(WeightActuateActivity.this, R.string.pleaselogin, Toast.LENGTH_SHORT).show();

        } else if (mWeightValue == 0) {
            Toast.makeText(WeightActuateActivity.this, R.string.invaliddata, Toast.LENGTH_SHORT).show();

        } else {
            MemberInfo info = GVariable.currentMember;

            String msgToken = info.getId();
            if (TextUtils.isEmpty(msgToken)) {
                msgToken = PreferenceUtil.getString(WeightActuateActivity.this, "key_token", "");
            }

            // The member's last weight and the dial's suggestion text are updated at once, before
            // and whatever the server's answer.
            info.setLastWeight(String.valueOf(mWeightValue));

            float health = DataUtil.getHealth(info.getHeight(), mWeightValue);
            mWeightView.setBMI("BMI:" + health + DataUtil.getHealthSuggest(health));

            RequestParams params = new RequestParams();

            String requestId = HkApplication.application.getAppId();

            params.put("requestId", requestId);
            params.put("method", "recordWeight");
            params.put("msgToken", msgToken);
            params.put("weight", mWeightValue);

            if (HkApplication.isEn(WeightActuateActivity.this)) {
                params.put("language","en");
            }

            final LoadingDialog loadingDialog = new LoadingDialog(WeightActuateActivity.this);
            loadingDialog.show();

            isSubmitWeightTimeOut = true;

            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

                @Override
                public void setRequestURI(URI requestURI) {

                    // 不记录查询参数，其中包含msgToken
                    LogUtil.i(TAG, "submitWeight/setRequestURI", requestURI.getPath());

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    isSubmitWeightTimeOut = false;

                    LogUtil.i(TAG, "submitWeight/onSuccess", response.toString());

                    JSONObject result = response.optJSONObject("result");

                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                        Toast.makeText(WeightActuateActivity.this, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // On success the history is fetched again, so the new record appears in
                        // the order and form the server gives, and the server's "info" text is
                        // shown.
                        queryUserInfo();

                        String info = result.optString("info");
                        Toast.makeText(WeightActuateActivity.this, info, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // A failed request leaves the last weight set above on the current member.
                    isSubmitWeightTimeOut = false;

                    Toast.makeText(WeightActuateActivity.this, R.string.savefail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (WeightActuateActivity.this != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isSubmitWeightTimeOut) {
                                if (WeightActuateActivity.this != null) {
                                    Toast.makeText(WeightActuateActivity.this, R.string.networktimeout, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, 2000);
                }
            });
        }
    }

    private boolean isDeleteWeightTimeOut = true;

    /**
     * 删除体重记录
     *
     * @param position
     */
    private void deleteWeight(final int position) {
        // The member id is used directly with no stored-token fallback, and
        // GVariable.currentMember must not be null here.
        String msgToken = GVariable.currentMember.getId();


        // Positions outside the list are ignored, so nothing is sent for them.
        if (position < mWeightListData.size()) {
            final WeightInfo info = mWeightListData.get(position);

            RequestParams params = new RequestParams();

            String requestId = HkApplication.application.getAppId();

            params.put("requestId", requestId);
            params.put("method", "deleteWeight");
            params.put("msgToken", msgToken);
            params.put("id", info.getId());

            if (HkApplication.isEn(WeightActuateActivity.this)) {
                params.put("language","en");
            }

            final LoadingDialog loadingDialog = new LoadingDialog(WeightActuateActivity.this);
            loadingDialog.show();

            isDeleteWeightTimeOut = true;

            HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {

                @Override
                public void setRequestURI(URI requestURI) {

                    // 不记录查询参数，其中包含msgToken
                    LogUtil.i(TAG, "deleteWeight/setRequestURI", requestURI.getPath());

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    isDeleteWeightTimeOut = false;

                    LogUtil.i(TAG, "deleteWeight/onSuccess", response.toString());

                    String error = response.optString("error");
                    if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                        Toast.makeText(WeightActuateActivity.this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // The record is removed locally only after the server has confirmed the
                        // delete. The current member's list has another order (and may not hold it
                        // yet), so the record is found there by its id.
                        ArrayList<WeightInfo> records = GVariable.currentMember.getWeightInfoList();
                        for (int i = 0; i < records.size(); i++) {
                            if (records.get(i).getId().equals(info.getId())) {
                                records.remove(i);
                                break;
                            }
                        }

                        // The row is removed by the position captured when the long press began,
                        // and the adapter is told to redraw.
                        mWeightListData.remove(position);
                        mWeightListAdapter.notifyDataSetChanged();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // On failure nothing is removed locally, so the row stays in place.
                    isDeleteWeightTimeOut = false;

                    Toast.makeText(WeightActuateActivity.this, R.string.deletefail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    if (WeightActuateActivity.this != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isDeleteWeightTimeOut) {
                                if (WeightActuateActivity.this != null) {
                                    Toast.makeText(WeightActuateActivity.this, R.string.networktimeout, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, 2000);
                }
            });
        }
    }

    /**
     * 校验蓝牙权限
     */
    private void checkBlePermission() {
        // Runtime permission requests exist only from Android 6.0 (API 23); coarse location is
        // asked for under request code 10 if not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
            }
        }
    }
}

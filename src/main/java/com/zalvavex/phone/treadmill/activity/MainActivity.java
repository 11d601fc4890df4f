/*
 * Runs the app's home screen: a two-page swipeable grid of mode tiles, each opening another
 * screen, and a login link that shows only while no token is stored. On creation it loads the
 * member list from the server, starts the one-second refresh task, optionally checks for an app
 * update and brings up Bluetooth for the treadmill. The heart-rate belt is set up only when its
 * tile is tapped. Treadmill and belt follow the same chain: check the adapter, bind a service,
 * initialize it, then connect to a saved or scanned address. Results are shared through GVariable
 * static fields, and the receivers, retry messages and belt binding started here are released in
 * onDestroy.
 */
package com.zalvavex.phone.treadmill.activity;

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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.adapter.MemberViewPagerAdapter;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.bean.WeightInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoadingDialog;
import com.zalvavex.phone.treadmill.dialog.UpdateDialog;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;
import com.zalvavex.phone.treadmill.service.BleHeartRateService;
import com.zalvavex.phone.treadmill.service.BluetoothTreadmillService;
import com.zalvavex.phone.treadmill.service.DownloadService;
import com.zalvavex.phone.treadmill.service.ScanTreadmillDevice;
import com.zalvavex.phone.treadmill.tts.Speach;
import com.zalvavex.phone.treadmill.util.LogUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;
import com.zalvavex.phone.treadmill.xinlv.HLog;
import com.zalvavex.phone.treadmill.xinlv.XinLvDriverActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SdCardPath")
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * This is the action the receiver below listens for; when it arrives, the stored token is read
	 * again and the login link and member list are updated.
	 */
	public static final String MAINACTIVITY_UPDATE = "MAINACTIVITY_UPDATE";
	protected static final String TAG = "MainActivity";
	private ViewPager mViewPager;
	private LinearLayout layout_viewpage_index;
	private ArrayList<View> mListViews = new ArrayList<View>();
	private TextView main_login;
	private ImageView set, start;
	/** The one-second run timer; it ends with this screen, so a later home (after a new login) runs the only one. */
	private Timer refreshTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Cleared here and set again in onDestroy, and this screen stays in GVariable.activityList
		// between those two points.
		GVariable.isExit = false;
		GVariable.activityList.add(this);
		setContentView(R.layout.activity_main);

		mViewPager = (ViewPager) findViewById(R.id.main_viewpage);
		layout_viewpage_index = (LinearLayout) findViewById(R.id.layout_viewpage_index);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		set = (ImageView) findViewById(R.id.set);
		start = (ImageView) findViewById(R.id.start);
		main_login = (TextView) findViewById(R.id.main_login);

		set.setOnClickListener(this);
		start.setOnClickListener(this);
		main_login.setOnClickListener(this);
		// 初始化
		initPageView();
		// Sends a request only when a token is saved; otherwise the member list stays as it was.
		queryUserInfo();

		refreshTimer = new Timer();
		// The first run comes after 50 ms and then every 1000 ms on the Timer's own background
		// thread, until onDestroy cancels it.
		refreshTimer.schedule(new RefreshDataTask(this), 50, 1000);

		//初始化tts
		Speach.initTts(this);

		// The update check defaults to on when the preference was never saved.
		boolean update = PreferenceUtil.getBoolean(this, "auto_check_update", true);
		if (update) {
			checkUpdate();
		}

		// Same token test as the receiver below: an empty token shows the login link and a stored
		// one hides it.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (TextUtils.isEmpty(msgToken)) {
			main_login.setVisibility(View.VISIBLE);
		} else {
			main_login.setVisibility(View.GONE);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(MAINACTIVITY_UPDATE);
		registerReceiver(receiver, filter);

		registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());
		// Registered before initTreadmillBlueTooth so that, if that call has to switch the adapter
		// on, the later STATE_ON broadcast is caught and the treadmill connection continues from
		// there.
		registerBTReceiver();
		initTreadmillBlueTooth();
	}

	/**
	 * Handles MAINACTIVITY_UPDATE. An empty token shows the login link; a present token hides it
	 * and reloads the member list, so the screen is brought up to date without being recreated.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgToken = PreferenceUtil.getString(MainActivity.this, "key_token", "");
			if (TextUtils.isEmpty(msgToken)) {
				main_login.setVisibility(View.VISIBLE);
			} else {
				main_login.setVisibility(View.GONE);
				queryUserInfo();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		PhotoUtil.setBackground(this);
	}

	@Override
	protected void onDestroy() {
		GVariable.isExit = true;
		// Cancelling ends RefreshDataTask's runs for good, because a cancelled Timer cannot
		// schedule again.
		refreshTimer.cancel();
		// The heart-rate link ends with this screen: no more reconnects, and the service is unbound.
		connectHandler.removeMessages(0);
		// A non-null service means onServiceConnected ran, so the binding exists and is released.
		// The flag is reset so a later home screen starts the belt link afresh.
		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			xinlvConnect = false;
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch keeps teardown going so this screen is still removed from the
		// activity list.
		try {
			unregisterBTReceiver();
			if (mGattUpdateReceiver != null) {
				unregisterReceiver(mGattUpdateReceiver);
			}
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		GVariable.activityList.remove(this);
		super.onDestroy();
	}

	/**
	 * 初始化ViewPage
	 */
	private void initPageView() {
		// The order of adding fixes the page positions 0 and 1, which setIndexState maps onto the
		// dots in layout_viewpage_index.
		mListViews.clear();
		mListViews.add(initPageOne());
		mListViews.add(initPageTwo());
		mViewPager.setAdapter(new MemberViewPagerAdapter(mListViews));
	}

	/**
	 * 初始化第一页
	 */
	private View initPageOne() {
		// Each page adds one indicator dot as it is built; this first dot starts filled because
		// the pager opens on page 0.
		ImageView view = (ImageView) LayoutInflater.from(this).inflate(R.layout.viewpage_index_item, null);
		view.setImageResource(R.drawable.m_shi);
		layout_viewpage_index.addView(view);

		View page_one = LayoutInflater.from(this).inflate(R.layout.main_page_one, null);
		ImageView intelligent_drive = (ImageView) page_one.findViewById(R.id.intelligent_drive);
		ImageView distance_mode = (ImageView) page_one.findViewById(R.id.distance_mode);
		ImageView timing_mode = (ImageView) page_one.findViewById(R.id.timing_mode);
		ImageView my = (ImageView) page_one.findViewById(R.id.my);
		ImageView exercise_program = (ImageView) page_one.findViewById(R.id.exercise_program);
		ImageView single_run = (ImageView) page_one.findViewById(R.id.single_run);
		intelligent_drive.setOnClickListener(this);
		distance_mode.setOnClickListener(this);
		timing_mode.setOnClickListener(this);
		my.setOnClickListener(this);
		exercise_program.setOnClickListener(this);
		single_run.setOnClickListener(this);
		return page_one;
	}

	/**
	 * 初始化第二页
	 */
	private View initPageTwo() {
		// The second dot keeps the layout's own image until the first page change calls
		// setIndexState.
		ImageView view = (ImageView) LayoutInflater.from(this).inflate(R.layout.viewpage_index_item, null);
		layout_viewpage_index.addView(view);

		View page_two = LayoutInflater.from(this).inflate(R.layout.main_page_two, null);
		ImageView scene_mode = (ImageView) page_two.findViewById(R.id.scene_mode);
		ImageView video_mode = (ImageView) page_two.findViewById(R.id.video_mode);
		ImageView music_mode = (ImageView) page_two.findViewById(R.id.music_mode);
		ImageView internet_mode = (ImageView) page_two.findViewById(R.id.internet_mode);
		ImageView xinlv_mode = (ImageView) page_two.findViewById(R.id.xinlv_mode);
		scene_mode.setOnClickListener(this);
		video_mode.setOnClickListener(this);
		music_mode.setOnClickListener(this);
		internet_mode.setOnClickListener(this);
		xinlv_mode.setOnClickListener(this);
		return page_two;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id across both pages and the title bar; each branch opens one screen,
		// some with extras that the target reads.
		if (v.getId() == R.id.set) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.intelligent_drive) {
			Intent intent = new Intent(this, WeightActuateActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.distance_mode) {
			Intent intent = new Intent(this, GoalSettingModeActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.timing_mode) {
			Intent intent = new Intent(this, CustomModeActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.my) {
			Intent intent = new Intent(this, MyActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.exercise_program) {
			Intent intent = new Intent(this, SportsPlanActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.single_run) {
			Intent intent = new Intent(this, SingleRunActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.start) {
			Intent intent = new Intent(this, PlayActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.scene_mode) {
			// MODE is reset to 0 before each of the four scene and media screens opened from here,
			// and isFromHome tells the target where it was launched from.
			RefreshDataTask.MODE = 0;
			Intent intent = new Intent(this, SceneSelectActivity.class);
			intent.putExtra("isFromHome", true);
			startActivity(intent);
		} else if (v.getId() == R.id.video_mode) {
			RefreshDataTask.MODE = 0;
			Intent intent = new Intent(this, MediaPlayActivity.class);
			// startMode tells apart the three tiles that share MediaPlayActivity: 1 for video, 2
			// for music, 3 for internet.
			intent.putExtra("startMode", 1);
			intent.putExtra("isFromHome", true);
			startActivity(intent);
		} else if (v.getId() == R.id.music_mode) {
			RefreshDataTask.MODE = 0;
			Intent intent = new Intent(this, MediaPlayActivity.class);
			intent.putExtra("startMode", 2);
			intent.putExtra("isFromHome", true);
			startActivity(intent);
		} else if (v.getId() == R.id.internet_mode) {
			RefreshDataTask.MODE = 0;
			Intent intent = new Intent(this, MediaPlayActivity.class);
			intent.putExtra("startMode", 3);
			intent.putExtra("isFromHome", true);
			startActivity(intent);
		} else if (v.getId() == R.id.main_login) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (v.getId() == R.id.xinlv_mode) {
			// The belt connection is started only on demand; while xinlvConnect is true the tile
			// just opens the screen without touching Bluetooth.
			if (!xinlvConnect) {
				initBlueTooth();
			}
			Intent intent = new Intent(this, XinLvDriverActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * ViewPage切换的监听器
	 *
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			setIndexState(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	/**
	 * 设置指示器的状态
	 */
	private void setIndexState(int currentIndex) {
		// Marks the dot at currentIndex filled and all others empty. For example, swiping to page
		// 1 gives dot 0 m_kong and dot 1 m_shi.
		int count = layout_viewpage_index.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView view = (ImageView) layout_viewpage_index.getChildAt(i);
			if (currentIndex == i) {
				view.setImageResource(R.drawable.m_shi);
			} else {
				view.setImageResource(R.drawable.m_kong);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is always consumed here, so the default back handling never finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			confirmExit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Flag for the back-press window, separate from GVariable.isExit.
	 */
	private boolean isExit = false;

	/**
	 * Two presses within two seconds exit the app. The first sets isExit, shows the toast and
	 * posts a message that clears the flag after 2000 ms; a second press before then calls
	 * exitApp. Presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast
	 * twice.
	 */
	private void confirmExit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, R.string.closeapp, Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
		} else {
			HkApplication.application.exitApp();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		};
	};

	/**
	 * 查询用户信息
	 */
	private void queryUserInfo() {
		// Without a token, no request is sent and no loading dialog appears.
		String msgToken = PreferenceUtil.getString(this, "key_token", "");
		if (TextUtils.isEmpty(msgToken)) {
			return;
		}
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		params.put("requestId", requestId);
		params.put("method", "my");
		params.put("msgToken", msgToken);
		if(HkApplication.isEn(this)){
			params.put("language","en");
		}
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		// The dialog is shown before the request and closed in onFinish, which runs after success
		// and failure alike.
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				// 不记录查询参数，其中含有msgToken
				LogUtil.i(TAG, "MainActivity/setRequestURI", requestURI.getHost() + requestURI.getPath());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				String error = response.optString("error");
				// The server may report "no error" as an empty field or as the text "null"; both
				// count as success.
				if (TextUtils.isEmpty(error) || error.equals("null")) {
					// A missing result or list leaves GVariable.memberList untouched; only a
					// present list clears it and rebuilds it.
					JSONArray appUserInfoResults = result == null ? null : result.optJSONArray("appUserInfoResults");
					if (appUserInfoResults != null) {
						GVariable.memberList.clear();
						for (int i = 0; i < appUserInfoResults.length(); i++) {
							JSONObject userJSON = appUserInfoResults.optJSONObject(i);
							MemberInfo userInfo = new MemberInfo();
							userInfo.setMsgToken(userJSON.optString("id"));
							userInfo.setId(userJSON.optString("msgToken"));
							userInfo.setIsAdmin(userJSON.optString("isAdmin"));
							userInfo.setNick(userJSON.optString("nickName"));
							userInfo.setAvatar(userJSON.optString("userImg"));
							userInfo.setHeight(userJSON.optString("height"));
							userInfo.setWeight(userJSON.optString("weight"));
							userInfo.setWaistline(userJSON.optString("waistline"));
							userInfo.setHipline(userJSON.optString("hipline"));
							userInfo.setAge(userJSON.optString("age"));
							userInfo.setSignature(userJSON.optString("userSignature"));
							userInfo.setSex(userJSON.optString("gender"));
							userInfo.setTarget(userJSON.optString("targetWeight"));
							userInfo.setDistance(userJSON.optString("distance"));
							userInfo.setHeat(userJSON.optString("calorie"));

							// Weight records are optional for each member; each entry becomes a
							// WeightInfo appended in server order.
							JSONObject appListWeightResult = userJSON.optJSONObject("appListWeightResult");
							if (appListWeightResult != null) {
								JSONArray listRecordWeight = appListWeightResult.optJSONArray("listRecordWeight");
								if (listRecordWeight != null)
									for (int j = 0; j < listRecordWeight.length(); j++) {
										JSONObject weightJSON = listRecordWeight.optJSONObject(j);
										WeightInfo weightInfo = new WeightInfo();
										weightInfo.setId(weightJSON.optString("id"));
										weightInfo.setDate(weightJSON.optString("date"));
										weightInfo.setTime(weightJSON.optString("time"));
										weightInfo.setWeight(weightJSON.optString("weight"));
										userInfo.getWeightInfoList().add(weightInfo);
									}
							}
							GVariable.memberList.add(userInfo);
							// 判断是否是管理员
							if (userInfo.getIsAdmin().equals("true")) {
								GVariable.currentMember = userInfo;
							}
						}
					}
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Sends device and app details with method "start"; the response decides whether an update is
	 * forced, offered or ignored.
	 */
	private void checkUpdate() {
		RequestParams params = new RequestParams();
		String requestId = HkApplication.application.getAppId();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		params.put("requestId", requestId);
		params.put("deviceId", tm.getDeviceId());
		params.put("method", "start");
		// The version code is sent as a string, for example "0" when getVersion cannot read the
		// package info.
		params.put("appVersion", "" + getVersion());
		params.put("deviceModel", Build.MODEL);
		params.put("platType", "A");
		if(HkApplication.isEn(this)){
			params.put("language","en");
		}
		params.put("platDesc", Build.VERSION.RELEASE);
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void setRequestURI(URI requestURI) {
				LogUtil.i(TAG, "checkUpdate/setRequestURI", requestURI.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONObject result = response.optJSONObject("result");
				if (result != null) {
					JSONObject versionCheck = result.optJSONObject("versionCheck");
					if (versionCheck != null) {
						String needUpdate = versionCheck.optString("needUpdate");
						String allowSkip = versionCheck.optString("allowSkip");
						String verDesc = versionCheck.optString("verDesc");
						final String httpurl = versionCheck.optString("downloadUrl");
						// Only "Y" triggers anything; any other value, or a missing versionCheck,
						// leaves the screen as it is.
						if (needUpdate != null && needUpdate.equals("Y")) {
							UpdateDialog alerDialog = new UpdateDialog(MainActivity.this, new UpdateDialog.AlertListener() {
								@Override
								public void alert() {
									try {
										download(httpurl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, getResources().getString(R.string.app_name), verDesc);
							Map<String, String> map = new HashMap<String, String>();
							map.put("url", httpurl);
							map.put("info", verDesc);
							// allowSkip "N" starts the download at once without showing the
							// dialog. Any other value shows the dialog, whose confirm action
							// starts the same download.
							if (allowSkip != null && allowSkip.equals("N")) {
								//强制更新
								map.put("status", "force");
								try {
									download(httpurl);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								//建议更新
								map.put("status", "recommend");
								alerDialog.show();
							}
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			}
		});
	}

	private void download(String dl) throws Exception {
		// From Gingerbread on, the file goes through DownloadService, which is not started again
		// while its isRunning flag is set. Older systems hand the URL to whichever app views it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent i = new Intent(this, DownloadService.class);
			i.putExtra("url", dl);
			if (!DownloadService.isRunning) {
				startService(i);
			}
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(dl));
			startActivity(it);
		}
	}

	private int getVersion() {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); 
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private BluetoothAdapter mBluetoothAdapter;
	private BleHeartRateService mBluetoothLeService;

	/**
	 * Belt address read from key_device_scale; it stays empty until initBlueTooth finds a saved
	 * one.
	 */
	private String scaleDevice = "";
	/**
	 * Shared static flag. It is set when services are discovered or any data packet arrives, and
	 * cleared by disconnects and onDestroy.
	 */
	public static boolean xinlvConnect = false; 

	/**
	 * Belt setup runs only with the adapter on and a saved address. With the adapter off, it only
	 * asks for the adapter to be switched on; BTBroadcastReceiver resumes only the treadmill path,
	 * so the tile must be tapped again.
	 */
	private void initBlueTooth() {
		final BluetoothManager bManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bManager.getAdapter();

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.supportble, Toast.LENGTH_SHORT).show();
			finish();
		}
		// If no address is saved, nothing is bound.
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			String device = PreferenceUtil.getString(this, "key_device_scale", "");
			HLog.i(TAG, "initBlueTooth", "device=" + device);
			if (!TextUtils.isEmpty(device)) {
				scaleDevice = device;
				initBleService();
			}
		} else {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					bluetoothAdapter.enable();
				}
			});
		}
	}

	//判断心率设备是否连接
	private Handler connectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!xinlvConnect) {
				mBluetoothLeService.close();
				HLog.i(TAG, "setConnectState", "连接蓝牙");
				mBluetoothLeService.connect(scaleDevice);
				connectHandler.sendEmptyMessageDelayed(0, 5000);
			}
		}
	};


	private void initBleService() {
		if (MainActivity.this != null) {
			Intent gattServiceIntent = new Intent(MainActivity.this, BleHeartRateService.class);
			// BIND_AUTO_CREATE creates the service if needed; setup continues in
			// mServiceConnection.onServiceConnected.
			boolean isBind = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			HLog.e(TAG, "initBleService", " Try to bindService=" + isBind);
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BleHeartRateService.LocalBinder) service).getService();
			// If initialize fails, no connect is attempted and no retry is scheduled.
			if (!mBluetoothLeService.initialize()) {
				HLog.e(TAG, "onServiceConnected", "蓝牙初始化失败");
				Toast.makeText(MainActivity.this, R.string.blefail, Toast.LENGTH_LONG).show();

			} else {
				HLog.i("TAG", "onServiceConnected", "蓝牙初始化成功");
				// Passing false here makes the first connect attempt and starts the 5 s retry
				// loop.
				setConnectState(false);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	/**
	 * Passing true only records the link. Passing false starts the connection: it binds first if
	 * there is no service yet, otherwise it closes, reconnects and replaces any pending retry with
	 * one 5 s later, so at most one retry is queued.
	 */
	private void setConnectState(boolean isConnected) {
		xinlvConnect = isConnected;
		if (isConnected) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HLog.i("TAG", "setConnectState", "蓝牙已连接");
				}
			});
		} else {
			if (mBluetoothLeService == null) {
				initBleService();
			} else {
				mBluetoothLeService.close();
				HLog.i(TAG, "setConnectState", "连接蓝牙");
				mBluetoothLeService.connect(scaleDevice);
				connectHandler.removeMessages(0);
				connectHandler.sendEmptyMessageDelayed(0, 5000);
			}
		}
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BleHeartRateService.ACTION_GATT_CONNECTED.equals(action)) {
				HLog.d(TAG, "onReceive", "ACTION_GATT_CONNECTED");

			} else if (BleHeartRateService.ACTION_GATT_DISCONNECTED.equals(action)) {
				HLog.d(TAG, "onReceive", "ACTION_GATT_DISCONNECTED");
				// The reconnect runs on a new thread after a 1 s pause, so onReceive returns at
				// once and the main thread stays free during the wait.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setConnectState(false);
					}
				}).start();
			} else if (BleHeartRateService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				HLog.i(TAG, "onReceive", "ACTION_GATT_SERVICES_DISCOVERED");
				// Discovering services counts as connected, which ends the retry loop.
				setConnectState(true);

			} else if (BleHeartRateService.ACTION_DATA_AVAILABLE.equals(action)) {
				xinlvConnect = true;
				// The run screens show the belt's rate from GVariable; packets as XinLvDriverActivity reads them.
				byte[] data = intent.getByteArrayExtra(BleHeartRateService.EXTRA_DATA);
				// Only 4-byte packets starting with 0x10 are read. The second byte is taken
				// unsigned, so byte -106 becomes 150.
				if (data != null && data.length == 4 && data[0] == 0x10) {
					GVariable.heartRate = data[1] & 0xFF;
				}
			}
		}
	};

	private static IntentFilter gattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BleHeartRateService.ACTION_DATA_AVAILABLE);
		// ACTION_UUID matches none of the receiver's branches and is dropped.
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}

	/**
	 * Receiver for adapter on and off, registered in onCreate and unregistered in onDestroy.
	 */
	private BTBroadcastReceiver mBTReceiver;

	private void registerBTReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mBTReceiver = new BTBroadcastReceiver();
		registerReceiver(mBTReceiver, filter);
	}

	private void unregisterBTReceiver() {
		if (mBTReceiver != null) {
			unregisterReceiver(mBTReceiver);
		}
	}

	private class BTBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				// On STATE_ON, a saved treadmill address replaces GVariable.treadmillDevice. With
				// no address saved or known, a scan runs; otherwise the existing service
				// reconnects or a new one is bound.
				if (blueState == BluetoothAdapter.STATE_ON) {
					LogUtil.e(TAG, "BTBroadcastReceiver", "蓝牙打开");
					String device = PreferenceUtil.getString(MainActivity.this, "key_device_treadmill", "");
					if (!TextUtils.isEmpty(device)) {
						GVariable.treadmillDevice = device;
					}

					if (TextUtils.isEmpty(GVariable.treadmillDevice)) {
						scanTreadmillDevice();
					} else {
						if (GVariable.bluetoothLeService != null) {
							GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
						} else {
							initTreadmillService();
						}
					}
				} else if (blueState == BluetoothAdapter.STATE_OFF) {
					LogUtil.e(TAG, "BTBroadcastReceiver", "蓝牙关闭");
					GVariable.isConnected = false;
					GVariable.isStart = false;
					Intent disconnected = new Intent("com.zalvavex.treadmill.disconnected");
					context.sendBroadcast(disconnected);
				}
			}
		}
	}

	private void initTreadmillBlueTooth() {
		LogUtil.e(TAG, "initTreadmillBlueTooth", "initTreadmillBlueTooth");
		// Without BLE, the screen closes and no treadmill setup happens.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.supportble, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final BluetoothManager bManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bManager.getAdapter();
		int state = mBluetoothAdapter.getState();
		LogUtil.e(TAG, "initTreadmillBlueTooth", "state=" + state);
		// An adapter that is off is switched on instead; the STATE_ON broadcast then resumes this
		// path through BTBroadcastReceiver.
		if (state == BluetoothAdapter.STATE_ON) {
			String device = PreferenceUtil.getString(this, "key_device_treadmill", "");
			LogUtil.e(TAG, "initTreadmillBlueTooth", "device=" + device);
			if (TextUtils.isEmpty(device)) {
				scanTreadmillDevice();
			} else {
				GVariable.treadmillDevice = device;
				initTreadmillService();
			}
		} else {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.enable();
				}
			});
		}
	}

	private void scanTreadmillDevice() {
		LogUtil.e(TAG, "scanTreadmillDevice", "scanTreadmillDevice()");
		// Every found address is handled the same way as a saved one, and the setNewOrOld report
		// is ignored.
		new ScanTreadmillDevice(MainActivity.this, new ScanTreadmillDevice.SearchListener() {

			@Override
			public void setStatus(String status) {
				LogUtil.e(TAG, "scanTreadmillDevice", status);
			}

			@Override
			public void setNewOrOld(boolean newDevice) {

			}

			@Override
			public void setAddress(String address) {
				LogUtil.e(TAG, "scanTreadmillDevice", "连接蓝牙：" + address);
				GVariable.treadmillDevice = address;
				if (GVariable.bluetoothLeService != null) {
					GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
				} else {
					initTreadmillService();
				}
			}
		});
	}

	private void initTreadmillService() {
		// Only the bind result is logged here; the connect happens in mTreadmillConnection after
		// initialize succeeds.
		Intent gattServiceIntent = new Intent(this, BluetoothTreadmillService.class);
		boolean isBind = bindService(gattServiceIntent, mTreadmillConnection, BIND_AUTO_CREATE);
		LogUtil.e(TAG, "Try to bindTreadmillService=" + isBind);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mTreadmillConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Stored in GVariable so that BTBroadcastReceiver and the scan callback reuse this one
			// service instead of binding again.
			GVariable.bluetoothLeService = ((BluetoothTreadmillService.LocalBinder) service).getService();
			if (!GVariable.bluetoothLeService.initialize()) {
				Log.e(TAG, "蓝牙初始化失败");
				Toast.makeText(getApplicationContext(), R.string.failinitble, Toast.LENGTH_LONG).show();

			} else {
				GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

}

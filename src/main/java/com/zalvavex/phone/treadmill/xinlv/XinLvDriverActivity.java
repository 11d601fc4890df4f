/*
 * Shows a heart-rate-driven workout setup screen: onCreate reads the member's weight and age,
 * builds a fixed 12-step plan and derives heart-rate limits from age. A BLE receiver updates the
 * live pulse and connection icon. Pressing OK stores the current pulse as the resting rate,
 * computes THR and launches PlayActivity with the plan. The limits and readings live in public
 * static fields, so they outlive this activity instance.
 */
package com.zalvavex.phone.treadmill.xinlv;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.activity.MainActivity;
import com.zalvavex.phone.treadmill.activity.PlayActivity;
import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.service.BleHeartRateService;
import com.zalvavex.phone.treadmill.util.AliIconUtil;
import com.zalvavex.phone.treadmill.util.BleUtil;

import java.util.ArrayList;

public class XinLvDriverActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "XinLvDriverActivity";
	
	private ProgressBar treadmill_connecting;
	private ImageView treadmill_connected;
	private TextView text_xinlv;
	private TextView btn_ok;
	private TextView text_weight;
	private TextView safe_xinlv;
	private TextView ba_xinlv;
	
	/**
	 * Written here on create, on each pulse packet and on OK; being static, the last values
	 * persist after the activity finishes.
	 */
	public static int curHeartRate = 0;
	public static int maxHeart = 0;
	public static int fatHeart = 0;
	public static int safeHeart = 0;
	public static int quietHeart = 0;
	
	public static int THR = 0;
	
	/**
	 * Sent to PlayActivity as "runList"; planHeat sums each step's calorie value.
	 */
	private ArrayList<PlanStep> planList = new ArrayList<PlanStep>();
	private int planHeat = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xinlv_driver_activity);
		treadmill_connecting = (ProgressBar) findViewById(R.id.treadmill_connecting);
		treadmill_connected = (ImageView) findViewById(R.id.treadmill_connected);
		text_xinlv = (TextView) findViewById(R.id.text_xinlv);
		btn_ok = (TextView) findViewById(R.id.btn_ok);
		text_weight = (TextView) findViewById(R.id.text_weight);
		safe_xinlv = (TextView) findViewById(R.id.safe_xinlv);
		ba_xinlv = (TextView) findViewById(R.id.ba_xinlv);
		
		
		btn_ok.setOnClickListener(this);
		TextView button_back = (TextView) findViewById(R.id.button_back);
		button_back.setOnClickListener(this);
		AliIconUtil.initIcon(this, button_back);
		
		// Registered before any other setup and unregistered in onDestroy, so the receiver's
		// lifetime matches the activity.
		registerReceiver(mGattUpdateReceiver, gattUpdateIntentFilter());

		setConnectState();
		float weight = 0,age = 0;
		// finish() does not stop this method, so setup continues with fallback values (60 kg, age
		// 30) when data is missing or nobody is logged in.
		if(GVariable.currentMember != null){
			if(!TextUtils.isEmpty(GVariable.currentMember.getWeight())){
				weight = Float.parseFloat(GVariable.currentMember.getWeight());
			}else{
				HLog.toast(this, "请完善个人资料");
				finish();
				weight = 60;
			}
			
			if(!TextUtils.isEmpty(GVariable.currentMember.getAge())){
				age = Integer.parseInt(GVariable.currentMember.getAge());
			}else{
				HLog.toast(this, "请完善个人资料");
				finish();
				age = 30;
			}
		}else{
			HLog.toast(this, "请登录");
			finish();
			weight = 60;
			age = 30;
		}
		
		// Steps 0 and 11 use speed 30 for time 1; the ten middle steps use speed 60 for time 3;
		// slope is always 0.
		for(int i=0;i<12;i++){
			PlanStep ps = new PlanStep();
			if(i == 0 || i == 11){
				ps.setSpeed(30);
				ps.setTime(1);			
			}else{
				ps.setSpeed(60);
				ps.setTime(3);
			}
			ps.setSlope(0);
			float calorie = BleUtil.getHeat(ps, weight);
			// Compound assignment truncates each float calorie into the int total.
			planHeat += calorie;
			ps.setCalorie(calorie);
			planList.add(ps);
		}
		
		// For age 30: maxHeart 190, fatHeart 150, safeHeart 133 (190 × 0.7).
		maxHeart = 220 - (int)age;
		fatHeart = 180 - (int)age;
		safeHeart = (int) (maxHeart*0.7);
		HLog.w(TAG,"onCreate", "maxHeart="+maxHeart+" /fatHeart="+fatHeart+" /safeHeart="+safeHeart);
		
		text_weight.setText("体重:"+ weight+"千克" + "     年龄:"+(int)age);
		safe_xinlv.setText("最大心率:"+maxHeart+"      燃脂上限心率:"+fatHeart+"      \n安全心率:"+safeHeart);		
		
	}
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BleHeartRateService.ACTION_GATT_CONNECTED.equals(action)) {
				HLog.d(TAG,"onReceive","ACTION_GATT_CONNECTED");
			} else if (BleHeartRateService.ACTION_GATT_DISCONNECTED.equals(action)) {
				HLog.d(TAG,"onReceive","ACTION_GATT_DISCONNECTED");
			} else if (BleHeartRateService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				HLog.i(TAG,"onReceive","ACTION_GATT_SERVICES_DISCOVERED");
				setConnectState();
			} else if (BleHeartRateService.ACTION_DATA_AVAILABLE.equals(action)){
				setConnectState();
				byte[] data = intent.getByteArrayExtra(BleHeartRateService.EXTRA_DATA);
				// Only 4-byte payloads are used, and among them only those whose first byte is
				// 0x10.
				if(data == null || data.length!=4){
					return;
				}
				if(data[0]==0x10){
					// Java bytes are signed, so values above 127 arrive negative; for example −76
					// + 256 gives 180.
					int heartreate = data[1];
					if(data[1] < 0){
						heartreate = data[1] + 256;
					}
					text_xinlv.setText(""+heartreate);
					curHeartRate = heartreate;
					
					// Target rate lies 80% of the way from the current pulse to maxHeart: a pulse
					// of 70 with maxHeart 190 gives 120 × 0.8 + 70 = 166.
					int bdxl = (int) ((maxHeart-heartreate)*0.8 + heartreate);
					ba_xinlv.setText("靶心率:" + bdxl);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_ok:
			// A resting pulse below 40 or above fatHeart is rejected with a toast. A pulse of 0,
			// the value before any packet arrives, fails this check.
			quietHeart = curHeartRate;
			if(quietHeart<40 || quietHeart>fatHeart){
				HLog.toast(this, "心率异常");
			}else{
				// THR is 70% of the way from the resting pulse to maxHeart: a pulse of 70 with
				// maxHeart 190 gives 84 + 70 = 154.
				THR = (int) ((maxHeart-quietHeart)*0.7 + quietHeart);
				
				HLog.w(TAG,"onCreate", "maxHeart="+maxHeart+" /fatHeart="+fatHeart+" /safeHeart="+safeHeart+" /THR="+THR);
				Intent intent = new Intent(this, PlayActivity.class);
				intent.putExtra("MODE", 5);
				intent.putExtra("planTitle", "心率驱动");
				intent.putExtra("id", "123456");
				intent.putExtra("time", String.valueOf(26));
				intent.putExtra("distance", String.valueOf(66));
				// Integer division drops any remainder below 1000.
				intent.putExtra("heat", String.valueOf(planHeat/1000));
				intent.putParcelableArrayListExtra("runList", planList);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the shared MainActivity flag rather than the broadcast action, so it reflects whatever
	 * that flag holds at call time.
	 */
	private void setConnectState(){
		if(MainActivity.xinlvConnect){
			treadmill_connecting.setVisibility(View.GONE);
			treadmill_connected.setVisibility(View.VISIBLE);
		}else{
			treadmill_connecting.setVisibility(View.VISIBLE);
			treadmill_connected.setVisibility(View.GONE);
		}
	}
	
	private static IntentFilter gattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BleHeartRateService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BleHeartRateService.ACTION_DATA_AVAILABLE);
		// No branch in the receiver handles this action, so its broadcasts fall through every
		// check.
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		return intentFilter;
	}
}

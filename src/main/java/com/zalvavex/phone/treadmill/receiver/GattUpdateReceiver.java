/*
 * Turns the Bluetooth service's broadcasts into treadmill state. It tracks the GATT link, runs the
 * handshake that starts the command stream, and copies speed, slope, fault and start reports into
 * GVariable. onReceive matches each incoming frame against fixed patterns and only moves the
 * shared handState. HandshakeThread polls handState every 800 ms and sends the matching reply.
 * Reaching state 2 marks the link connected, starts a CommandTimerTask every 500 ms and parks
 * handState at 100, and each step is announced by app broadcasts.
 */
package com.zalvavex.phone.treadmill.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.service.BluetoothTreadmillService;
import com.zalvavex.phone.treadmill.util.LogUtil;

import java.util.Arrays;
import java.util.Timer;

public class GattUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "GattUpdateReceiver";
	private static HandshakeThread mHandshakeThread;
	/**
	 * The command stream of the last handshake; a new handshake replaces it.
	 */
	private static Timer commandTimer;
	/**
	 * Holds byte 4 of the last accepted 08 03 challenge frame; state 3 of the thread builds its
	 * reply from it.
	 */
	private static byte handshakeCheck = 0;
	/**
	 * 正在连接
	 */
	private boolean connecting = false;
	/**
	 * Shared by onReceive and the thread, hence volatile: -1 idle, 0 send 08 01 01, 1 echo the
	 * 6-byte frame, 2 finish, 3 answer the challenge, 100 done.
	 */
	private static volatile int handState = -1;
	/**
	 * 握手线程是否已经启动。
	 */
	private boolean isHandshakeThreadStart = false;
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		final String action = intent.getAction();
		if (BluetoothTreadmillService.ACTION_GATT_CONNECTED.equals(action)) {//连接到 GATT 服务器
			LogUtil.e(TAG, "onReceive", "ACTION_GATT_CONNECTED");
		} else if (BluetoothTreadmillService.ACTION_GATT_DISCONNECTED.equals(action)) {//从 GATT 服务器断开连接
			LogUtil.e(TAG, "onReceive", "ACTION_GATT_DISCONNECTED");
			GVariable.isConnected = false;
			GVariable.isStart = false;
			// Reconnects to the saved address at once; a null or empty address skips the reconnect
			// but still sends the disconnected broadcast.
			if (GVariable.bluetoothLeService != null && !TextUtils.isEmpty(GVariable.treadmillDevice)) {
				GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
			}
			Intent intentDisconnected = new Intent("com.zalvavex.treadmill.disconnected");
			context.sendBroadcast(intentDisconnected);
		} else if (BluetoothTreadmillService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {//GATT 服务已找到
			LogUtil.i(TAG, "onReceive", "ACTION_GATT_SERVICES_DISCOVERED");
			handState=0;

			// At most one handshake thread runs at a time. It runs until GVariable.isExit.
			if (!isHandshakeThreadStart && (mHandshakeThread == null || !mHandshakeThread.isAlive())) {
				mHandshakeThread = new HandshakeThread();
				mHandshakeThread.start();
			}
			// For 3 s after a handshake starts, an 08 01 FF frame cannot start another; the
			// Handler posts the reset through the current thread's Looper.
			connecting = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					connecting = false;
				} 
			}, 3000);
		} else if (BluetoothTreadmillService.ACTION_DATA_AVAILABLE.equals(action)) {//获得数据
			final byte[] datas = intent.getByteArrayExtra(BluetoothTreadmillService.EXTRA_DATA);
			if (datas != null) {//有数据
				// Logs every frame except 3-byte ones, yet still logs a 3-byte 02 01 frame with a
				// nonzero value: 01 01 05 is skipped, 02 01 07 is logged.
				if (datas.length != 3 || (datas[0] == 0x02 && datas[1] == 0x01 && datas[2] != 0x00)) {
					LogUtil.v(TAG, "onReceive", "data="+Arrays.toString(datas));
				}
				if(datas.length == 6 && datas[0] == 0x08
						&& datas[1] == 0x04 && datas[2] == 0x01
						&& datas[3] == 0x00 && datas[4] == 0x00
						&& datas[5] == 0x01)
				handState=1;//1 代表场控返回6个字节

				if(datas.length == 3&&datas[0]==0x08
						&&datas[1]==0x01&&datas[2] == (byte) 0xFF){//开机重连
					if (!GVariable.isConnected && !connecting){
						handState=0;
						if (!isHandshakeThreadStart && (mHandshakeThread == null || !mHandshakeThread.isAlive())) {
							mHandshakeThread = new HandshakeThread();
							mHandshakeThread.start();
						}
						connecting = true;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								connecting = false;
							} 
						}, 3000);
					}
				}

				// Accepts a challenge only when bytes 3 and 4 equal byte 2 XOR 0xF5 and XOR 0xDE,
				// so byte 2 of 0x10 must come with 0xE5 and 0xCE; it is ignored while handState is
				// 2.
				if (datas.length == 5 && datas[0]==0x08
					&& datas[1]==0x03&&datas[3]==(byte)(datas[2]^(byte)0xF5)
					&&datas[4]==(byte)(datas[2]^(byte)0xDE)
					&&handState!=2){
					handState=3;
					handshakeCheck = datas[4];

				}

				if(datas.length == 4
						&&datas[0]==0x08
						&&datas[1]==0x02){
					handState=2;

				}

				// Reports, shaped like the commands: command byte, length 1, value. 01 speed,
				// 04 slope, 02 a fault code (00 means none), 03 the belt started (01) or stopped (00).
				if (datas.length == 3 && datas[1] == 0x01) {
					// Masking gives 0..255, so a report byte 0xC8 becomes 200, not -56.
					int value = datas[2] & 0xFF;
					if (datas[0] == 0x01) {
						GVariable.speed = value;
						GVariable.isReceiveSpeed = true;
						context.sendBroadcast(new Intent("com.zalvavex.receive.speed"));
					} else if (datas[0] == 0x04) {
						GVariable.gradient = value;
						GVariable.isReceiveSlope = true;
						context.sendBroadcast(new Intent("com.zalvavex.receive.slope"));
					} else if (datas[0] == 0x02 && value != 0) {
						// The treadmill stops on a fault.
						GVariable.faultCode = value;
						GVariable.isStart = false;
						context.sendBroadcast(new Intent("com.zalvavex.treadmill.start.switch"));
					} else if (datas[0] == 0x03) {
						GVariable.isStart = value != 0;
						context.sendBroadcast(new Intent("com.zalvavex.treadmill.start.switch"));
					}
				}

			}
		}
	}
	
	class HandshakeThread extends Thread{

		@Override
		public void run() {
			// Each step is followed by an 800 ms sleep, so states 0 and 3 resend their frame every
			// 800 ms until onReceive moves handState on.
			while(!GVariable.isExit){
				isHandshakeThreadStart = true;
				byte[] value;
				switch (handState) {
				case 0:
					value=new byte[]{0x08,0x01,0x01};
					LogUtil.e(TAG, "handState/0", "value= "+Arrays.toString(value));
					if (GVariable.bluetoothLeService != null) {
						GVariable.bluetoothLeService.WriteValue(value);
					}
					break;

				case 1:
					byte[] echoFrame = new byte[]{0x08,0x04,0x01,0x00,0x00,0x01};
					LogUtil.e(TAG, "handState/1", "value= "+Arrays.toString(echoFrame));
					if (GVariable.bluetoothLeService!=null) {
						GVariable.bluetoothLeService.WriteValue(echoFrame);
					}
					// The handshake finishes on the next loop, 800 ms later, through case 2.
					handState = 2;
					break;
				case 2:
					// Parking at 100 falls through to default, so the timer and connected
					// broadcast happen once per handshake.
					handState = 100;
					GVariable.isConnected=true;
					if (commandTimer != null) {
						commandTimer.cancel();
					}
					commandTimer = new Timer();
					commandTimer.scheduleAtFixedRate(new CommandTimerTask(), 10, 500);
					Intent intent = new Intent("com.zalvavex.treadmill.connected");
					mContext.sendBroadcast(intent);
					LogUtil.e(TAG, "handState/2", "握手完成");
					break;
				case 3:
					// The reply is 08 03, the stored byte, then that byte XOR 0xF5 and XOR 0x42;
					// for a stored 0xCE it sends 08 03 CE 3B 8C.
					byte replyByte3 = (byte)(0xF5^handshakeCheck);
					byte replyByte4 = (byte)(0x42^handshakeCheck);
					byte[] reply=new byte[]{0x08,0x03,handshakeCheck,replyByte3,replyByte4};
					LogUtil.e(TAG, "handState/3", "value= "+Arrays.toString(reply));
					GVariable.bluetoothLeService.WriteValue(reply);
					Intent mintent = new Intent("com.zalvavex.treadmill.connected");
					mContext.sendBroadcast(mintent);
					break;
				default:
					break;
				}
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		
	}
}

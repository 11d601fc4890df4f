/*
 * Sends one control frame to the treadmill each time a Timer fires it; the handshake in
 * GattUpdateReceiver schedules it every 500 ms once connected. While there is no fault, runs
 * alternate between a speed frame and a slope frame by flipping GVariable.change, so each value
 * goes out about once a second. Both values come from GVariable and are forced to 0 unless the
 * belt is started and isInPlayer is set. A nonzero fault code replaces all of this with a
 * zero-speed frame on each run.
 */
package com.zalvavex.phone.treadmill.receiver;

import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.util.LogUtil;

import java.util.TimerTask;

public class CommandTimerTask extends TimerTask  {
	private static final String TAG = "CommandTimerTask";
	/**
	 * On speed turns this flips between the 09 01 01 00 frame and the speed frame until
	 * GVariable.isReceiveSpeed is set; querySlope does the same for slope turns.
	 */
	private boolean querySpeed = false;
	private boolean querySlope = false;
	
	@Override
	public void run() {
		byte value[];
		if (GVariable.isConnected) {
			LogUtil.w(TAG, "run()", "GVariable.faultCode="+GVariable.faultCode);
			if (GVariable.faultCode == 0) {
				GVariable.commandIndex ++;

				if(GVariable.change){
					GVariable.change = false;
					byte sendSpeed;
					// The cast keeps the low 8 bits: speed 200 goes out as 0xC8 (-56 as a Java
					// byte), and the receiver reads it back as 200 through & 0xFF.
					sendSpeed = (byte) GVariable.speed;
					if(!GVariable.isStart||!GVariable.isInPlayer){
						sendSpeed = 0;
					}
					if (!GVariable.isReceiveSpeed) {
						if (querySpeed) {
							querySpeed = false;
							value = new byte[]{0x09,0x01,0x01,0x00};
							if (GVariable.bluetoothLeService!=null) {
								GVariable.bluetoothLeService.WriteValue(value);
							}
						} else {
							querySpeed = true;
							value = new byte[]{0x01,0x01,sendSpeed};
							if (GVariable.bluetoothLeService!=null) {
								GVariable.bluetoothLeService.WriteValue(value);
							}
						}
					} else {
						value = new byte[]{0x01,0x01,sendSpeed};
						if (GVariable.bluetoothLeService!=null) {
							GVariable.bluetoothLeService.WriteValue(value);
						}
					}
				}
				else{
					GVariable.change = true;
					byte sendGradient;
					sendGradient = (byte) GVariable.gradient;
					if(!GVariable.isStart||!GVariable.isInPlayer){
						sendGradient = 0;
					}
					if (!GVariable.isReceiveSlope) {
						if (querySlope) {
							querySlope = false;
							value = new byte[]{0x09,0x01,0x02,0x00};
							if (GVariable.bluetoothLeService!=null) {
								GVariable.bluetoothLeService.WriteValue(value);
							}
						} else {
							querySlope = true;
							value = new byte[]{0x04,0x01,sendGradient};
							if (GVariable.bluetoothLeService!=null) {
								GVariable.bluetoothLeService.WriteValue(value);
							}
						}
					} else {
						value = new byte[]{0x04,0x01,sendGradient};
						if (GVariable.bluetoothLeService!=null) {
							GVariable.bluetoothLeService.WriteValue(value);
						}
					}
				}
			}else{//小车故障通知
				value = new byte[]{0x01,0x01,0x00};
				if (GVariable.bluetoothLeService!=null) {
					try {
						GVariable.bluetoothLeService.WriteValue(value);
					} catch (Exception e) {
						
					}
				}
			}
			
		}
	}
}

/*
 * Pulls single fields out of BLE advertising data and turns scale frames into weight messages for
 * a Handler. adv_report_parse walks the length-type-value records of an advertisement and returns
 * the payload of the first record of the wanted type. ParseData checks a frame's two-byte header,
 * its length of 7 or 18 and its one-byte sum, then hands the two weight bytes to getWeight.
 * getWeight builds and scales the reading and passes it to sendWeightMessage, which posts it to
 * the Handler given to the constructor.
 */
package com.zalvavex.phone.treadmill.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class ParseLeAdvData {
	private static final String TAG = "ParseLeAdvData";
	 /**
	  * AD type codes a caller can pass to adv_report_parse; 0xFF is compared after a cast to byte,
	  * where it becomes -1, so it still matches a raw 0xFF type byte.
	  */
	 public static final short BLE_GAP_AD_TYPE_FLAGS = 0x01;
	    public static final short BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_MORE_AVAILABLE = 0x02;
	    public static final short BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_COMPLETE = 0x03;
	    public static final short BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_MORE_AVAILABLE = 0x04;
	    public static final short BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_COMPLETE = 0x05;
	    public static final short BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_MORE_AVAILABLE = 0x06;
	    public static final short BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE = 0x07;
	    public static final short BLE_GAP_AD_TYPE_SHORT_LOCAL_NAME = 0x08;
	    public static final short BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
	    public static final short BLE_GAP_AD_TYPE_TX_POWER_LEVEL = 0x0A;
	    public static final short BLE_GAP_AD_TYPE_CLASS_OF_DEVICE = 0x0D;
	    public static final short BLE_GAP_AD_TYPE_SIMPLE_PAIRING_HASH_C = 0x0E;
	    public static final short BLE_GAP_AD_TYPE_SIMPLE_PAIRING_RANDOMIZER_R = 0x0F;
	    public static final short BLE_GAP_AD_TYPE_SECURITY_MANAGER_TK_VALUE = 0x10;
	    public static final short BLE_GAP_AD_TYPE_SECURITY_MANAGER_OOB_FLAGS = 0x11;
	    public static final short BLE_GAP_AD_TYPE_SLAVE_CONNECTION_INTERVAL_RANGE = 0x12;
	    public static final short BLE_GAP_AD_TYPE_SOLICITED_SERVICE_UUIDS_16BIT = 0x14;
	    public static final short BLE_GAP_AD_TYPE_SOLICITED_SERVICE_UUIDS_128BIT = 0x15;
	    public static final short BLE_GAP_AD_TYPE_SERVICE_DATA = 0x16;
	    public static final short BLE_GAP_AD_TYPE_PUBLIC_TARGET_ADDRESS = 0x17;
	    public static final short BLE_GAP_AD_TYPE_RANDOM_TARGET_ADDRESS = 0x18;
	    public static final short BLE_GAP_AD_TYPE_APPEARANCE = 0x19;
	    public static final short BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
	    private Bundle bund;
		private Handler hander;
public ParseLeAdvData(Handler bleHandler ){
    this.hander = bleHandler;
    bund = new Bundle();

	
}

/**
 * Each record is a length byte counting the type byte plus payload, then the type, then the
 * payload. Example: {02,01,06,03,FF,4B,48} skips the flags record (index 0 to 3) and, for type
 * 0xFF, returns {4B,48}. Returns null when no record matches or the walk stops early.
 */
public byte[] adv_report_parse(short type, byte[] adv_data){  
        byte[] data;  
        int index =0;  
        data = null;  
        int length = adv_data.length;
        while (index < length)  
        {  
        	byte field_length = 0;
        	byte field_type = 0;
        	// A length byte as the very last element makes index+1 run past the array; the
        	// exception ends the walk instead of propagating.
        	try {
        		 field_length = adv_data[index];  
                 field_type = adv_data[index+1];
			} catch (Exception e) {
				break;
			}
        	// The record's last byte sits at index+field_length, so that must be below length; a
        	// zero length, or a length byte of 0x80 or more (negative as a signed byte), also ends
        	// the walk.
        	if (field_length <= 0 || index + field_length >= length) {
        		break;
        	}
                  
            if(field_type ==(byte)type){  
                data = new byte[field_length-1];  
                for(byte i=0;i<(field_length-1);i++){  
                    data[i] = adv_data[index+2+i];  
                }  
                break;  
            }  
            // Skips the length byte plus the field_length bytes it counts, landing on the next
            // record's length byte.
            index +=(field_length+1);  
            if(index>=adv_data.length){  
                break;  
            }  
        }  
        return data;  
    }
/**
 * The low byte arrives signed, so 256 is added back when it is negative; the high byte is used as
 * given. Example: high 0x03, low 0xE8 (-24) gives 768+232=1000, then (1000+1)/2=500 and 50.0; the
 * +1 rounds odd values up before halving.
 */
public  void getWeight( int WeightH, int WeightL,int fatLow)
{
	int temp = 0x0000;
	if (WeightL < 0)
	{
		temp = WeightH * 256 + (WeightL + 256);
	}
	else
	{
		temp = WeightH * 256 + WeightL;
	}
	temp = (temp+1)/2;
	float weight=temp/10.0f;
	sendWeightMessage(weight, fatLow);
}
	public void ParseData(byte[] parse_info){
        byte check;
        // Frames must start with 0x4B 0x48; only lengths 7 and 18 are handled, any other length is
        // ignored.
        if (null != parse_info && parse_info.length>=7 && parse_info[0] == 0x4B && parse_info[1] == 0x48)
        {
            //验证校验码
             if(parse_info.length==7){
            	// The checksum is the sum of bytes 2 to 5 kept to its low eight bits, compared
            	// with byte 6.
            	check = (byte)(parse_info[2] + parse_info[3] + parse_info[4] + parse_info[5]);
            	if (check ==parse_info[6])
	            {
	                if (parse_info[2] ==0x02)
	                {
	                	getWeight( parse_info[4], parse_info[5],0);
		               	  }
	                 if (parse_info[2] == 0x03 && parse_info[3] == 0x51)
	                {
	                     byte num = parse_info[5];
	                 }
	           }
             }
            if(parse_info.length==18){
	            // For the long frame the sum covers bytes 2 to 10 and must equal byte 11.
	            check = (byte)(parse_info[2] + parse_info[3] + parse_info[4] + parse_info[5]+parse_info[6] + parse_info[7] + parse_info[8]+parse_info[9] + parse_info[10]);	            
	           if (check ==parse_info[11])	            {
	                 if (parse_info[2] == 0x01 && parse_info[3] == 0x5A&& parse_info[4] == 0x51)
	                 {	
	                	 // Bit 0x04 of byte 6 is passed on as the lock value, so receivers see
	                	 // either 0 or 4.
	                	 int have2Wei =parse_info[6] & 0x04;  
	                	 getWeight( parse_info[7], parse_info[8],have2Wei);
	                 }
	                 if (parse_info[2] == 0x01 && parse_info[3] == 0x5A&& parse_info[4] == 0x50)
	                 {	
	                	 int have2Wei =parse_info[6] & 0x04;  
	                	 getWeight( parse_info[7], parse_info[8],have2Wei);
	                 }
	            } 
            }
            
       }
	}
	/**
	 * Writes the bytes to the warning log under the tag "ct--", not TAG.
	 */
	public void log(byte[] info){
	Log.w("ct--", "info="+Arrays.toString(info));	
	}
	
	  /**
	   * Each call fills a new bundle, so a message still waiting keeps its own weight. A weight of
	   * zero or below sends nothing.
	   * Receivers get what=0x0b with "BLEWeight" and "lock".
	   */
	  public void sendWeightMessage(float BLEWeight,int fatLow)
	    {
	        bund = new Bundle();
	        if (BLEWeight >0)
	        {
	            bund.putFloat("BLEWeight", BLEWeight);
	            bund.putInt("lock",fatLow);
	            Message msg = hander.obtainMessage();
	            msg.what = 0x0b;
	            msg.setData(bund);
	            hander.sendMessage(msg);
	        }
	    }
}

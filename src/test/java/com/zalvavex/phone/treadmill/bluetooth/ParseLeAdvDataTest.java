/*
 * Feeds scale frames to ParseLeAdvData and checks the Handler messages it posts. adv_report_parse
 * first pulls a frame out of a raw advertisement, then ParseData checks the header and checksum
 * and posts the weight. The Handler runs on the main looper, which Robolectric holds until
 * ShadowLooper.idleMainLooper() is called, so every test posts first and idles before it asserts.
 */
package com.zalvavex.phone.treadmill.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParseLeAdvDataTest {
	private final List<Message> weights = new ArrayList<Message>();
	private final ParseLeAdvData parser = new ParseLeAdvData(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a Message once handleMessage returns, so a copy is kept; holding
			// msg itself would leave an emptied message in the list.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			weights.add(copy);
		}
	});

	private static byte[] frame(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps only the low eight bits, so 0xD0 becomes the byte -48 and hex
			// literals need no casts.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void shortFrameFromAdvertisementGivesWeight() {
		// 0x02D0 = 720 half-tenths: 36.0 kg; checksum = 02+00+02+D0
		byte[] weightFrame = frame(0x4B, 0x48, 0x02, 0x00, 0x02, 0xD0, 0xD4);
		// Two AD structures and then a zero length: flags (length 2, type 0x01) and manufacturer
		// data (length 8, type 0xFF). The seven bytes after the 0xFF are the expected frame.
		byte[] adv = frame(0x02, 0x01, 0x06, 0x08, 0xFF, 0x4B, 0x48, 0x02, 0x00, 0x02, 0xD0, 0xD4, 0x00);
		byte[] data = parser.adv_report_parse(ParseLeAdvData.BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA, adv);
		assertArrayEquals(weightFrame, data);
		parser.ParseData(data);
		ShadowLooper.idleMainLooper();
		assertEquals(1, weights.size());
		assertEquals(0x0b, weights.get(0).what);
		assertEquals(36.0f, weights.get(0).getData().getFloat("BLEWeight"), 0.001f);
	}

	@Test
	public void longFrameGivesWeightAndLock() {
		// 0x0578 = 1400 half-tenths: 70.0 kg, byte 6 has the 0x04 lock bit
		int sum = 0x01 + 0x5A + 0x51 + 0x00 + 0x04 + 0x05 + 0x78 + 0x00 + 0x00;
		// The sum is 0x12D, so byte 11 is 0x2D. Bytes 2 to 10 are summed here, where the short
		// frame sums bytes 2 to 5, and byte 2 is 0x01 where the short frames have 0x02.
		parser.ParseData(frame(0x4B, 0x48, 0x01, 0x5A, 0x51, 0x00, 0x04, 0x05, 0x78, 0x00, 0x00, sum & 0xFF,
				0, 0, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(1, weights.size());
		assertEquals(70.0f, weights.get(0).getData().getFloat("BLEWeight"), 0.001f);
		assertEquals(4, weights.get(0).getData().getInt("lock"));
	}

	@Test
	public void twoFramesBeforeTheHandlerRunsKeepTheirOwnWeights() {
		parser.ParseData(frame(0x4B, 0x48, 0x02, 0x00, 0x02, 0xD0, 0xD4));
		// The checksum is 0x02+0x05+0x78 = 0x7F. Both messages wait in the queue together, so each
		// one must carry its own data rather than one shared bundle.
		parser.ParseData(frame(0x4B, 0x48, 0x02, 0x00, 0x05, 0x78, 0x7F));
		ShadowLooper.idleMainLooper();
		assertEquals(36.0f, weights.get(0).getData().getFloat("BLEWeight"), 0.001f);
		assertEquals(70.0f, weights.get(1).getData().getFloat("BLEWeight"), 0.001f);
	}

	@Test
	public void badChecksumOrHeaderIsRefused() {
		// The checksum is one too high, then the second header byte is 0x49, then the weight is
		// zero with a correct checksum of 0x02; none of these may post.
		parser.ParseData(frame(0x4B, 0x48, 0x02, 0x00, 0x02, 0xD0, 0xD5));
		parser.ParseData(frame(0x4B, 0x49, 0x02, 0x00, 0x02, 0xD0, 0xD4));
		parser.ParseData(frame(0x4B, 0x48, 0x02, 0x00, 0x00, 0x00, 0x02));
		ShadowLooper.idleMainLooper();
		assertTrue(weights.isEmpty());
	}
}

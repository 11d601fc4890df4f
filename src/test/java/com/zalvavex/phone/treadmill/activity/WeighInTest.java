/*
 * Runs the weigh-in screen against a simulated scale and the stub server. A scanned advertisement
 * or a bound, connected scale feeds the live weight to the gauge. The save button sends a record
 * that appears in the list, and a long press with confirmation deletes it. The other buttons open
 * their screens or ask the user to log in. Screens are opened through StartTest.open, so the
 * shared tearDown destroys them and stops the screen's repeating scan between tests. gauge() reads
 * what the gauge draws by recording drawText calls instead of inspecting pixels.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.service.BluetoothScaleService;
import com.zalvavex.phone.treadmill.tts.Speach;
import com.zalvavex.phone.treadmill.view.CircleView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.device.Scale;
import stub.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weigh-in: the scale's live weight, saving and deleting records, the prompt and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class WeighInTest {

	@After
	public void tearDown() throws InterruptedException {
		StartTest.closeScreens();
	}

	/** The texts the gauge draws: BMI, weight and unit. */
	private static List<String> gauge(CircleView view) {
		List<String> texts = new ArrayList<String>();
		// An anonymous Canvas over a 200 by 200 bitmap records every string drawn, in drawing
		// order: BMI, weight, unit.
		view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void liveWeightWithBmiIsSavedFoundInTheListAndDeletedAfterTheConfirmation() throws Exception {
		Store.Account account = LoginTest.account();
		// Height 175 on both the server and the current member gives a BMI to check: 70 / 1.75² ≈
		// 22.86, drawn as 22.8.
		account.members.get(0).put("height", "175");
		GVariable.currentMember.setHeight("175");
		PreferenceUtil.setString(HkApplication.application, "key_unit", "kg");
		HeartRateRunTest.serve(BluetoothScaleService.class);
		// The speech engine must exist before the screen speaks its prompt, which happens within
		// the first second.
		Speach.initTts(HkApplication.application);
		// The count of scan callbacks before the screen opens; a larger count later shows that the
		// screen has started its own scan.
		int scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
		Activity weigh = StartTest.open(WeightActuateActivity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Please stand on body skill.",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// the scale's advertisement reaches the scan the screen runs every 5 s
		Scale scale = new Scale("C8:FD:19:00:00:41");
		// An advertisement sent before a scan is registered would be missed, so the test waits for
		// the screen's scan first.
		TestUtil.waitFor(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size() > scans);
		scale.advertise(70f);
		ShadowLooper.idleMainLooper();
		CircleView view = weigh.findViewById(R.id.weight_Progress_Bar);
		assertEquals(70.0, view.getProgress(), 0.01);
		assertEquals(List.of("BMI:22.8标准", "70.0", "kg"), gauge(view));

		ListView list = weigh.findViewById(R.id.weight_record_listview);
		weigh.findViewById(R.id.button_save).performClick();
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// This is the store's own array, so its length further down shows whether the deletion
		// reached the server.
		JSONArray records = account.members.get(0).getJSONObject("appListWeightResult").getJSONArray("listRecordWeight");
		assertEquals("70.0", records.getJSONObject(0).getString("weight"));

		// Long-pressing the first row only asks for confirmation; the dialog's OK does the
		// deletion.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, records.length());
	}

	@Test
	public void theBoundScaleIsConnectedAndItsWeightShown() {
		HeartRateRunTest.serve(BluetoothScaleService.class);
		// With no current member there is no height, so the gauge shows BMI:0.
		GVariable.currentMember = null;
		Scale scale = new Scale("C8:FD:19:00:00:42");
		PreferenceUtil.setString(HkApplication.application, "key_device_scale", scale.device.getAddress());
		Activity weigh = StartTest.open(WeightActuateActivity.class);
		// The stored address binds the screen to this scale; it shows connecting until the scale
		// accepts the connection.
		assertEquals(View.VISIBLE, weigh.findViewById(R.id.scale_connecting).getVisibility());
		scale.acceptConnection();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, weigh.findViewById(R.id.scale_connected).getVisibility());
		assertTrue(scale.notifyWeight(66.5f));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("BMI:0", "66.5", "kg"), gauge(weigh.findViewById(R.id.weight_Progress_Bar)));
		// Cleared so that later tests do not find a bound scale.
		PreferenceUtil.setString(HkApplication.application, "key_device_scale", "");
	}

	@Test
	public void buttonsOpenTrendShareIntelligentPlansAndTheProfile() throws Exception {
		HeartRateRunTest.serve(BluetoothScaleService.class);
		GVariable.currentMember = null;
		Activity weigh = StartTest.open(WeightActuateActivity.class);
		// With no member, saving is refused with a toast and the portrait opens the login screen
		// instead of the profile.
		weigh.findViewById(R.id.button_save).performClick();
		assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
		weigh.findViewById(R.id.layout_portrait).performClick();
		assertEquals(".activity.LoginActivity", StartTest.opened(weigh));

		LoginTest.account();
		int[] buttons = { R.id.button_weight_analyze, R.id.button_share, R.id.button_intelligent_plan, R.id.layout_portrait };
		String[] screens = { ".activity.WeightTrendActivity", ".activity.ShareActivity",
				".activity.IntelligentPlanActivity", ".activity.UserInfoActivity" };
		Intent intent = null;
		for (int i = 0; i < buttons.length; i++) {
			weigh.findViewById(buttons[i]).performClick();
			intent = shadowOf(weigh).getNextStartedActivity();
			assertEquals(screens[i], intent.getComponent().getShortClassName());
		}
		// The last intent is the profile's, and it must carry the current member.
		MemberInfo member = intent.getParcelableExtra("memberInfo");
		assertEquals(GVariable.currentMember.getId(), member.getId());
	}
}

/*
 * Checks the share screen. It loads the current member's day summary from the stub server, then
 * captures the summary card as a picture and shares it to each platform through Platform.
 * Platform's static shared list records every share, and its cancelNext flag makes the next share
 * end as cancelled. The second test wraps the server's detailWeight answer so lostWeight is left
 * out. It restores the original in finally, because StubServer.get returns the one server every
 * test uses.
 */
package com.zalvavex.phone.treadmill.activity;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.sharesdk.framework.Platform;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@Test
	public void daySummaryLoadsAndScreenPictureGoesToEachPlatform() throws Exception {
		GVariable.currentMember = WeightTrendActivityTest.weighedMember();
		PreferenceUtil.setString(HkApplication.application, "key_unit", "kg");
		final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		final TextView bmi = (TextView) activity.findViewById(R.id.text_bmi);
		// Values appear only after the summary request returns, so the test waits for BMI before
		// reading the rest.
		TestUtil.waitFor(() -> "23.5".equals(bmi.getText().toString()));
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.nick_name)).getText().toString());
		assertEquals("Down from last time", ((TextView) activity.findViewById(R.id.text_compare_last)).getText().toString());
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.text_change_weight)).getText().toString());
		assertEquals("18.9", ((TextView) activity.findViewById(R.id.text_tizhilv)).getText().toString());
		assertEquals("1669", ((TextView) activity.findViewById(R.id.text_daixie)).getText().toString());

		int[] buttons = { R.id.button_share_weixin, R.id.button_friend_circle, R.id.button_share_qq, R.id.button_share_sina };
		String[] platforms = { "Wechat", "WechatMoments", "QQ", "SinaWeibo" };
		for (int i = 0; i < buttons.length; i++) {
			ShadowToast.reset();
			// The number of shares before the click. The entry at this index will be the share
			// just made.
			final int shares = Platform.shared.size();
			activity.findViewById(buttons[i]).performClick();
			// The buttons are hidden while the card is captured, keeping them out of the picture,
			// and they are shown again once sharing finishes.
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_share_button).getVisibility());
			// Lets the delayed capture and share run before the test waits for the toast.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(activity.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
			Platform.ShareParams shared = Platform.shared.get(shares);
			assertEquals(platforms[i], shared.platform);
			assertEquals(Platform.SHARE_IMAGE, shared.shareType);
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(shared.imagePath, size);
			View card = activity.findViewById(R.id.share_layout);
			// The saved picture has exactly the card's size.
			assertEquals(card.getWidth(), size.outWidth);
			assertEquals(card.getHeight(), size.outHeight);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_share_button).getVisibility());
		}

		ShadowToast.reset();
		// Makes the next share end as cancelled. As the last check shows, the picture is still
		// written.
		Platform.cancelNext = true;
		activity.findViewById(R.id.button_share_qq).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Platform.shared.get(Platform.shared.size() - 1).imagePath).length() > 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void daySummaryWithoutAWeightChangeShowsNone() throws Exception {
		GVariable.currentMember = WeightTrendActivityTest.weighedMember();
		PreferenceUtil.setString(HkApplication.application, "key_unit", "kg");
		StubServer server = StubServer.get();
		// methods is private, so reflection is used to fetch the registered answer to wrap.
		Field methods = StubServer.class.getDeclaredField("methods");
		methods.setAccessible(true);
		StubServer.Method detail = ((Map<String, StubServer.Method>) methods.get(server)).get("detailWeight");
		// an answer with no lostWeight, as for a member's first weighing
		server.register("detailWeight", params -> {
			// Builds the normal answer, then removes only lostWeight from it.
			JSONObject result = detail.answer(params);
			result.getJSONObject("detailWeight").remove("lostWeight");
			return result;
		});
		try {
			ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
			TextView bmi = (TextView) activity.findViewById(R.id.text_bmi);
			TestUtil.waitFor(() -> "23.5".equals(bmi.getText().toString()));
			// A missing lostWeight shows as 0.0.
			assertEquals("0.0", ((TextView) activity.findViewById(R.id.text_change_weight)).getText().toString());
		} finally {
			// Restored even if an assertion fails, since later tests use the same server.
			server.register("detailWeight", detail);
		}
	}
}

/*
 * Opens the guide page and the rank page with a title and a stub-server address in their extras.
 * It checks that each page shows the title in its header, loads the address in its WebView and
 * finishes on the back button. Both screens take the same title and url extras, so one loop covers
 * them.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

	@Test
	public void guideAndRankPagesShowTheirTitleAndLoadTheirUrl() {
		for (Class<? extends Activity> page : List.of(InstructionsActivity.class, MyRankActivity.class)) {
			// Each page gets its own address built from its class name, so a page that loaded the
			// other page's address would fail.
			String url = StubServer.get().base + page.getSimpleName() + ".jhtml";
			Intent intent = new Intent(HkApplication.application, page);
			intent.putExtra("title", page.getSimpleName());
			intent.putExtra("url", url);
			Activity activity = Robolectric.buildActivity(page, intent).setup().get();
			assertEquals(page.getSimpleName(), ((TextView) activity.findViewById(R.id.web_title)).getText().toString());
			assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
			activity.findViewById(R.id.button_back).performClick();
			assertTrue(activity.isFinishing());
		}
	}
}

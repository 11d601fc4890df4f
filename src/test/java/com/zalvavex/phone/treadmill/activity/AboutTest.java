/*
 * Robolectric tests of About and Contact Us: the shown version, the update check against what
 * AccountMethods offers, and how Contact Us opens the website and, only after login, feedback.
 * AccountMethods fields are static and shared by every test, so tearDown restores them.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.UpdateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AccountMethods;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: the version, the update check and contact us. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@After
	public void tearDown() {
		// Restores the defaults the other tests expect: version 1 offered and skipping allowed.
		AccountMethods.offeredVersion = 1;
		AccountMethods.allowSkip = true;
	}

	@Test
	public void versionAndTheUpdateCheckLatestOfferedOrForced() {
		Activity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Treadmill:V1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		View flag = about.findViewById(R.id.flag_new_app);
		// Waits until StubServer has seen a "start" request, so the update check below runs after
		// it.
		TestUtil.waitFor(() -> StubServer.get().last("start") != null);
		about.findViewById(R.id.layout_update_app).performClick();
		// The offered version 1 matches the installed V1.0, so the check answers with a toast and
		// the new-version flag stays hidden.
		TestUtil.waitFor(() -> "This is the latest version".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, flag.getVisibility());

		AccountMethods.offeredVersion = 2;
		AccountMethods.downloadUrl = StubServer.get().base + "treadmill-2.apk";
		// The offer is read when the screen opens, so a new About screen is set up after the
		// change.
		Activity offered = Robolectric.setupActivity(AboutActivity.class);
		TestUtil.waitFor(() -> offered.findViewById(R.id.flag_new_app).getVisibility() == View.VISIBLE);
		offered.findViewById(R.id.layout_update_app).performClick();
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// OK in the update dialog starts the download service with the offered url as its "url"
		// extra.
		assertEquals(AccountMethods.downloadUrl, shadowOf(offered).getNextStartedService().getStringExtra("url"));

		AccountMethods.allowSkip = false;
		offered.findViewById(R.id.layout_update_app).performClick();
		// With allowSkip off, the service starts without any click in a dialog, so the test waits
		// for it directly.
		TestUtil.waitFor(() -> shadowOf(offered).peekNextStartedService() != null);
		assertEquals(AccountMethods.downloadUrl, shadowOf(offered).getNextStartedService().getStringExtra("url"));
	}

	@Test
	public void contactUsOpensTheSiteAndFeedbackAfterLogin() throws Exception {
		// An empty token means no one is logged in, so feedback must lead to login first.
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.layout_contact_us).performClick();
		Intent open = shadowOf(about).getNextStartedActivity();
		Activity contact = Robolectric.buildActivity(ContactUsActivity.class, open).setup().get();
		contact.findViewById(R.id.text_guanwang).performClick();
		Intent site = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.company.example", site.getDataString());
		contact.findViewById(R.id.layout_feedback).performClick();
		assertEquals(".activity.LoginActivity", StartTest.opened(contact));
		// After LoginTest.account(), the same click opens feedback instead of login.
		LoginTest.account();
		contact.findViewById(R.id.layout_feedback).performClick();
		assertEquals(".activity.FeedBackActivity", StartTest.opened(contact));
		assertTrue(contact.findViewById(R.id.button_back).performClick() && contact.isFinishing());
	}
}

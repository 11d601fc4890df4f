/*
 * Drives the member page with Robolectric: each test seeds an account, and sometimes a second
 * member, on the server, logs in, builds MyActivity and then checks the member pager, the
 * long-press delete flow, where each row leads, and binding of the treadmill and the scale. The
 * app keeps its state in statics such as GVariable and in preferences, so every test makes its own
 * account with a new phone number and resets what it reads first. The helpers text and page find
 * views by their shown text. bind and unbind drive the dialogs a device row opens, and bind is
 * package-visible.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.ComDelectDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stub.device.Scale;
import stub.device.Treadmill;
import stub.device.TreadmillLink;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My page: the members, their pages, and binding the treadmill and the scale. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

	/**
	 * Runs after every test, failing ones included, so a treadmill link a test binds or connects
	 * does not carry into the next test.
	 */
	@After
	public void tearDown() throws InterruptedException {
		TreadmillLink.reset();
	}

	private static String text(View view) {
		// Casts without a check, so a view that is not a TextView fails the test with a
		// ClassCastException.
		return ((TextView) view).getText().toString();
	}

	/** The member page of the pager whose name is nick. */
	private static View page(ViewPager pager, String nick) {
		// Only the pages the pager has already created as children are searched; with two members
		// both pages are children.
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Matches on the end of the shown text. The account holder's page is found by the
			// phone number, because the holder's nick is that number.
			if (text(pager.getChildAt(i).findViewById(R.id.member_nick)).endsWith(nick)) {
				return pager.getChildAt(i);
			}
		}
		// Fails with the nick in the message instead of returning null and failing later on a null
		// pointer.
		throw new AssertionError(nick + " is not in the pager");
	}

	@Test
	public void membersInThePagerAndASubMemberDeletedAfterTheConfirmation() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(SignUpAndPasswordTest.newPhone(), "pass");
		// The account already has its holder as a member, so adding "Kid" gives the pager two
		// pages.
		StubServer.get().store.addMember(account, false).put("nickName", "Kid").put("userSignature", "Go!");
		LoginTest.login(account.mobile, "pass");
		Activity my = Robolectric.setupActivity(MyActivity.class);
		ViewPager pager = my.findViewById(R.id.member_viewpage);
		assertEquals(2, pager.getAdapter().getCount());
		// member_sport names the member of the selected page; page 0 is the holder, whose nick is
		// the phone number.
		assertEquals(account.mobile, text(my.findViewById(R.id.member_sport)));
		// The signature is shown with a prefix, so "Go!" is expected as "Signature: Go!".
		assertEquals("Signature: Go!", text(page(pager, "Kid").findViewById(R.id.member_signature)));
		pager.setCurrentItem(1);
		assertEquals("Kid", text(my.findViewById(R.id.member_sport)));

		// The assertion only checks the type of the latest dialog, so a long press on the holder
		// passes if it opens no dialog or some other dialog.
		page(pager, account.mobile).performLongClick();
		assertFalse("the account holder is not deleted", ShadowDialog.getLatestDialog() instanceof ComDelectDialog);
		page(pager, "Kid").performLongClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_ok).performClick();
		// The delete completes asynchronously, so the test polls until the "Removed" toast shows
		// before it checks the lists.
		TestUtil.waitFor(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
		// After the delete the server, the pager and the current member all fall back to the
		// holder alone, even though Kid's page was the selected one.
		assertEquals(1, account.members.size());
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(account.mobile, GVariable.currentMember.getNick());
	}

	/** My page of a new account, logged in, that has a second member "Kid". */
	private static Activity myPageWithKid() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(SignUpAndPasswordTest.newPhone(), "pass");
		StubServer.get().store.addMember(account, false).put("nickName", "Kid");
		LoginTest.login(account.mobile, "pass");
		Activity my = Robolectric.setupActivity(MyActivity.class);
		return my;
	}

	@Test
	public void aLongPressOnAMemberOpensOnlyTheDeleteDialog() throws Exception {
		Activity my = myPageWithKid();
		View kid = page(my.findViewById(R.id.member_viewpage), "Kid");
		// Drops screens started while the page was set up, so the assertNull at the end sees only
		// what this gesture started.
		shadowOf(my).clearNextStartedActivities();
		// A real down/up gesture is sent, not performLongClick, so the click that would follow on
		// ACTION_UP also gets a chance to open a screen.
		long now = SystemClock.uptimeMillis();
		kid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Idles past the long-press timeout, plus a 100 ms margin, while the finger is still down,
		// so the pending long-press callback runs.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// The up event keeps the same down time, so the view treats it as the end of the same
		// gesture.
		kid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ComDelectDialog);
		assertNull(StartTest.opened(my));
	}

	@Test
	public void aDeleteAnsweredWithNoResultLeavesThePageOpen() throws Exception {
		Activity my = myPageWithKid();
		page(my.findViewById(R.id.member_viewpage), "Kid").performLongClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The delete reply is answered with no result while the OK click runs inside this block.
		FeedBackAndBugReportTest.answeringEmpty(() -> {
			confirm.findViewById(R.id.btn_ok).performClick();
			// Taken right after the OK click, the latest dialog is the loading dialog, which is
			// then polled until it is dismissed.
			Dialog loading = ShadowDialog.getLatestDialog();
			TestUtil.waitFor(() -> shadowOf(loading).hasBeenDismissed());
		});
		// Both members are still listed, so a reply without a result deletes nothing on the page.
		assertEquals(2, GVariable.memberList.size());
	}

	@Test
	public void rowsOpenTheirPagesTheMedalAndRankingOnlyForAMember() throws Exception {
		// An empty token, no current member and an empty member list make the page behave as
		// logged out.
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		GVariable.currentMember = null;
		GVariable.memberList.clear();
		Activity my = Robolectric.setupActivity(MyActivity.class);
		my.findViewById(R.id.layout_my_medal).performClick();
		assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
		// rows and screens are matched by index. Each row's click is checked before the next
		// click, and the member info row leads to LoginActivity while logged out.
		int[] rows = { R.id.layout_my_plan, R.id.layout_complete_plan, R.id.layout_history, R.id.layout_member_info };
		String[] screens = { ".activity.MySportsPlanActivity", ".activity.CompletePlanActivity",
				".xinlv.HistoryRecordChartActivity", ".activity.LoginActivity" };
		for (int i = 0; i < rows.length; i++) {
			my.findViewById(rows[i]).performClick();
			assertEquals(screens[i], StartTest.opened(my));
		}

		LoginTest.account();
		// A new MyActivity is built so it reads the logged-in state; the one built earlier keeps
		// the logged-out state.
		my = Robolectric.setupActivity(MyActivity.class);
		// The member id is what the medal and ranking URLs carry as msgToken.
		String token = GVariable.currentMember.getId();
		my.findViewById(R.id.layout_my_medal).performClick();
		Intent medal = shadowOf(my).getNextStartedActivity();
		assertEquals(".activity.MyRankActivity", medal.getComponent().getShortClassName());
		assertEquals("http://www.vendor.example/medal.jspx?language=en&msgToken=" + token, medal.getStringExtra("url"));
		my.findViewById(R.id.layout_my_ranking).performClick();
		// The ranking URL also carries an app parameter between the language and the token.
		assertEquals("http://www.vendor.example/wx.jspx?language=en&app=跑步机&msgToken=" + token,
				shadowOf(my).getNextStartedActivity().getStringExtra("url"));
	}

	/** Picks the device in the bind dialog the row opens, once it has advertised. */
	static void bind(Activity my, int row, Runnable advertise) {
		my.findViewById(row).performClick();
		// The dialog is captured before the device advertises, so it is the bind dialog and not
		// one opened later.
		Dialog dialog = ShadowDialog.getLatestDialog();
		advertise.run();
		// Idles the main looper so the device that was found reaches the dialog's list before the
		// rows are read.
		ShadowLooper.idleMainLooper();
		ListView list = dialog.findViewById(R.id.scale_device_listview);
		// populateItems makes the ListView build its rows, which performItemClick needs. Position
		// 0 picks the first listed device, so only one device should be advertising.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
	}

	private static void unbind(Activity my, int row) {
		// On a bound row the click opens a confirmation whose OK removes the binding.
		my.findViewById(row).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void treadmillAndScaleAreBoundAndUnbound() {
		// Bluetooth is turned on and both stored bindings are cleared, so both rows start as "Not
		// bound".
		HeartRateRunTest.bluetoothOn();
		PreferenceUtil.setString(HkApplication.application, "key_device_treadmill", "");
		PreferenceUtil.setString(HkApplication.application, "key_device_scale", "");
		// the service is bound, to a treadmill out of reach
		GVariable.treadmillDevice = "0C:E5:11:00:00:99";
		// Idling after the bind lets the service binding finish before the activity is built.
		TreadmillLink.bind();
		ShadowLooper.idleMainLooper();
		Activity my = Robolectric.setupActivity(MyActivity.class);
		TextView state = my.findViewById(R.id.treadmill_bound_state);
		assertEquals("Not bound", text(state));
		Treadmill treadmill = new Treadmill();
		bind(my, R.id.layout_treadmill, treadmill::advertise);
		// Binding stores the picked address under key_device_treadmill; unbinding stores an empty
		// string.
		assertEquals(treadmill.address, PreferenceUtil.getString(my, "key_device_treadmill", ""));
		assertEquals("Bound", text(state));
		// the bound treadmill is connected at once
		TestUtil.waitFor(() -> GVariable.isConnected);
		unbind(my, R.id.layout_treadmill);
		assertEquals("", PreferenceUtil.getString(my, "key_device_treadmill", ""));
		assertEquals("Not bound", text(state));

		Scale scale = new Scale("C8:FD:19:00:00:31");
		bind(my, R.id.layout_scale, scale::advertise);
		assertEquals(scale.device.getAddress(), PreferenceUtil.getString(my, "key_device_scale", ""));
		// The scale row has its own state view, so state is looked up again.
		state = my.findViewById(R.id.scale_bound_state);
		assertEquals("Bound", text(state));
		unbind(my, R.id.layout_scale);
		assertEquals("", PreferenceUtil.getString(my, "key_device_scale", ""));
		assertEquals("Not bound", text(state));
	}
}

/*
 * Drives the home screen through its helper in StartTest and checks what it does on its own. It
 * connects to a treadmill, either the one whose address is saved in preferences or the first one
 * that advertises. It runs the one-second counting task, opens a screen for each tile, loads the
 * logged-in account's members and reacts to a version offer from the stub server. The tests share
 * static state (GVariable, RefreshDataTask, AccountMethods), so each test resets what it changed,
 * and the tear-down restores the update offer and closes every screen.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.UpdateDialog;
import com.zalvavex.phone.treadmill.receiver.RefreshDataTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.device.Treadmill;
import stub.device.TreadmillLink;
import stub.server.AccountMethods;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its tiles, the members of the account and the update offered. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void tearDown() throws InterruptedException {
		// Version 1 with skipping allowed is the default offer; a later test would otherwise find
		// the forced update left over from this one.
		AccountMethods.offeredVersion = 1;
		AccountMethods.allowSkip = true;
		StartTest.closeScreens();
	}

	@Test
	public void homeConnectsTheBoundTreadmillOrTheOneItFinds() throws InterruptedException {
		HeartRateRunTest.bluetoothOn();
		TreadmillLink.serve();
		Treadmill bound = new Treadmill("0C:E5:11:00:00:02");
		// With a saved address, home connects straight to that treadmill: exactly one link is made
		// to it.
		PreferenceUtil.setString(HkApplication.application, "key_device_treadmill", bound.address);
		StartTest.home();
		TestUtil.waitFor(() -> GVariable.isConnected);
		assertEquals(1, bound.links());

		// Resetting the link and clearing the saved address makes the second home search, so it
		// connects to whichever treadmill advertises after it starts.
		TreadmillLink.reset();
		TreadmillLink.serve();
		PreferenceUtil.setString(HkApplication.application, "key_device_treadmill", "");
		Treadmill near = new Treadmill();
		StartTest.home();
		near.advertise();
		TestUtil.waitFor(() -> GVariable.isConnected);
		assertEquals(near.address, GVariable.treadmillDevice);
	}

	@Test
	public void homeRunsTheOneSecondTaskThatCountsAStartedRun() {
		StartTest.home();
		// Mode 0 and a zero count give a clean start; setting isStart is enough for the task home
		// started to count seconds, and the globals are put back afterwards because later tests
		// read them.
		RefreshDataTask.MODE = 0;
		RefreshDataTask.mCountSecond = 0;
		GVariable.isStart = true;
		TestUtil.waitFor(() -> RefreshDataTask.mCountSecond >= 2);
		GVariable.isStart = false;
		GVariable.distance = 0;
		GVariable.calorie = 0;
	}

	@Test
	public void everyTileOpensItsScreen() {
		// An empty token keeps the login tile on screen, so it can be clicked as well.
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity home = StartTest.home();
		int[] tiles = { R.id.set, R.id.start, R.id.main_login, R.id.intelligent_drive, R.id.distance_mode,
				R.id.timing_mode, R.id.my, R.id.exercise_program, R.id.single_run, R.id.xinlv_mode, R.id.scene_mode,
				R.id.video_mode, R.id.music_mode, R.id.internet_mode };
		// Entry i of this array names the activity that tile i opens, so both arrays must stay the
		// same length and in the same order.
		String[] screens = { "Setting", "Play", "Login", "WeightActuate", "GoalSettingMode", "CustomMode", "My",
				"SportsPlan", "SingleRun", "XinLvDriver", "SceneSelect", "MediaPlay", "MediaPlay", "MediaPlay" };
		for (int i = 0; i < tiles.length; i++) {
			// MODE is set to 4 before every click so that the reset to 0 made by the media tiles
			// can be seen.
			RefreshDataTask.MODE = 4;
			home.findViewById(tiles[i]).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertTrue(intent.getComponent().getClassName().endsWith("." + screens[i] + "Activity"));
			// Tiles 10 to 13 open the same media screen with startMode 0 to 3 (scene, video,
			// music, internet), because the mode is the index minus 10.
			if (i >= 10) {
				// the media modes start as a free run, from home, in their mode
				assertEquals(0, RefreshDataTask.MODE);
				assertTrue(intent.getBooleanExtra("isFromHome", false));
				assertEquals(i - 10, intent.getIntExtra("startMode", 0));
			}
		}
	}

	@Test
	public void membersOfTheLoggedInAccountLoad() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(SignUpAndPasswordTest.newPhone(), "pass");
		// The account's own member comes first and the extra one second, so the list must reach
		// two entries and the one at index 1 is the added member.
		StubServer.get().store.addMember(account, false).put("nickName", "Kid");
		PreferenceUtil.setString(HkApplication.application, "key_token", account.token);
		GVariable.memberList.clear();
		GVariable.currentMember = null;
		Activity home = StartTest.home();
		// A saved token hides the login link as soon as home opens, before any member has loaded.
		assertEquals(View.GONE, home.findViewById(R.id.main_login).getVisibility());
		TestUtil.waitFor(() -> GVariable.memberList.size() == 2);
		assertEquals(account.mobile, GVariable.currentMember.getNick());
		assertEquals("Kid", GVariable.memberList.get(1).getNick());
		assertEquals(account.members.get(1).getString("msgToken"), GVariable.memberList.get(1).getId());
	}

	@Test
	public void anAnswerWithNoResultLeavesHomeRunning() {
		// This token is not in the store; the check is only that the loading dialog is dismissed
		// when the answer carries no result.
		PreferenceUtil.setString(HkApplication.application, "key_token", "token");
		FeedBackAndBugReportTest.answeringEmpty(() -> {
			StartTest.home();
			Dialog loading = ShadowDialog.getLatestDialog();
			TestUtil.waitFor(() -> shadowOf(loading).hasBeenDismissed());
		});
	}

	@Test
	public void anUpdateOfferedShowsTheDialogAndAForcedOneDownloadsAtOnce() {
		// An offer above version 1 makes home show the update dialog; the download address points
		// at the stub server.
		AccountMethods.offeredVersion = 2;
		AccountMethods.downloadUrl = StubServer.get().base + "treadmill-2.apk";
		Activity home = StartTest.home();
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("version 2", ((TextView) dialog.findViewById(R.id.content_lab)).getText().toString());
		// No download starts until the user confirms, and OK starts the download service with the
		// offered address.
		assertNull(shadowOf(home).getNextStartedService());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(AccountMethods.downloadUrl, shadowOf(home).getNextStartedService().getStringExtra("url"));

		// When skipping is not allowed, the download service starts without a new dialog, so the
		// latest dialog is still the one from the first home.
		AccountMethods.allowSkip = false;
		Activity again = StartTest.home();
		TestUtil.waitFor(() -> shadowOf(again).peekNextStartedService() != null);
		Intent download = shadowOf(again).getNextStartedService();
		assertTrue(download.getComponent().getClassName().endsWith(".DownloadService"));
		assertEquals(AccountMethods.downloadUrl, download.getStringExtra("url"));
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}
}

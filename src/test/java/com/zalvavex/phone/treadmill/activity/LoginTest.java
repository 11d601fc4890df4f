/*
 * Covers logging in by phone and password and through a third-party platform, against accounts in
 * the stub server. The static login helper fills the login screen, taps the button and waits both
 * for the toast that reports the answer and for the progress dialog to close, so callers can check
 * the outcome at once. account() builds on it to give other tests a logged-in account whose
 * members are already in GVariable. The tear-down clears the stub platform's signed-in user and
 * closes every screen.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.dialog.LoginDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.sharesdk.framework.Platform;
import stub.server.Store;
import stub.server.StubServer;

import static com.zalvavex.phone.treadmill.activity.SignUpAndPasswordTest.newPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Login by phone and password, and through a third-party platform. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Logs in on the login screen and waits for the answer; returns the screen. */
	static Activity login(String phone, String password) {
		// A saved token is cleared first, so the login screen starts logged out whatever an
		// earlier test left behind.
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_telephone)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The toast count is taken before the click, so the wait below ends on the toast for this
		// answer and not on an older one.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_btn).performClick();
		// the answer is told in a toast
		TestUtil.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// The LoginDialog must have closed too; otherwise the caller could see the screen before
		// the login finished.
		TestUtil.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoginDialog && d.isShowing()));
		return login;
	}

	/** A new account, logged in; its members are in GVariable. */
	static Store.Account account() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "pass");
		// A successful login finishes the login screen, so isFinishing tells a success from a
		// refusal.
		assertTrue(login(account.mobile, "pass").isFinishing());
		return account;
	}

	@After
	public void tearDown() throws InterruptedException {
		// With no user id the stub platform has nobody signed in, and the third-party test depends
		// on that to see a cancel.
		Platform.userId = null;
		StartTest.closeScreens();
	}

	@Test
	public void rightPasswordLogsInAndHomeShowsTheMemberWrongOneIsRefused() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "secret");
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity home = StartTest.home();
		View loginLink = home.findViewById(R.id.main_login);
		assertEquals(View.VISIBLE, loginLink.getVisibility());

		Activity login = login(account.mobile, "wrong");
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A refused login stores no token.
		assertEquals("", PreferenceUtil.getString(login, "key_token", ""));

		// The request count before the good login lets the wait below see at least two new
		// requests: the login and home's member reload.
		int requests = StubServer.get().requests.size();
		login = login(account.mobile, "secret");
		assertTrue(login.isFinishing());
		assertEquals(".activity.MainActivity", StartTest.opened(login));
		assertEquals(account.token, PreferenceUtil.getString(login, "key_token", ""));
		// The password must not appear in the query of the login request.
		assertFalse(SignUpAndPasswordTest.query("login").contains("secret"));
		assertEquals(account.mobile, GVariable.currentMember.getNick());
		// the open home hides its login link and loads the members again
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, loginLink.getVisibility());
		// Home reloads the members with the new token, and that token is what the member request
		// sends.
		TestUtil.waitFor(() -> StubServer.get().requests.size() > requests + 1);
		assertEquals(account.token, StubServer.get().last("my").get("msgToken"));
	}

	@Test
	public void passwordIsStoredOnlyWhenRememberPasswordIsOn() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "kept");
		assertTrue(login(account.mobile, "kept").isFinishing());
		// With remember-password off nothing is stored; once it is on, the same login stores the
		// password that was typed.
		assertEquals("", PreferenceUtil.getString(HkApplication.application, "user_password", ""));
		PreferenceUtil.setBoolean(HkApplication.application, "is_remember_password", true);
		assertTrue(login(account.mobile, "kept").isFinishing());
		assertEquals("kept", PreferenceUtil.getString(HkApplication.application, "user_password", ""));
	}

	@Test
	public void anAnswerWithNoResultIsALoginError() {
		// An answer without a result keeps the screen open and shows the generic login error.
		FeedBackAndBugReportTest.answeringEmpty(() -> {
			Activity login = login(newPhone(), "pass");
			assertFalse(login.isFinishing());
			assertEquals(login.getString(R.string.loginerror), ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void thirdPartyLoginRegistersTheSignedInUserWithItsPlatform() {
		PreferenceUtil.setString(HkApplication.application, "key_token", "");
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		int requests = StubServer.get().requests.size();
		// With no platform user the sign-in is cancelled: the dialog has been shown and closed,
		// and no request reached the server.
		login.findViewById(R.id.weixin_login_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertFalse("no one signed in: cancelled", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(requests, StubServer.get().requests.size());

		// With these values set, the stub platform reports a signed-in user when the QQ button is
		// pressed.
		Platform.userId = "qq-4711";
		Platform.userName = "Lin";
		Platform.userIcon = "http：//pics.example/lin.png";
		Platform.userGender = "m";
		login.findViewById(R.id.qq_login_button).performClick();
		TestUtil.waitFor(login::isFinishing);
		Map<String, String> register = StubServer.get().last("register");
		// The register request carries the platform name, user id, nickname, gender and image; the
		// gender "m" is sent as the character asserted here, and the full-width colon in the icon
		// address comes back as an ASCII colon.
		assertEquals("QQ|qq-4711|Lin|男|http://pics.example/lin.png", String.join("|", register.get("platForm"),
				register.get("username"), register.get("nickName"), register.get("gender"), register.get("userImg")));
		assertEquals("Lin", GVariable.currentMember.getNick());
		assertEquals(".activity.MainActivity", StartTest.opened(login));
	}
}

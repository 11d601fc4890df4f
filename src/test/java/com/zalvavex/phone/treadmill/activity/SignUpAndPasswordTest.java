/*
 * Checks the account flows that rely on SMS codes: sign-up, password reset and password change.
 * Each test draws a fresh phone number, so accounts in the shared stub store never clash, and
 * reads the code the stub server recorded for that number. Results are checked against the stub's
 * account record, the query string it logged, and the token saved in preferences. login sends a
 * request straight to the server to prove which password now works. type is also used by
 * SafeLockTest.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.network.Urls;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import stub.server.AccountMethods;
import stub.server.Store;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Sign-up by SMS code, password reset by SMS code, and the change of the account password. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndPasswordTest {
	/**
	 * One generator shared by every test, so each call to newPhone draws a new number.
	 */
	private static final Random random = new Random();

	@After
	public void tearDown() throws InterruptedException {
		StartTest.closeScreens();
	}

	static String newPhone() {
		// nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
		// always has eight digits, after the 139 prefix.
		return "139" + (10000000 + random.nextInt(89999999));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Asks for the code, waits for the first second of the countdown and reads the code off the "phone". */
	static String requestCode(Activity activity, int phoneId, String phone) {
		type(activity, phoneId, phone);
		Button get = activity.findViewById(R.id.get_verifycode_btn);
		get.performClick();
		// The button is disabled as soon as it is pressed.
		assertFalse(get.isEnabled());
		// The first countdown second shows once the request has been made. By then the stub holds
		// the code for this phone.
		TestUtil.waitFor(() -> get.getText().toString().equals("Get again(59)"));
		return AccountMethods.smsCodes.get(phone);
	}

	/** The URL query of the last request for method, which proxies and server logs record. */
	static String query(String method) {
		// String.valueOf gives "null" when no query was recorded for the method.
		return String.valueOf(StubServer.get().queries.get(StubServer.get().last(method)));
	}

	/**
	 * Sends a login straight to Urls.address, outside any screen, and waits for the JSON answer.
	 */
	private static JSONObject login(String phone, String password) {
		RequestParams params = new RequestParams();
		params.put("requestId", HkApplication.application.getAppId());
		params.put("method", "login");
		params.put("username", phone);
		params.put("password", password);
		// A one-slot array, because the anonymous handler can only assign through a final
		// reference.
		final JSONObject[] answer = new JSONObject[1];
		HttpUtil.get(Urls.address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		// Only onSuccess fills the slot, so the wait ends only on a successful JSON answer.
		TestUtil.waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void signUpByPhoneRefusesAWrongCodeAndStoresTheTokenAndHomeHidesItsLoginLink() throws Exception {
		// While signed out, home shows its login link. It must hide once the sign-up stores a
		// token.
		View loginLink = StartTest.home().findViewById(R.id.main_login);
		assertEquals(View.VISIBLE, loginLink.getVisibility());
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		String phone = newPhone();
		String code = requestCode(activity, R.id.register_phone, phone);
		type(activity, R.id.register_password, "run-4-fun");
		type(activity, R.id.register_password_two, "run-4-fun");
		// Appending a digit makes the code wrong, and the screen refuses it with a toast.
		type(activity, R.id.register_verifycode, code + "1");
		activity.findViewById(R.id.register_btn).performClick();
		assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.register_verifycode, code);
		activity.findViewById(R.id.register_btn).performClick();
		// The accepted sign-up finishes the screen once the server has answered.
		TestUtil.waitFor(activity::isFinishing);
		Store.Account account = StubServer.get().store.accounts.stream().filter(a -> phone.equals(a.mobile))
				.findFirst().get();
		assertEquals("run-4-fun", account.password);
		// The password reaches the stub's account but does not appear in the URL query.
		assertFalse(query("register").contains("run-4-fun"));
		assertEquals(account.token, PreferenceUtil.getString(activity, "key_token", ""));
		// The new member's nickname starts as the phone number.
		assertEquals(phone, GVariable.currentMember.getNick());
		TestUtil.waitFor(() -> loginLink.getVisibility() == View.GONE);
	}

	@Test
	public void resetBySmsCodeThenTheNewPasswordLogsIn() throws Exception {
		String phone = newPhone();
		// The account is created first, so the server knows the number being reset.
		Store.Account account = StubServer.get().store.addAccount(phone, "old-pass");
		RetrievePasswordActivity activity = Robolectric.setupActivity(RetrievePasswordActivity.class);
		String code = requestCode(activity, R.id.retrieve_phone, phone);
		type(activity, R.id.retrieve_password, "new-pass");
		type(activity, R.id.retrieve_verifycode, code);
		activity.findViewById(R.id.retrieve_btn).performClick();
		TestUtil.waitFor(activity::isFinishing);
		assertFalse(query("forgotPassword").contains("new-pass"));

		JSONObject answer = login(phone, "new-pass");
		// The new password logs into the same account, shown by its unchanged token, and the old
		// password is refused.
		assertEquals(account.token, answer.getJSONObject("result").getString("msgToken"));
		assertEquals("wrong password", login(phone, "old-pass").getString("error"));
	}

	@Test
	public void resetOfAnUnknownNumberIsRefused() {
		RetrievePasswordActivity activity = Robolectric.setupActivity(RetrievePasswordActivity.class);
		// A number never added to the store still gets a code, but the reset is refused and the
		// screen stays open.
		String code = requestCode(activity, R.id.retrieve_phone, newPhone());
		type(activity, R.id.retrieve_password, "new-pass");
		type(activity, R.id.retrieve_verifycode, code);
		activity.findViewById(R.id.retrieve_btn).performClick();
		TestUtil.waitFor(() -> "unknown number".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "old-pass");
		// The saved token makes the change request run as this account.
		PreferenceUtil.setString(HkApplication.application, "key_token", account.token);
		ModifyPasswordActivity activity = Robolectric.setupActivity(ModifyPasswordActivity.class);
		type(activity, R.id.old_password, "guess");
		type(activity, R.id.new_password, "new-pass");
		activity.findViewById(R.id.submit_button).performClick();
		// A wrong old password is answered with an error, and the screen stays open.
		TestUtil.waitFor(() -> "the old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());

		type(activity, R.id.old_password, "old-pass");
		activity.findViewById(R.id.submit_button).performClick();
		TestUtil.waitFor(activity::isFinishing);
		assertEquals("new-pass", account.password);
		// Neither the old password nor the token appears in the URL query.
		assertFalse(query("passwordSubmit").contains("old-pass") || query("passwordSubmit").contains(account.token));
		assertEquals("The password was changed", ShadowToast.getTextOfLatestToast());
	}
}

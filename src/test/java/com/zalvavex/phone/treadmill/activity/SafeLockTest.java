/*
 * Both safe-lock screens use the same old_password, new_password and submit_button ids, so one
 * submit helper drives both. Outcomes are read from the toasts and straight from preferences
 * rather than from the UI.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zalvavex.phone.treadmill.activity.SignUpAndPasswordTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The safe-lock password: set with two matching entries, changed with the old one, revealed. */
@RunWith(RobolectricTestRunner.class)
public class SafeLockTest {

	/**
	 * On the set screen the two fields are the entry and its confirmation. On the change screen
	 * they are the current password and the new one.
	 */
	private static void submit(Activity activity, String first, String second) {
		type(activity, R.id.old_password, first);
		type(activity, R.id.new_password, second);
		activity.findViewById(R.id.submit_button).performClick();
	}

	private static String storedPassword() {
		// Defaults to an empty string, which these tests read as no password saved.
		return PreferenceUtil.getString(HkApplication.application, "key_safe_lock_pwd", "");
	}

	@Test
	public void setNeedsTwoMatchingEntriesOfFourCharacters() {
		SetSafePasswordActivity activity = Robolectric.setupActivity(SetSafePasswordActivity.class);
		// A mismatch is reported even when both entries have four characters. A matching pair of
		// three characters is refused for length. Neither attempt saves anything.
		submit(activity, "1234", "1243");
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
		submit(activity, "123", "123");
		assertEquals("The password needs at least 4 characters", ShadowToast.getTextOfLatestToast());
		assertEquals("", storedPassword());

		// The accepted pair saves the password and turns the lock flag on. The screen then
		// finishes and returns RESULT_OK to its caller.
		submit(activity, "1234", "1234");
		assertEquals("1234", storedPassword());
		assertTrue(PreferenceUtil.getBoolean(activity, "is_safe_lock", false));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changeNeedsTheOldOneAndTheDialogRevealsIt() {
		// Seeds the stored password that the change screen checks the old entry against.
		PreferenceUtil.setString(HkApplication.application, "key_safe_lock_pwd", "1234");
		ModifySafePasswordActivity activity = Robolectric.setupActivity(ModifySafePasswordActivity.class);
		submit(activity, "4321", "5678");
		assertEquals("The password is not correct", ShadowToast.getTextOfLatestToast());
		// The right old password with a two-character new one is still refused, and 1234 stays
		// stored.
		submit(activity, "1234", "56");
		assertEquals("The password needs at least 4 characters", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", storedPassword());

		submit(activity, "1234", "5678");
		assertEquals("5678", storedPassword());
		assertTrue(activity.isFinishing());

		// A fresh screen, so the dialog must show the password saved by the change above.
		activity = Robolectric.setupActivity(ModifySafePasswordActivity.class);
		activity.findViewById(R.id.button_retrieve_pwd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Your safe-lock password: 5678",
				((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}
}

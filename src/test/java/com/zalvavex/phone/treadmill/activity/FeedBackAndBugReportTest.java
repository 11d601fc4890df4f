/*
 * Robolectric tests of the feedback thread and the bug report against StubServer's
 * FeedbackMethods. rows flattens the list into type:content lines so a whole thread is compared as
 * one string. Type 1 marks the greeting and staff replies, type 2 the user's messages.
 * answeringEmpty points the app at a file that answers {}, to show how both screens treat an
 * answer with no result.
 */
package com.zalvavex.phone.treadmill.activity;

import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.Feedbackdata;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.network.Urls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.server.FeedbackMethods;
import stub.server.Store;
import stub.server.StubServer;

import static com.zalvavex.phone.treadmill.activity.SignUpAndPasswordTest.newPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback thread with the staff's replies, and the report of an uncaught error. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackAndBugReportTest {

	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Feedbackdata row = (Feedbackdata) list.getItemAtPosition(i);
			rows.append(row.getType()).append(':').append(row.getContent()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void threadLoadsWithRepliesAndAMessageIsSentButNotAnEmptyOne() throws Exception {
		// Creates a new account whose guest book holds one message with one reply inside it, and
		// saves that account's token before the screen opens.
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "pass");
		JSONObject message = FeedbackMethods.message("The belt slips");
		message.getJSONArray("replies").put(new JSONObject().put("date", "2024-05-02").put("reply", "We will call you"));
		FeedbackMethods.guestBook(account).put(message);
		PreferenceUtil.setString(HkApplication.application, "key_token", account.token);
		FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
		ListView list = activity.findViewById(R.id.feedback_list);
		String greeting = "1:" + activity.getString(R.string.feedback_back_first) + "\n";
		// Three rows: the greeting first, then the message, then its reply as a row of its own.
		TestUtil.waitFor(() -> list.getCount() == 3);
		assertEquals(greeting + "2:The belt slips\n1:We will call you\n", rows(list));

		activity.findViewById(R.id.send_btn).performClick();
		// An empty message is refused with a toast and not sent.
		assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.edit_comment)).setText("Fixed, thanks");
		activity.findViewById(R.id.send_btn).performClick();
		TestUtil.waitFor(() -> list.getCount() == 4);
		assertEquals(greeting + "2:The belt slips\n1:We will call you\n2:Fixed, thanks\n", rows(list));
		// The guest book counts messages only, with replies kept inside them, so the first message
		// plus the new one make 2.
		assertEquals(2, FeedbackMethods.guestBook(account).length());
	}

	/** Runs the steps while the server answers every request with an empty object, no error and no result. */
	static void answeringEmpty(Runnable steps) {
		String address = Urls.address;
		// putFile serves the bytes of "{}" and returns its address; the trailing "?" lets request
		// parameters follow without changing the file that is served.
		Urls.address = StubServer.get().putFile("empty.do", "{}".getBytes()) + "?";
		try {
			steps.run();
		} finally {
			// The address is restored in finally, so even a failing step leaves later tests on the
			// normal address.
			Urls.address = address;
		}
	}

	@Test
	public void aThreadAnsweredWithNoResultShowsTheGreeting() {
		// Any token will do, since every answer is empty.
		PreferenceUtil.setString(HkApplication.application, "key_token", "token");
		answeringEmpty(() -> {
			ListView list = Robolectric.setupActivity(FeedBackActivity.class).findViewById(R.id.feedback_list);
			// Only the greeting row is left.
			TestUtil.waitFor(() -> list.getCount() == 1);
		});
	}

	@Test
	public void theInputTakesATouchAfterAMessageIsSent() throws Exception {
		PreferenceUtil.setString(HkApplication.application, "key_token", StubServer.get().store.addAccount(newPhone(), "pass").token);
		FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
		ListView list = activity.findViewById(R.id.feedback_list);
		EditText edit = activity.findViewById(R.id.edit_comment);
		edit.setText("Hello");
		activity.findViewById(R.id.send_btn).performClick();
		// Two rows: the greeting and the sent message.
		TestUtil.waitFor(() -> list.getCount() == 2);
		long now = SystemClock.uptimeMillis();
		// A real down/up touch at (5,5) after sending must give the input focus.
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(edit.isFocused());
	}

	@Test
	public void anUncaughtErrorOpensTheReportThatIsSent() {
		// Calls the current default handler directly with this thread, as an uncaught exception
		// would reach it.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("belt motor stalled"));
		Intent started = shadowOf(HkApplication.application).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), started.getComponent().getClassName());
		// The handler starts BugReportActivity from the application and kills the process, which
		// ShadowProcess only records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, started).setup().get();
		String shown = ((TextView) activity.findViewById(R.id.text_bug)).getText().toString();
		// The text is bug_explain, a newline, then the exception's toString.
		assertTrue(shown, shown.startsWith(activity.getString(R.string.bug_explain) + "\njava.lang.IllegalStateException: belt motor stalled"));
		activity.findViewById(R.id.btn_submit).performClick();
		TestUtil.waitFor(activity::isFinishing);
		// The last error FeedbackMethods recorded contains the message, so the report reached the
		// server.
		assertTrue(FeedbackMethods.errors.get(FeedbackMethods.errors.size() - 1).contains("belt motor stalled"));
		assertEquals("Thank you, the report was sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReportAnsweredWithNoResultIsTakenAsSent() {
		BugReportActivity activity = Robolectric.setupActivity(BugReportActivity.class);
		answeringEmpty(() -> {
			// An answer of {} still closes the report screen.
			activity.findViewById(R.id.btn_submit).performClick();
			TestUtil.waitFor(activity::isFinishing);
		});
	}
}

/*
 * Exercises the member-profile screen against the stub server in three cases. A new member is
 * created by filling every row through its dialogs and picking a gallery photo that passes through
 * the crop step. The camera is refused when no SD card is mounted. An existing member is edited.
 * Rows are filled with input() for typed text and pick() for list choices. login() stores a fresh
 * stub account's token so that saving reaches that account. Each save ends the screen; the tests
 * wait for that before checking the toast, the account's stored JSON and the global member list.
 */
package com.zalvavex.phone.treadmill.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.bean.MemberInfo;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import stub.server.Store;
import stub.server.StubServer;

import static com.zalvavex.phone.treadmill.activity.SignUpAndPasswordTest.newPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a member with every field and a gallery photo, and editing an existing member. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	/**
	 * Opens the row's text dialog, types into it and confirms; it takes the latest dialog, so the
	 * click must show the dialog at once.
	 */
	private static void input(Activity activity, int row, String text) {
		activity.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_input)).setText(text);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Clicks the list item equal to the wanted text. A value the list does not offer fails the
	 * test instead of picking something else, so each picked height or weight must be one of the
	 * offered values.
	 */
	private static void pick(Activity activity, int row, String value) {
		activity.findViewById(row).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.unit_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (value.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(value + " is not offered");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Store.Account login() throws Exception {
		// A new phone number for each call keeps accounts apart between tests; storing its token
		// under key_token makes the app act for this account.
		Store.Account account = StubServer.get().store.addAccount(newPhone(), "pass");
		PreferenceUtil.setString(HkApplication.application, "key_token", account.token);
		return account;
	}

	@Test
	public void addMemberWithEveryFieldAndAPhotoFromTheGallery() throws Exception {
		Store.Account account = login();
		// With the unit set to lb, weight and target are picked in pounds and saved in kilograms:
		// 150 lb becomes 68.0 and 200 lb becomes 90.7, while the height 170 is saved as picked.
		PreferenceUtil.setString(HkApplication.application, "key_unit", "lb");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
		input(activity, R.id.layout_user_name, "Anna");
		pick(activity, R.id.layout_user_sex, "Female");
		activity.findViewById(R.id.layout_user_age).performClick();
		// The age row shows its picker as a fragment, which only exists once the main looper has
		// run the pending transaction.
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker");
		((DatePicker) picker.getDialog().findViewById(R.id.date_picker)).updateDate(1985, Calendar.JANUARY, 1);
		picker.getDialog().findViewById(R.id.date_time_ok).performClick();
		pick(activity, R.id.layout_user_height, "170");
		pick(activity, R.id.layout_user_weight, "150");
		pick(activity, R.id.layout_user_waistline, "80");
		pick(activity, R.id.layout_user_hipline, "95");
		pick(activity, R.id.layout_user_target, "200");
		input(activity, R.id.layout_user_autograph, "Keep running");

		// the gallery answers with a picture file, the crop step with the bitmap cut from it
		File picture = new File(activity.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 300 by 300 PNG is written to the cache as the file the gallery hands back.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.findViewById(R.id.layout_user_photo).performClick();
		activity.findViewById(R.id.layout_photo_by_album_taken_container).performClick();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		// Answering the pick with the file's URI makes the screen start the crop step, whose
		// intent carries the source in its data and the wanted size in outputX and outputY.
		shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		Bitmap cropped;
		try (InputStream in = activity.getContentResolver().openInputStream(crop.getData())) {
			// The crop result is produced here by scaling the decoded picture to the size the
			// screen asked for and returning it in the data extra.
			cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), crop.getIntExtra("outputX", 0),
					crop.getIntExtra("outputY", 0), true);
		}
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		activity.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(activity::isFinishing);
		assertEquals("Member added", ShadowToast.getTextOfLatestToast());
		// Index 1 is the new member; index 0 holds the account's own member.
		JSONObject member = account.members.get(1);
		String age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1985);
		// The picked Female is saved as the server's own gender value, and weight and target are
		// the kilogram conversions of the lb picks.
		assertEquals("Anna|女|" + age + "|170|68.0|80|95|90.7|Keep running",
				String.join("|", member.getString("nickName"), member.getString("gender"), member.getString("age"),
						member.getString("height"), member.getString("weight"), member.getString("waistline"),
						member.getString("hipline"), member.getString("targetWeight"), member.getString("userSignature")));

		// the uploaded picture is served back and shown on the member's profile
		MemberInfo added = GVariable.memberList.get(GVariable.memberList.size() - 1);
		// The avatar address lies under the stub server's upload folder, which shows the picture
		// was uploaded and given a served address.
		assertTrue(added.getAvatar().startsWith(StubServer.get().base + "upload/"));
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, new Intent(HkApplication.application,
				UserInfoActivity.class).putExtra("isAddMember", false).putExtra("memberInfo", added)).setup().get();
		assertEquals("Anna", text(profile, R.id.text_user_name));
		ImageView photo = profile.findViewById(R.id.user_photo);
		// The photo loads in the background; the test waits until it is a bitmap 100 pixels wide.
		TestUtil.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 100);
	}

	@Test
	public void takingAPhotoWithNoSdCardSaysSo() {
		// With external storage removed, choosing the camera must stop with a toast and start no
		// capture activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		UserInfoActivity activity = Robolectric.setupActivity(UserInfoActivity.class);
		activity.findViewById(R.id.layout_user_photo).performClick();
		activity.findViewById(R.id.layout_photo_by_phone_taken_container).performClick();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void editAnExistingMember() throws Exception {
		Store.Account account = login();
		JSONObject admin = account.members.get(0);
		// The server copy of the account's own member gets the same values as the local
		// MemberInfo, so the fields left unedited can be checked to come back unchanged.
		admin.put("nickName", "Bob").put("gender", "男").put("weight", "70").put("targetWeight", "65").put("height", "180");
		MemberInfo member = new MemberInfo();
		member.setMsgToken(admin.getString("id"));
		member.setId(admin.getString("msgToken"));
		member.setIsAdmin("true");
		member.setNick("Bob");
		member.setSex("Male");
		member.setWeight("70");
		member.setTarget("65");
		member.setHeight("180");
		// The edited member is both the only list entry and the current member, so both global
		// references must show the change after saving.
		GVariable.memberList.clear();
		GVariable.memberList.add(member);
		GVariable.currentMember = member;
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, new Intent(HkApplication.application,
				UserInfoActivity.class).putExtra("isAddMember", false).putExtra("memberInfo", member)).setup().get();
		assertEquals("70", text(activity, R.id.text_user_weight));
		input(activity, R.id.layout_user_name, "Bobby");
		pick(activity, R.id.layout_user_weight, "72");
		activity.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(activity::isFinishing);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Only name and weight were edited; gender, target and height come back as they were
		// stored.
		assertEquals("Bobby|男|72|65|180", String.join("|", admin.getString("nickName"), admin.getString("gender"),
				admin.getString("weight"), admin.getString("targetWeight"), admin.getString("height")));
		assertEquals("Bobby", GVariable.currentMember.getNick());
		assertEquals("72", GVariable.memberList.get(0).getWeight());
	}
}

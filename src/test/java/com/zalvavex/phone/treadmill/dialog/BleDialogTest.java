/*
 * Drives the two Bluetooth dialogs through their views. BoundBleDialog lists the devices found
 * while it is showing and hands the picked address to its callback, and UnbindBleDialog calls its
 * listener from the OK button only.
 */
package com.zalvavex.phone.treadmill.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.treadmill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.device.Treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleDialogTest {

	@Test
	public void boundDialogListsTheTreadmillFoundAndHandsBackItsAddress() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Treadmill treadmill = new Treadmill();
		List<String> chosen = new ArrayList<String>();
		BoundBleDialog dialog = new BoundBleDialog(activity, activity.getString(R.string.bindtreadmill), chosen::add);
		dialog.show();
		// Two advertisements from one treadmill must still give one row; idling the main looper
		// lets the scan results reach the list.
		treadmill.advertise();
		treadmill.advertise();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) dialog.findViewById(R.id.scale_device_listview);
		// Lays out the rows so that getChildAt returns a view; without this the ListView has no
		// children to read.
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertEquals(Treadmill.NAME, ((TextView) row.findViewById(R.id.device_item_name)).getText().toString());
		assertEquals(treadmill.address, ((TextView) row.findViewById(R.id.device_item_address)).getText().toString());
		// A click on the row passes that row's address to the callback and also dismisses the
		// dialog.
		shadowOf(list).performItemClick(0);
		assertEquals(List.of(treadmill.address), chosen);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unbindDialogCallsTheListenerOnlyOnOk() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<String> unbound = new ArrayList<String>();
		UnbindBleDialog dialog = new UnbindBleDialog(activity, () -> unbound.add("unbind"));
		dialog.show();
		dialog.findViewById(R.id.btn_cancle).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, unbound.size());

		// A new dialog is built here because Cancel dismissed the first one.
		dialog = new UnbindBleDialog(activity, () -> unbound.add("unbind"));
		dialog.show();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, unbound.size());
	}
}

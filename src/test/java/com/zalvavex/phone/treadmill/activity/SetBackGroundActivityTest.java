/*
 * Checks the background-picture list. Picture files written to PhotoUtil.bgPath appear in its grid
 * after the built-in image. Choosing one saves its path and shows it, choosing the first entry
 * restores the built-in image, and deleting one removes its file. Robolectric only records started
 * activities, so choose builds ShowBackGroundActivity from the Intent the list started for result.
 * The delete test also hands that screen's result back to the list by hand. backgroundPixel pauses
 * and resumes the list before reading the colour it shows.
 */
package com.zalvavex.phone.treadmill.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.db.PreferenceUtil;
import com.zalvavex.phone.treadmill.util.PhotoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetBackGroundActivityTest {

	/**
	 * Writes a solid 8x8 PNG, so any pixel read back is the given colour. Returns the path that
	 * the saved preference must equal.
	 */
	private static String picture(String name, int color) throws Exception {
		File file = new File(PhotoUtil.bgPath, name);
		// The folder may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Opens the list's picture at position as the list does, taps it and presses a button of the dialog. */
	private static ShowBackGroundActivity choose(SetBackGroundActivity list, int position, int button) {
		GridView grid = (GridView) list.findViewById(R.id.bg_gridview);
		// No cell view is passed, so the position alone picks the picture.
		grid.performItemClick(null, position, position);
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		ShowBackGroundActivity show = Robolectric.buildActivity(ShowBackGroundActivity.class, intent).setup().get();
		show.findViewById(R.id.img_background).performClick();
		View pressed = ShadowDialog.getLatestDialog().findViewById(button);
		pressed.performClick();
		// Whichever dialog button is pressed, the picture screen must close.
		assertTrue(show.isFinishing());
		return show;
	}

	private static int backgroundPixel(ActivityController<SetBackGroundActivity> list) {
		// The test expects the list to read the saved background again on resume, so a pause and
		// resume applies the choice just made.
		list.pause().resume();
		ImageView background = (ImageView) list.get().findViewById(R.id.img_background);
		return ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void choosingAPictureSetsItAndTheDefaultRestoresTheBuiltInOne() throws Exception {
		String red = picture("a.png", Color.RED);
		picture("b.png", Color.BLUE);
		ActivityController<SetBackGroundActivity> list = Robolectric.buildActivity(SetBackGroundActivity.class).setup();
		GridView grid = (GridView) list.get().findViewById(R.id.bg_gridview);
		// Two files, plus the built-in image at position 0.
		assertEquals(3, grid.getAdapter().getCount());

		// Position 1 is a.png, the red picture.
		choose(list.get(), 1, R.id.btn_ok);
		assertEquals(red, PreferenceUtil.getString(list.get(), "key_background_path", ""));
		assertEquals(Color.RED, backgroundPixel(list));

		choose(list.get(), 0, R.id.btn_ok);
		// The dialog for the built-in image hides its delete button.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_delect).getVisibility());
		// The drawable is decoded here the same way, so its top-left pixel can be compared with
		// what the list shows.
		int builtIn = BitmapFactory.decodeResource(list.get().getResources(), R.drawable.beijing).getPixel(0, 0);
		assertEquals(builtIn, backgroundPixel(list));
	}

	@Test
	public void deletingAPictureRemovesItsFileAndTheListIsReadAgain() throws Exception {
		picture("a.png", Color.RED);
		String blue = picture("b.png", Color.BLUE);
		ActivityController<SetBackGroundActivity> list = Robolectric.buildActivity(SetBackGroundActivity.class).setup();
		// Position 2 is b.png. Deleting it removes the file at once.
		ShowBackGroundActivity show = choose(list.get(), 2, R.id.btn_delect);
		assertFalse(new File(blue).exists());
		// Passes the picture screen's result code back to the list. After that, the grid must hold
		// only the built-in image and a.png.
		shadowOf(list.get()).receiveResult(show.getIntent(), shadowOf(show).getResultCode(), null);
		GridView grid = (GridView) list.get().findViewById(R.id.bg_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(blue.equals(grid.getAdapter().getItem(1)));
	}
}

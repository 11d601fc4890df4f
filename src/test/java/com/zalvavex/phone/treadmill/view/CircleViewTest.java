/*
 * Draws a CircleView into a recording Canvas and checks the texts it draws, first in kg and then
 * in lb after the key_unit preference is set to lb.
 */
package com.zalvavex.phone.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zalvavex.phone.treadmill.db.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleViewTest {

	private static List<String> draw(Context context, float weight) {
		CircleView view = new CircleView(context, null);
		view.setProgress(weight);
		view.setBMI("BMI:22.9");
		// An exact 400 by 400 measure and layout give the view a size before draw is called.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		final List<String> texts = new ArrayList<String>();
		// Only drawText(String, float, float, Paint) is overridden, so texts drawn through any
		// other overload are not recorded.
		view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void showsWeightAndBmiInKgAndInLb() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> kg = draw(context, 70f);
		assertEquals(List.of("BMI:22.9", "70.0", "kg"), kg);
		PreferenceUtil.setString(context, "key_unit", "lb");
		List<String> lb = draw(context, 70f);
		assertEquals("BMI:22.9", lb.get(0));
		// 70 kg times about 2.2046 is about 154.3 lb, which is within the 0.1 allowed.
		assertEquals(154.3f, Float.parseFloat(lb.get(1)), 0.1f);
		assertEquals("lb", lb.get(2));
	}
}

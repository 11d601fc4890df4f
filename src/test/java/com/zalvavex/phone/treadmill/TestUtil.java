/*
 * waitFor runs the Robolectric main looper in 10 ms steps until the condition holds or 30 seconds
 * of wall time pass, then asserts the condition, so a timeout fails with a message instead of
 * hanging. A condition that already holds returns at once.
 */
package com.zalvavex.phone.treadmill;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Runs the main looper until a condition holds (loopj and other threads post back to it). */
public class TestUtil {
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}
}

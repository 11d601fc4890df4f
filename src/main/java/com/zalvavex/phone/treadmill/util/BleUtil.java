/*
 * Computes a plan step's energy by converting its minutes to seconds and its tenths of km/h to
 * km/h before calling CalorieUtils.
 */
package com.zalvavex.phone.treadmill.util;

import com.zalvavex.phone.treadmill.bean.PlanStep;

public class BleUtil {

	/** The energy of one plan step, in thousandths of a kcal, for a runner of weight kg. */
	public static float getHeat(PlanStep step, float weight) {
		return CalorieUtils.calculateCalorieBySecond(weight, step.getTime() * 60, step.getSpeed() / 10f,
				step.getSlope());
	}
}

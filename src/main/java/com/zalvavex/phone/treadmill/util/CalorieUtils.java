/*
 * One static method turns weight, duration, speed and slope into energy, picking the walking or
 * the running equation by speed.
 */
package com.zalvavex.phone.treadmill.util;

/**
 * Energy of running on the treadmill, from the ACSM walking and running equations. Results are in
 * thousandths of a kcal, the scale of PlanInfo's heat.
 */
public class CalorieUtils {

	/** Walking below this speed, running from it on (km/h). */
	private static final float RUN_SPEED = 6.5f;

	/**
	 * @param weight the runner's weight in kg
	 * @param second how long, in seconds
	 * @param speed km/h
	 * @param slope the incline level, taken as a percent grade
	 */
	public static float calculateCalorieBySecond(float weight, int second, float speed, int slope) {
		// Example: 10 km/h becomes about 166.7 m/min.
		float metrePerMinute = speed * 1000 / 60;
		float grade = slope / 100f;
		float vo2;// ml O2 per kg and minute
		if (speed < RUN_SPEED) {
			vo2 = 0.1f * metrePerMinute + 1.8f * metrePerMinute * grade + 3.5f;
		} else {
			vo2 = 0.2f * metrePerMinute + 0.9f * metrePerMinute * grade + 3.5f;
		}
		// 5 kcal per litre of oxygen
		float kcalPerMinute = vo2 * weight / 1000 * 5;
		// Example: 70 kg at 10 km/h, slope 0, for 60 s. vo2 is 0.2 × 166.7 + 3.5 ≈ 36.8.
		// kcalPerMinute is 36.8 × 70 / 1000 × 5 ≈ 12.9, so the method returns about 12900.
		return kcalPerMinute * second / 60 * 1000;
	}
}

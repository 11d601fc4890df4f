/*
 * The run's targets and counters live in static fields. They are set through setStopTime, setGoal
 * and setPlan before a run. The task never resets mCountSecond, MODE, stopTime or goal, so callers
 * clear them for a new run. Each tick applies the current plan step, then adds distance and
 * energy, then broadcasts the totals, then checks the end conditions.
 */
package com.zalvavex.phone.treadmill.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvavex.phone.treadmill.bean.PlanStep;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.util.CalorieUtils;
import com.zalvavex.phone.treadmill.util.PlayUtil;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Run every second (MainActivity's timer). While a run is started it counts the time, distance and
 * calories, broadcasts them (com.zalvavex.base.data), follows the plan's steps and ends the run at
 * its goal: GVariable.isStart off and com.zalvavex.treadmill.start.switch, as the treadmill's own stop.
 */
public class RefreshDataTask extends TimerTask {

	/** 0 free run, 1 distance goal, 2 time goal, 3 calorie goal, 4 plan, 5 heart-rate plan */
	public static int MODE = 0;
	public static int mCountSecond = 0;
	/** Minutes after which the run stops, 0 for none */
	private static int stopTime = 0;
	/** Metres (MODE 1) or kcal (MODE 3) */
	private static float goal = 0;
	private static ArrayList<PlanStep> planList = new ArrayList<PlanStep>();
	private static int planSecond = 0;
	private static int planStep = -1;

	private Context mContext;

	public RefreshDataTask(Context context) {
		mContext = context;
	}

	public static void setStopTime(int minute) {
		stopTime = minute;
	}

	public static void setGoal(float value) {
		goal = value;
	}

	public static void setPlan(ArrayList<PlanStep> steps) {
		// A null list becomes an empty one, which gives planSecond 0, so in plan modes the very
		// first tick ends the run. Setting planStep to -1 makes the first followPlan call apply
		// step 0.
		planList = steps == null ? new ArrayList<PlanStep>() : steps;
		planStep = -1;
		planSecond = 0;
		// planSecond is the plan's total length; steps of 5 and 10 minutes give 900 seconds.
		for (PlanStep step : planList) {
			planSecond += step.getTime() * 60;
		}
	}

	@Override
	public void run() {
		// While the run is paused nothing is counted, so time, distance and calories stay frozen.
		if (!GVariable.isStart) {
			return;
		}
		// The step is applied before distance is added, so this second is already counted at the
		// step's speed.
		if (MODE >= 4) {
			followPlan();
		}
		// Example: speed 100 (10.0 km/h) adds about 2.78 m per tick.
		GVariable.distance += GVariable.speed / 36f;// tenths of km/h to metres a second
		// CalorieUtils returns thousandths of a kcal for the one second; dividing by 1000 keeps
		// GVariable.calorie in kcal.
		GVariable.calorie += CalorieUtils.calculateCalorieBySecond(weight(), 1, GVariable.speed / 10f,
				GVariable.gradient) / 1000;
		mCountSecond++;

		Intent intent = new Intent("com.zalvavex.base.data");
		intent.putExtra("minute", PlayUtil.formateMinute(mCountSecond));
		intent.putExtra("second", PlayUtil.formateSecond(mCountSecond));
		// Distance and heat are sent as truncated whole numbers in String form.
		intent.putExtra("distance", String.valueOf((int) GVariable.distance));
		intent.putExtra("heat", String.valueOf(GVariable.getCalorie()));
		mContext.sendBroadcast(intent);

		// stopTime is in minutes, so a value of 30 stops the run at 1800 seconds. No branch here
		// checks MODE 2, so a time goal ends the run only through stopTime.
		if ((stopTime > 0 && mCountSecond >= stopTime * 60) || (MODE == 1 && GVariable.distance >= goal)
				|| (MODE == 3 && GVariable.calorie >= goal) || (MODE >= 4 && mCountSecond >= planSecond)) {
			// Clearing isStart makes every later tick return at once until a run is started again.
			GVariable.isStart = false;
			mContext.sendBroadcast(new Intent("com.zalvavex.treadmill.start.switch"));
		}
	}

	/** Sets the speed and slope of the step the run time is in, once as the step begins. */
	private static void followPlan() {
		// end is the running total of step boundaries. With steps of 2 and 3 minutes, seconds 0 to
		// 119 fall in step 0 and 120 to 299 in step 1. Past the last step the loop ends and
		// nothing changes.
		int end = 0;
		for (int i = 0; i < planList.size(); i++) {
			end += planList.get(i).getTime() * 60;
			if (mCountSecond < end) {
				// Speed and gradient are written only when the step changes, so any other write to
				// them during a step holds until the next step begins.
				if (i != planStep) {
					planStep = i;
					GVariable.speed = planList.get(i).getSpeed();
					GVariable.gradient = planList.get(i).getSlope();
				}
				return;
			}
		}
	}

	private static float weight() {
		// Without a member or a stored weight, 60 kg is used. A weight that is not a number makes
		// parseFloat throw NumberFormatException out of run().
		if (GVariable.currentMember != null && !TextUtils.isEmpty(GVariable.currentMember.getWeight())) {
			return Float.parseFloat(GVariable.currentMember.getWeight());
		}
		return 60;
	}
}

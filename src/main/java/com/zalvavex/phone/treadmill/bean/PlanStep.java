/*
 * Holds one step of a workout plan as a Parcelable, so a list of steps can travel between screens
 * inside an Intent or Bundle.
 */
package com.zalvavex.phone.treadmill.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a plan: time in minutes, speed in tenths of km/h, slope level.
 */
public class PlanStep implements Parcelable {

	private int time;
	private int speed;
	private int slope;
	private float calorie;

	public PlanStep() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
	 * would silently swap time, speed, slope and calorie.
	 */
	protected PlanStep(Parcel in) {
		time = in.readInt();
		speed = in.readInt();
		slope = in.readInt();
		calorie = in.readFloat();
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSlope() {
		return slope;
	}

	public void setSlope(int slope) {
		this.slope = slope;
	}

	public float getCalorie() {
		return calorie;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(time);
		dest.writeInt(speed);
		dest.writeInt(slope);
		dest.writeFloat(calorie);
	}

	/**
	 * Parcelable requires this static Creator; Android uses it to rebuild single steps and arrays
	 * of steps from a parcel.
	 */
	public static final Creator<PlanStep> CREATOR = new Creator<PlanStep>() {
		@Override
		public PlanStep createFromParcel(Parcel in) {
			return new PlanStep(in);
		}

		@Override
		public PlanStep[] newArray(int size) {
			return new PlanStep[size];
		}
	};
}

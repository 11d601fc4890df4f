/*
 * Carries a plan or custom program between screens as a Parcelable. It holds the totals, a stop
 * time, a run flag and the ordered PlanStep list. The parcel constructor reads two strings, four
 * ints, a string and then the steps, which is exactly the order writeToParcel writes them. Any new
 * field must be added at the same place in both.
 */
package com.zalvavex.phone.treadmill.bean;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * A plan or custom program: time in minutes, distance in metres, heat in thousandths of a kcal.
 */
public class PlanInfo implements Parcelable {

	private String id;
	private String name;
	private int time;
	private int distance;
	private int heat;
	/**
	 * A plain int with no unit set here; it is written and read between heat and isRun.
	 */
	private int stopTime;
	/**
	 * A string flag, not a boolean, that starts as "false" so a new plan has a value before any
	 * setter runs.
	 */
	private String isRun = "false";
	/**
	 * Empty rather than null, so readTypedList in the parcel constructor can fill it in place.
	 */
	private ArrayList<PlanStep> planList = new ArrayList<PlanStep>();

	public PlanInfo() {
	}

	protected PlanInfo(Parcel in) {
		id = in.readString();
		name = in.readString();
		time = in.readInt();
		distance = in.readInt();
		heat = in.readInt();
		stopTime = in.readInt();
		isRun = in.readString();
		// Each step is rebuilt with PlanStep.CREATOR, and the step order is kept.
		in.readTypedList(planList, PlanStep.CREATOR);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getHeat() {
		return heat;
	}

	public void setHeat(int heat) {
		this.heat = heat;
	}

	public int getStopTime() {
		return stopTime;
	}

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public String getIsRun() {
		return isRun;
	}

	public void setIsRun(String isRun) {
		this.isRun = isRun;
	}

	public ArrayList<PlanStep> getPlanList() {
		return planList;
	}

	public void setPlanList(ArrayList<PlanStep> planList) {
		// Keeps the caller's list itself, so later changes the caller makes to it change this
		// plan.
		this.planList = planList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(time);
		dest.writeInt(distance);
		dest.writeInt(heat);
		dest.writeInt(stopTime);
		dest.writeString(isRun);
		dest.writeTypedList(planList);
	}

	/**
	 * Android rebuilds a PlanInfo, or an array of them, from intents and bundles through this
	 * creator.
	 */
	public static final Creator<PlanInfo> CREATOR = new Creator<PlanInfo>() {
		@Override
		public PlanInfo createFromParcel(Parcel in) {
			return new PlanInfo(in);
		}

		@Override
		public PlanInfo[] newArray(int size) {
			return new PlanInfo[size];
		}
	};
}

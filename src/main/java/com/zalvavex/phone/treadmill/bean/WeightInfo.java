/*
 * Holds one weight record as four Strings and implements Parcelable so records can be passed
 * between screens. The weight is text, so callers must parse it before doing any arithmetic.
 */
package com.zalvavex.phone.treadmill.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One weight record of a member.
 */
public class WeightInfo implements Parcelable {

	private String id;
	private String date;
	private String time;
	private String weight;

	public WeightInfo() {
	}

	/**
	 * Must read id, date, time and weight in the same order writeToParcel writes them. Any
	 * mismatch silently swaps the fields.
	 */
	protected WeightInfo(Parcel in) {
		id = in.readString();
		date = in.readString();
		time = in.readString();
		weight = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(date);
		dest.writeString(time);
		dest.writeString(weight);
	}

	/**
	 * Android uses this Creator to rebuild single records and record arrays from a parcel.
	 */
	public static final Creator<WeightInfo> CREATOR = new Creator<WeightInfo>() {
		@Override
		public WeightInfo createFromParcel(Parcel in) {
			return new WeightInfo(in);
		}

		@Override
		public WeightInfo[] newArray(int size) {
			return new WeightInfo[size];
		}
	};
}

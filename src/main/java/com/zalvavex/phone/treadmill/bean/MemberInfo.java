/*
 * Carries one member's profile between screens as a Parcelable. Every measure, including height,
 * weight and age, is kept as a string as received, and the member's weight records travel with it
 * as a list of WeightInfo. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them. A new field must be added at the same place in both.
 */
package com.zalvavex.phone.treadmill.bean;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/**
 * A member of the account, as the server lists it.
 */
public class MemberInfo implements Parcelable {

	private String id;
	/**
	 * Kept apart from id; the run upload in PlayActivity sends getId(), not this field, under the
	 * name msgToken.
	 */
	private String msgToken;
	private String isAdmin;
	private String nick;
	private String avatar;
	private String height;
	private String weight;
	private String waistline;
	private String hipline;
	private String age;
	private String signature;
	private String sex;
	private String target;
	private String distance;
	private String heat;
	private String lastWeight;
	/**
	 * Starts empty rather than null, so the parcel constructor can fill it in place and readers
	 * need no null check unless a setter stores null.
	 */
	private ArrayList<WeightInfo> weightInfoList = new ArrayList<WeightInfo>();

	public MemberInfo() {
	}

	/**
	 * Reads sixteen strings and then the list, in writeToParcel's order; a mismatch would shift
	 * every value into the wrong field.
	 */
	protected MemberInfo(Parcel in) {
		id = in.readString();
		msgToken = in.readString();
		isAdmin = in.readString();
		nick = in.readString();
		avatar = in.readString();
		height = in.readString();
		weight = in.readString();
		waistline = in.readString();
		hipline = in.readString();
		age = in.readString();
		signature = in.readString();
		sex = in.readString();
		target = in.readString();
		distance = in.readString();
		heat = in.readString();
		lastWeight = in.readString();
		// Fills the existing empty list, building each record with WeightInfo.CREATOR.
		in.readTypedList(weightInfoList, WeightInfo.CREATOR);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgToken() {
		return msgToken;
	}

	public void setMsgToken(String msgToken) {
		this.msgToken = msgToken;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getWaistline() {
		return waistline;
	}

	public void setWaistline(String waistline) {
		this.waistline = waistline;
	}

	public String getHipline() {
		return hipline;
	}

	public void setHipline(String hipline) {
		this.hipline = hipline;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getHeat() {
		return heat;
	}

	public void setHeat(String heat) {
		this.heat = heat;
	}

	public String getLastWeight() {
		return lastWeight;
	}

	public void setLastWeight(String lastWeight) {
		this.lastWeight = lastWeight;
	}

	public ArrayList<WeightInfo> getWeightInfoList() {
		return weightInfoList;
	}

	public void setWeightInfoList(ArrayList<WeightInfo> weightInfoList) {
		// Keeps the given list itself, so later changes the caller makes to that list also change
		// this member.
		this.weightInfoList = weightInfoList;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(msgToken);
		dest.writeString(isAdmin);
		dest.writeString(nick);
		dest.writeString(avatar);
		dest.writeString(height);
		dest.writeString(weight);
		dest.writeString(waistline);
		dest.writeString(hipline);
		dest.writeString(age);
		dest.writeString(signature);
		dest.writeString(sex);
		dest.writeString(target);
		dest.writeString(distance);
		dest.writeString(heat);
		dest.writeString(lastWeight);
		// The list goes last, to match the readTypedList call at the end of the parcel
		// constructor.
		dest.writeTypedList(weightInfoList);
	}

	/**
	 * Android rebuilds a MemberInfo, or an array of them, from intents and bundles through this
	 * creator.
	 */
	public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
		@Override
		public MemberInfo createFromParcel(Parcel in) {
			return new MemberInfo(in);
		}

		@Override
		public MemberInfo[] newArray(int size) {
			return new MemberInfo[size];
		}
	};
}

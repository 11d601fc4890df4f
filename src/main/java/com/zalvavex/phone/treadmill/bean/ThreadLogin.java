/*
 * Plain data for one third-party login account: id, name, sex, avter and the platform it came
 * from. All are Strings stored as given, with no validation.
 */
package com.zalvavex.phone.treadmill.bean;

/**
 * The account of a third-party login.
 */
public class ThreadLogin {

	private String id;
	private String name;
	private String sex;
	private String avter;
	private String platformName;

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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAvter() {
		return avter;
	}

	public void setAvter(String avter) {
		this.avter = avter;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
}

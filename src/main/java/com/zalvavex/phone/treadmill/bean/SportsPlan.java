/*
 * Plain data for one catalogue plan. Every field, including distance and userNum, is kept as the
 * String it was set to, so callers parse any numbers themselves; nothing is checked or converted
 * here.
 */
package com.zalvavex.phone.treadmill.bean;

/**
 * A plan of the course catalogue.
 */
public class SportsPlan {

	private String id;
	private String name;
	private String distance;
	private String effect;
	private String userNum;
	private String url;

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

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getEffect() {
		return effect;
	}

	public void setEffect(String effect) {
		this.effect = effect;
	}

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

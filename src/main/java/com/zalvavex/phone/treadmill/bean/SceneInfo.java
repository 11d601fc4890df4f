/*
 * Plain data for one scenery entry: a String id, a display name and two int fields, resId and
 * bgId, which are stored and returned exactly as set.
 */
package com.zalvavex.phone.treadmill.bean;

/**
 * A scenery video to run with.
 */
public class SceneInfo {

	private String id;
	private int resId;
	private int bgId;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getBgId() {
		return bgId;
	}

	public void setBgId(int bgId) {
		this.bgId = bgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Pairs a float value with its lable text as one chart point; both are stored unchanged.
 */
package com.zalvavex.phone.treadmill.bean;

/**
 * One point of a weight chart.
 */
public class WeightData {

	private float value;
	private String lable;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}
}

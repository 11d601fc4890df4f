/*
 * Holds one day's run totals, with one getter and one setter per field and no checks; date is kept
 * as whatever String the setter receives.
 */
package com.zalvavex.phone.treadmill.xinlv;

/**
 * The runs of one day: time in minutes, distance in km, heat in kcal, steps.
 */
public class RunHistory {

	private String date;
	private int time;
	private float diatance;
	private int heat;
	private int step;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public float getDiatance() {
		return diatance;
	}

	public void setDiatance(float diatance) {
		this.diatance = diatance;
	}

	public int getHeat() {
		return heat;
	}

	public void setHeat(int heat) {
		this.heat = heat;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}
}

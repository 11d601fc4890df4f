/*
 * Holds one feedback message: its date and text as strings and an int type telling whose message
 * it is.
 */
package com.zalvavex.phone.treadmill.bean;

/**
 * One message of the feedback thread: type 1 a reply (left), 2 the user's (right).
 */
public class Feedbackdata {

	private String date;
	private String content;
	private int type;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

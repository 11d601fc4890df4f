/*
 * Stand-in for ShareSDK (cn.sharesdk): what a platform keeps of the user signed in on it.
 */
package cn.sharesdk.framework;

public class PlatformDb {
	private final String userId, userName, userIcon, userGender;

	PlatformDb(String userId, String userName, String userIcon, String userGender) {
		this.userId = userId;
		this.userName = userName;
		this.userIcon = userIcon;
		this.userGender = userGender;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUserGender() {
		return userGender;
	}
}

/*
 * Stand-in for ShareSDK (cn.sharesdk): a share platform (WeChat, Moments, QQ, Weibo). A share is recorded
 * in Platform.shared and its outcome reported to the listener on the main thread once the caller's turn is
 * over, as the platform's app answers later: complete when the picture to send is there, an error when it
 * is not, a cancel when the user backs out (cancelNext). Its sign-in reports the identity set on it in
 * userId, userName, userIcon (and userGender) by the caller, or a cancel when none is set.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Platform {

	public static final int SHARE_IMAGE = 2;
	public static final int ACTION_SHARE = 9;

	/** Every share asked for, in order. */
	public static final List<ShareParams> shared = Collections.synchronizedList(new ArrayList<ShareParams>());
	/** The user backs out of the next share. */
	public static boolean cancelNext = false;
	/** The user the next sign-in reports; with no userId set the user backs out of it. */
	public static String userId, userName, userIcon, userGender;

	/** What is to be shared; the stand-in also notes the platform it went to. */
	public static class ShareParams {
		public String platform, title, titleUrl, imagePath, url, imageUrl, text;
		public int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/** The action the stand-in's sign-in reports. */
	private static final int SIGN_IN = 1;

	private final String name;
	private PlatformActionListener listener;
	private PlatformDb db = new PlatformDb(null, null, null, null);

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Forgets the user signed in on this platform. */
	public void removeAccount(boolean removeCookie) {
		// The removeCookie argument is ignored here. In ShareSDK, passing true also clears the
		// platform's stored cookies, while this stub only drops the signed-in user.
		db = new PlatformDb(null, null, null, null);
	}

	/** The stand-in reports once, to showUser, which signs in as well. */
	public void authorize() {
	}

	/** Signs in and reports the user: complete with the identity set on the stand-in, a cancel without. */
	public void showUser(String account) {
		final PlatformDb user = userId == null ? null : new PlatformDb(userId, userName, userIcon, userGender);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (user == null) {
					listener.onCancel(Platform.this, SIGN_IN);
					return;
				}
				db = user;
				// After showUser, ShareSDK passes the user's profile fields in this map. This stub
				// passes an empty map, so the identity can be read only through getDb().
				listener.onComplete(Platform.this, SIGN_IN, new HashMap<String, Object>());
			}
		});
	}

	public void share(final ShareParams params) {
		params.platform = name;
		shared.add(params);
		final boolean cancel = cancelNext;
		cancelNext = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				File picture = params.imagePath == null ? null : new File(params.imagePath);
				if (cancel) {
					listener.onCancel(Platform.this, ACTION_SHARE);
				} else if (params.shareType == SHARE_IMAGE && (picture == null || picture.length() == 0)) {
					listener.onError(Platform.this, ACTION_SHARE, new FileNotFoundException(params.imagePath));
				} else {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}

	@Override
	public String toString() {
		return name;
	}
}

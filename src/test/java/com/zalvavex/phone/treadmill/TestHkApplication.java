/*
 * The Robolectric application: it calls StubServer.get() before HkApplication's own onCreate, and
 * exitApp only counts.
 */
package com.zalvavex.phone.treadmill;

import stub.server.StubServer;

/**
 * The app as the tests run it: the stand-in server is started first, so network/Urls points at it.
 */
public class TestHkApplication extends HkApplication {
	/** How often the app was asked to exit; the tests share one process, which must not end. */
	public static int exits = 0;

	@Override
	public void onCreate() {
		StubServer.get();
		super.onCreate();
	}

	@Override
	public void exitApp() {
		exits++;
	}
}

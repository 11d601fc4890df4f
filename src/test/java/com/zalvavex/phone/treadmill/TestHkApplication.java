package com.zalvavex.phone.treadmill;

import stub.server.StubServer;

/**
 * The app as the tests run it: the stand-in server is started first, so network/Urls points at it.
 */
public class TestHkApplication extends HkApplication {
	@Override
	public void onCreate() {
		StubServer.get();
		super.onCreate();
	}
}

/*
 * Runs DownloadService twice on files from StubServer. A file the server holds is saved and handed
 * to the package installer through an ACTION_VIEW activity. A missing file gives the downfailed
 * toast and starts no activity. Both runs end with the service stopping itself and the static
 * isRunning flag going false.
 */
package com.zalvavex.phone.treadmill.service;

import android.content.Intent;
import android.net.Uri;

import com.zalvavex.phone.treadmill.HkApplication;
import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Test
	public void downloadsTheFileThenStartsItsInstallAndIsRunningUntilThenOrReportsAMissingFile() throws Exception {
		byte[] apk = "new version of the app".getBytes("UTF-8");
		String url = StubServer.get().putFile("app/treadmill-2.apk", apk);
		Intent intent = new Intent(HkApplication.application, DownloadService.class);
		intent.putExtra("url", url);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		// isRunning is already true when startCommand returns, and waitFor polls it to learn that
		// the download has ended.
		assertTrue(DownloadService.isRunning);

		TestUtil.waitFor(() -> !DownloadService.isRunning);
		Intent open = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		Uri data = open.getData();
		// The saved file is named bleweight.apk whatever the last segment of the URL is.
		assertEquals("bleweight.apk", data.getLastPathSegment());
		assertArrayEquals(apk, Files.readAllBytes(new File(data.getPath()).toPath()));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// a file the server does not hold: nothing is handed to the installer
		intent.putExtra("url", StubServer.get().base + "app/treadmill-3.apk");
		service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		TestUtil.waitFor(() -> !DownloadService.isRunning);
		assertEquals(service.getString(R.string.downfailed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(service).getNextStartedActivity());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}

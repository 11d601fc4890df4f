/*
 * A started service that handles one download per start command. It fetches through HttpUtil into
 * a fixed file under external storage, then starts the view intent from OpenFileUtils and stops
 * itself. On failure it shows a toast and stops. isRunning is a plain static flag, raised at start
 * and lowered in either callback.
 */
package com.zalvavex.phone.treadmill.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.network.HttpUtil;
import com.zalvavex.phone.treadmill.util.OpenFileUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * Downloads the new version of the app from the "url" extra into the update folder, as UpdateCilent
 * does, and then opens it, which hands it to the installer.
 */
public class DownloadService extends Service {

	/**
	 * Computed once when the class loads, from the external storage root. Every download targets
	 * the same file name in this folder.
	 */
	private static final String UPDATE_PATH = Environment.getExternalStorageDirectory() + "/HkTreadmill/update/";

	/** True from the start of a download until it ends; the callers start no second one meanwhile. */
	public static boolean isRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		HttpUtil.get(intent.getStringExtra("url"), new FileAsyncHttpResponseHandler(new File(UPDATE_PATH + "bleweight.apk")) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {
				isRunning = false;
				// The intent carries FLAG_ACTIVITY_NEW_TASK, which is what lets a Service start
				// it.
				startActivity(OpenFileUtils.openFile(response.getPath()));
				stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
				isRunning = false;
				Toast.makeText(DownloadService.this, R.string.downfailed, Toast.LENGTH_SHORT).show();
				stopSelf();
			}
		});
		// START_NOT_STICKY means a process killed mid-download is not restarted; isRunning begins
		// again as false in any new process.
		return START_NOT_STICKY;
	}
}

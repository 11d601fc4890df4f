/*
 * Builds a view intent for a local file path but does not start it.
 */
package com.zalvavex.phone.treadmill.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Intents that open a downloaded file with the app that handles its type.
 */
public class OpenFileUtils {

	/**
	 * An ACTION_VIEW intent for the file, typed from its extension: an .apk goes to the package
	 * installer, an unknown extension to any viewer. It may be started from a service.
	 */
	public static Intent openFile(String filePath) {
		File file = new File(filePath);
		String name = file.getName();
		// A name with no dot makes lastIndexOf return -1, so the whole name is taken as the
		// extension. "a.APK" gives "apk".
		String end = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
		if ("apk".equals(end)) {
			type = "application/vnd.android.package-archive";
		} else if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
}

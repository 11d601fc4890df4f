/*
 * Stand-in for the phone that hosts the app (the README's start command: mvn -B test -Dtest=AppStart).
 * Under Robolectric it starts the app from the launcher activity that the manifest names, with the stand-in
 * server (TestHkApplication starts it and points the app at it) and the stand-in treadmill advertising and
 * answering, walks splash, disclaimer and home as a user would (waiting on the splash, OK on the disclaimer),
 * and saves a picture of each screen it reaches under target/app-start/. It is not one of the tests: its name
 * is outside the test pattern, so only that command runs it.
 */
package stub;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalvavex.phone.treadmill.R;
import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import stub.device.Treadmill;
import stub.device.TreadmillLink;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final File pictures = new File("target/app-start");
	private int shots = 0;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a phone with Bluetooth LE switched on, and the treadmill beside it
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Treadmill treadmill = new Treadmill();
		TreadmillLink.serve();
		pictures.mkdirs();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names no launcher activity", launch);
		Activity splash = open(launch);
		picture(splash, "splash");
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		picture(splash, "splash");
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

		Activity disclaimer = open(shadowOf(splash).getNextStartedActivity());
		picture(disclaimer, "disclaimer");
		disclaimer.findViewById(R.id.button_ok).performClick();

		Activity home = open(shadowOf(disclaimer).getNextStartedActivity());
		treadmill.advertise();
		TestUtil.waitFor(() -> GVariable.isConnected);
		ShadowLooper.idleMainLooper();
		picture(home, "home");
		System.out.println("App started: " + launch.getComponent().getClassName() + ", the treadmill "
				+ treadmill.address + " connected; pictures in " + pictures.getAbsolutePath());
		TreadmillLink.reset();
	}

	/** Starts the activity the intent names, as the system would. */
	private static Activity open(Intent intent) throws ClassNotFoundException {
		assertNotNull("no screen was opened", intent);
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void picture(Activity activity, String name) throws IOException {
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(pictures, ++shots + "-" + name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file.getPath());
	}
}

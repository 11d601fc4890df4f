/*
 * The app's side of the link to the Treadmill stand-in, for tests: lets Robolectric's bindService reach a
 * real BluetoothTreadmillService, binds and connects it the way MainActivity does, and ends the link and
 * its handshake thread between tests (the app's exit, GVariable.isExit) so no state leaks into the next.
 */
package stub.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalvavex.phone.treadmill.TestUtil;
import com.zalvavex.phone.treadmill.config.GVariable;
import com.zalvavex.phone.treadmill.service.BluetoothTreadmillService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class TreadmillLink {
	private static ServiceController<BluetoothTreadmillService> service;

	/** From now on bindService(BluetoothTreadmillService) binds a real, created instance of it. */
	public static void serve() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BluetoothTreadmillService.class).create();
		Intent intent = new Intent(app, BluetoothTreadmillService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BluetoothTreadmillService.class), service.get().onBind(intent));
	}

	/** Binds the service as MainActivity.initTreadmillService does; it connects to GVariable.treadmillDevice. */
	public static void bind() {
		if (service == null) {
			serve();
		}
		Application app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, BluetoothTreadmillService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				GVariable.bluetoothLeService = ((BluetoothTreadmillService.LocalBinder) binder).getService();
				if (GVariable.bluetoothLeService.initialize()) {
					GVariable.bluetoothLeService.connect(GVariable.treadmillDevice);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/** Connects the app to a bound treadmill and waits until the handshake is done. */
	public static void connect(Treadmill treadmill) {
		GVariable.treadmillDevice = treadmill.address;
		bind();
		TestUtil.waitFor(() -> GVariable.isConnected);
	}

	/** Ends the link as the app's exit does and puts the link and run state back as at the app's start. */
	public static void reset() throws InterruptedException {
		GVariable.isExit = true;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("GattUpdateReceiver$HandshakeThread")) {
				thread.interrupt();
				thread.join(2000);
			}
		}
		if (service != null) {
			service.get().close();
			service.destroy();
			service = null;
		}
		GVariable.isExit = false;
		GVariable.bluetoothLeService = null;
		GVariable.treadmillDevice = "";
		GVariable.isConnected = false;
		GVariable.isReceiveSpeed = false;
		GVariable.isReceiveSlope = false;
		GVariable.isStart = false;
		GVariable.isInPlayer = false;
		GVariable.faultCode = 0;
		GVariable.speed = GVariable.MIN_SPEED;
		GVariable.gradient = 0;
	}
}

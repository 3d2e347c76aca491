/*
 * Helpers shared by the tests: chooseBox creates the box for a protocol revision and stores it as
 * the chosen device, startRemote launches MainActivity and advances the main looper, idle moves
 * that looper's clock, and touch and bytes build inputs. Tests call chooseBox before startRemote,
 * so the remote connects to that box.
 */
package de.drarorex.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import de.drarorex.controlbox.ControlBoxStandIn;
import de.drarorex.vispring.remote.MainActivity;

/** What the tests share: the control box chosen as the bed, the remote's start and the clock. */
public class TestBed {
	public static final String ADDRESS = "AA:BB:CC:00:00:01";

	public static ControlBoxStandIn chooseBox(int protocolRevision) {
		// Clears the static device info, so only a connect made after this call can fill it.
		Communication.strDeviceInfos = null;
		ControlBoxStandIn box = new ControlBoxStandIn("Bedroom", ADDRESS, protocolRevision);
		// Stored as the chosen device, so the remote and the settings screens find this box.
		Settings.setDevice(ADDRESS, "Bedroom", RuntimeEnvironment.getApplication());
		return box;
	}

	/** Starts the remote and waits out the splash page and the connect. */
	public static ActivityController<MainActivity> startRemote(Intent intent) {
		ActivityController<MainActivity> remote = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle(3600);
		return remote;
	}

	public static ActivityController<MainActivity> startRemote() {
		return startRemote(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/**
	 * Advances only the main looper's clock and runs tasks that are due; timers on other threads
	 * need real time instead, as Thread.sleep in the tests shows.
	 */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static MotionEvent touch(int action) {
		// Down time and event time 0, at point (1, 1), with no meta state.
		return MotionEvent.obtain(0, 0, action, 1, 1, 0);
	}

	public static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values above 127 wrap, so 0xff becomes -1, as the tests' protocol bytes need.
			b[i] = (byte) values[i];
		}
		return b;
	}
}

/*
 * Runs the full remote once on a Robolectric phone against a ControlBoxStandIn, printing what
 * happens rather than asserting it. The sequence is: wait past the splash, hold the back-up
 * button, print the packets the box received and the device info, push one LED frame, then save
 * the screen as a PNG. The revision system property picks the box's protocol, and with it the LED
 * frame layout used.
 */
package de.drarorex.vispring.remote;

import static de.drarorex.bluetooth.TestBed.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import de.drarorex.bluetooth.Communication;
import de.drarorex.bluetooth.Helper;
import de.drarorex.controlbox.ControlBoxStandIn;

/**
 * The start: runs the remote on a phone played by Robolectric, with the control-box stand-in as
 * the chosen bed (-Drevision=1 for the 6-byte protocol). Named so that the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunRemote {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Integer.getInteger reads the JVM system property, falling back to 0 when it is unset or
		// not a number.
		ControlBoxStandIn box = chooseBox(Integer.getInteger("revision", 0));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Remote started, splash page showing; connecting to " + box.name + " " + box.address);
		// 3600 is past the splash switch, which MainActivityTest places between 3500 and 3600.
		idle(3600);

		View backUp = activity.findViewById(R.id.imageButton_backUp);
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		Thread.sleep(300);
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// The extra 1300 ms leaves room for the packets that follow the release.
		Thread.sleep(1300);
		System.out.println("Back up held for 300 ms; packets the control box received:");
		for (byte[] packet : box.keyPackets) {
			// The regex adds a space after every pair of hex digits except the last, so "E5FE16"
			// prints as "e5 fe 16".
			System.out.println("  " + Helper.bytesToHex(packet).replaceAll("(..)(?!$)", "$1 ").toLowerCase());
		}
		System.out.println("Device Info read at connect:");
		for (int i = 0; i < Communication.strDeviceInfos.length; i++) {
			// nameDeviceInfo holds string resource ids, indexed in parallel with strDeviceInfos.
			System.out.println("  " + app.getString(Communication.nameDeviceInfo[i]) + ": " + Communication.strDeviceInfos[i]);
		}

		// LED bit 0x0100 set: command 6, in the frame layout of the protocol revision
		box.sendLedCode(box.protocolRevision == 0 ? new byte[] {0x05, 0, 6, 0, 0, 1, 0} : new byte[] {4, 6, 0, 0, 1, 0});
		View light = activity.viewSettingsCallback.ledViews.get(0);
		System.out.println("LED feedback 0x0100 sent; light button " + (light.isSelected() ? "lit" : "dark"));

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing into a bitmap needs the NATIVE graphics mode set on the class.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory. If the target directory is missing, the
		// stream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/remote.png")) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/remote.png");
	}
}

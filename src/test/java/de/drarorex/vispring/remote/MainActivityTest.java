/*
 * Tests MainActivity under Robolectric against a ControlBoxStandIn that plays the bed's control
 * box. Each test starts the activity, then drives it with touches, lifecycle calls or box events.
 * It checks the result on the views, the packets the box received, its notification state, toasts
 * and started intents. Timed behaviour is checked by calling idle or sleeping between steps, so
 * most assertions depend on those waits.
 */
package de.drarorex.vispring.remote;

import static de.drarorex.bluetooth.TestBed.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import de.drarorex.bluetooth.BtSmartScanner;
import de.drarorex.bluetooth.Communication;
import de.drarorex.bluetooth.Settings;
import de.drarorex.controlbox.ControlBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Reset for every test in setUp. controller is set either by start() or by a test that builds
	 * the activity itself.
	 */
	Application app;
	ControlBoxStandIn box;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh box per test, so keyPackets and the notification state start out empty.
		box = chooseBox(0);
	}

	MainActivity start() {
		controller = startRemote();
		return controller.get();
	}

	@Test
	public void startShowsSplashThenScaledMovementsPage() {
		// Built here rather than through start(), so the flipper is checked from the moment the
		// activity is created.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewFlipper flipper = activity.findViewById(R.id.mainFlipper);
		// The splash is the flipper's last child. It still shows after 3500 and gives way to page
		// 0 within a further 100.
		assertEquals(flipper.getChildCount() - 1, flipper.getDisplayedChild());
		idle(3500);
		assertEquals(flipper.getChildCount() - 1, flipper.getDisplayedChild());
		idle(100);
		assertEquals(0, flipper.getDisplayedChild());

		// 320 px in the layout are 320/1440 of the width, capped at heightPixels * 0.5625
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Example: 1080×1920 gives min(1080, round(1920 × 0.5625) = 1080) = 1080, so the expected
		// width is 320 × 1080 / 1440 = 240. Multiplying before the integer division keeps the
		// result exact.
		int size = Math.min(dm.widthPixels, Math.round(dm.heightPixels * 0.5625f));
		assertEquals(320 * size / 1440, activity.findViewById(R.id.imageButton_backUp).getLayoutParams().width);
		assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.all).getParent()).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pageIndicatorLayout).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void seatingVariantLocksPortrait() {
		// commit() writes synchronously, so the value is stored before onCreate reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("prefKey_gui", "Seating").commit();
		MainActivity activity = start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void holdingBackUpMovesTheBed() throws Exception {
		MainActivity activity = start();
		ImageButton backUp = activity.findViewById(R.id.imageButton_backUp);
		ImageView back = activity.findViewById(R.id.back);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		byte[] up = bytes(0xe5, 0xfe, 0x16, 0, 0, 0, 1, 0x05);
		assertArrayEquals(up, box.keyPackets.get(0));
		assertEquals(R.drawable.img_ruecken_blau, shadowOf(back.getDrawable()).getCreatedFromResId());
		// A press also buzzes the vibrator once for 30 ms.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		Thread.sleep(500);
		int held = box.keyPackets.size();
		// At one packet per 90 ms, 500 ms gives the first packet plus about 5 repeats. The range 4
		// to 8 absorbs scheduling jitter from the real sleep.
		assertTrue("repeated every 90 ms: " + held, held >= 4 && held <= 8);
		for (byte[] packet : box.keyPackets) {
			assertArrayEquals(up, packet);
		}

		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertEquals(R.drawable.img_ruecken_grau, shadowOf(back.getDrawable()).getCreatedFromResId());
		Thread.sleep(1500);
		// Only the packets after the release. Each of them must differ from the held packet.
		List<byte[]> released = box.keyPackets.subList(held, box.keyPackets.size());
		// 1500 ms at the same 90 ms rate could fit about 16 packets. The 10 to 13 bound therefore
		// checks that sending stops after a fixed number of release cycles.
		assertTrue("10 more cycles: " + released.size(), released.size() >= 10 && released.size() <= 13);
		for (byte[] packet : released) {
			assertArrayEquals(bytes(0xe5, 0xfe, 0x16, 0, 0, 0, 0, 0x06), packet);
		}
		int after = box.keyPackets.size();
		Thread.sleep(300);
		// No packet arrives during a further 300 ms, so the release cycle has ended.
		assertEquals(after, box.keyPackets.size());

		// a cancelled touch turns the image grey again too
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
		assertEquals(R.drawable.img_ruecken_grau, shadowOf(back.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void resumeConnectsAndPauseCloses() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(500);
		// At 500 the device info is still unread and notifications are still off.
		assertNull(Communication.strDeviceInfos);
		assertFalse(box.isNotifying());
		// discovery 600 ms after connecting, then one read after another, then notifications
		idle(100);
		assertArrayEquals(ControlBoxStandIn.DEVICE_INFO, Communication.strDeviceInfos);
		assertTrue(box.isNotifying());

		controller.pause();
		idle(10);
		assertFalse(box.isNotifying());
		// A pause closes the link on purpose, so no connection-failed toast appears, unlike an
		// unexpected drop.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void unexpectedDisconnectOpensScanner() {
		MainActivity activity = start();
		box.dropLink();
		idle(10);
		assertEquals(app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertOpensScanner(activity);
	}

	@Test
	public void noStoredDeviceOpensScanner() {
		Settings.setDevice("", "", app);
		assertOpensScanner(start());
		assertTrue(shadowOf(box.device()).getBluetoothGatts().isEmpty());
	}

	/**
	 * The scanner is reached as the Settings activity with the BtSmartScanner fragment named in
	 * EXTRA_SHOW_FRAGMENT.
	 */
	static void assertOpensScanner(MainActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		assertEquals(BtSmartScanner.class.getName(), next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
	}

	@Test
	public void ledFeedbackLightsButtonAndSetsStatus() {
		MainActivity activity = start();
		// The first LED view and the first status view are the ones that this frame's bits drive.
		ImageButton light = (ImageButton) activity.viewSettingsCallback.ledViews.get(0);
		ImageView status = (ImageView) activity.viewSettingsCallback.statusViews.get(0);
		assertFalse(light.isSelected());

		// revision 0, command 11: LEDs 0x0100, mask 0x0100, status byte 2
		assertTrue(box.sendLedCode(bytes(0x06, 0, 11, 0x01, 0x00, 0x01, 0x00, 0x02)));
		assertTrue(light.isSelected());
		assertTrue(Arrays.stream(light.getDrawable().getState()).anyMatch(s -> s == android.R.attr.state_checked));
		assertEquals(2, status.getDrawable().getLevel());
		// pressing and releasing the lit button keeps its lit image
		light.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		light.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		// After a touch the drawable's current state still selects the lit image.
		assertEquals(R.drawable.defaultbtnlicht_blau, shadowOf(light.getDrawable().getCurrent()).getCreatedFromResId());

		// command 7 clears the bit again
		box.sendLedCode(bytes(0x05, 0, 7, 0, 0, 0x01, 0x00));
		assertFalse(light.isSelected());
		assertFalse(Arrays.stream(light.getDrawable().getState()).anyMatch(s -> s == android.R.attr.state_checked));
	}

	@Test
	public void settingsButtonOpensSettings() {
		MainActivity activity = start();
		activity.findViewById(R.id.imageButton_settings).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		// General, Select device, Device settings
		assertEquals(3, Robolectric.buildActivity(Settings.class, next).setup().get().getListView().getCount());
	}

	@Test
	public void swipeStaysOnOnlyPageAndBackClosesRemote() {
		MainActivity activity = start();
		ViewFlipper flipper = activity.findViewById(R.id.mainFlipper);
		// a right-to-left fling would show the next page, but there is only page 0
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20, 100, 0));
		assertEquals(0, flipper.getDisplayedChild());

		activity.onBackPressed();
		idle(10);
		assertTrue(activity.isFinishing());
		// Leaving with back closes the link, so the box stops notifying.
		assertFalse(box.isNotifying());
	}
}

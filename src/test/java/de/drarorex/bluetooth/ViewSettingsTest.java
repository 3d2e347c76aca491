/*
 * Tests ViewSettings, which parses a view's tag string of semicolon-separated settings, registers
 * LED and status views with its callback, scales views from their layout sizes in initViews and
 * turns touches into callback calls. The callback records each call as a string in calls and
 * answers preTouchEvent with consume, so a test can have a touch taken before ViewSettings handles
 * it.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.TestBed.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewSettingsTest {
	Application app = RuntimeEnvironment.getApplication();
	List<String> calls = new ArrayList<>();
	boolean consume;
	/**
	 * ledViews, statusViews and guiMap are fields of ViewSettingsCallback that ViewSettings fills
	 * or reads.
	 */
	ViewSettingsCallback callback = new ViewSettingsCallback() {
		public void flipToPage(int index) { calls.add("flip" + index); }
		public boolean preTouchEvent(MotionEvent event) { return consume; }
		public void addKeycode(int keyCode) { calls.add("add" + keyCode); }
		public void removeKeycode(int keyCode) { calls.add("remove" + keyCode); }
		public void otherButtonTouched(String otherButton, MotionEvent event) { calls.add("other" + otherButton); }
	};

	ViewSettings settings(View view, String tag) {
		// The constructor reads the string tag, so the size and tag are set before it runs.
		view.setLayoutParams(new LayoutParams(10, 10));
		view.setTag(tag);
		return new ViewSettings(view, callback);
	}

	@Test
	public void tagSettingsAreParsed() {
		View view = new View(app);
		// key and both masks are read as hex, flip and show as decimal; otherSettings yields
		// "Settings" and nameAll yields "All".
		ViewSettings s = settings(view, "key0x80000001;flip2;show3;ledMask0x100;statusMask0x3;noResize;otherSettings;nameAll");
		assertEquals(0x80000001, s.keyCode);
		assertEquals(2, s.flipTarget);
		assertEquals(3, s.showTarget);
		assertEquals(0x100, s.ledMask);
		assertEquals(3, s.statusMask);
		assertTrue(s.noResize);
		assertEquals("Settings", s.otherButton);
		assertEquals("All", s.name);
		// Each mask setting registers the view with the callback, here once for LEDs and once for
		// status.
		assertEquals(List.of(view), callback.ledViews);
		assertEquals(List.of(view), callback.statusViews);
	}

	@Test
	public void viewsScaleFromLayoutSizeOnce() {
		LinearLayout group = new LinearLayout(app);
		ImageView image = new ImageView(app);
		image.setImageResource(de.drarorex.vispring.remote.R.drawable.img_ruecken_grau);
		image.setPadding(4, 4, 4, 4);
		group.addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, 720));
		View fixed = new View(app);
		fixed.setTag("noResize");
		group.addView(fixed, new LayoutParams(300, 300));
		View all = new View(app);
		all.setTag("nameAll");
		group.addView(all, new LayoutParams(10, 10));
		ImageView noImage = new ImageView(app);
		noImage.setTag("nameAll");
		group.addView(noImage, new LayoutParams(10, 10));
		// Views named All are hidden, whether they are plain views or images without a drawable.
		callback.guiMap = Map.of("All", View.INVISIBLE);
		DisplayMetrics dm = app.getResources().getDisplayMetrics();

		// ratio 2: the display width is used as it is
		ViewSettings.initViews(group, 1440, 2f, callback);
		int width = dm.widthPixels;
		// The scale is width / 1440: the image width is its drawable width plus 8 of padding,
		// scaled, and the height and padding scale the same way, while noResize keeps 300.
		assertEquals((image.getDrawable().getIntrinsicWidth() + 8) * width / 1440, image.getLayoutParams().width);
		assertEquals(720 * width / 1440, image.getLayoutParams().height);
		assertEquals(4 * width / 1440, image.getPaddingLeft());
		assertEquals(300, fixed.getLayoutParams().width);
		assertEquals(View.INVISIBLE, all.getVisibility());
		assertEquals(View.INVISIBLE, noImage.getVisibility());

		// ratio 0.5: capped at heightPixels / 2, still from the layout size
		ViewSettings.initViews(group, 1440, 0.5f, callback);
		// The check ensures the capped width is smaller than the display width, so the cap is what
		// the next line measures.
		assertTrue(Math.round(dm.heightPixels * 0.5f) < width);
		assertEquals(720 * Math.round(dm.heightPixels * 0.5f) / 1440, image.getLayoutParams().height);
	}

	@Test
	public void touchFlipsOrSendsKeys() {
		View flip = new View(app);
		ViewSettings flipSettings = settings(flip, "flip1");
		View key = new View(app);
		ViewSettings keySettings = settings(key, "key0x4;otherSettings");
		// A press and release on a flip view produce a single flip1.
		flipSettings.onTouch(flip, touch(MotionEvent.ACTION_DOWN));
		flipSettings.onTouch(flip, touch(MotionEvent.ACTION_UP));
		// a view that is not clickable takes the press, so its release reaches it
		assertTrue(keySettings.onTouch(key, touch(MotionEvent.ACTION_DOWN)));
		key.setClickable(true);
		assertFalse(keySettings.onTouch(key, touch(MotionEvent.ACTION_UP)));
		// Each key event first reports otherSettings; down adds 4 while both up and cancel remove
		// it.
		keySettings.onTouch(key, touch(MotionEvent.ACTION_CANCEL));
		consume = true;
		// With consume set, preTouchEvent takes the press, so nothing more is recorded and true is
		// returned.
		assertTrue(keySettings.onTouch(key, touch(MotionEvent.ACTION_DOWN)));
		assertEquals(List.of("flip1", "otherSettings", "add4", "otherSettings", "remove4", "otherSettings", "remove4"), calls);
	}
}

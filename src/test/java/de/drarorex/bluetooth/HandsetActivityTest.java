/*
 * Tests how MainActivity turns feedback frames from the box into ledCode and segCode, pushes those
 * codes into tagged views, reads big-endian numbers, goes back through pages and releases keys on
 * a page flip. setUp connects to a revision 0 box before each test. frame builds a frame in
 * whichever layout remote.btCom.protocolRevision selects, and feed hands it to
 * btCallback.setNewFeedback and checks both codes afterwards.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.TestBed.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.drarorex.controlbox.ControlBoxStandIn;
import de.drarorex.vispring.remote.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HandsetActivityTest {
	ControlBoxStandIn box;
	MainActivity remote;

	@Before
	public void setUp() {
		box = chooseBox(0);
		remote = startRemote().get();
	}

	/** A frame in the layout of the remote's protocol revision. */
	byte[] frame(int command, int... payload) {
		// Revision 0: byte 0 is the payload length plus 1, byte 1 stays 0, byte 2 is the command
		// and the payload starts at 3; otherwise byte 0 is the payload length, byte 1 the command
		// and the payload starts at 2. For example, frame(6, 0, 0, 2, 0x11) is 05 00 06 00 00 02
		// 11 in revision 0 and 04 06 00 00 02 11 in revision 1.
		int rev = remote.btCom.protocolRevision;
		int pos = rev != 0 ? 2 : 3;
		byte[] f = new byte[pos + payload.length];
		f[0] = (byte) (rev != 0 ? payload.length : payload.length + 1);
		f[pos - 1] = (byte) command;
		for (int i = 0; i < payload.length; i++) {
			f[pos + i] = (byte) payload[i];
		}
		return f;
	}

	void feed(byte[] data, long ledCode, int segCode) {
		// Feedback is handled synchronously, so both codes can be checked right after the call.
		remote.btCallback.setNewFeedback(data);
		assertEquals(ledCode, remote.ledCode);
		assertEquals(segCode, remote.segCode);
	}

	@Test
	public void commandsChangeLedAndSegmentCodesInBothFrameLayouts() {
		// Both layouts must give the same codes, so each revision starts again from ledCode 0 and
		// segCode 255.
		for (int rev = 0; rev <= 1; rev++) {
			remote.btCom.protocolRevision = rev;
			remote.ledCode = 0;
			remote.segCode = 255;
			// Observed per command: 6 sets 0x0211; 7 with 0x0001 clears that bit to 0x0210; 8
			// toggles, 0x0210 xor 0x0110 = 0x0300; a longer 8 frame with the bits in bytes 4 to 5
			// changes nothing; 9 clears 0x0100 to 0x0200; 5 leaves the code.
			feed(frame(6, 0, 0, 0x02, 0x11), 0x0211, 255);
			feed(frame(7, 0, 0, 0, 0x01), 0x0210, 255);
			feed(frame(8, 0, 0, 0x01, 0x10), 0x0300, 255);
			feed(frame(8, 0, 0, 0, 0, 0x01, 0x10), 0x0300, 255);
			feed(frame(9, 0, 0, 0x01, 0), 0x0200, 255);
			feed(frame(5, 0, 0, 0xff, 0xff), 0x0200, 255);
			// 11: LED states, then their mask; bit 0x0200 keeps its value, an odd length adds the status
			feed(frame(11, 0x00, 0xff, 0x02, 0x0f), 0x020f, 255);
			// States 0x01ff under mask 0xffff give 0x01ff, 0x0200 is kept, so 0x03ff; the fifth
			// payload byte makes the length odd and sets segCode to 3.
			feed(frame(11, 0x01, 0xff, 0xff, 0xff, 0x03), 0x03ff, 3);
			// short frames and frames shorter than their declared length change nothing
			feed(bytes(0x05, 0, 6), 0x03ff, 3);
			// Dropping the last byte leaves the frame one byte short of its declared length.
			byte[] cut = frame(6, 0x40, 0, 0, 0);
			feed(Arrays.copyOf(cut, cut.length - 1), 0x03ff, 3);
		}
	}

	@Test
	public void bytesReadBigEndianAndPrintAsHex() {
		// Arguments are data, offset and length. The nine-byte case shifts the first byte out of
		// the long, leaving 0x0203040506070809, and a length of 0 gives 0.
		assertEquals(0x0102, remote.getLongFromBytes(bytes(9, 0x01, 0x02), 1, 2));
		assertEquals(0, remote.getLongFromBytes(bytes(9), 0, 0));
		assertEquals(0x0203040506070809L, remote.getLongFromBytes(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9), 0, 9));
		// Hex is upper case with two digits per byte.
		assertEquals("0AFF", Helper.bytesToHex(bytes(0x0a, 0xff)));
	}

	void tag(View view, String tag) {
		// ViewSettings reads the string tag, so it must be set first; the ViewSettings object then
		// replaces it as the tag.
		view.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		view.setTag(tag);
		view.setTag(new ViewSettings(view, remote.viewSettingsCallback));
	}

	@Test
	public void ledAndStatusReachEachKindOfView() {
		ImageButton levelButton = new ImageButton(remote);
		levelButton.setImageResource(de.drarorex.vispring.remote.R.drawable.status);
		ImageView image = new ImageView(remote);
		image.setImageResource(de.drarorex.vispring.remote.R.drawable.status);
		View plain = new View(remote);
		plain.setBackgroundResource(de.drarorex.vispring.remote.R.drawable.status);
		tag(levelButton, "ledMask0x3");
		tag(image, "ledMask0x6;statusMask0x3");
		tag(plain, "ledMask0x100;statusMask0x2");

		// 0x102 & 0x3 = 2 and 0x102 & 0x6 = 2 become those drawables' levels, and 0x102 & 0x100 =
		// 0x100 becomes the background level; the button and the plain view are also selected.
		remote.ledCode = 0x102;
		remote.setLED();
		assertEquals(2, levelButton.getDrawable().getLevel());
		assertTrue(levelButton.isSelected());
		assertEquals(2, image.getDrawable().getLevel());
		assertEquals(0x100, plain.getBackground().getLevel());
		assertTrue(plain.isSelected());

		// Status 3 masked by 0x3 gives level 3 on the image, and masked by 0x2 gives level 2 on
		// the plain view's background.
		remote.segCode = 3;
		remote.setStatus();
		assertEquals(3, image.getDrawable().getLevel());
		assertEquals(2, plain.getBackground().getLevel());
	}

	@Test
	public void backReturnsToParentPageAndFlippingReleasesKeys() throws Exception {
		for (int i = 0; i < 4; i++) {
			// Extra pages make sure that indexes up to 5 can be shown.
			remote.flipper.addView(new View(remote));
		}
		// Each pair is the page shown and the page that back must lead to.
		int[][] backTo = {{2, 1}, {5, 1}, {3, 2}, {4, 2}};
		for (int[] page : backTo) {
			remote.flipper.setDisplayedChild(page[0]);
			remote.onBackPressed();
			assertEquals(page[1], remote.flipper.getDisplayedChild());
		}
		// Back on these pages only moves between pages and never finishes the activity.
		assertFalse(remote.isFinishing());

		remote.findViewById(de.drarorex.vispring.remote.R.id.imageButton_backUp)
				.dispatchTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN));
		remote.viewSettingsCallback.flipToPage(0);
		Thread.sleep(200);
		// The key pressed on backUp is released by the flip, so the last packet carries code 0;
		// e5+fe+16 = 0x1f9, and the inverted low byte is 0x06.
		assertArrayEquals(bytes(0xe5, 0xfe, 0x16, 0, 0, 0, 0, 0x06), box.keyPackets.get(box.keyPackets.size() - 1));
	}
}

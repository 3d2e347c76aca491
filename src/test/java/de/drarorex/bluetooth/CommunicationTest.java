/*
 * Tests drive the remote's Communication link against a ControlBoxStandIn and read what the box
 * received back from box.keyPackets, in sending order. They cover the key packet layout for
 * protocol revisions 0 and 1, connecting when a service is left out, renaming, when a keycode is
 * sent at once, the special key and the limit on unacknowledged writes. Each test calls chooseBox
 * first, which stores the box's address as the chosen device, and then connect, so that the remote
 * links to that box.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.TestBed.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.drarorex.controlbox.ControlBoxStandIn;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

	/** The remote's own link, connected to the chosen box. */
	static Communication connect() {
		// Only meaningful after chooseBox, because the remote connects to the stored address;
		// startRemote idles the main looper 3.6 s, so btCom is already linked when it is returned.
		return startRemote().get().btCom;
	}

	@Test
	public void packetLayoutFollowsProtocolRevision() {
		ControlBoxStandIn box = chooseBox(0);
		Communication com = connect();
		com.sendKeycode(0x80000102L);
		// e5+fe+16+80+00+01+02 = 0x27c, inverted low byte 0x83
		assertArrayEquals(bytes(0xe5, 0xfe, 0x16, 0x80, 0, 0x01, 0x02, 0x83), box.keyPackets.get(0));
		// Only bytes before the last one are summed: 1, 2 and 3 give ~6, and the 99 is skipped; an
		// empty array sums to 0, and ~0 is -1.
		assertEquals(~(1 + 2 + 3), com.calcChecksum(bytes(1, 2, 3, 99)));
		assertEquals(-1, com.calcChecksum(new byte[0]));

		com.protocolRevision = 7;
		com.sendKeycode(1);
		// An unknown revision still records a packet, but it is empty rather than framed.
		assertEquals(0, box.keyPackets.get(1).length);
	}

	@Test
	public void revisionOneWhenProtocolCharacteristicIsOffered() {
		ControlBoxStandIn box = chooseBox(1);
		Communication com = connect();
		assertEquals(1, com.protocolRevision);
		com.sendKeycode(0x80000102L);
		// Revision 1 layout: a length byte of 4, then 02, then the four keycode bytes big-endian,
		// with no leading e5 fe 16 and no checksum.
		assertArrayEquals(bytes(0x04, 0x02, 0x80, 0, 0x01, 0x02), box.keyPackets.get(0));
	}

	@Test
	public void linkComesUpWithoutDeviceInfoOrKeyService() {
		ControlBoxStandIn box = chooseBox(0);
		// Without the device info service, notifications still start; with the key/LED service
		// left out instead, the device info is still read into the static strDeviceInfos, which
		// chooseBox clears before each box.
		box.leftOut = Communication.uuidServiceDeviceInfo;
		connect();
		assertTrue(box.isNotifying());

		box = chooseBox(0);
		box.leftOut = Communication.uuidServiceKeyLed;
		connect();
		assertArrayEquals(ControlBoxStandIn.DEVICE_INFO, Communication.strDeviceInfos);
	}

	@Test
	public void renameReachesBoxAndDemoModeCanBeLeft() {
		ControlBoxStandIn box = chooseBox(0);
		Communication com = connect();
		com.setDeviceName("Guest room");
		assertEquals("Guest room", box.lastName);

		// leaving demo mode reports a lost link again
		com.setDemoMode(false);
		idle(10);
		com.connect();
		idle(1000);
		// The link has had 1000 ms to come up again, so dropping it now is a lost link and not a
		// failed connect.
		box.dropLink();
		idle(10);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_failed),
				ShadowToast.getTextOfLatestToast());
	}

	/** Records what is sent at once; the repeat timer is left out. */
	static class WithoutTimer extends Communication {
		/**
		 * Each keycode that would be sent at once, in order; overriding sendKeycode keeps these
		 * from reaching any box.
		 */
		final List<Long> sent = new ArrayList<>();
		/**
		 * Counts calls of startSendKeyTimerTask, which is overridden so that no repeat timer runs.
		 */
		int timerStarts;

		WithoutTimer(BtCallback callback) {
			super(callback);
		}

		@Override
		public void sendKeycode(long keycode) {
			sent.add(keycode);
		}

		@Override
		public synchronized void startSendKeyTimerTask() {
			timerStarts++;
		}
	}

	@Test
	public void keycodeIsSentAtOnceOnlyWhenItChanges() {
		// Built on the running remote's btCallback, so it is a second Communication separate from
		// remote.btCom.
		WithoutTimer com = new WithoutTimer(startRemote().get().btCallback);
		com.setKeycode(1);
		com.setKeycode(1);
		com.addKeycode(1);
		com.addKeycode(4);
		com.removeKeycode(2);
		com.removeKeycode(1);
		com.removeKeycode(4);
		com.setKeycode(0);
		// Trace: 1 is sent; the second setKeycode(1) and addKeycode(1) leave 1 and send nothing;
		// adding 4 gives 5; removing 2, which is not in 5, sends nothing; removing 1 gives 4; the
		// two calls that end at zero record a single 0.
		assertEquals(List.of(1L, 5L, 4L, 0L), com.sent);
		// releasing the last key starts no timer; the running one sends the tail
		assertEquals(3, com.timerStarts);
	}

	@Test
	public void specialKeyTakesOverForItsTimeout() throws Exception {
		ControlBoxStandIn box = chooseBox(0);
		Communication com = connect();
		com.setSpecialKey(0x40, 3);
		// Thread.sleep lets the repeat timer run on real time, which idle does not advance.
		Thread.sleep(2000);
		List<byte[]> packets = box.keyPackets;
		assertEquals(13, packets.size());
		for (int i = 0; i < packets.size(); i++) {
			// Byte 6 is the last keycode byte in the revision 0 layout; 0x40 shows there in only
			// the first two of the 13 packets, after which the plain code 0 is sent.
			assertEquals(i < 2 ? 0x40 : 0, packets.get(i)[6]);
		}
	}

	@Test
	public void overrunProtectionSkipsWhileFourAreUnacknowledged() {
		ControlBoxStandIn box = chooseBox(0);
		Communication com = connect();
		// With no write acknowledged, the fifth and sixth codes are skipped because four writes
		// are still pending.
		box.acknowledgeWrites = false;
		for (int i = 0; i < 6; i++) {
			com.sendKeycode(i);
		}
		assertEquals(4, box.keyPackets.size());

		// With the protection off, the code is written although four writes are still
		// unacknowledged.
		com.useOverrunProtection = false;
		com.sendKeycode(9);
		assertEquals(5, box.keyPackets.size());
	}
}

/*
 * STAND-IN, not the real device: a plain stand-in for the bed's Bluetooth LE control box, played on
 * Robolectric's Bluetooth shadows for the tests and for RunRemote. It accepts the app's GATT
 * connections to its address, offers the services that the app looks for, keeps what the app
 * writes, sends LED-code notifications when asked and shows up in an LE scan.
 */
package de.drarorex.controlbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.drarorex.bluetooth.Communication;

public class ControlBoxStandIn {
	/** Manufacturer, model, serial, hardware, firmware and software strings (Device Info service). */
	public static final String[] DEVICE_INFO = {"Stand-in Beds", "CB-1", "SN 0001", "HW 1.0", "FW 2.1", "SW 3.2"};
	private static final String[] DEVICE_INFO_UUIDS = {"2a29", "2a24", "2a25", "2a27", "2a26", "2a28"};
	private static final UUID CCCD = shortUuid("2902");

	public final String name;
	public final String address;
	/** 1 offers the protocol characteristic, 0 leaves it out. */
	public final int protocolRevision;
	/** Every packet written to the key-code characteristic, in order. */
	public final List<byte[]> keyPackets = new CopyOnWriteArrayList<>();
	/** The last name written to the rename characteristic. */
	public volatile String lastName;
	/** False plays a box whose write confirmations get lost. */
	public volatile boolean acknowledgeWrites = true;
	/** A service that the next links leave out, as a box without it has; null offers all. */
	public volatile UUID leftOut;

	private volatile Link notifyingLink;

	public ControlBoxStandIn(String name, String address, int protocolRevision) {
		this.name = name;
		this.address = address;
		this.protocolRevision = protocolRevision;
		ShadowBluetoothDevice device = Shadow.extract(device());
		device.setName(name);
		device.setType(BluetoothDevice.DEVICE_TYPE_LE);
		device.setGattConnectionInterceptor(this::accept);
	}

	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/** True once the app has enabled LED-code notifications on an open link. */
	public boolean isNotifying() {
		return notifyingLink != null;
	}

	/** Answers every running LE scan with this device. */
	public void advertise() {
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		for (BluetoothAdapter.LeScanCallback callback : adapter.getLeScanCallbacks()) {
			callback.onLeScan(device(), -60, new byte[0]);
		}
	}

	/** Sends one LED-code notification; false when the app has not enabled them. */
	public boolean sendLedCode(byte[] frame) {
		Link link = notifyingLink;
		if (link == null) {
			return false;
		}
		link.ledCode.setValue(frame);
		link.app.onCharacteristicChanged(link.gatt, link.ledCode, frame);
		return true;
	}

	/** Drops the link that receives notifications, as a control box that loses power does. */
	public void dropLink() {
		Link link = notifyingLink;
		notifyingLink = null;
		ShadowBluetoothGatt gatt = Shadow.extract(link.gatt);
		gatt.notifyDisconnection(address);
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		Link link = new Link(gatt, shadow.getGattCallback());
		shadow.setGattCallback(link);

		BluetoothGattService deviceInfo = new BluetoothGattService(Communication.uuidServiceDeviceInfo,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < DEVICE_INFO.length; i++) {
			BluetoothGattCharacteristic c = characteristic(shortUuid(DEVICE_INFO_UUIDS[i]),
					BluetoothGattCharacteristic.PROPERTY_READ);
			c.setValue(DEVICE_INFO[i]);
			deviceInfo.addCharacteristic(c);
		}
		BluetoothGattService keyLed = new BluetoothGattService(Communication.uuidServiceKeyLed,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		keyLed.addCharacteristic(characteristic(Communication.uuidCharacteristicKeyCode,
				BluetoothGattCharacteristic.PROPERTY_WRITE));
		link.ledCode.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		keyLed.addCharacteristic(link.ledCode);
		if (protocolRevision == 1) {
			keyLed.addCharacteristic(characteristic(Communication.uuidCharacteristicKeyLedProtocol,
					BluetoothGattCharacteristic.PROPERTY_READ));
		}
		BluetoothGattService rename = new BluetoothGattService(Communication.uuidServiceNewName,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rename.addCharacteristic(characteristic(Communication.uuidCharacteristicNewName,
				BluetoothGattCharacteristic.PROPERTY_WRITE));

		for (BluetoothGattService service : new BluetoothGattService[] {deviceInfo, keyLed, rename}) {
			if (!service.getUuid().equals(leftOut)) {
				shadow.addDiscoverableService(service);
			}
		}
		shadow.allowCharacteristicNotification(link.ledCode);
		shadow.notifyConnection(address);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
		return new BluetoothGattCharacteristic(uuid, property,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	private static UUID shortUuid(String hex) {
		return UUID.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
	}

	/** One GATT link: sees what the app writes and passes each answer on to the app's callback. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic ledCode = characteristic(Communication.uuidCharacteristicLedCode,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY);

		Link(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED && notifyingLink == this) {
				notifyingLink = null;
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			// A real link answers a read after the call has returned, not inside it.
			new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicRead(g, c, value, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (c.getUuid().equals(Communication.uuidCharacteristicKeyCode)) {
				keyPackets.add(c.getValue().clone());
			} else if (c.getUuid().equals(Communication.uuidCharacteristicNewName)) {
				lastName = c.getStringValue(0);
			}
			if (acknowledgeWrites) {
				app.onCharacteristicWrite(g, c, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (d.getUuid().equals(CCCD)
					&& Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifyingLink = this;
			}
			app.onDescriptorWrite(g, d, status);
		}
	}
}

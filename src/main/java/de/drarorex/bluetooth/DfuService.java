package de.drarorex.bluetooth;

import android.app.Activity;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Runs a firmware upload with Nordic's DFU library; BtSmartDeviceSettings starts it.
 */
public class DfuService extends DfuBaseService {

	@Override
	public void onCreate() {
		// Android 8 shows the foreground notification only on an existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DfuServiceInitiator.createDfuNotificationChannel(this);
		}
		super.onCreate();
	}

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return Settings.class;
	}
}

package de.drarorex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

/**
 * Shows the stored device name and the device information entries. It also sends a renamed device
 * name over GATT and starts a firmware upload through DfuService.
 */
public class BtSmartDeviceSettings extends PreferenceFragment {
	protected static final int FILE_SELECT_CODE = 42;
	protected Activity activity = null;
	protected Preference namePref;
	protected String newDeviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from XML
		addPreferencesFromResource(R.xml.pref_bt_smart_device_settings);
		setHasOptionsMenu(true);
		activity = getActivity();
		
		PreferenceCategory prefCategory = (PreferenceCategory) findPreference("prefKey_deviceInfo");

		// show the device name and all known device information entries
		Preference pref;
		namePref = new Preference(activity);
		namePref.setTitle(R.string.bt_device_name);
		namePref.setSummary(Settings.getDeviceName(activity));
		prefCategory.addPreference(namePref);
		String[] deviceInfos = Communication.strDeviceInfos;
		if (deviceInfos != null && deviceInfos.length > 0) {
			// The loop is bounded by both arrays so a title always exists for each shown value.
			// Null entries are skipped.
			for (int i = 0; i < deviceInfos.length && i < Communication.nameDeviceInfo.length; i++) {
				if (deviceInfos[i] != null) {
					pref = new Preference(activity);
					pref.setTitle(activity.getString(Communication.nameDeviceInfo[i]));
					pref.setSummary(deviceInfos[i]);
					prefCategory.addPreference(pref);
				}
			}
		}

		EditTextPreference deviceNamePref = (EditTextPreference) findPreference("prefKey_deviceName");
		deviceNamePref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				EditTextPreference textPref = (EditTextPreference) preference;
				// Only the stored text itself is accepted here; any other name waits for the device.
				boolean cancelAction = textPref.getText().equals(newValue);
				
				// Only a name that differs from the stored text and from the name already being
				// sent starts a new write, so repeating the same entry doesn't reconnect. Without a
				// stored device address there is nothing to send it to.
				if (!(textPref.getText().equals(newValue)) && 
					(newDeviceName == null || !newDeviceName.equals(newValue)) &&
					BluetoothAdapter.checkBluetoothAddress(Settings.getDeviceMacAddress(activity))) {
					// store new name locally in the application
					newDeviceName = (String) newValue;
	
					// we do not change the preference
					// here, we are only notified, so we need to send the new name to BT device
					// and, if successful, we will change the preference in gattCallback.onCharacteristicWrite
					
					final Activity activity = getActivity();
					final BluetoothManager bluetoothManager = (BluetoothManager) 
							activity.getSystemService(Context.BLUETOOTH_SERVICE);
					final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(Settings.getDeviceMacAddress(activity));
					// Connecting starts an asynchronous chain in gattCallback: connect, discover
					// services, write the name, then disconnect.
					bluetoothDevice.connectGatt(activity, false, gattCallback);
		
					// First set new name in characteristic in bluetooth client item
					BluetoothGattCharacteristic btGattCharacterNewName = new BluetoothGattCharacteristic(
							Communication.uuidCharacteristicNewName,
							BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
					// newValue, since a link that has already failed has cleared newDeviceName
					btGattCharacterNewName.setValue((String) newValue);
					
					// when connect is successful, the name is written to the device in gattCallback,
					// and stored in the settings once the device has taken it
				}
				// Returning false leaves the preference text unchanged for now. The text is only
				// set in onCharacteristicWrite, after the device reports success.
				return cancelAction;
			}
		} 
				);
		Preference firmwareUpdatePref = findPreference("prefKey_firmwareUpdate");
		// The firmware entry is removed entirely when the resource flag is off. Otherwise clicking
		// it opens a file picker.
		if (!(activity.getResources().getBoolean(R.bool.showFirmwareUpload))) {
			PreferenceCategory devSettings = (PreferenceCategory) findPreference("prefCat_deviceSettings");
			devSettings.removePreference(firmwareUpdatePref);
		} else{
		firmwareUpdatePref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						// Only openable content is offered, so the returned URI can be read as a
						// stream.
						intent.addCategory(Intent.CATEGORY_OPENABLE);

						try {
							startActivityForResult(
									Intent.createChooser(intent, activity.getString(R.string.select_file_hint)),
									FILE_SELECT_CODE);
						} catch (ActivityNotFoundException ex) {
							if (activity != null) {
								Toast.makeText(activity, "Please install a File Manager.", 
										Toast.LENGTH_SHORT).show();
							}
						}
						return true;
					}
				}
				);
		}
}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FILE_SELECT_CODE:
			// The intent data is only read for RESULT_OK; a cancelled picker leaves it unused.
			if (resultCode == Activity.RESULT_OK) {
				Intent service;
				Uri uri = data.getData();
				Log.d("Firmware - " , uri.getEncodedPath());
				Helper.myLogger(" File PATH: " + uri.getEncodedPath());

                // DfuService receives the target address, the name and the picked file URI as
                // extras, and runs the upload.
                service = new Intent(activity, DfuService.class);
                service.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Settings.getDeviceMacAddress(activity));
                service.putExtra(DfuBaseService.EXTRA_DEVICE_NAME, Settings.getDeviceName(activity));
                service.putExtra(DfuBaseService.EXTRA_FILE_MIME_TYPE, DfuBaseService.MIME_TYPE_ZIP);
                service.putExtra(DfuBaseService.EXTRA_FILE_TYPE, DfuBaseService.TYPE_AUTO);
                service.putExtra(DfuBaseService.EXTRA_FILE_URI, uri);
                activity.startService(service);
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// send name to device
    protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Service discovery can only run once the link is connected. The name write waits for
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A name the device did not take may be entered again.
                if (!Settings.getDeviceName(activity).equals(newDeviceName)) {
                    newDeviceName = null;
                }
                // Every link ends here, failed or done, so its client is released.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService newNameService;
				BluetoothGattCharacteristic newNameCharacteristic = null;
				boolean writeSuccessful = false;

				newNameService = gatt.getService(Communication.uuidServiceNewName);
				if(newNameService != null) {
					newNameCharacteristic = newNameService.getCharacteristic(Communication.uuidCharacteristicNewName);
				}
				// But we need a characteristic in order to send the new name info
				if(newNameCharacteristic != null) {
					newNameCharacteristic.setValue(newDeviceName);
					writeSuccessful = gatt.writeCharacteristic(newNameCharacteristic);
				}
				
                // If the service or characteristic is absent, or the write could not be started,
                // no onCharacteristicWrite follows. The link is closed here instead.
                if (!writeSuccessful) {
                    gatt.disconnect();
                }
            } else {
                // A failed discovery ends the link as well.
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	// we successfully wrote the new name to the device, store it,
            	// now show it in the preferences on the UI thread. The activity kept from onCreate
            	// still runs it after the screen is left, when getActivity() is null.
				Settings.setDeviceName(newDeviceName, activity);
				activity.runOnUiThread(new Runnable() {
                public void run() {
                	namePref.setSummary(newDeviceName);
                	EditTextPreference deviceNamePref = (EditTextPreference) findPreference("prefKey_deviceName");
                	deviceNamePref.setText(newDeviceName);
				}
            });
			}
            // The connection is closed after every write result, success or not, since it exists
            // only for this one write.
            gatt.disconnect();
        }
    };

    @Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so DFU broadcasts sent while paused
		// are not received.
		LocalBroadcastManager 
		.getInstance(getActivity())
		.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager 
		.getInstance(getActivity())
		.unregisterReceiver(mDfuUpdateReceiver);		
	}
	
	/** Broadcast receiver to handle DFU updates */
	private static BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action;
			try {
				action = intent.getAction();
			} catch (Exception e) {
				Log.e(this.getClass().getName(),"onReceive failed", e);
				return;
			}

			// The actions are tested separately, not with else-if; each action matches at most one
			// branch anyway.
			if (action.equals(DfuBaseService.BROADCAST_PROGRESS)) {
				// A missing progress extra is logged as 1000.
				final int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 1000);
				Helper.myPrintln(Log.VERBOSE,"DFU progress: " + progress);
			}
			if (action.equals(DfuBaseService.BROADCAST_LOG)) {
				// A missing level defaults to LOG_LEVEL_ERROR, which maps to Log.ERROR below.
				final int logLevel = intent.getIntExtra(DfuBaseService.EXTRA_LOG_LEVEL, DfuBaseService.LOG_LEVEL_ERROR);
				final String logMsg = intent.getStringExtra(DfuBaseService.EXTRA_LOG_MESSAGE);

				// map the DFU log level to an android.util.Log level
				int newLogLevel;
				// LOG_LEVEL_VERBOSE and LOG_LEVEL_APPLICATION both map to VERBOSE. Any level not listed
				// is logged as ASSERT.
				switch (logLevel) {
				case DfuBaseService.LOG_LEVEL_DEBUG:
					newLogLevel = Log.DEBUG;
					break;
				case DfuBaseService.LOG_LEVEL_VERBOSE:
					newLogLevel = Log.VERBOSE;
					break;
				case DfuBaseService.LOG_LEVEL_INFO:
					newLogLevel = Log.INFO;
					break;
				case DfuBaseService.LOG_LEVEL_APPLICATION:
					newLogLevel = Log.VERBOSE;
					break;
				case DfuBaseService.LOG_LEVEL_WARNING:
					newLogLevel = Log.WARN;
					break;
				case DfuBaseService.LOG_LEVEL_ERROR:
					newLogLevel = Log.ERROR;
					break;
				default:
					newLogLevel = Log.ASSERT;
					break;
				}
				Helper.myPrintln(newLogLevel,logMsg);
			}
			if (action.equals(DfuBaseService.BROADCAST_ERROR)) {
				final int errorCode = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
				final String macAddr = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
				final GattError gattError = new GattError();
				Helper.myPrintln(Log.ERROR,"MAC: " + macAddr + " - Error: " + errorCode + " - " + gattError.parse(errorCode));
			}
		}

	};

	/**
	 * These actions must match the ones handled in mDfuUpdateReceiver.onReceive.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
		intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
		intentFilter.addAction(DfuBaseService.BROADCAST_LOG);
		return intentFilter;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // The home button is handled in Settings; other items fall through to the default
        // handling.
        if (Settings.handleHomeButton(id, getActivity()))
        	return true;
        
        return super.onOptionsItemSelected(item);
	}

}

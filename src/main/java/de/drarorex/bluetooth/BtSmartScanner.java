/*
 * Shows a preference screen that scans for Bluetooth LE devices and lists each one as a preference
 * keyed by its MAC address. Tapping a device stores it and restarts the main activity. onResume
 * calls scanForDevices, which checks the adapter and location permission, clears the list, starts
 * an LE scan and posts stopDiscoveryRunnable to end it after SCAN_PERIOD. Devices arrive through
 * the LE scan callback, the classic discovery receiver and the GATT callback, and macList drops
 * duplicate addresses across them. btDiscovering and btQueryServices together decide when the
 * progress bar may hide.
 */
package de.drarorex.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

public class BtSmartScanner extends PreferenceFragment {
	
	/**
	 * Cached in onCreate and used for the system service, permission checks, receiver registration
	 * and new preferences; other methods call getActivity() each time instead.
	 */
	protected Activity activity;
	
	protected BluetoothAdapter bluetoothAdapter;
	
	protected PreferenceCategory preferenceCategory;
	
	protected Preference scanDevicesPref;
	
	protected Handler handler;
	
	/**
	 * True from showProgressBar until hideProgressBarOnDiscoveryStopped; scanForDevices checks it
	 * because isDiscovering() ignores the LE scan.
	 */
	protected boolean btDiscovering = false;
	
	/**
	 * Incremented for each new address from the LE scan callback, decremented by GATT disconnects
	 * and failures, and reset to 0 by the delayed hide runnable; while above 0, ending discovery
	 * leaves the progress bar visible.
	 */
	protected int btQueryServices = 0;
		
	/**
	 * Milliseconds an LE scan runs before stopDiscoveryRunnable ends it, here 12 seconds.
	 */
	protected static final long SCAN_PERIOD = 12000;
	
	/**
	 * 5000 ms that the progress bar stays up after discovery stops while btQueryServices is above
	 * 0.
	 */
	protected static final long SERVICE_DISCOVERY_TIMEOUT = 1000 * 5;

	/**
	 * Posted by scanForDevices and removed in onPause; exceptions are logged so a failed stop does
	 * not propagate out of the handler.
	 */
	protected final Runnable stopDiscoveryRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				stopScanning();
			}
			catch(Exception e) {
				Log.e(BtSmartScanner.class.getName(), "stopScanning failed", e);
			}
		}
	};
	
    /**
     * Addresses seen in the current scan, cleared when a new scan starts. Callers synchronize on
     * it so the contains-then-add pair runs as one step.
     */
    protected CopyOnWriteArrayList<MacListEntry> macList;
    
    protected class MacListEntry {
    	
    	public static final int IS_OKIN_DEVICE = 1;
    	public static final int IS_NO_OKIN_DEVICE = 2;
    	public static final int CONNECTING_WITH_DISCOVERY = 3;
    	public static final int CONNECTING_WITHOUT_DISCOVERY = 4;
    	public static final int CONNECTING_WITH_DISCOVERY_FAILED = 5;
    	
    	public String macAddress; 
    	
    	public int discoveryState;
    	
    	/**
    	 * discoveryState reads the enclosing fragment's altDiscoveryMode at construction, so
    	 * entries made after a GATT failure start as CONNECTING_WITH_DISCOVERY_FAILED.
    	 */
    	public MacListEntry(String addr) {
    		macAddress = addr;
    		if(altDiscoveryMode) {
    			discoveryState = CONNECTING_WITH_DISCOVERY_FAILED;
    		} else {
    			discoveryState = CONNECTING_WITH_DISCOVERY;
    		}
    	}
    	
    	@Override
    	public boolean equals(Object o) {
    		// A null address never matches; otherwise it compares with o.toString(), so an entry
    		// for "AA:BB" equals another entry or a plain string "AA:BB", which lets contains work
    		// with either.
    		return macAddress == null ? false : macAddress == o ? true : macAddress.equals(o.toString());
    	}
     	
    	@Override
    	public String toString() {
    		return macAddress;
    	}
    	
    }
    
    /**
     * Set to true by the GATT callback on status 133 or GATT_FAILURE; nothing here sets it back.
     */
    protected boolean altDiscoveryMode = false;
	
    /**
     * Last hint set through _setPermissionsHint; scanForDevices compares against it so the
     * location rationale is shown once before the permission is requested again.
     */
    protected int lastPermissionHint = R.string.emptySting;
    
    /**
     * Remembers that the enable-Bluetooth hint was shown so the next scan with Bluetooth on clears
     * it.
     */
    boolean bluetoothWasDiabled = false;
    
    /**
     * The pending delayed hide and its handler; showProgressBar cancels and nulls both when
     * discovery starts again.
     */
    protected Runnable btServiceQueryRunnable = null;
    protected android.os.Handler btServiceQueryHandler = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before activity is assigned, so initLayout must not use that field.
		initLayout();
		
		activity = getActivity();
		macList = new CopyOnWriteArrayList<>();
		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
	}
    
    /**
     * Tapping the scan preference starts a rescan; scanForDevices ignores the tap while a scan or
     * discovery is running.
     */
    protected void initLayout() {
    	addPreferencesFromResource(R.xml.pref_select_device);
		setHasOptionsMenu(true);
		
		preferenceCategory = (PreferenceCategory) findPreference("prefKey_devices");

		scanDevicesPref = findPreference("prefKey_scan_devices");
		scanDevicesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			protected int count = 0;
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				scanForDevices();
				return true;
			}
			
		});
    }
    
    /**
     * Repeat advertisements from a known address are dropped under the macList lock. A new address
     * is recorded, its preference is added on the UI thread, and btQueryServices is incremented.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(
				final BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			Helper.myLogger("onLeScan: " + device.getName());
			
			String address = device.getAddress();
			MacListEntry mac = new MacListEntry(address);
			
			synchronized (macList) {
				if(!macList.contains(mac)) {
					macList.add(mac);
					Helper.myLogger("connect for service discovery...");
					getActivity().runOnUiThread(new Runnable() {
						
						// Name and address are read when the runnable is built, on the callback's
						// thread, not when it runs.
						String sDeviceName = device.getName();
						String sDeviceMacAddress = device.getAddress();
						
						@Override
						public void run() {
							newDeviceFoundEvent(sDeviceName, sDeviceMacAddress);
						}
					});
					
					btQueryServices++;
				}
			}
		}
	};
    
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action;
			try {
				action = intent.getAction();
			}
			catch(Exception e) {
				// If reading the action throws, the broadcast is logged and ignored.
				Log.e(getClass().getName(), "onReceive failed", e);
				return;
			}
			if(action.equals(BluetoothDevice.ACTION_FOUND)) {
				
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final String sDeviceName = device.getName();
				final String sDeviceMacAddress = device.getAddress();
				int type = device.getType();
				device.getUuids();
				
				Helper.myLogger("new device - name: " + sDeviceName + " - MAC: " + sDeviceMacAddress + " - type: " + type);
				
				// Only LE-only devices are listed. Unnamed ones are not added to macList, so a
				// later report with a name can still add them.
				if(type == BluetoothDevice.DEVICE_TYPE_LE) {
					synchronized (macList) {
						if(!macList.contains(new MacListEntry(sDeviceMacAddress))) {
							Helper.myLogger("device found... name: " + sDeviceName);
							
							if(sDeviceName != null && !sDeviceName.isEmpty() && sDeviceMacAddress != null) {
																	
								macList.add(new MacListEntry(sDeviceMacAddress));
								
								newDeviceFoundEvent(sDeviceName, sDeviceMacAddress);
							}
						}
					}
				}
			}
			else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				showProgressBar();
			}
			else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				hideProgressBarOnDiscoveryStopped();
					
				Helper.myLogger("scan stopped");
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		
		activity.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		activity.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		activity.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}
	
	/**
	 * Stores the hint before showing it so lastPermissionHint matches the summary; calling
	 * setPermissionsHint directly skips that record.
	 */
	protected void _setPermissionsHint(@StringRes int iRsource) {
		lastPermissionHint = iRsource;
		setPermissionsHint(iRsource);
	}
	
	protected void setPermissionsHint(int iRsource)
	{
		scanDevicesPref.setSummary(iRsource);
	}
	
	protected void setProgressBarVisible(boolean setVisible) {
		// If the activity layout has no such view, nothing changes.
		View view = getActivity().findViewById(R.id.progressBarBtScan);
		if(view != null) {
			view.setVisibility(setVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh handler per resume; onPause removes the pending stop from it before stopping.
		handler = new Handler();
		setProgressBarVisible(false);
		
		// Clears the hint first; scanForDevices sets a new one if Bluetooth is off or permission
		// is missing.
		_setPermissionsHint(R.string.emptySting);
		
		scanForDevices();
	}
	
	@Override
	public void onPause() {
		handler.removeCallbacks(stopDiscoveryRunnable);
		stopScanning();
		
		super.onPause();
	}
	
	@Override
	public void onStop() {		
		super.onStop();
		// A single unregister removes all three registrations made in onStart.
		activity.unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		
		if (Settings.handleHomeButton(id, getActivity())) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Gives callers the base-class handling without the Settings.handleHomeButton check.
	 */
	public boolean originalOnOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The target class name comes from a string resource, and the flags replace the task so the
	 * selector is not in the back stack. The key "prefKey_demoMode" stores an empty device and
	 * sets the demo extra. On ClassNotFoundException only the stack trace is printed and nothing
	 * starts.
	 */
	public void selectDevice(String name, String macAddress) {
		try {
			Intent intent = new Intent(getActivity(), Class.forName(getActivity().getString(R.string.mainActivityClass)));
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			if (macAddress.equals("prefKey_demoMode")) {
				Settings.setDevice("", "", getActivity());
				intent.putExtra("de.drarorex.bluetooth.MainActivity.demoMode", true);
			} else {
				Settings.setDevice(macAddress, name, getActivity());
			}
			
			Activity activityToStart = getActivity();
			activityToStart.startActivity(intent);
			activityToStart.finish();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(android.preference.PreferenceScreen preferenceScreen, Preference preference) {
		// Scanning is stopped before the selector activity is left. An LE device without a name
		// has no title and is stored with an empty name.
		stopScanning();
		selectDevice(preference.getTitle() == null ? "" : preference.getTitle().toString(), preference.getKey());
		
		return true;
	}
	
	protected void removeAllDeviceFromLayout() {
		preferenceCategory.removeAll();
	}
	
	public void scanForDevices() {
		if(!bluetoothAdapter.isEnabled()) {
			bluetoothWasDiabled = true;
			_setPermissionsHint(R.string.please_enable_bluetooth);
			setProgressBarVisible(false);
		} else {
			
			if(bluetoothWasDiabled) {
				_setPermissionsHint(R.string.emptySting);
				bluetoothWasDiabled = false;
			}
						
			// btDiscovering covers the LE scan, which isDiscovering() does not report.
			if(!bluetoothAdapter.isDiscovering() && !btDiscovering) {
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					
					if(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						
						// With a rationale pending, the first call shows the hint and the next
						// call, seeing that hint as the last one, requests the permission; without
						// a rationale the request happens at once.
						if(this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && lastPermissionHint != R.string.pref_summary_btSmartLocationHint) {
							_setPermissionsHint(R.string.pref_summary_btSmartLocationHint);
						} else {
							requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, R.id.permissionLocationId);
							_setPermissionsHint(R.string.emptySting);
						}
						
						// Resets btDiscovering and, if queries are pending, schedules the delayed
						// hide.
						hideProgressBarOnDiscoveryStopped();
						
						return;
						
					} else {
						_setPermissionsHint(R.string.emptySting);	
					}
					
				}
				
				// Both the preference list and macList are cleared so devices found earlier
				// reappear in this scan.
				removeAllDeviceFromLayout();
				macList.clear();
				
				handler.postDelayed(stopDiscoveryRunnable, SCAN_PERIOD);
				
                bluetoothAdapter.startLeScan(mLeScanCallback);
                showProgressBar();
                Helper.myLogger("scan start");
			}
		}
	}
		
	/**
	 * Cancels any delayed hide left by an earlier stop so it cannot hide the bar during this scan.
	 */
	protected void showProgressBar()
	{
		btDiscovering = true;
		if(btServiceQueryRunnable != null && btServiceQueryHandler != null) {
			btServiceQueryHandler.removeCallbacks(btServiceQueryRunnable);
			btServiceQueryRunnable = null;
			btServiceQueryHandler = null;
		}
		setProgressBarVisible(true);
	}
	
	/**
	 * With no pending queries the bar hides at once; otherwise a runnable on the main looper hides
	 * it after SERVICE_DISCOVERY_TIMEOUT.
	 */
	protected void hideProgressBarOnDiscoveryStopped() {
		btDiscovering = false;
		
		if(btQueryServices == 0) {	
			setProgressBarVisible(false);
		}
		else {
			
			// give pending service queries some time before hiding the progress bar
			btServiceQueryRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Unanswered queries are abandoned here, so the counter starts from 0 for the
					// next scan.
					btQueryServices = 0;
					Activity activity = getActivity();
					// The fragment may be detached after the delay; then the bar is left alone.
					if(activity != null) {
						setProgressBarVisible(false);
					}						
				}
			};
			
			btServiceQueryHandler = new android.os.Handler(Looper.getMainLooper());
			btServiceQueryHandler.postDelayed(btServiceQueryRunnable, SERVICE_DISCOVERY_TIMEOUT);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Rescans only when the location request was granted; a denial leaves the current hint.
		if(requestCode == R.id.permissionLocationId && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			scanForDevices();	
		}
	}
	
	/**
	 * A successful connect starts service discovery. A successful disconnect releases one pending
	 * query, as does any other status.
	 */
	protected final BluetoothGattCallback btGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			
			switch(status) {
			case BluetoothGatt.GATT_SUCCESS:
			{
				switch(newState) {
				
				case BluetoothProfile.STATE_CONNECTED:
					Helper.myLogger("connected - starting service discovery - " + gatt.getDevice().getName());
					gatt.discoverServices();
					break;
					
				case BluetoothProfile.STATE_DISCONNECTED: 
					if(btQueryServices > 0)
						btQueryServices--;
					break;
				
				}
			}
			break;
			// Statuses 133 and GATT_FAILURE switch every later MacListEntry to
			// CONNECTING_WITH_DISCOVERY_FAILED, then fall through into default on purpose, so they
			// also release a pending query.
			case 133:
			case BluetoothGatt.GATT_FAILURE:
				
				Helper.myLogger("gatt failure - " + gatt.getDevice().getName());
				altDiscoveryMode = true;
				
			default: 
				Helper.myLogger(Integer.toString(status) + " - " + Integer.toString(newState) + " - " + gatt.getDevice().getName());	
				if(btQueryServices > 0) {
					btQueryServices--;
				}
			}
    				
			// Hides the bar once no query is pending and no scan is running.
			if(btQueryServices <= 0 && !btDiscovering) {
				btDiscovering = false;
				getActivity().runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						setProgressBarVisible(false);
					}
				});
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt btGatt, int status) {
			super.onServicesDiscovered(btGatt, status);
			
			if(status == BluetoothGatt.GATT_SUCCESS) {
				
				Helper.myLogger("service discovery finished - " + btGatt.getDevice().getName());
				// Only devices that expose Communication.uuidServiceKeyLed are added to the list.
				BluetoothGattService service = btGatt.getService(Communication.uuidServiceKeyLed);
				if(service != null)
				{
					BluetoothDevice device = btGatt.getDevice(); 
					newDeviceFoundEvent(device.getName(), device.getAddress());
				}
			}
		
			// The disconnect and close are posted to the UI thread whatever the status, so every
			// connection that reached service discovery is released.
			class BtRunnable implements Runnable {
				public BluetoothGatt btGatt;
				
				@Override
				public void run() {
					btGatt.disconnect();
					btGatt.close();
				}
			}
			
			BtRunnable disconnectRunnable = new BtRunnable();
			disconnectRunnable.btGatt = btGatt;
			
			getActivity().runOnUiThread(disconnectRunnable);
		}
	};
	
	/**
	 * Runs the same bookkeeping as a finished classic discovery, so pending queries keep the bar
	 * up for SERVICE_DISCOVERY_TIMEOUT.
	 */
	public void stopScanning() {
		Helper.myLogger("scan stop");
		bluetoothAdapter.stopLeScan(mLeScanCallback);
		hideProgressBarOnDiscoveryStopped();
	}
	
	protected void newDeviceFoundEvent(String name, String macAddress) {
		Preference pref = new Preference(activity);
		pref.setTitle(name);
		// The MAC address key is what onPreferenceTreeClick passes to selectDevice; the title may
		// be null for an unnamed LE device.
		pref.setKey(macAddress);

		preferenceCategory.addPreference(pref);
	}

}

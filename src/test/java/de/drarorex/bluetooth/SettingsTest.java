/*
 * Tests the Settings activity and its three fragments against a ControlBoxStandIn: the LE scan
 * with its listing, choice, timeout and Bluetooth and permission gating, demo mode, device info
 * and renaming, firmware upload through DfuService, the general settings and the home button. open
 * shows a fragment directly through EXTRA_SHOW_FRAGMENT, which isValidFragment admits only for the
 * three fragment classes. click performs a preference click and idles the looper 10 ms so that
 * posted work runs. setUp stores a revision 0 box as the chosen device before each test.
 */
package de.drarorex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.drarorex.bluetooth.TestBed.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import de.drarorex.controlbox.ControlBoxStandIn;
import de.drarorex.vispring.remote.MainActivity;
import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Application app;
	ControlBoxStandIn box;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		box = chooseBox(0);
	}

	Settings open(Class<?> fragment) {
		// Without EXTRA_SHOW_FRAGMENT the activity would show its headers instead of the fragment.
		Intent intent = new Intent(app, Settings.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		idle(10);
		return settings;
	}

	@SuppressWarnings("unchecked")
	static <T extends PreferenceFragment> T fragment(Settings settings) {
		// Assumes that the shown fragment is the first one in the fragment manager.
		return (T) settings.getFragmentManager().getFragments().get(0);
	}

	static void click(PreferenceFragment fragment, String key) {
		// performClick needs the preference screen, as it does in a real tap.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		idle(10);
	}

	static BluetoothAdapter adapter() {
		// Robolectric backs the default adapter with a shadow that the tests switch on and
		// inspect.
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Test
	public void scanListsDeviceAndChoosingItConnects() {
		// With Bluetooth on and location granted, the scan starts as soon as the screen opens,
		// which the visible progress bar shows.
		shadowOf(adapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings settings = open(BtSmartScanner.class);
		BtSmartScanner scanner = fragment(settings);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.progressBarBtScan).getVisibility());

		// The advertised box is listed once, titled with its name and keyed by its address.
		box.advertise();
		PreferenceCategory devices = (PreferenceCategory) scanner.findPreference("prefKey_devices");
		assertEquals(1, devices.getPreferenceCount());
		Preference found = devices.getPreference(0);
		assertEquals("Bedroom", found.getTitle());
		assertEquals(ADDRESS, found.getKey());

		// Choosing a device stores its address and name, starts MainActivity and finishes the
		// settings screen.
		scanner.onPreferenceTreeClick(scanner.getPreferenceScreen(), found);
		assertEquals(ADDRESS, Settings.getDeviceMacAddress(app));
		assertEquals("Bedroom", Settings.getDeviceName(app));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(settings.isFinishing());
		// Starting the remote with exactly that intent makes it connect, so the box notifies.
		startRemote(next);
		assertTrue(box.isNotifying());
	}

	@Test
	public void tapDuringScanKeepsListAndNamelessDeviceCanBeChosen() {
		shadowOf(adapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BtSmartScanner scanner = fragment(open(BtSmartScanner.class));
		// A second box with no name and a different address.
		new ControlBoxStandIn(null, "AA:BB:CC:00:00:02", 0).advertise();
		// the LE scan is running, so the tap neither clears the list nor starts another scan
		click(scanner, "prefKey_scan_devices");
		PreferenceCategory devices = (PreferenceCategory) scanner.findPreference("prefKey_devices");
		assertEquals(1, devices.getPreferenceCount());

		scanner.onPreferenceTreeClick(scanner.getPreferenceScreen(), devices.getPreference(0));
		assertEquals("AA:BB:CC:00:00:02", Settings.getDeviceMacAddress(app));
		// A nameless device is stored with "" as its name.
		assertEquals("", Settings.getDeviceName(app));
	}

	@Test
	public void scanStopsAfterTwelveSeconds() {
		shadowOf(adapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings settings = open(BtSmartScanner.class);
		// At 11.9 s the scan callback is still registered; 100 ms later it is gone and the
		// progress bar is hidden.
		idle(11900);
		assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		idle(100);
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.progressBarBtScan).getVisibility());
	}

	@Test
	public void scanWaitsForBluetoothAndLocationPermission() {
		// Bluetooth is off and location is not granted, so no scan runs and the summary asks for
		// Bluetooth.
		Settings settings = open(BtSmartScanner.class);
		BtSmartScanner scanner = fragment(settings);
		Preference scan = scanner.findPreference("prefKey_scan_devices");
		assertEquals(app.getString(R.string.please_enable_bluetooth), scan.getSummary());

		shadowOf(adapter()).setEnabled(true);
		// With a rationale due, the first tap only shows the location hint and does not request
		// the permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.ACCESS_COARSE_LOCATION, true);
		click(scanner, "prefKey_scan_devices");
		assertEquals(app.getString(R.string.pref_summary_btSmartLocationHint), scan.getSummary());
		assertNull(shadowOf(settings).peekNextStartedActivityForResult());

		// the next try asks for the permission; the scan runs once it is granted
		click(scanner, "prefKey_scan_devices");
		// The summary is emptied while the request is out, and no scan starts until it is
		// answered.
		assertEquals("", scan.getSummary().toString());
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(request);
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The grant comes back as an activity result carrying the permission names and results,
		// which is how Robolectric delivers a permission request.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
						new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] {PackageManager.PERMISSION_GRANTED}));
		// The granted result starts the scan without another tap.
		assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void demoEntryStartsRemoteWithoutConnection() {
		Settings settings = open(BtSmartScanner.class);
		BtSmartScanner scanner = fragment(settings);
		// The demo entry clears the stored address, so the remote started next has nothing to
		// connect to.
		scanner.onPreferenceTreeClick(scanner.getPreferenceScreen(), scanner.findPreference("prefKey_demoMode"));
		assertEquals("", Settings.getDeviceMacAddress(app));

		Intent next = shadowOf(settings).getNextStartedActivity();
		MainActivity remote = startRemote(next).get();
		// No GATT link was opened to the box, and the remote started no other activity.
		assertTrue(shadowOf(box.device()).getBluetoothGatts().isEmpty());
		assertNull(shadowOf(remote).getNextStartedActivity());
	}

	@Test
	public void deviceSettingsShowInfoAndRenameDevice() {
		// Starting the remote reads the box's device info into Communication.strDeviceInfos, which
		// the info category lists.
		startRemote().pause();
		Settings settings = open(BtSmartDeviceSettings.class);
		BtSmartDeviceSettings deviceSettings = fragment(settings);
		PreferenceCategory info = (PreferenceCategory) deviceSettings.findPreference("prefKey_deviceInfo");
		// The category holds the name row followed by one row per device info entry, titled from
		// nameDeviceInfo.
		assertEquals(1 + ControlBoxStandIn.DEVICE_INFO.length, info.getPreferenceCount());
		assertEquals("Bedroom", info.getPreference(0).getSummary());
		for (int i = 0; i < ControlBoxStandIn.DEVICE_INFO.length; i++) {
			assertEquals(app.getString(Communication.nameDeviceInfo[i]), info.getPreference(i + 1).getTitle());
			assertEquals(ControlBoxStandIn.DEVICE_INFO[i], info.getPreference(i + 1).getSummary());
		}

		EditTextPreference name = (EditTextPreference) deviceSettings.findPreference("prefKey_deviceName");
		assertEquals("Bedroom", name.getText());
		// A new name is written to the box and then shown in the info row and in the field, and
		// stored in the settings.
		enterName(deviceSettings, name, "Guest room");
		assertEquals("Guest room", box.lastName);
		assertEquals("Guest room", info.getPreference(0).getSummary());
		assertEquals("Guest room", name.getText());
		assertEquals("Guest room", Settings.getDeviceName(app));

		// the same name again opens no link
		int links = shadowOf(box.device()).getBluetoothGatts().size();
		enterName(deviceSettings, name, "Guest room");
		assertEquals(links, shadowOf(box.device()).getBluetoothGatts().size());

		// a box without the rename service keeps the old name; the same name can be sent again
		box.leftOut = Communication.uuidServiceNewName;
		// Without the rename service the write cannot happen, so the stored name stays.
		enterName(deviceSettings, name, "Spare room");
		assertEquals("Guest room", Settings.getDeviceName(app));
		box.leftOut = null;
		enterName(deviceSettings, name, "Spare room");
		assertEquals("Spare room", box.lastName);

		// entered again while its write waits, a name is not taken; a late success after leaving
		// the screen is stored
		box.acknowledgeWrites = false;
		// The first Attic write stays pending because writes are not acknowledged.
		enterName(deviceSettings, name, "Attic");
		enterName(deviceSettings, name, "Attic");
		assertEquals("Spare room", name.getText());
		settings.getFragmentManager().beginTransaction().remove(deviceSettings).commitNow();
		List<BluetoothGatt> gatts = shadowOf(box.device()).getBluetoothGatts();
		BluetoothGatt link = gatts.get(gatts.size() - 1);
		// The write success is delivered by hand through gattCallback for the last link opened,
		// after the fragment has been removed.
		deviceSettings.gattCallback.onCharacteristicWrite(link, link.getService(Communication.uuidServiceNewName)
				.getCharacteristic(Communication.uuidCharacteristicNewName), BluetoothGatt.GATT_SUCCESS);
		idle(10);
		assertEquals("Attic", Settings.getDeviceName(app));
		// Every link opened for the renames is closed afterwards.
		assertTrue(gatts.stream().allMatch(gatt -> shadowOf(gatt).isClosed()));

		// without a stored device (demo mode) nothing is sent
		Settings.setDevice("", "", app);
		// The screen is opened again so that it reads the now empty stored device.
		deviceSettings = fragment(open(BtSmartDeviceSettings.class));
		enterName(deviceSettings, (EditTextPreference) deviceSettings.findPreference("prefKey_deviceName"), "Guest room");
		assertEquals("", Settings.getDeviceName(app));
	}

	/**
	 * Opens the name dialog with a click, types the text and presses OK, then idles so the write
	 * can run.
	 */
	static void enterName(PreferenceFragment fragment, EditTextPreference name, String text) {
		click(fragment, name.getKey());
		name.getEditText().setText(text);
		((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	@Test
	public void pickedFirmwareStartsDfuServiceAndBroadcastsAreLogged() {
		Settings settings = open(BtSmartDeviceSettings.class);
		// The firmware entry opens a chooser for a file, started for a result.
		click(fragment(settings), "prefKey_firmwareUpdate");
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

		Uri file = Uri.parse("content://downloads/firmware.zip");
		// Returning a file starts DfuService with the stored address and name and the file URI.
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
		Intent service = shadowOf(settings).getNextStartedService();
		assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
		assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertEquals("Bedroom", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
		assertEquals(file, service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));

		// Creating the service leaves exactly one notification channel registered.
		Robolectric.buildService(DfuService.class, service).create();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, notifications.getNotificationChannels().size());

		// Settings logs the DFU broadcasts: progress as "DFU progress: <value>", and an error with
		// the address and its code.
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
		broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 133)
				.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
		idle(10);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("DFU progress: 42")));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("MAC: " + ADDRESS + " - Error: 133 - ")));
	}

	@Test
	public void generalSettingsSwitchVibrationAndChooseGuiVariant() {
		Settings settings = open(Settings.GeneralPreferenceFragment.class);
		PreferenceFragment general = fragment(settings);
		// Vibration is on by default, and one click turns it off in the settings.
		assertTrue(((CheckBoxPreference) general.findPreference("prefKey_vibration")).isChecked());
		click(general, "prefKey_vibration");
		assertFalse(Settings.getVibrationEnabled(app));

		ListPreference gui = (ListPreference) general.findPreference("prefKey_gui");
		// Service is absent because it is not the current value.
		assertArrayEquals(new CharSequence[] {"Standard", "Compact", "Seating"}, gui.getEntries());
		click(general, "prefKey_gui");
		((AlertDialog) gui.getDialog()).getListView().performItemClick(null, 1, 1);
		idle(10);
		assertEquals("Compact", gui.getValue());

		MainActivity remote = startRemote().get();
		// Compact hides the "All" column, so the parent of R.id.all is invisible in the remote.
		assertEquals(View.INVISIBLE, ((View) remote.findViewById(de.drarorex.vispring.remote.R.id.all).getParent()).getVisibility());
		View backUp = remote.findViewById(de.drarorex.vispring.remote.R.id.imageButton_backUp);
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		backUp.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		assertFalse(box.keyPackets.isEmpty());
		// Pressing and releasing backUp still sends key packets, but with vibration off the
		// vibrator runs for 0 ms.
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void homeLeavesSettingsScreens() {
		// BtSmartDeviceSettings handles home itself, while the General screen falls through to
		// handleHomeButton; both must finish the activity.
		for (Class<?> screen : new Class<?>[] {BtSmartDeviceSettings.class, Settings.GeneralPreferenceFragment.class}) {
			Settings settings = open(screen);
			assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
			assertTrue(settings.isFinishing());
		}
	}
}

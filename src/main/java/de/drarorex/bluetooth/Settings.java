package de.drarorex.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.List;

/**
 * The settings screens: General, Select device (BtSmartScanner) and Device settings
 * (BtSmartDeviceSettings). It also keeps the chosen device and the general settings in the
 * default SharedPreferences.
 */
public class Settings extends PreferenceActivity {
	private static final String PREF_KEY_MAC_ADDRESS = "prefKey_deviceMacAddress";
	// The key of the rename field, so that the field shows the stored name.
	private static final String PREF_KEY_DEVICE_NAME = "prefKey_deviceName";
	private static final String PREF_KEY_VIBRATION = "prefKey_vibration";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| BtSmartScanner.class.getName().equals(fragmentName)
				|| BtSmartDeviceSettings.class.getName().equals(fragmentName);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The device fragments handle home themselves; the headers and General screens leave here.
		return super.onMenuItemSelected(featureId, item) || handleHomeButton(item.getItemId(), this);
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			GuiSelector.initPref((ListPreference) findPreference("prefKey_gui"));
		}
	}

	/**
	 * The home button leaves the screen, as back does.
	 * @return true when itemId was the home button.
	 */
	public static boolean handleHomeButton(int itemId, Activity activity) {
		if (itemId == android.R.id.home) {
			activity.onBackPressed();
			return true;
		}
		return false;
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the stored device address, "" when none is stored.
	 */
	public static String getDeviceMacAddress(Context context) {
		return getPrefs(context).getString(PREF_KEY_MAC_ADDRESS, "");
	}

	public static String getDeviceName(Context context) {
		return getPrefs(context).getString(PREF_KEY_DEVICE_NAME, "");
	}

	public static void setDevice(String macAddress, String name, Context context) {
		getPrefs(context).edit().putString(PREF_KEY_MAC_ADDRESS, macAddress)
				.putString(PREF_KEY_DEVICE_NAME, name).apply();
	}

	public static void setDeviceName(String name, Context context) {
		getPrefs(context).edit().putString(PREF_KEY_DEVICE_NAME, name).apply();
	}

	public static boolean getVibrationEnabled(Context context) {
		return getPrefs(context).getBoolean(PREF_KEY_VIBRATION, true);
	}
}

/*
 * Tests GuiSelector's GUI variants: initPref fills a ListPreference with the variant names,
 * getGuiSettingsByName turns one variant into a map from view name to a View visibility, and
 * getGuiSettings picks the variant stored under prefKey_gui. The maps use View.VISIBLE (0) and
 * View.INVISIBLE (4).
 */
package de.drarorex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuiSelectorTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listHoldsVisibleVariantsAndTheCurrentOne() {
		ListPreference list = new ListPreference(app);
		// Service is listed only because it is the current value; the General screen in
		// SettingsTest lists three entries without it.
		list.setValue("Service");
		GuiSelector.initPref(list);
		assertArrayEquals(new CharSequence[] {"Standard", "Compact", "Seating", "Service"}, list.getEntries());
		// Entries double as values, so the stored preference is the variant name itself.
		assertArrayEquals(list.getEntries(), list.getEntryValues());
	}

	@Test
	public void settingsByNameMapTrueToVisible() {
		// Compact shows only "visible"; everything else maps to INVISIBLE.
		Map<String, Integer> compact = GuiSelector.getGuiSettingsByName(app, "Compact");
		assertEquals(Map.of("item", 4, "visible", 0, "Seating", 4, "All", 4), compact);
		// A null name yields a map where All is visible as well; an unknown name yields null
		// instead of a map.
		assertEquals(Map.of("item", 4, "visible", 0, "Seating", 4, "All", 0), GuiSelector.getGuiSettingsByName(app, null));
		assertNull(GuiSelector.getGuiSettingsByName(app, "Unknown"));
		// the row ends in empty cells, which split drops
		assertEquals(Map.of("item", 4, "visible", 4, "Seating", 4, "All", 4), GuiSelector.getGuiSettingsByName(app, "Service"));
	}

	@Test
	public void chosenVariantFallsBackToFirstRow() {
		// An unknown stored name falls back to the Standard variant.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefKey_gui", "Gone").commit();
		assertEquals(GuiSelector.getGuiSettingsByName(app, "Standard"), GuiSelector.getGuiSettings(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefKey_gui", "Seating").commit();
		// With Seating stored, the Seating entry becomes visible (0).
		assertEquals(Integer.valueOf(0), GuiSelector.getGuiSettings(app).get("Seating"));
	}
}

package de.drarorex.bluetooth;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

/** Selector Preference
 *  - shows only options of existing Guis
 *  - populates options via the gui variants table
 *  - provides gui-settings
 */
public final class GuiSelector {
	
	/** Populates PreferenceListTitles and PreferenceListValues
	 *  according to the gui variants table
	 */
	public static void initPref(ListPreference lp) {
		// With no table name configured, the option lists stay as they are.
		String guiVariantTableFile  = lp.getContext().getResources().getString(R.string.guiVariantsTable);
		if(guiVariantTableFile.isEmpty()){
			return;
		}
		try {
            BufferedReader br = new BufferedReader(new InputStreamReader(lp.getContext().getAssets().open(guiVariantTableFile)));
			// The first line is the header; columns are split on ';' and found by name.
			String[] keys = br.readLine().split(";");
			// are columns named 'item'-columns and 'visible'-columns present?
			int itemColumnNumber    = Arrays.asList(keys).indexOf("item");
			int visibleColumnNumber = Arrays.asList(keys).indexOf("visible");
			String line;
			int lined = 0;
			// Without an 'item' column nothing changes.
			if (itemColumnNumber != -1) {
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						String[] values = line.split(";");
						if ((values.length > itemColumnNumber) && (values.length > visibleColumnNumber)) {
							// A row counts if 'visible' parses as true (only "true", any case) or
							// it is the current value, so the current selection stays listed even
							// when hidden.
							if (Boolean.parseBoolean(values[visibleColumnNumber])
									|| (values[itemColumnNumber].equals(lp.getValue()))) {
								lined++;
			}}}}
				// *** reopen file and populate option lists ***
				br.close();
				// The second pass must use the same row condition as the first, since entries is
				// sized by the first pass's count.
				br = new BufferedReader(new InputStreamReader(lp.getContext().getAssets().open(guiVariantTableFile)));
				br.readLine(); // don not evaluate key line again, continue with items
				CharSequence[] entries = new CharSequence[lined];
				lined = 0;
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						String[] values = line.split(";");
						if ((values.length > itemColumnNumber) && (values.length > visibleColumnNumber)) {
							if (Boolean.parseBoolean(values[visibleColumnNumber])
									|| (values[itemColumnNumber].equals(lp.getValue()))) {
				                entries[lined++] = values[itemColumnNumber];
				}}}}
				// Item names serve as both titles and values.
				lp.setEntries(entries);
				lp.setEntryValues(entries);
			}
			// Closes the second reader, or the only one when there is no item column.
			br.close();
		} catch (Exception e) {
			// Read errors are only logged; the lists stay unchanged.
			Helper.myLogger("Could not read gui-table.");
			e.printStackTrace();
	    }
	}
	
	/** Read settings from the gui variants table and return map.
	 * @param guiName - GUI for which settings were requested, or null for the first one
	 * @param context - context to get assets and read settings file
	 * @return settings as [prefKey:visibility], visibility = { hidden = View.INVISIBLE (4), visible = View.VISIBLE (0) }
	 */
	public static Map<String, Integer> getGuiSettingsByName (Context context, String guiName) {
		String guiVariantTableFile  = context.getResources().getString(R.string.guiVariantsTable);
		if(guiVariantTableFile.isEmpty()){
			return null;
		}
		// The reader closes on every way out: a returned row, no match, no item column or an error.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(guiVariantTableFile)))) {
		    String[] keys = br.readLine().split(";");
		    Integer v;
			Map<String, Integer> retlist = null;
			// is a column named 'item' present?
			int itemColumnNumber = Arrays.asList(keys).indexOf("item");
		    if (itemColumnNumber != -1) {
		        String line;
		        // The first matching row wins; a null guiName matches the first nonempty data row.
		        while ((line = br.readLine()) != null) {
		        	if (!line.isEmpty()) {
		    		    String[] values = line.split(";");
		    		    // is item-column present && (no item asked || is asked item)
		    		    if ((values.length > itemColumnNumber) && ( (guiName == null) || (guiName.equals(values[itemColumnNumber])) ) ) {
		    		    	      
		    		    	int size = keys.length;
		    		    	// split drops trailing empty cells, so a short row is padded with empty cells;
		    		    	// cells past the header have no key and are left out.
		    		    	if (size > values.length) {
		    		    		values = Arrays.copyOf(values, size);
		    		    	}
		                    // Maps header key to 0 (visible) or 4 (invisible); any cell that is
		                    // not "true" gives 4, the item cell included.
		                    retlist = new ArrayMap<>(size);
		    		    	for (int i = 0; i < size; i++) {						// copy all values
		    		       		if (Boolean.parseBoolean(values[i])) {	// check for FALSE/true, else overwrite with FALSE
									v = View.VISIBLE;
			                    } else {
			                    	v = View.INVISIBLE;
			                    }
			                    retlist.put(keys[i], v);
		    		    	}
		    		    	return retlist;
		    		    }
		        }}
		}} catch (Exception e) {
			Helper.myLogger ("Could not read gui-table.");
			e.printStackTrace();
	    }
		// Null when no table is configured, there is no item column, no row matches, or reading
		// fails.
		return null;
	};
	
	/** As getGuiSettingsByName, but depends from config.
	 * @return data from actual selected gui. Is empty (length 0) if an error occurs.
	 */
	public static Map<String, Integer> getGuiSettings(Context context) {
		// The key is null when no GUI has been chosen, which selects the first row.
		String takeoverItem = PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_gui", null);
		Map<String, Integer> retlist = getGuiSettingsByName(context, takeoverItem);
		if (retlist == null) {
			retlist = getGuiSettingsByName(context, null); // get default settings
		}
		// Never returns null; an empty map is the last fallback.
		if (retlist == null) {
			retlist = new ArrayMap<>(0);
		}
		return retlist;
	};
	
}

/*
 * Fills a list preference with the text encodings the runtime supports, rebuilding the list each
 * time the dialog is prepared. Charset names starting with "x-" or "utf-", and the names marked
 * "#HIDE#" in the static map, are left out. The other names either get a friendly label from the
 * map or keep their own name. The list is sorted by that label, and the stored value is the
 * charset name itself.
 */
package com.ralvavex.karplayer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class is responsible for creating the list preference with
 * Java (applicable) supported text encoding
 */
public class TextEncodingPreference extends ListPreference {

	/**
	 * Keys are lower-case charset names matched against the lower-cased runtime names; values are
	 * display labels, or the "#HIDE#" marker to exclude an encoding.
	 */
	private final static Map<String, String>	m_encodingMap;
	
	static {
		Map<String, String> tmpMap = new HashMap<String, String>();
		
		// The map to convert CharSet names to user-friendly description
		tmpMap.put("big5", "Chinese Traditional");
		tmpMap.put("cp864", "Arabic (864)");
		tmpMap.put("euc-jp", "Japanese (Euc)");
		tmpMap.put("euc-kr", "Korean");
		tmpMap.put("gbk", "Chinese Simplified (Gbk)");
		tmpMap.put("hz-gb-2312", "Chinese Simplified (GB2312)");
		tmpMap.put("iso-2022-jp", "Japanese (ISO)");
		tmpMap.put("iso-8859-1", "Western (ISO)");
		tmpMap.put("iso-8859-2", "Central European (ISO)");
		tmpMap.put("iso-8859-3", "Esperanto (ISO)");
		tmpMap.put("iso-8859-4", "Baltic (ISO)");
		tmpMap.put("iso-8859-5", "Cyrillic (ISO)");
		tmpMap.put("iso-8859-6", "Arabic (ISO)");
		tmpMap.put("iso-8859-7", "Greek (ISO)");
		tmpMap.put("iso-8859-8", "Hebrew (ISO)");
		tmpMap.put("iso-8859-9", "Turkish (ISO)");
		tmpMap.put("iso-8859-10", "North European (ISO)");
		tmpMap.put("iso-8859-13", "Estonian (ISO)");
		tmpMap.put("iso-8859-14", "Celtic (ISO)");
		tmpMap.put("iso-8859-15", "European (ISO-15)");
		tmpMap.put("koi8-r", "Cyrillic (KOI8)");
		tmpMap.put("macintosh", "Western European (Mac)");
		tmpMap.put("shift_jis", "Japanese (Shift)");
		tmpMap.put("tis-620", "Thai");
		tmpMap.put("windows-1250", "Central European (CP1250)");
		tmpMap.put("windows-1251", "Cyrillic (CP1251)");
		tmpMap.put("windows-1252", "Western (CP1252)");
		tmpMap.put("windows-1253", "Greek (CP1253)");
		tmpMap.put("windows-1254", "Turkish (CP1254)");
		tmpMap.put("windows-1255", "Hebrew (CP1255)");
		tmpMap.put("windows-1256", "Arabic (CP1256)");
		tmpMap.put("windows-1257", "Baltic (CP1257)");
		tmpMap.put("windows-1258", "Vietnamese (CP1258)");
		
		// Entries mapped to "#HIDE#" are skipped when the list is built.
		tmpMap.put("bocu-1", "#HIDE#");
		tmpMap.put("cesu-8", "#HIDE#");
		tmpMap.put("scsu", "#HIDE#");
		tmpMap.put("us-ascii", "#HIDE#");
		tmpMap.put("iso-8859-16", "#HIDE#");
		
		// Wrapped as unmodifiable so the shared static map cannot be changed after class
		// initialisation.
		m_encodingMap = Collections.unmodifiableMap(tmpMap);
	}
	
	public TextEncodingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	
		// Queried every time the dialog is prepared, so the list reflects the charsets present on
		// the running device.
		SortedMap<String, Charset> map = Charset.availableCharsets();
		SortedMap<String, String> enctextmap = new TreeMap<String, String>();
		for (String enc: map.keySet()) {
			// Lower-cased only for matching: "Big5" becomes "big5" and is labelled "Chinese
			// Traditional", while the stored value keeps the original "Big5".
			String namel = enc.toLowerCase();
			
			// Skip x- and utf- charsets
			if (namel.startsWith("x-") == true || namel.startsWith("utf-") == true) continue;
			
			// See if we have a predefined description string
			String text;
			if (m_encodingMap.containsKey(namel) == true) {
				text = m_encodingMap.get(namel);
			} else {
				text = enc;
			}
			
			// Skip hidden ones
			if (text.equals("#HIDE#") == true) continue;
			
			// Keyed by label, so the final list is sorted alphabetically by label; two charsets
			// with the same label would keep only the later one.
			enctextmap.put(text, enc);
		}
		
		// Entries and values are filled in the same loop, so position i of each array refers to
		// the same encoding.
		CharSequence[] listEntries = new CharSequence[enctextmap.size()];
		CharSequence[] listValues = new CharSequence[enctextmap.size()];
		int index = 0;
		for (String text: enctextmap.keySet()) {
			listEntries[index] = text;
			listValues[index] = enctextmap.get(text);
			index++;
		}
		this.setEntries(listEntries);
		this.setEntryValues(listValues);
		
		// Entries and values are set before calling the superclass, which builds the choice list
		// from them.
		super.onPrepareDialogBuilder(builder);
	}
	
}

/*
 * Checks PrefUtils' equalizer presets: one gain per band for the 5- and 10-band layouts, and that
 * a stored empty string for a preset is read as the built-in row and removed from the preferences.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {
	@Test
	public void presetsHaveAGainPerBandAndAnEmptyOldValueReadsAsTheBuiltInRow() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// 5 gains for the 5-band layout and 10 for the other; 11 and 15 only choose which preset
		// is read.
		assertEquals(5, PrefUtils.getPresetBands(pref, true, 11).length);
		assertEquals(10, PrefUtils.getPresetBands(pref, false, 15).length);

		// commit, not apply, so the value is stored before it is read back.
		pref.edit().putString("p_bands_2", "").commit();
		assertArrayEquals(PrefUtils.PRESETS_5BANDS[2], PrefUtils.getPresetBands(pref, true, 2));
		// Reading the empty value also removed its key.
		assertFalse(pref.contains("p_bands_2"));
	}
}

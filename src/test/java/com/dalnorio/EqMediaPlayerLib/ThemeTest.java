/*
 * Checks that Theme.init chooses a style and reads the primary and pressed colours from the saved
 * colour and light setting. It also checks that setColorAccent takes the accent from the applied
 * theme. The second test shows an out-of-range colour: saved through setTheme it leaves the
 * earlier choice in place, and written raw it falls back to id 0 with the blue colours.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own freshly built
	 * activity and preferences.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
	private final Resources res = activity.getResources();

	@Test
	public void savedColourAndLightnessChooseTheThemeAndItsColours() {
		// false selects the light variant, so RED should give customThemeLightRed.
		PrefUtils.setTheme(pref, false, Theme.RED);
		Theme.init(pref, res);

		assertEquals(R.style.customThemeLightRed, Theme.getThemeID());
		assertEquals(res.getColor(R.color.red_primary), Theme.sColorPrimary);
		assertEquals(res.getColor(R.color.red_pressed), Theme.sPressedColor);

		activity.setTheme(Theme.getThemeID());
		Theme.setColorAccent(activity.getTheme(), res);
		assertEquals(res.getColor(R.color.red_primary), Theme.sColorAccent);
	}

	@Test
	public void outOfRangeColourKeepsTheDefaultBlue() {
		PrefUtils.setTheme(pref, true, Theme.YELLOW);
		// Colour 9 saved as light does not displace the yellow dark choice: init below still gives
		// customThemeYellow.
		PrefUtils.setTheme(pref, false, 9);
		Theme.init(pref, res);

		assertEquals(R.style.customThemeYellow, Theme.getThemeID());
		// Writes 9 straight into the "color" key, bypassing setTheme; init then gives theme id 0
		// and the blue primary colour.
		pref.edit().putInt("color", 9).commit();
		Theme.init(pref, res);
		assertEquals(0, Theme.getThemeID());
		assertEquals(res.getColor(R.color.blue_primary), Theme.sColorPrimary);
	}
}

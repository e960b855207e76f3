/*
 * Stand-in for MainActivity's native check of the Player library (validDevice): the stand-in
 * libraries run on this machine, so the device is supported.
 */
package com.dalnorio.EqMediaPlayerLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.dalnorio.EqMediaPlayerLib.MainActivity")
public class ShadowMainActivity extends ShadowActivity {
	@Implementation
	protected static boolean validDevice() {
		return true;
	}
}

/*
 * Tells whether the device's maker reports itself as Samsung, ignoring case.
 */
package com.prinolix.life.utilities;

import android.os.Build;

public class DevInfo {

	public static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}

package com.prinolix.life;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, in Robolectric, its host: Bluetooth on, the stand-in watch in range and saved
 * as the last device, BTservice bound to MainActivity, which connects to the watch. The app's log
 * goes to standard output. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		new AppHost(true).start();
	}
}

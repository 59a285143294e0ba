package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvaren.funtag.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Device device = new Device();

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void introThenMainWhenVersionsMatch() throws Exception {
		device.start("1.10.136");
		assertTrue(device.waitFor(() -> "INTRO".equals(device.screen()), 3000));
		assertTrue(device.waitForScreen("MAIN"));
	}
}

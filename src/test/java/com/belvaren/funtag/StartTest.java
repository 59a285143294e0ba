package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belvaren.funtag.net.util.SettingsUtil;
import com.belvaren.funtag.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the menus, from the start on the running game: start, settings, help, exit, text
 * entry. Buttons are tapped where the screen files put them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Device device = new Device();

	@After
	public void tearDown() {
		device.stop();
	}

	/** Starts with a server that takes this version and waits for MAIN. */
	static Device toMain(Device device) throws Exception {
		// The update test shows that a server built with 2.0.0 leads to UPDATE, so tests that need
		// MAIN use this version.
		device.start("1.10.136");
		assertTrue(device.waitForScreen("MAIN"));
		return device;
	}

	/** A menu button: a column of 0.8 x 0.2 buttons at x -0.4. */
	static void tapMain(Device device, float y) {
		// For y 0.11, Device taps the box's middle: x is (-0.4 + 0.4 + 1) * 400 = 400 px, and y is
		// (1 - (0.11 - 0.1)) * 240 = 237.6 px.
		device.tapAt(-0.4f, y, 0.8f, 0.2f);
	}

	@Test
	public void introThenMainWhenVersionsMatch() throws Exception {
		device.start("1.10.136");
		// INTRO must show within 3000 ms of the start, before the version answer moves the game on
		// to MAIN within waitForScreen's 10000 ms.
		assertTrue(device.waitFor(() -> "INTRO".equals(device.screen()), 3000));
		assertTrue(device.waitForScreen("MAIN"));
	}

	@Test
	public void updateWhenVersionsDiffer() throws Exception {
		device.start("2.0.0");
		assertTrue(device.waitForScreen("UPDATE"));
	}

	@Test
	public void errorWhenNoServerAnswers() throws Exception {
		// With null, no GameServer is created, so nothing on the loopback address answers and the
		// game has to reach ERROR with its unavailable-server text.
		device.start(null);
		assertTrue(device.waitForScreen("ERROR"));
		assertEquals("СЕРВЕР НЕДОСТУПЕН", device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
	}

	@Test
	public void settingsSwitchesSurviveRestart() throws Exception {
		toMain(device);
		tapMain(device, 0.11f);
		assertEquals("SETTING", device.screen());
		// Three narrow switches in the settings column; together the taps must leave music, sound
		// and apps each stored as 1.
		device.tapAt(-0.4f, 0.6f, 0.12f, 0.2f);
		device.tapAt(-0.4f, 0.3f, 0.12f, 0.2f);
		device.tapAt(-0.4f, 0.0f, 0.12f, 0.2f);
		Context context = device.main;
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("music", 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("sound", 0));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("apps", 0));
		assertFalse(SettingsUtil.isAdvertismentEnabled(context));

		device.close();
		device.launch();
		assertTrue(device.waitForScreen("MAIN"));
		// Each of the three objects must read back as STATE_UNCHECKED after the restart.
		assertEquals(Menu.STATE_UNCHECKED, device.main.menu.getStateOfObject(100));
		assertEquals(Menu.STATE_UNCHECKED, device.main.menu.getStateOfObject(Menu.MENU_SETTINGS_CHECK));
		assertEquals(Menu.STATE_UNCHECKED, device.main.menu.getStateOfObject(102));
	}

	@Test
	public void helpTextsShowInTheOverlay() throws Exception {
		toMain(device);
		tapMain(device, -0.16f);
		assertEquals("HELP", device.screen());
		// The help text lives in a TextView overlay outside the GL surface; the parent's
		// visibility is what shows or hides it.
		TextView overlay = device.main.findViewById(TextAreaView.ID);
		tapMain(device, 0.6f);
		assertEquals("HELP0", device.screen());
		assertEquals(View.VISIBLE, ((View) overlay.getParent()).getVisibility());
		assertTrue(overlay.getText().toString().startsWith("Овцы гуляют"));
		assertTrue(overlay.getText().toString().endsWith("на поляне.\n"));
		// Back from a help page returns to HELP and must hide the overlay again.
		device.back();
		assertEquals("HELP", device.screen());
		assertEquals(View.GONE, ((View) overlay.getParent()).getVisibility());
		tapMain(device, 0.3f);
		assertEquals("HELP1", device.screen());
		assertTrue(overlay.getText().toString().startsWith("Четыре кнопки"));
		// A tap at y -0.72 leaves the page for HELP, just as back does.
		tapMain(device, -0.72f);
		assertEquals("HELP", device.screen());
	}

	@Test
	public void exitButtonAndBackKeyOnMainClose() throws Exception {
		toMain(device);
		// SETTING is opened first, so the first back has a menu to leave; only the second back, on
		// MAIN, finishes the activity.
		tapMain(device, 0.11f);
		device.back();
		assertEquals("MAIN", device.screen());
		assertFalse(device.main.isFinishing());
		device.back();
		assertTrue(device.main.isFinishing());

		// The old activity stays finishing, so the exit button is checked on a fresh launch.
		device.close();
		device.launch();
		assertTrue(device.waitForScreen("MAIN"));
		tapMain(device, -0.43f);
		assertTrue(device.main.isFinishing());
	}

	@Test
	public void textEntryFillsTheFields() throws Exception {
		toMain(device);
		tapMain(device, 0.65f);
		assertEquals("ENTER", device.screen());
		// The nick field is 1.0 by 0.18 at x -0.45; tapping it opens the keyboard view, whose
		// first child is the label.
		device.tapAt(-0.45f, 0.7f, 1.0f, 0.18f);
		KeyboardView keyboard = device.keyboard();
		assertEquals("НИК:", ((TextView) keyboard.getChildAt(0)).getText().toString());
		device.type("bob");
		// type fills the EditText child and clicks the OK child; afterwards the keyboard must be
		// gone and the nick must read back upper-cased.
		assertEquals(null, device.keyboard());
		assertEquals("BOB", device.main.menu.getTextOfObject(Menu.MENU_EDIT_NICK));

		device.tapAt(-0.45f, 0.42f, 1.0f, 0.18f);
		assertEquals("ПАРОЛЬ:", ((TextView) device.keyboard().getChildAt(0)).getText().toString());
		device.type("Secret");
		// The password must keep its mixed case, unlike the nick.
		assertEquals("Secret", device.main.menu.getTextOfObject(Menu.MENU_EDIT_PASS));
	}
}

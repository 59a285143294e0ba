/*
 * Checks the menu's building blocks apart from the full flows. load builds a container from an
 * interface file with a GL stub; the tests read its objects and drive clicks and moves on it
 * directly. Other tests hand screens to the surface and step frames, or walk goBack through the
 * screens of the live menu. setUp puts the app on MAIN first because those last two need the
 * running menu and surface.
 */
package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belvaren.funtag.GameInterface.GIContainer;
import com.belvaren.funtag.GameInterface.GI_button;
import com.belvaren.funtag.GameInterface.GI_loader;
import com.belvaren.funtag.GameInterface.GI_text;
import com.belvaren.funtag.GameInterface.GI_textarea;
import com.belvaren.funtag.GameInterface.GI_textlist;
import com.belvaren.funtag.font.FontContainer;
import com.belvaren.funtag.stubs.Device;
import com.belvaren.funtag.stubs.GL10Stub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rules the menu jobs rest on: the loader's blocks and fonts, buttons and switches, the
 * surface's hand-over of screens, and goBack.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {

	private final Device device = new Device();

	@Before
	public void setUp() throws Exception {
		StartTest.toMain(device);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	private static GIContainer load(String file) {
		// Sized like the device screen so that coordinates map as they do in the app.
		GIContainer screen = new GIContainer(Device.WIDTH, Device.HEIGHT);
		GI_loader.loadInterface(GL10Stub.create(), screen, file);
		return screen;
	}

	@Test
	public void loaderReadsEachBlock() {
		GIContainer best = load("menu_best.ini");
		assertEquals("BEST", best.getName());
		assertTrue(best.getObject(-1) != null);
		GI_textlist names = (GI_textlist) best.getObject(Menu.MENU_BEST_TEXT);
		// Object 1003 holds the scores column that scrolls together with the names.
		GI_textlist scores = (GI_textlist) best.getObject(1003);
		StringBuilder lines = new StringBuilder();
		// 30 lines are more than the list shows, so it can scroll.
		for (int i = 1; i <= 30; i++) {
			lines.append(i).append(" SHEEP\n");
		}
		names.setText(lines);
		// A press followed by a drag of 0.2 upward gives a positive scroll.
		names.click(-0.5f, 0.5f, true);
		names.touchMove(-0.5f, 0.7f);
		assertTrue(names.getScroll() > 0);
		// A delta of 0: the two lists share exactly the same scroll.
		assertEquals(names.getScroll(), scores.getScroll(), 0);

		GIContainer help = load("menu_help0.ini");
		assertTrue(help.getObject(0) instanceof GI_text);
		GIContainer adv = load("menu_adv.ini");
		assertTrue(adv.getObject(Menu.MENU_ADVERTISMENT_TEXT) instanceof GI_textarea);
		assertEquals(GI_button.BH_SWITCH, ((GI_button) adv.getObject(Menu.MENU_ADVERTISMENT_CHECK)).getBehavior());

		// a font whose file is missing has no name; lookups go past it
		FontContainer.loadFont(GL10Stub.create(), "none.ini");
		assertNull(FontContainer.getFont("NONE"));
	}

	@Test
	public void buttonsSendOnReleaseAndSwitchesTurnOnPress() throws Exception {
		// its fields' FCOLOR is opaque, FF202020
		GIContainer enter = load("menu_enter.ini");
		GI_button nick = (GI_button) enter.getObject(Menu.MENU_EDIT_NICK);
		assertEquals(1, nick.getState());
		// A press returns 0; the button's id comes only on release over it, and a release outside
		// every object returns -1.
		assertEquals(0, enter.uiAction(0.0f, 0.65f, GLScreen.TOUCH_DOWN));
		assertEquals(Menu.MENU_EDIT_NICK, enter.uiAction(0.0f, 0.65f, GLScreen.TOUCH_UP));
		assertEquals(-1, enter.uiAction(0.0f, 0.99f, GLScreen.TOUCH_UP));

		GI_button save = (GI_button) enter.getObject(Menu.MENU_ENTER_CHECK);
		assertEquals(Menu.STATE_CHECKED, save.getState());
		// A switch toggles on press and returns its id; a release returns 0 and leaves it as it
		// is.
		assertEquals(Menu.MENU_ENTER_CHECK, save.click(-0.4f, 0.1f, true));
		assertEquals(Menu.STATE_UNCHECKED, save.getState());
		assertEquals(0, save.click(-0.4f, 0.1f, false));
		assertEquals(Menu.STATE_UNCHECKED, save.getState());
		save.click(-0.4f, 0.1f, true);
		assertEquals(Menu.STATE_CHECKED, save.getState());

		GI_button pass = (GI_button) enter.getObject(Menu.MENU_EDIT_PASS);
		pass.setText("secret");
		Method caption = GI_button.class.getDeclaredMethod("getViewCaption");
		caption.setAccessible(true);
		// The password field shows dots, while getText keeps the typed text.
		assertEquals(". . . . .", caption.invoke(pass));
		assertEquals("secret", pass.getText());
	}

	@Test
	public void screenSetWhileAnotherIsSetUpIsShownNext() {
		MainGLSurface surface = device.surface();
		// A local screen whose initGLpart asks the surface for the next screen.
		class Screen implements GLScreen {
			Screen next;
			boolean set_up;
			public void init(GL10 gl, int width, int height) {}
			public void draw(GL10 gl) {}
			public void timeStep(int msec) {}
			public void click(float x, float y, int touch_type) {}
			public void initGLpart(GL10 gl) {
				set_up = true;
				// the next screen is asked for while this one is still being set up
				if (next != null) surface.setScreen(next, false);
			}
		}
		Screen first = new Screen(), second = new Screen();
		first.next = second;
		surface.setScreen(first, false);
		// The first frame sets up first, which hands over second; the second frame sets up second
		// and shows it.
		device.frame();
		device.frame();
		assertSame(second, surface.getScreen());
		assertTrue(second.set_up);
	}

	@Test
	public void goBackFollowsTheScreen() {
		Menu menu = device.main.menu;
		// On MAIN, goBack has nowhere to go and returns false.
		assertFalse(menu.goBack());
		menu.selectMenu("HELP1");
		assertTrue(menu.goBack());
		assertEquals("HELP", menu.getCurrentMenu());
		menu.selectMenu("DETAIL");
		menu.goBack();
		// DETAIL goes back to ROOMS even though it was opened directly.
		assertEquals("ROOMS", menu.getCurrentMenu());
		// showError records REG as the screen to return to.
		menu.showError("REG", "ВВЕДИТЕ НИК");
		assertEquals("ERROR", menu.getCurrentMenu());
		menu.goBack();
		assertEquals("REG", menu.getCurrentMenu());
		menu.selectMenu("INFO");
		// INFO handles back itself: goBack returns true but stays on INFO.
		assertTrue(menu.goBack());
		assertEquals("INFO", menu.getCurrentMenu());
		menu.selectMenu("SETTING");
		menu.goBack();
		assertEquals("MAIN", menu.getCurrentMenu());
		// After all the switching, the menu is still the surface's screen.
		assertSame(menu, device.surface().getScreen());
	}
}

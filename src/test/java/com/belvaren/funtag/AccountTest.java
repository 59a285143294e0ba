/*
 * Drives the running app under Robolectric through the ENTER, REG, restore, activation, advert and
 * shop screens. Before each test, setUp puts the app on MAIN, gives the server an account BOB with
 * password "pw" and 30 money, and clears the client's activation flag. Tests then tap normalized
 * screen points through Device and check screens, menu texts, saved settings, sent SMS and the
 * server's account records. The login and register helpers chain the taps for a form. Server
 * replies arrive asynchronously, so each check that depends on one polls with waitFor and a time
 * limit.
 */
package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.TextView;

import com.belvaren.funtag.net.Account;
import com.belvaren.funtag.net.GameClient;
import com.belvaren.funtag.net.util.SettingsUtil;
import com.belvaren.funtag.stubs.Device;
import com.belvaren.funtag.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The account and shop jobs, from the start on the running game with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new Device for each test; tearDown stops it so nothing carries over into the next test.
	 */
	private final Device device = new Device();

	@Before
	public void setUp() throws Exception {
		StartTest.toMain(device);
		// The account is added after toMain, on the server that the Device holds.
		GameServer.Account bob = new GameServer.Account();
		bob.password = "pw";
		bob.money = 30;
		// The key is the upper-case nick: tests type "bob" and later read "BOB" back from the
		// settings and the server.
		device.server.accounts.put("BOB", bob);
		// GameClient is a singleton, so a flag left set by an earlier test would carry over; with
		// the flag cleared, a login stops on ACTIVATE.
		GameClient.getInstance().setActivated(false);
	}

	@After
	public void tearDown() {
		device.stop();
	}

	/**
	 * Package-visible so MatchTest can reuse it; taps a box of the common button size, 0.8 by 0.2,
	 * at x, y.
	 */
	static void tap(Device device, float x, float y) {
		device.tapAt(x, y, 0.8f, 0.2f);
	}

	/** From MAIN: ENTER, the nick and password typed, "save password" as asked, OK. */
	static void login(Device device, String nick, String pass, boolean save) {
		// The MAIN button at height 0.65 opens ENTER, or logs straight in when a password is
		// saved.
		StartTest.tapMain(device, 0.65f);
		device.tapAt(-0.45f, 0.7f, 1.0f, 0.18f);
		device.type(nick);
		device.tapAt(-0.45f, 0.42f, 1.0f, 0.18f);
		device.type(pass);
		// The switch is tapped only when its state differs from save, so the helper works
		// whichever way ENTER shows it; e.g. save false with the box checked gives false != true,
		// so one tap unchecks it.
		if (save != (device.main.menu.getStateOfObject(Menu.MENU_ENTER_CHECK) == Menu.STATE_CHECKED)) {
			device.tapAt(-0.45f, 0.15f, 0.12f, 0.2f);
		}
		// ENTER's OK button.
		tap(device, -0.9f, -0.2f);
	}

	private String lastSms() {
		// Formats the last SMS as "destination: text" so that one assertEquals checks both parts.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms.getDestinationAddress() + ": " + sms.getText();
	}

	private String overlayText() {
		// The advert text appears in a separate TextView overlay found by TextAreaView.ID, not in
		// a menu object.
		return ((TextView) device.main.findViewById(TextAreaView.ID)).getText().toString();
	}

	@Test
	public void loginSavesTheAccountAndGoesToActivation() {
		login(device, "bob", "pw", true);
		assertTrue(device.waitForScreen("ACTIVATE"));
		Account account = SettingsUtil.getAccount(device.main);
		assertEquals("BOB", account.getLogin());
		assertEquals("pw", account.getPassword());
		// The server stamps lastSeen on its own schedule after the login, hence the poll with a 3
		// s limit.
		assertTrue(device.waitFor(() -> device.server.accounts.get("BOB").lastSeen > 0, 3000));

		// Back does not leave ACTIVATE; one of its two buttons must be chosen.
		device.back();
		assertEquals("ACTIVATE", device.screen());
		// ACTIVATE's second button skips the SMS and goes on to the advert screen.
		tap(device, 0.1f, -0.3f);
		assertTrue(device.waitForScreen("ADVERTISMENT"));
		device.back();
		assertEquals("MAIN", device.screen());
		// With the password saved, the MAIN button logs in again at once and lands back on
		// ACTIVATE.
		StartTest.tapMain(device, 0.65f);
		assertTrue(device.waitForScreen("ACTIVATE"));
	}

	@Test
	public void loginWithoutSavingKeepsNoPassword() {
		login(device, "bob", "pw", false);
		assertTrue(device.waitForScreen("ACTIVATE"));
		// Without saving, the stored password is the empty string, not the one that was typed.
		assertEquals("", SettingsUtil.getAccount(device.main).getPassword());
		tap(device, 0.1f, -0.3f);
		assertTrue(device.waitForScreen("ADVERTISMENT"));
		device.back();
		StartTest.tapMain(device, 0.65f);
		// With no password saved, the MAIN button opens the ENTER form again, its password field
		// empty.
		assertEquals("ENTER", device.screen());
		assertEquals("", device.main.menu.getTextOfObject(Menu.MENU_EDIT_PASS));
	}

	@Test
	public void loginErrors() {
		// The form is submitted empty, so the nick check fails first.
		StartTest.tapMain(device, 0.65f);
		tap(device, -0.9f, -0.2f);
		assertEquals("ERROR", device.screen());
		assertEquals("ВВЕДИТЕ НИК", device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
		device.back();
		device.tapAt(-0.45f, 0.7f, 1.0f, 0.18f);
		device.type("bob");
		tap(device, -0.9f, -0.2f);
		assertEquals("ВВЕДИТЕ ПАРОЛЬ", device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
		device.back();
		device.tapAt(-0.45f, 0.42f, 1.0f, 0.18f);
		device.type("wrong");
		tap(device, -0.9f, -0.2f);
		// A wrong password is only rejected by the server, so this error is polled for, unlike the
		// two local checks above.
		assertTrue(device.waitFor(() -> "ОШИБКА АВТОРИЗАЦИИ".equals(device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT)), 5000));
		device.back();
		assertEquals("ENTER", device.screen());
	}

	/** REG from ENTER with the three fields typed; the 18+ switch is on unless turned off. */
	private void register(String nick, String pass, String repeat) {
		device.tapAt(-0.45f, 0.72f, 1.0f, 0.18f);
		device.type(nick);
		device.tapAt(-0.45f, 0.48f, 1.0f, 0.18f);
		device.type(pass);
		device.tapAt(-0.45f, 0.24f, 1.0f, 0.18f);
		device.type(repeat);
		// REG's submit button.
		tap(device, -0.9f, -0.45f);
	}

	@Test
	public void registrationLogsInAndGoesOn() {
		// Adverts are switched off first so that the later check proves registration turns them
		// back on.
		SettingsUtil.setAdvertismentEnabled(device.main, false);
		StartTest.tapMain(device, 0.65f);
		tap(device, 0.1f, -0.2f);
		assertEquals("REG", device.screen());
		// The nick is taken because setUp already put BOB on the server.
		register("bob", "x", "x");
		assertTrue(device.waitFor(() -> "НИК ЗАНЯТ!".equals(device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT)), 5000));
		device.back();
		register("ann", "secret", "secret");
		assertTrue(device.waitForScreen("REG_GOOD"));
		// The server keeps the password as typed and the nick upper-cased.
		assertEquals("secret", device.server.accounts.get("ANN").password);
		assertEquals("ANN", SettingsUtil.getAccount(device.main).getLogin());
		assertTrue(SettingsUtil.isAdvertismentEnabled(device.main));
		assertEquals(Menu.STATE_CHECKED, device.main.menu.getStateOfObject(Menu.MENU_SETTINGS_CHECK));
		// Waits for Main to stop waiting before the next tap; its result is not asserted, and the
		// waitForScreen after the tap does the checking.
		device.waitFor(() -> !Main.isWaiting(), 3000);
		tap(device, -0.4f, -0.3f);
		assertTrue(device.waitForScreen("ACTIVATE"));
	}

	@Test
	public void registrationChecks() {
		StartTest.tapMain(device, 0.65f);
		tap(device, 0.1f, -0.2f);
		// Each row holds the nick, password, repeat and expected error, in the order the checks
		// run: empty nick, empty password, empty repeat, then a mismatch.
		String[][] cases = {{"", "a", "a", "ВВЕДИТЕ НИК"}, {"ann", "", "", "ВВЕДИТЕ ПАРОЛЬ"},
				{"ann", "a", "", "ПОВТОРИТЕ ПАРОЛЬ"}, {"ann", "a", "b", "ПАРОЛИ НЕ СОВПАДАЮТ"}};
		for (String[] c : cases) {
			register(c[0], c[1], c[2]);
			assertEquals(c[3], device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
			// Back from ERROR to REG before the next row is typed.
			device.back();
		}
		// Turns off the 18+ switch; the form is otherwise valid but then fails, and no account
		// reaches the server.
		device.tapAt(-0.45f, 0.0f, 0.12f, 0.2f);
		register("ann", "a", "a");
		assertEquals("ВАМ ЕЩЕ НЕТ 18 ЛЕТ", device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
		assertFalse(device.server.accounts.containsKey("ANN"));
	}

	@Test
	public void passwordRestoreSendsTheSms() {
		StartTest.tapMain(device, 0.65f);
		// ENTER's button at -0.9, -0.45 opens PREPASS.
		tap(device, -0.9f, -0.45f);
		assertEquals("PREPASS", device.screen());
		// Sending from PREPASS sends the restore SMS and shows INFO.
		tap(device, -0.9f, -0.3f);
		assertEquals("INFO", device.screen());
		assertEquals("4440: rega sheep", lastSms());
		assertTrue(device.main.menu.getTextOfObject(Menu.MENU_INFO_TEXT).startsWith("Вам придет СМС"));
		tap(device, -0.4f, -0.72f);
		assertEquals("ENTER", device.screen());
	}

	@Test
	public void activationSendsTheSmsThenAdvertThenShop() {
		login(device, "bob", "pw", true);
		assertTrue(device.waitForScreen("ACTIVATE"));
		// The activation SMS marks the client activated as soon as it is sent, before any server
		// reply.
		tap(device, -0.9f, -0.3f);
		assertEquals("4440: sheep activate BOB", lastSms());
		assertTrue(GameClient.getInstance().isActivated());
		assertTrue(device.waitForScreen("ADVERTISMENT"));
		// The advert greets the logged-in nick.
		assertTrue(overlayText().startsWith("Уважаемый BOB!"));
		assertTrue(overlayText().contains("В магазине новые предметы"));
		// Unticking the advert switch writes the setting at once, as the two checks that follow
		// show.
		device.tapAt(-0.9f, -0.5f, 0.12f, 0.2f);
		assertEquals(Menu.STATE_UNCHECKED, device.main.menu.getStateOfObject(Menu.MENU_SETTINGS_CHECK));
		assertFalse(SettingsUtil.isAdvertismentEnabled(device.main));
		tap(device, 0.35f, -0.5f);
		assertTrue(device.waitForScreen("BUY"));
	}

	@Test
	public void shopBuysUntilTheMoneyRunsOut() {
		SettingsUtil.setAdvertismentEnabled(device.main, false);
		login(device, "bob", "pw", true);
		assertTrue(device.waitForScreen("ACTIVATE"));
		tap(device, 0.1f, -0.3f);
		assertTrue(device.waitForScreen("BUY"));
		Menu menu = device.main.menu;
		// The 30 money set in setUp.
		assertEquals("30 КРЕДИТОВ", menu.getTextOfObject(Menu.MENU_BUY_MONEY_TEXT));
		assertEquals("15 КРЕДИТА", menu.getTextOfObject(Menu.MENU_BUY_PROTECT_PRICE));
		// The first buy costs 10 (30 to 20); the buy at 0.16 costs the remaining 20 (20 to 0) and
		// lands in items[2] on the server.
		device.tapAt(0.45f, 0.68f, 0.5f, 0.18f);
		assertTrue(device.waitFor(() -> "1".equals(menu.getTextOfObject(Menu.MENU_BUY_FERRO_TEXT)), 5000));
		assertEquals("20 КРЕДИТОВ", menu.getTextOfObject(Menu.MENU_BUY_MONEY_TEXT));
		device.tapAt(0.45f, 0.16f, 0.5f, 0.18f);
		assertTrue(device.waitFor(() -> "1".equals(menu.getTextOfObject(Menu.MENU_BUY_HYPNO_TEXT)), 5000));
		assertEquals(0, device.server.accounts.get("BOB").money);
		assertEquals(1, device.server.accounts.get("BOB").items[2]);

		// A second ferro buy with 0 money opens the SMS screen instead; after the SMS, BUY shows
		// the count unchanged.
		device.tapAt(0.45f, 0.68f, 0.5f, 0.18f);
		assertTrue(device.waitForScreen("SMS"));
		tap(device, -0.9f, -0.3f);
		assertEquals("4443: sheep money BOB", lastSms());
		assertTrue(device.waitForScreen("BUY"));
		assertEquals("1", menu.getTextOfObject(Menu.MENU_BUY_FERRO_TEXT));
	}
}

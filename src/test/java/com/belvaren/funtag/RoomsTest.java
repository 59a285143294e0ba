/*
 * Covers the best list, room browsing, room details and update download on the running app. toShop
 * and toRooms are shared with MatchTest: they log in an activated BOB with adverts off, so the
 * login goes straight to BUY. The update tests start the app with version "2.0.0" to reach UPDATE
 * and set the network type through the ConnectivityManager shadow. They then check the progress
 * dialog, the downloaded file and the started intents.
 */
package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvaren.funtag.GameInterface.GIContainer;
import com.belvaren.funtag.net.util.SettingsUtil;
import com.belvaren.funtag.stubs.Device;
import com.belvaren.funtag.stubs.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * The best list, rooms, room details and update jobs, from the start on the running game.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	private final Device device = new Device();

	@After
	public void tearDown() {
		// updateDelay is static and outlives the test, so it is reset before stopping.
		GameServer.updateDelay = 20;
		device.stop();
	}

	/** Logs in an activated account with adverts off: the shop. */
	static void toShop(Device device) throws Exception {
		StartTest.toMain(device);
		GameServer.Account bob = new GameServer.Account();
		bob.password = "pw";
		// Activated, so the login skips ACTIVATE; with adverts off it also skips ADVERTISMENT.
		bob.activated = true;
		bob.score = 50;
		bob.money = 30;
		device.server.accounts.put("BOB", bob);
		SettingsUtil.setAdvertismentEnabled(device.main, false);
		AccountTest.login(device, "bob", "pw", true);
		assertTrue(device.waitForScreen("BUY"));
	}

	/** The shop's play button: the room list. */
	static void toRooms(Device device) throws Exception {
		toShop(device);
		// The shop's play button.
		device.tapAt(-0.95f, -0.55f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("ROOMS"));
	}

	@Test
	public void bestListShowsNamesAndScores() throws Exception {
		StartTest.toMain(device);
		device.server.accounts.put("BOB", new GameServer.Account());
		device.server.accounts.get("BOB").score = 50;
		StartTest.tapMain(device, 0.38f);
		assertEquals("BEST", device.screen());
		assertTrue(device.waitFor(() -> device.main.menu.getTextOfObject(Menu.MENU_BEST_TEXT).startsWith("1 BOB\n"), 5000));
		// BOB with 50 comes first, followed by the server's other accounts, each with 0.
		assertEquals("1 BOB\n2 Долли\n3 Шон\n4 Тимми\n", device.main.menu.getTextOfObject(Menu.MENU_BEST_TEXT));
		assertEquals("50\n0\n0\n0\n", device.main.menu.getTextOfObject(1003));
	}

	@Test
	public void roomsDetailsAndTheRefreshedList() throws Exception {
		toRooms(device);
		Menu menu = device.main.menu;
		// Ids 702, 703 and 706 hold the room name, its sheep count and its place in the list.
		assertEquals("Лесная", menu.getTextOfObject(702));
		assertEquals("2 ОВЦЫ", menu.getTextOfObject(703));
		assertEquals("1 ИЗ 3", menu.getTextOfObject(706));
		// The next arrow.
		device.tapAt(0.75f, 0.5f, 0.2f, 0.3f);
		assertEquals("Речная", menu.getTextOfObject(702));
		assertEquals("0 ОВЕЦ", menu.getTextOfObject(703));
		assertEquals("2 ИЗ 3", menu.getTextOfObject(706));

		// The details button.
		device.tapAt(-0.3f, -0.4f, 0.6f, 0.2f);
		assertEquals("DETAIL", device.screen());
		assertEquals("РЕЧНАЯ", menu.getTextOfObject(Menu.MENU_DETAIL_ROOM_NAME));
		assertEquals("НА ПОЛЯНЕ НИКОГО НЕТ", menu.getTextOfObject(Menu.MENU_DETAIL_ROOM_MSG));
		// DETAIL's button returns to ROOMS, which keeps the room that was shown.
		device.tapAt(-0.4f, -0.72f, 0.8f, 0.2f);
		assertTrue(device.waitForScreen("ROOMS"));
		assertEquals("2 ИЗ 3", menu.getTextOfObject(706));

		// The previous arrow goes back to the first room, whose detail lists the two bots.
		device.tapAt(-0.95f, 0.5f, 0.2f, 0.3f);
		device.tapAt(-0.3f, -0.4f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("DETAIL"));
		assertEquals("1 Долли\n2 Шон\n", menu.getTextOfObject(Menu.MENU_DETAIL_ROOM_TEXT));
		assertEquals("0\n0\n", menu.getTextOfObject(Menu.MENU_DETAIL_ROOM_SCORE));
		assertEquals("", menu.getTextOfObject(Menu.MENU_DETAIL_ROOM_MSG));
		device.back();
		assertEquals("ROOMS", device.screen());
		// The other ROOMS button leads back to BUY.
		device.tapAt(0.35f, -0.4f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("BUY"));
	}

	@Test
	public void roomWordsAndArrows() throws Exception {
		StartTest.toMain(device);
		Menu menu = device.main.menu;
		RoomsList list = new RoomsList();
		// The counts cover the word forms: 1 and 21 take one, 3 and 24 another, and 0, 5 and 12 a
		// third.
		int[] counts = {1, 3, 5, 0, 12, 21, 24};
		for (int count : counts) {
			list.addItem(count, "R", count);
		}
		menu.setRoomsList(list);
		GIContainer rooms = menu.selectMenu("ROOMS");
		String[] words = {"1 ОВЦА", "3 ОВЦЫ", "5 ОВЕЦ", "0 ОВЕЦ", "12 ОВЕЦ", "21 ОВЦА", "24 ОВЦЫ"};
		for (int i = 0; i < words.length; i++) {
			assertEquals(words[i], menu.getTextOfObject(703));
			// Previous (700) is disabled only on the first room and next (701) only on the last.
			assertEquals(i > 0, rooms.getObject(700).isEnabled);
			assertEquals(i < words.length - 1, rooms.getObject(701).isEnabled);
			device.tapAt(0.75f, 0.5f, 0.2f, 0.3f);
		}
		// The tap made on the last room does not move past 7.
		assertEquals("7 ИЗ 7", menu.getTextOfObject(706));

		// no room to show the details of
		menu.setRoomsList(new RoomsList());
		menu.selectMenu("ROOMS");
		// With an empty list, the details tap does nothing.
		device.tapAt(-0.3f, -0.4f, 0.6f, 0.2f);
		assertEquals("ROOMS", device.screen());
	}

	private void toUpdate() throws Exception {
		// Starting with this version string brings up UPDATE.
		device.start("2.0.0");
		assertTrue(device.waitForScreen("UPDATE"));
	}

	private void wifi(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) device.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network of type Wi-Fi or mobile.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private File updateFile() {
		return new File(device.main.getFilesDir(), "update.apk");
	}

	@Test
	public void updateOnWifiDownloadsAndInstalls() throws Exception {
		toUpdate();
		wifi(true);
		// UPDATE's download button.
		device.tapAt(-0.9f, -0.3f, 0.8f, 0.2f);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		// Progress must rise above 0 before the dialog closes.
		assertTrue(device.waitFor(() -> ((ProgressDialog) dialog).getProgress() > 0, 5000));
		assertTrue(device.waitFor(() -> !dialog.isShowing(), 10000));
		assertEquals("MAIN", device.screen());
		assertEquals(GameServer.UPDATE_SIZE, updateFile().length());
		// The removal intent is started first and the install second, so the two reads come in
		// that order.
		Intent uninstall = shadowOf(device.main).getNextStartedActivity();
		Intent install = shadowOf(device.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + updateFile().getPath(), install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.belvaren.funtag", uninstall.getData().toString());
	}

	@Test
	public void updateOffWifiAsksFirst() throws Exception {
		toUpdate();
		wifi(false);
		device.tapAt(-0.9f, -0.3f, 0.8f, 0.2f);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Declining goes back to MAIN and starts nothing.
		device.answer(false);
		assertEquals("MAIN", device.screen());
		assertNull(shadowOf(device.main).getNextStartedActivity());
	}

	@Test
	public void cancelledDownloadStopsAndLeavesNothing() throws Exception {
		// A slower download, so the cancel lands while it is still running.
		GameServer.updateDelay = 100;
		toUpdate();
		wifi(false);
		device.tapAt(-0.9f, -0.3f, 0.8f, 0.2f);
		device.answer(true);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Back during the download asks for confirmation; saying yes closes the dialog, and after
		// a 4 s pause no file is left.
		device.back();
		device.answer(true);
		assertFalse(progress.isShowing());
		assertEquals("MAIN", device.screen());
		device.waitFor(() -> false, 4000);
		assertFalse(updateFile().exists());
		assertNull(shadowOf(device.main).getNextStartedActivity());
	}

	@Test
	public void failedDownloadShowsTheError() throws Exception {
		toUpdate();
		wifi(true);
		// With the server stopped, the download fails.
		device.server.stop();
		device.server = null;
		device.tapAt(-0.9f, -0.3f, 0.8f, 0.2f);
		assertTrue(device.waitForScreen("ERROR"));
		// 902 is ERROR's text object.
		assertEquals("При загрузке обновления возникла ошибка.", device.main.menu.getTextOfObject(902));
		device.back();
		assertEquals("MAIN", device.screen());
	}
}

/*
 * Plays matches on the running app. enter goes through RoomsTest.toRooms into room 1, where two
 * bots already stand, and keeps the server's record of the player in me. Tests then either change
 * server records while holding the server's lock or tap the game screen. They wait until the
 * client's PlayerControl and the server agree, reading GameWorld's private fields by reflection.
 */
package com.belvaren.funtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvaren.funtag.net.Consts;
import com.belvaren.funtag.net.GameClient;
import com.belvaren.funtag.stubs.Device;
import com.belvaren.funtag.stubs.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

/**
 * The match: entering a room, playing and leaving, on the running game with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	private final Device device = new Device();
	/**
	 * The player's sheep on the server, the third in room 1's list; enter sets it.
	 */
	private GameServer.Sheep me;

	@After
	public void tearDown() {
		device.stop();
	}

	/** From the room list into the first room (two bots); the server's sheep for the player. */
	private void enter(int... items) throws Exception {
		RoomsTest.toRooms(device);
		// Item counts are written into BOB's server account before entering, so the client
		// receives them with the starting data; e.g. enter(0, 2, 0, 0) gives two of item 1, and
		// positions past the arguments keep their values.
		System.arraycopy(items, 0, device.server.accounts.get("BOB").items, 0, items.length);
		// The room list's enter button, which enters the first room.
		device.tapAt(-0.95f, -0.4f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("GAME"));
		GameServer.Room room = device.server.room(1);
		// Two bots plus the player make three; me is taken only once the player's sheep is marked
		// started.
		assertTrue(device.waitFor(() -> room.sheep.size() == 3 && room.sheep.get(2).started, 5000));
		me = room.sheep.get(2);
	}

	private Object world(String name) {
		try {
			// The fields are private, hence reflection; a wrong field name fails the test as an
			// AssertionError instead of a checked exception.
			Field field = GameWorld.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(device.main.world);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private PlayerControl player() {
		return (PlayerControl) world("control");
	}

	/** Taps the centre of an item button: 0 ferromon, 1 protect, 2 hypno, 3 speed. */
	private void tapItem(int item) {
		// The x position of each item button, indexed as in the comment above.
		float[] x = {-0.98f, -0.66f, 0.36f, 0.68f};
		device.tapAt(x[item], -0.48f, 0.3f, 0.5f);
	}

	private void stand() throws Exception {
		// A centre tap switches between walking and standing, so stand must be called while
		// walking; the assert checks it ended standing.
		device.tapAt(-0.1f, -0.1f, 0.2f, 0.2f);
		assertEquals(PlayerView.ST_STAY, player().getView().getState());
	}

	@Test
	public void enteringBuildsTheWorldFromTheServersPackets() throws Exception {
		enter(0, 2, 0, 0);
		// Item 1's count comes from enter's argument; the score of 50 and money of 30 come from
		// toShop's account.
		assertEquals(2, player().bonusCount(1));
		assertEquals(50, player().getScore());
		assertEquals(30, player().getMoney());
		Map<?, ?> bots = (Map<?, ?>) world("botMap");
		assertEquals(2, bots.size());
		// The server's x and the client's x must come within 3 units of each other.
		assertTrue(device.waitFor(() -> Math.abs(me.x - player().getX()) < 3, 3000));
	}

	@Test
	public void lockedRoomShowsTheError() throws Exception {
		RoomsTest.toRooms(device);
		// Two taps on the next arrow reach the third room, which the server refuses to let the
		// player enter.
		device.tapAt(0.75f, 0.5f, 0.2f, 0.3f);
		device.tapAt(0.75f, 0.5f, 0.2f, 0.3f);
		device.tapAt(-0.95f, -0.4f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("ERROR"));
		assertEquals("ОШИБКА ВХОДА В ИГРУ", device.main.menu.getTextOfObject(Menu.MENU_ERROR_TEXT));
	}

	@Test
	public void incompleteStartIsAskedForAgain() throws Exception {
		RoomsTest.toRooms(device);
		// The server drops one ready request; the client stays on LOAD and asks again, which the
		// counter falling to 0 shows.
		device.server.ignoreReady = 1;
		device.tapAt(-0.95f, -0.4f, 0.6f, 0.2f);
		assertEquals("LOAD", device.screen());
		assertTrue(device.waitFor(() -> device.server.ignoreReady == 0, 3000));
		assertTrue(device.waitForScreen("GAME"));
	}

	@Test
	public void walkingStandingTurningGoToTheServer() throws Exception {
		enter();
		assertEquals(PlayerView.ST_WALK, player().getView().getState());
		// Entering leaves the player walking, which the server sees as a speed above 0.
		assertTrue(device.waitFor(() -> me.speed > 0, 2000));
		stand();
		assertTrue(device.waitFor(() -> me.speed == 0, 2000));
		float angle = player().getAngle();
		// A tap on the left side lowers the angle and a tap on the right raises it; two right taps
		// are needed to get past the starting angle after one left tap.
		device.tap(50, 300);
		assertTrue(player().getAngle() < angle);
		device.tap(750, 300);
		device.tap(750, 300);
		assertTrue(player().getAngle() > angle);
		// Exact float equality: the server stores the angle as the client sent it.
		assertTrue(device.waitFor(() -> me.angle == player().getAngle(), 2000));
		device.tapAt(-0.1f, -0.1f, 0.2f, 0.2f);
		assertTrue(device.waitFor(() -> me.speed > 0, 2000));
	}

	@Test
	public void reachedBonusIsTakenAndCounted() throws Exception {
		enter();
		stand();
		GameServer.Room room = device.server.room(1);
		byte gaid;
		float[] bonus;
		// The server's threads change the bonus map, so the first entry is read while holding its
		// lock.
		synchronized (device.server) {
			gaid = room.bonuses.keySet().iterator().next();
			bonus = room.bonuses.get(gaid);
		}
		// Each bonus entry holds its type, x and y.
		int type = (int) bonus[0];
		// Putting the player on the bonus is enough: the client reports the pickup, and the server
		// removes the bonus and adds it to BOB's items.
		player().setCoord(bonus[1], bonus[2]);
		assertTrue(device.waitFor(() -> player().bonusCount(type) == 1, 3000));
		assertFalse(room.bonuses.containsKey(gaid));
		assertEquals(1, device.server.accounts.get("BOB").items[type]);
		assertNull(((Map<?, ?>) world("bonusMap")).get(gaid));
	}

	@Test
	public void itemsAreUsedOrBought() throws Exception {
		enter(0, 1, 0, 0);
		tapItem(1);
		// Using an owned item spends it at once and starts its effect.
		assertEquals(0, player().bonusCount(1));
		assertNotNull(player().getEffect(1));
		assertTrue(device.waitFor(() -> me.protect > 0, 2000));
		assertEquals(0, device.server.accounts.get("BOB").items[1]);

		// With none owned, the tap buys one for 10 (money 30 to 20), and the next tap uses it.
		tapItem(0);
		assertTrue(device.waitFor(() -> player().bonusCount(0) == 1, 3000));
		assertEquals(20, player().getMoney());
		tapItem(0);
		assertEquals(0, player().bonusCount(0));
		assertNotNull(player().getEffect(0));

		// With no money the hypno buy fails; waitFor(() -> false, 500) is only a pause before
		// checking that nothing changed.
		device.server.accounts.get("BOB").money = 0;
		tapItem(2);
		device.waitFor(() -> false, 500);
		assertEquals(0, player().bonusCount(2));
		assertEquals(0, device.server.accounts.get("BOB").items[2]);
	}

	/**
	 * Puts a bot the distance ahead of the standing player (behind it when negative), facing
	 * the way the player faces.
	 */
	private GameServer.Sheep botAt(float distance, int hypno, int protect) throws Exception {
		// The player stands so its position holds still. The bot is placed at (x + d·cos a, y +
		// d·sin a); e.g. d = 5 and a = 0 put it 5 units along x.
		stand();
		GameServer.Sheep bot = device.server.room(1).sheep.get(0);
		PlayerControl player = player();
		synchronized (device.server) {
			bot.angle = player.getAngle();
			bot.x = player.getX() + distance * (float) Math.cos(bot.angle);
			bot.y = player.getY() + distance * (float) Math.sin(bot.angle);
			// hypno and protect are set on the server's record of the bot, under the same lock.
			bot.speed = 0;
			bot.hypno = hypno;
			bot.protect = protect;
		}
		return bot;
	}

	@Test
	public void catchingABotWins() throws Exception {
		enter();
		botAt(5, 5, 0);
		// A catch gives a win, raises the score from 50 to 60 and money from 30 to 31.
		assertTrue(device.waitFor(() -> player().getWin() == 1, 3000));
		assertTrue(device.waitFor(() -> player().getScore() == 60, 3000));
		assertEquals(31, player().getMoney());
		assertEquals(PlayerView.ST_FIGHT, player().getView().getState());
	}

	@Test
	public void caughtByABotLosesAndIsPutElsewhere() throws Exception {
		enter();
		botAt(-5, 0, 0);
		PlayerControl player = player();
		float x = player.getX();
		assertTrue(device.waitFor(() -> player.getLose() == 1, 3000));
		// Being caught from behind costs 5 points (50 to 45) and moves the player.
		assertTrue(device.waitFor(() -> player.getScore() == 45, 3000));
		assertTrue(device.waitFor(() -> player.getX() != x, 3000));
	}

	@Test
	public void catchUnderProtectionFails() throws Exception {
		enter();
		botAt(5, 5, 50);
		// The bot's protect value of 50 blocks the catch, and the score stays 50 on both client
		// and server.
		assertTrue(device.waitFor(() -> player().getView().getState() == PlayerView.ST_PROTECT, 3000));
		assertEquals(0, player().getWin());
		device.waitFor(() -> false, 500);
		assertEquals(50, player().getScore());
		assertEquals(50, device.server.accounts.get("BOB").score);
	}

	@Test
	public void otherSheepEnterAndLeave() throws Exception {
		enter();
		device.server.accounts.put("ANN", new GameServer.Account());
		// A second client is played with a raw UDP socket; GameClient.pack builds the same packets
		// the game sends, first ready with nick and room 1, then start.
		try (DatagramSocket ann = new DatagramSocket()) {
			InetAddress server = InetAddress.getByName("127.0.0.1");
			for (byte[] packet : new byte[][] {GameClient.pack(Consts.GAME_READY_PLAY, "ANN", 1), GameClient.pack(Consts.GAME_START)}) {
				ann.send(new DatagramPacket(packet, packet.length, server, Consts.SERVER_PORT_UDP));
			}
			assertTrue(device.waitFor(() -> "ANN присоединился к игре".equals(ShadowToast.getTextOfLatestToast()), 3000));
			// The newcomer joins botMap as a third sheep and leaves it again when it leaves.
			assertEquals(3, ((Map<?, ?>) world("botMap")).size());
			byte[] leave = GameClient.pack(Consts.PREP_LEAVE_ROOM);
			ann.send(new DatagramPacket(leave, leave.length, server, Consts.SERVER_PORT_UDP));
		}
		assertTrue(device.waitFor(() -> "ANN покинул игру".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertEquals(2, ((Map<?, ?>) world("botMap")).size());
	}

	@Test
	public void menuButtonAndBackKeyLeaveTheRoom() throws Exception {
		enter();
		// The menu button goes to MAIN, and the server drops the player, leaving the 2 bots.
		device.tapAt(-1.0f, 0.98f, 0.5f, 0.2f);
		assertTrue(device.waitForScreen("MAIN"));
		assertTrue(device.waitFor(() -> device.server.room(1).sheep.size() == 2, 3000));

		// From MAIN, with BOB still logged in, this button opens the shop.
		AccountTest.tap(device, -0.4f, 0.65f);
		assertTrue(device.waitForScreen("BUY"));
		device.tapAt(-0.95f, -0.55f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("ROOMS"));
		device.tapAt(-0.95f, -0.4f, 0.6f, 0.2f);
		assertTrue(device.waitForScreen("GAME"));
		// The back key also leaves the game for MAIN.
		device.back();
		assertTrue(device.waitForScreen("MAIN"));
	}

	@Test
	public void idlePlayerIsThrownOut() throws Exception {
		enter();
		// the game stops sending, as a frozen one would
		Thread.sleep(200);
		// Sets the idle count to the limit while holding the server's lock; the server then throws
		// the player out.
		synchronized (device.server) {
			me.idle = GameServer.IDLE_TICKS;
		}
		Thread.sleep(300);
		assertTrue(device.waitForScreen("MAIN"));
		assertEquals("Вас выкинули из комнаты", ShadowToast.getTextOfLatestToast());
	}
}

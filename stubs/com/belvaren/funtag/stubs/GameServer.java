/*
 * Stand-in for the game server, on loopback: HTTP and UDP on port 80, all state in memory. It
 * answers the client's requests with plain rules: the version check against the version it is
 * started with, accounts, the shop, rooms, the best list, the advert, an update package to
 * download, and the match (bots that wander and hunt, catches by distance, bonuses, items).
 */
package com.belvaren.funtag.stubs;

import com.belvaren.funtag.net.Consts;
import com.belvaren.funtag.net.GameClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class GameServer implements Consts {

	public static final int START_MONEY = 0;
	public static final int[] PRICES = {10, 15, 20, 5};
	public static final int WIN_SCORE = 10, LOSE_SCORE = 5, WIN_MONEY = 1;
	public static final float MAP_SIZE = 600, CATCH_RADIUS = 10, HYPNO_RADIUS = 50;
	public static final int TICK = 100, EFFECT_TICKS = 300, HYPNO_TICKS = 30, FIGHT_TICKS = 20,
			RESPAWN_TICKS = 50, IDLE_TICKS = 100;
	public static final String ADVERT = "<p>В магазине новые предметы: защита и гипноз!</p>";
	public static final int UPDATE_SIZE = 64 * 1024, UPDATE_CHUNK = 2048;
	public static volatile int updateDelay = 20;
	private static final String[] BOT_NAMES = {"Долли", "Шон", "Тимми"};

	/** An account: its password, activation, money, items and score. */
	public static class Account {
		public String password;
		public boolean activated = false;
		public int money = START_MONEY;
		public int[] items = new int[4];
		public int score = 0;
		public long lastSeen = 0;
	}

	/** A sheep in a room: a player (with an address) or a bot. */
	public static class Sheep {
		public byte rpid;
		public String name;
		public Account account;
		public SocketAddress address;
		public boolean started;
		public float x, y, angle, speed;
		public int fight, hypno, ferromon, protect, idle;
		public boolean slowed;

		boolean isBot() {
			return address == null;
		}
	}

	/** A room: its sheep and its bonuses. */
	public static class Room {
		public int id, size;
		public String name;
		public List<Sheep> sheep = new ArrayList<Sheep>();
		public Map<Byte, float[]> bonuses = new LinkedHashMap<Byte, float[]>();
		public List<int[]> respawns = new ArrayList<int[]>();
		byte nextRpid = 1, nextGaid = 1;
	}

	public final String requiredVersion;
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final List<Room> rooms = new ArrayList<Room>();
	private final Random random = new Random(7);
	private final HttpServer http;
	private final DatagramSocket udp;
	private volatile boolean running = true;
	private int botCount = 0;
	/** How many of the next requests for a game go unanswered, as lost packets. */
	public int ignoreReady = 0;

	public GameServer(String requiredVersion) throws IOException {
		this.requiredVersion = requiredVersion;
		addRoom(1, "Лесная", 8, 2);
		addRoom(2, "Речная", 8, 0);
		addRoom(3, "Тесная", 1, 1);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", SERVER_PORT_TCP), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", SERVER_PORT_UDP));
		thread("server udp", this::receive);
		thread("server tick", this::ticks);
	}

	private void thread(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		http.stop(0);
		udp.close();
	}

	private synchronized Room addRoom(int id, String name, int size, int bots) {
		Room room = new Room();
		room.id = id;
		room.name = name;
		room.size = size;
		for (int i = 0; i < bots; i++) {
			Sheep bot = place(room, new Sheep());
			bot.name = BOT_NAMES[botCount++ % BOT_NAMES.length];
			bot.account = new Account();
			bot.started = true;
			bot.speed = 0.03f;
		}
		for (int type = 0; type < 4; type++) {
			addBonus(room, type);
		}
		rooms.add(room);
		return room;
	}

	private Sheep place(Room room, Sheep sheep) {
		sheep.rpid = room.nextRpid++;
		sheep.x = random.nextFloat() * MAP_SIZE;
		sheep.y = random.nextFloat() * MAP_SIZE;
		sheep.angle = random.nextFloat() * 6.28f;
		room.sheep.add(sheep);
		return sheep;
	}

	private byte[] addBonus(Room room, int type) {
		byte gaid = room.nextGaid++;
		room.bonuses.put(gaid, new float[] {type, random.nextFloat() * MAP_SIZE, random.nextFloat() * MAP_SIZE});
		return bonusPacket(gaid, room.bonuses.get(gaid));
	}

	public synchronized Room room(int id) {
		for (Room room : rooms) {
			if (room.id == id) {
				return room;
			}
		}
		return null;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = 200;
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
		if (path.equals("/update")) {
			sendUpdate(exchange);
			return;
		}
		if (exchange.getRequestMethod().equals("POST")) {
			reply = request(new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())));
		} else {
			String page = page(path, value);
			status = page == null ? 404 : 200;
			reply = (page == null ? "" : page).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private void sendUpdate(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(200, UPDATE_SIZE);
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] chunk = new byte[UPDATE_CHUNK];
			for (int sent = 0; sent < UPDATE_SIZE; sent += chunk.length) {
				random.nextBytes(chunk);
				out.write(chunk);
				out.flush();
				Thread.sleep(updateDelay);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized String page(String path, String value) {
		if (path.equals("/best")) {
			List<Object[]> best = new ArrayList<Object[]>();
			for (Map.Entry<String, Account> entry : accounts.entrySet()) {
				best.add(new Object[] {entry.getKey(), entry.getValue().score});
			}
			for (Room room : rooms) {
				for (Sheep sheep : room.sheep) {
					if (sheep.isBot()) {
						best.add(new Object[] {sheep.name, sheep.account.score});
					}
				}
			}
			best.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
			StringBuilder json = new StringBuilder("[");
			for (Object[] item : best) {
				json.append(json.length() > 1 ? "," : "").append("{\"").append(item[0]).append("\":\"").append(item[1]).append("\"}");
			}
			return json.append("]").toString();
		}
		if (path.equals("/room")) {
			Room room = room(Integer.parseInt(value));
			if (room == null) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			int place = 1;
			for (Sheep sheep : room.sheep) {
				text.append(place++).append(' ').append(sheep.name).append(' ').append(sheep.account.score).append('\n');
			}
			return text.toString();
		}
		if (path.equals("/adv")) {
			return accounts.containsKey(value) ? ADVERT : null;
		}
		if (path.equals("/noop")) {
			Account account = accounts.get(value);
			if (account != null) {
				account.lastSeen = System.nanoTime();
			}
			return "";
		}
		return null;
	}

	private synchronized byte[] request(DataInputStream in) throws IOException {
		int opcode = in.readUnsignedByte();
		switch (opcode) {
		case PREP_CLIENT_VER:
			return GameClient.pack(GameClient.readString(in).equals(requiredVersion) ? PREP_COMPATIBLE_VER : PREP_INCOMPATIBLE_VER);
		case PREP_AUTHORIZATION: {
			Account account = accounts.get(GameClient.readString(in));
			if (account == null || !account.password.equals(GameClient.readString(in))) {
				return GameClient.pack(PREP_ACCESS_DENIED);
			}
			return GameClient.pack(PREP_ACCESS_GRANTED, Byte.valueOf((byte) (account.activated ? PREP_ACTIVATED : PREP_NOT_ACTIVATED)));
		}
		case PREP_REGISTRATION: {
			String nick = GameClient.readString(in);
			if (accounts.containsKey(nick)) {
				return GameClient.pack(PREP_REG_FAILED);
			}
			Account account = new Account();
			account.password = GameClient.readString(in);
			accounts.put(nick, account);
			return GameClient.pack(PREP_REG_SUCCESS);
		}
		case PREP_START_BUY:
		case PREP_BUY_ITEM: {
			Account account = accounts.get(GameClient.readString(in));
			if (account == null) {
				return GameClient.pack(PREP_ACCESS_DENIED);
			}
			if (opcode == PREP_BUY_ITEM && !buy(account, in.readByte())) {
				return GameClient.pack(PREP_BUY_NOT_ENOUGH_MONEY);
			}
			List<Object> fields = new ArrayList<Object>();
			fields.add(account.money);
			for (int price : PRICES) {
				fields.add(price);
			}
			for (int count : account.items) {
				fields.add(count);
			}
			return GameClient.pack(PREP_BUY_INFO, fields.toArray());
		}
		case PREP_ROOM_GETLIST: {
			List<Object> fields = new ArrayList<Object>();
			fields.add(rooms.size());
			for (Room room : rooms) {
				fields.add(room.id);
				fields.add((byte) 0);
				fields.add((byte) 0);
				fields.add((byte) room.size);
				fields.add((byte) room.sheep.size());
				fields.add(room.name);
			}
			return GameClient.pack(PREP_ROOM_LIST, fields.toArray());
		}
		case PREP_ENTER_ROOM: {
			String login = GameClient.readString(in);
			Room room = room(in.readInt());
			boolean open = room != null && accounts.containsKey(login)
					&& (room.sheep.size() < room.size || find(room, login) != null);
			return GameClient.pack(open ? PREP_ROOM_OPEN : PREP_ROOM_LOCKED);
		}
		}
		return GameClient.pack(PREP_ACCESS_DENIED);
	}

	private static boolean buy(Account account, int type) {
		if (type < 0 || type >= PRICES.length || account.money < PRICES[type]) {
			return false;
		}
		account.money -= PRICES[type];
		account.items[type]++;
		return true;
	}

	// ---- UDP: the match ----

	private static Sheep find(Room room, String login) {
		for (Sheep sheep : room.sheep) {
			if (!sheep.isBot() && sheep.name.equals(login)) {
				return sheep;
			}
		}
		return null;
	}

	private void receive() {
		byte[] buffer = new byte[4096];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				if (packet.getLength() > 0) {
					byte[] data = new byte[packet.getLength()];
					System.arraycopy(buffer, 0, data, 0, data.length);
					packet(packet.getSocketAddress(), new DataInputStream(new ByteArrayInputStream(data)));
				}
			} catch (IOException e) {
				// closed, or a short packet
			}
		}
	}

	private void send(Sheep sheep, byte[] packet) {
		if (sheep.address != null) {
			try {
				udp.send(new DatagramPacket(packet, packet.length, sheep.address));
			} catch (IOException e) {
				// the client is gone
			}
		}
	}

	private void sendAll(Room room, Sheep except, byte[] packet) {
		for (Sheep sheep : room.sheep) {
			if (sheep != except && sheep.started) {
				send(sheep, packet);
			}
		}
	}

	private Object[] sheepAt(SocketAddress address) {
		for (Room room : rooms) {
			for (Sheep sheep : room.sheep) {
				if (address.equals(sheep.address)) {
					return new Object[] {room, sheep};
				}
			}
		}
		return null;
	}

	private static byte[] bonusPacket(byte gaid, float[] bonus) {
		return GameClient.pack(GAME_MAP_ADDOBJ, (byte) 1, gaid, (byte) bonus[0], bonus[1], bonus[2]);
	}

	private static byte[] enterPacket(List<Sheep> sheep) {
		List<Object> fields = new ArrayList<Object>();
		fields.add((byte) sheep.size());
		for (Sheep one : sheep) {
			fields.add(one.rpid);
			fields.add(one.isBot());
			fields.add(one.name);
		}
		return GameClient.pack(GAME_ENEMY_ENTER, fields.toArray());
	}

	private synchronized void packet(SocketAddress address, DataInputStream in) throws IOException {
		int opcode = in.readUnsignedByte();
		if (opcode == GAME_READY_PLAY && ignoreReady > 0) {
			ignoreReady--;
			return;
		} else if (opcode == GAME_READY_PLAY) {
			String login = GameClient.readString(in);
			Room room = room(in.readInt());
			Account account = accounts.get(login);
			if (room == null || account == null) {
				return;
			}
			Sheep player = find(room, login);
			if (player == null) {
				player = place(room, new Sheep());
				player.name = login;
				player.account = account;
			}
			player.address = address;
			join(room, player);
			return;
		}
		Object[] found = sheepAt(address);
		if (found == null) {
			return;
		}
		Room room = (Room) found[0];
		Sheep player = (Sheep) found[1];
		switch (opcode) {
		case GAME_START:
			player.started = true;
			player.idle = 0;
			sendAll(room, player, enterPacket(List.of(player)));
			break;
		case GAME_PLAYER_ACTION:
			player.x = in.readFloat();
			player.y = in.readFloat();
			player.angle = in.readFloat();
			player.speed = in.readFloat();
			player.idle = 0;
			break;
		case GAME_USE_OBJECT:
			useItem(room, player, in.readByte());
			break;
		case PREP_LEAVE_ROOM:
			leave(room, player);
			break;
		}
	}

	/** The first packets of the match: map, bonuses, place, the sheep there, items, score, money, sync. */
	private void join(Room room, Sheep player) {
		List<Object> map = new ArrayList<Object>();
		map.add((byte) 10);
		map.add((byte) 10);
		for (int i = 0; i < 100; i++) {
			map.add((float) (5 * Math.sin(i * 0.7)));
		}
		map.add((byte) 20);
		for (int i = 0; i < 20; i++) {
			map.add(random.nextFloat() * MAP_SIZE);
			map.add(random.nextFloat() * MAP_SIZE);
			map.add((byte) (i % 4));
		}
		send(player, GameClient.pack(GAME_MAP, map.toArray()));
		List<Object> bonuses = new ArrayList<Object>();
		bonuses.add((byte) room.bonuses.size());
		for (Map.Entry<Byte, float[]> bonus : room.bonuses.entrySet()) {
			float[] b = bonus.getValue();
			bonuses.add(bonus.getKey());
			bonuses.add((byte) b[0]);
			bonuses.add(b[1]);
			bonuses.add(b[2]);
		}
		send(player, GameClient.pack(GAME_MAP_ADDOBJ, bonuses.toArray()));
		send(player, GameClient.pack(GAME_PUT_PLAYER, player.x, player.y));
		List<Sheep> others = new ArrayList<Sheep>();
		for (Sheep sheep : room.sheep) {
			if (sheep != player && sheep.started) {
				others.add(sheep);
			}
		}
		send(player, enterPacket(others));
		Account account = player.account;
		send(player, itemsPacket(account.items, false));
		send(player, GameClient.pack(GAME_PLAYER_SCORE, account.score));
		send(player, GameClient.pack(GAME_PLAYER_MONEY, account.money));
		send(player, GameClient.pack(GAME_SYNC));
	}

	private static byte[] itemsPacket(int[] items, boolean bought) {
		return GameClient.pack(GAME_PLAYER_ITEMS, items[0], items[1], items[2], items[3], bought);
	}

	/** One more item of a type: picked up, or bought in the match. */
	private static byte[] delta(int type, boolean bought) {
		int[] items = new int[4];
		items[type] = 1;
		return itemsPacket(items, bought);
	}

	private void leave(Room room, Sheep player) {
		room.sheep.remove(player);
		sendAll(room, player, GameClient.pack(GAME_ENEMY_LEAVE, player.rpid));
	}

	/**
	 * An item used in the match: one is taken from the count if there is one and its effect is
	 * not running; with none, one is bought when the money allows (a delta with bought set).
	 */
	private void useItem(Room room, Sheep player, int type) {
		Account account = player.account;
		if (type < 0 || type > 3) {
			return;
		}
		if (account.items[type] == 0) {
			if (buy(account, type)) {
				send(player, GameClient.pack(GAME_PLAYER_MONEY, account.money));
				send(player, delta(type, true));
			}
			return;
		}
		if (type == 0 && player.ferromon == 0) {
			player.ferromon = EFFECT_TICKS;
		} else if (type == 1 && player.protect == 0) {
			player.protect = EFFECT_TICKS;
		} else if (type == 2) {
			hypnotize(room, player);
		} else if (type == 3 && player.slowed) {
			player.slowed = false;
		} else {
			return;
		}
		account.items[type]--;
	}

	/** Hypno sends the sheep near the user to sleep; a protected one resists. */
	private void hypnotize(Room room, Sheep user) {
		send(user, GameClient.pack(GAME_APPLY_EFFECT, GAME_EFFECT_SET_HYPNO));
		for (Sheep sheep : room.sheep) {
			if (sheep != user && distance2(user, sheep) < HYPNO_RADIUS * HYPNO_RADIUS && sheep.protect == 0) {
				sheep.hypno = HYPNO_TICKS;
				send(sheep, GameClient.pack(GAME_APPLY_EFFECT, GAME_EFFECT_HYPNO));
			}
		}
	}

	private static float near(float from, float to) {
		float d = to - from;
		if (d > MAP_SIZE / 2) d -= MAP_SIZE;
		if (d < -MAP_SIZE / 2) d += MAP_SIZE;
		return d;
	}

	static float distance2(Sheep a, float x, float y) {
		float dx = near(a.x, x), dy = near(a.y, y);
		return dx * dx + dy * dy;
	}

	static float distance2(Sheep a, Sheep b) {
		return distance2(a, b.x, b.y);
	}

	/** The target is in front of the hunter: along the hunter's heading. */
	static boolean inFront(Sheep hunter, Sheep target) {
		float dx = near(hunter.x, target.x), dy = near(hunter.y, target.y);
		return dx * Math.cos(hunter.angle) + dy * Math.sin(hunter.angle) > 0;
	}

	private void ticks() {
		while (running) {
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				for (Room room : rooms) {
					tick(room);
				}
			}
		}
	}

	/**
	 * One step of a room: bots move, effects run down, catches, bonus pickups and respawns, idle
	 * players thrown out, and every player told where the others are.
	 */
	void tick(Room room) {
		for (Sheep sheep : new ArrayList<Sheep>(room.sheep)) {
			if (sheep.isBot()) {
				moveBot(room, sheep);
			} else if (sheep.started && ++sheep.idle > IDLE_TICKS) {
				send(sheep, GameClient.pack(PREP_ROOM_LOCKED));
				leave(room, sheep);
			}
			if (sheep.fight > 0) sheep.fight--;
			if (sheep.hypno > 0) sheep.hypno--;
			if (sheep.ferromon > 0) sheep.ferromon--;
			if (sheep.protect > 0) sheep.protect--;
		}
		for (Sheep hunter : room.sheep) {
			for (Sheep target : room.sheep) {
				if (hunter != target && hunter.started && target.started && hunter.fight == 0 && target.fight == 0
						&& hunter.hypno == 0 && distance2(hunter, target) < CATCH_RADIUS * CATCH_RADIUS
						&& inFront(hunter, target)) {
					caught(room, hunter, target);
				}
			}
		}
		for (Sheep sheep : room.sheep) {
			for (Byte gaid : new ArrayList<Byte>(room.bonuses.keySet())) {
				float[] b = room.bonuses.get(gaid);
				if (sheep.started && distance2(sheep, b[1], b[2]) < CATCH_RADIUS * CATCH_RADIUS) {
					room.bonuses.remove(gaid);
					sheep.account.items[(int) b[0]]++;
					send(sheep, delta((int) b[0], false));
					sendAll(room, null, GameClient.pack(GAME_MAP_DELOBJ, gaid));
					room.respawns.add(new int[] {(int) b[0], RESPAWN_TICKS});
				}
			}
		}
		for (int[] respawn : new ArrayList<int[]>(room.respawns)) {
			if (--respawn[1] <= 0) {
				room.respawns.remove(respawn);
				sendAll(room, null, addBonus(room, respawn[0]));
			}
		}
		for (Sheep player : room.sheep) {
			if (!player.isBot() && player.started) {
				send(player, statesPacket(room, player));
			}
		}
	}

	private byte[] statesPacket(Room room, Sheep player) {
		List<Object> fields = new ArrayList<Object>();
		fields.add((byte) (room.sheep.size() - 1));
		for (Sheep sheep : room.sheep) {
			if (sheep != player) {
				fields.add(sheep.rpid);
				fields.add(sheep.x);
				fields.add(sheep.y);
				fields.add(sheep.angle);
				fields.add((int) (sheep.speed * 1000));
				fields.add((byte) state(sheep));
			}
		}
		return GameClient.pack(GAME_ENEMY_STATE, fields.toArray());
	}

	/** What the others see: fighting, vanished after losing, hypnotized, protected, walking or standing. */
	static int state(Sheep sheep) {
		if (sheep.fight > FIGHT_TICKS / 2) return 2;
		if (sheep.fight > 0) return 6;
		if (sheep.hypno > 0) return 5;
		if (sheep.protect > 0) return 4;
		return sheep.speed > 0 ? 1 : 0;
	}

	/**
	 * A catch: a protected target makes the attack fail; else the hunter wins score (double with
	 * ferromon) and money, the target loses score and is put in a new place.
	 */
	void caught(Room room, Sheep hunter, Sheep target) {
		hunter.fight = FIGHT_TICKS;
		target.fight = FIGHT_TICKS;
		if (target.protect > 0) {
			send(hunter, GameClient.pack(GAME_APPLY_EFFECT, GAME_EFFECT_PROTECTED_BOT));
			send(target, GameClient.pack(GAME_APPLY_EFFECT, GAME_EFFECT_PROTECT));
			return;
		}
		hunter.account.score += hunter.ferromon > 0 ? 2 * WIN_SCORE : WIN_SCORE;
		hunter.account.money += WIN_MONEY;
		hunter.slowed = true;
		target.account.score = Math.max(0, target.account.score - LOSE_SCORE);
		target.slowed = false;
		target.hypno = 0;
		target.x = random.nextFloat() * MAP_SIZE;
		target.y = random.nextFloat() * MAP_SIZE;
		send(hunter, GameClient.pack(GAME_APPLY_EFFECT, (byte) GAME_EFFECT_ACTION_WIN));
		send(hunter, GameClient.pack(GAME_PLAYER_SCORE, hunter.account.score));
		send(hunter, GameClient.pack(GAME_PLAYER_MONEY, hunter.account.money));
		send(target, GameClient.pack(GAME_APPLY_EFFECT, (byte) GAME_EFFECT_ACTION_LOSE));
		send(target, GameClient.pack(GAME_PLAYER_SCORE, target.account.score));
		send(target, GameClient.pack(GAME_PUT_PLAYER, target.x, target.y));
	}

	/** A bot wanders, turning now and then, and heads for a player that comes near. */
	private void moveBot(Room room, Sheep bot) {
		if (bot.fight > 0 || bot.hypno > 0) {
			return;
		}
		Sheep prey = null;
		for (Sheep sheep : room.sheep) {
			if (!sheep.isBot() && sheep.started && distance2(bot, sheep) < 80 * 80) {
				prey = sheep;
			}
		}
		if (prey != null) {
			bot.angle = (float) Math.atan2(near(bot.y, prey.y), near(bot.x, prey.x));
		} else if (random.nextInt(10) == 0) {
			bot.angle += random.nextFloat() - 0.5f;
		}
		bot.x = (bot.x + bot.speed * TICK * (float) Math.cos(bot.angle) + MAP_SIZE) % MAP_SIZE;
		bot.y = (bot.y + bot.speed * TICK * (float) Math.sin(bot.angle) + MAP_SIZE) % MAP_SIZE;
	}
}

package com.belvaren.funtag.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belvaren.funtag.BestSheepsList;
import com.belvaren.funtag.Main;
import com.belvaren.funtag.net.util.JSONParser;
import com.belvaren.funtag.net.util.SettingsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The game server's client. Requests go by HTTP to SERVER_PORT_TCP: a POST of the PREP_* opcode
 * and its payload, answered by the reply opcode and its payload; web content (best list, room
 * details, advert, update package) comes by GET. The match goes by UDP through a
 * DatagramProcessor. Replies reach the callers' handlers as the message codes they expect.
 */
public class GameClient implements Consts {

	private static final String TAG = GameClient.class.getName();
	private static final long NOOP_PERIOD = 30000;
	private static final String UPDATE_FILE = "update.apk";

	private static GameClient instance = null;

	private String login = null;
	private boolean activated = false;
	private Handler buyHandler = null;
	private Timer nooper = null;
	/**
	 * The download thread reads this while stopUpdate clears it from another thread.
	 */
	private volatile boolean updating = false;

	/**
	 * Set by enterRoom and sent by init; it stays -1 until a room opens.
	 */
	private int roomId = -1;
	private DatagramSocket socket = null;
	private DatagramProcessor processor = null;
	private LinkedBlockingQueue<byte[]> outQueue = null;
	private Handler gameHandler = null;
	private ClientTimer timer = null;

	/** What a request does with the server's reply. */
	private interface Reply {
		void onReply(int opcode, DataInputStream in) throws IOException;
	}

	private GameClient() {
	}

	public static GameClient getInstance() {
		if (instance == null) {
			instance = new GameClient();
		}
		return instance;
	}

	// ---- wire format ----

	/**
	 * Writes one field: a String in ENCODING ended by END_LINE, an Integer as int, a Byte as byte,
	 * a Float as float, a Boolean as boolean.
	 */
	public static byte[] pack(int opcode, Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Only the low byte of the opcode is written.
			out.writeByte(opcode);
			for (Object field : fields) {
				// A null field, or one of any other type, writes nothing, not even END_LINE.
				if (field instanceof String) {
					out.write(((String) field).getBytes(ENCODING));
					out.write(END_LINE);
				} else if (field instanceof Integer) {
					out.writeInt((Integer) field);
				} else if (field instanceof Byte) {
					out.writeByte((Byte) field);
				} else if (field instanceof Float) {
					out.writeFloat((Float) field);
				} else if (field instanceof Boolean) {
					out.writeBoolean((Boolean) field);
				}
			}
		} catch (IOException e) {
			// a byte array does not fail
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads a string in ENCODING up to its END_LINE.
	 */
	public static String readString(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads two bytes at a time and stops only on a pair that is all zero. A stream that ends
		// before that pair throws EOFException.
		for (;;) {
			byte b0 = in.readByte();
			byte b1 = in.readByte();
			if (b0 == 0 && b1 == 0) {
				break;
			}
			bytes.write(b0);
			bytes.write(b1);
		}
		return new String(bytes.toByteArray(), ENCODING);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static void send(Handler handler, int what, int arg1) {
		handler.sendMessage(handler.obtainMessage(what, arg1, 0));
	}

	private static void send(Handler handler, int what, Serializable data) {
		Message msg = handler.obtainMessage(what);
		// Receivers read the payload under the key "data".
		msg.getData().putSerializable("data", data);
		handler.sendMessage(msg);
	}

	private static void sendString(Handler handler, int what, String data) {
		Message msg = handler.obtainMessage(what);
		msg.getData().putString("data", data);
		handler.sendMessage(msg);
	}

	/** 57: the item counts (or deltas), and whether they were bought. */
	private static void sendItems(Handler handler, int[] items, boolean bought) {
		Message msg = handler.obtainMessage(57);
		msg.getData().putIntArray("data", items);
		msg.getData().putBoolean("bool", bought);
		handler.sendMessage(msg);
	}

	// ---- HTTP ----

	private static InetAddress getAddress() throws UnknownHostException {
		String host = SettingsUtil.getServer(Main.getContext());
		try {
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			// the server's name does not resolve: its own address
			if (host.equals(SERVER_ADDRESS)) {
				return InetAddress.getByName(SERVER_ADDRESS_IP);
			}
			throw e;
		}
	}

	private static HttpURLConnection open(String path) throws IOException {
		// Builds the URL from the resolved address, so the fallback reaches HTTP too.
		URL url = new URL("http", getAddress().getHostAddress(), SERVER_PORT_TCP, path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Without timeouts a silent server would hold the thread forever. With them the
		// IOException turns into 74.
		connection.setConnectTimeout(CLIENT_TIMEOUT);
		connection.setReadTimeout(CLIENT_TIMEOUT);
		return connection;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * Posts the request off the UI thread; a server that does not answer gives 74.
	 */
	private static void request(final Handler handler, final Reply reply, final int opcode, final Object... fields) {
		new Thread("request " + opcode) {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = open("/");
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					OutputStream out = connection.getOutputStream();
					out.write(pack(opcode, fields));
					out.close();
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(connection.getInputStream())));
					// An empty reply, or a payload too short for onReply, throws IOException and
					// also gives 74.
					reply.onReply(in.readUnsignedByte(), in);
				} catch (IOException e) {
					Log.e(TAG, "request " + opcode + " failed: " + e);
					handler.sendEmptyMessage(74);
				}
			}
		}.start();
	}

	/**
	 * Gets a page of the server's web content as text, or null when there is none.
	 */
	private static String get(String path) throws IOException {
		HttpURLConnection connection = open(path);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return new String(readAll(connection.getInputStream()), "UTF-8");
	}

	/** What a page request does with the page. */
	private interface Page {
		void onPage(String text);
	}

	private static void page(final Handler handler, final String path, final Page page) {
		new Thread("get " + path) {
			@Override
			public void run() {
				try {
					page.onPage(get(path));
				} catch (IOException e) {
					Log.e(TAG, "get " + path + " failed: " + e);
					handler.sendEmptyMessage(74);
				}
			}
		}.start();
	}

	// ---- start, account and shop ----

	/**
	 * Sends the manifest's version: 45 when the server takes it, 46 when an update is needed.
	 */
	public void checkVersion(final Handler handler) {
		String version;
		try {
			Context context = Main.getContext();
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// When the version cannot be read, an empty one is sent and the server decides.
			version = "";
		}
		request(handler, new Reply() {
			public void onReply(int opcode, DataInputStream in) {
				handler.sendEmptyMessage(opcode == PREP_COMPATIBLE_VER ? 45 : 46);
			}
		}, PREP_CLIENT_VER, version);
	}

	/**
	 * 50 when the login is accepted (the server also says whether the account is activated), 49
	 * when refused.
	 */
	public void authorize(final String nick, String pass, final Handler handler) {
		request(handler, new Reply() {
			public void onReply(int opcode, DataInputStream in) throws IOException {
				if (opcode == PREP_ACCESS_GRANTED) {
					login = nick;
					activated = in.readUnsignedByte() == PREP_ACTIVATED;
					// Noops start only after a granted login.
					startNooper();
					handler.sendEmptyMessage(50);
				} else {
					handler.sendEmptyMessage(49);
				}
			}
		}, PREP_AUTHORIZATION, nick, pass);
	}

	/**
	 * 47 when registered, 48 when the nick is taken.
	 */
	public void register(String nick, String pass, final Handler handler) {
		request(handler, new Reply() {
			public void onReply(int opcode, DataInputStream in) {
				handler.sendEmptyMessage(opcode == PREP_REG_SUCCESS ? 47 : 48);
			}
		}, PREP_REGISTRATION, nick, pass);
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	/**
	 * 70 with the advert's HTML, 71 when there is none.
	 */
	public void getAdvertisment(final Handler handler) {
		try {
			// encode can throw, and that also counts as no advert.
			page(handler, "/adv?login=" + encode(login), new Page() {
				public void onPage(String text) {
					if (text == null || text.length() == 0) {
						handler.sendEmptyMessage(71);
					} else {
						sendString(handler, 70, text);
					}
				}
			});
		} catch (IOException e) {
			handler.sendEmptyMessage(71);
		}
	}

	/**
	 * The shop's reply: the money, prices and item counts, or not enough money. To initBuy it gives
	 * 73, to buy 55 and 57.
	 */
	private Reply buyReply(final boolean start) {
		return new Reply() {
			public void onReply(int opcode, DataInputStream in) throws IOException {
				// Read when the reply comes, so replies go to the handler of the last initBuy.
				Handler handler = buyHandler;
				if (opcode != PREP_BUY_INFO) {
					// Any opcode other than the info means there is not enough money.
					handler.sendEmptyMessage(72);
					return;
				}
				int money = in.readInt();
				int[] prices = readInts(in);
				int[] items = readInts(in);
				if (start) {
					send(handler, 73, new BuyScreenInitData(money, prices, items));
				} else {
					send(handler, 55, money);
					sendItems(handler, items, false);
				}
			}
		};
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[4];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/**
	 * The shop's money, prices and item counts (73); buy's replies go to this handler too.
	 */
	public void initBuy(Handler handler) {
		buyHandler = handler;
		request(handler, buyReply(true), PREP_START_BUY, login);
	}

	/**
	 * Money (55) and item counts (57) after buying, or 72 when the money is not enough.
	 */
	public void buy(byte type) {
		request(buyHandler, buyReply(false), PREP_BUY_ITEM, login, Byte.valueOf(type));
	}

	/**
	 * Tells the server now and then that the logged-in player is still here.
	 */
	private synchronized void startNooper() {
		// Stopped first so that a second login does not leave two timers running.
		stopNooper();
		// A daemon thread, so the timer does not keep the process alive.
		nooper = new Timer("nooper", true);
		nooper.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					get("/noop?login=" + encode(login));
				} catch (IOException e) {
					Log.e(TAG, "noop failed: " + e);
				}
			}
		}, 0, NOOP_PERIOD);
	}

	public synchronized void stopNooper() {
		if (nooper != null) {
			nooper.cancel();
			nooper = null;
		}
	}

	// ---- rooms, best list and update ----

	/**
	 * 51 with the rooms as an ArrayList of Room.
	 */
	public void getRoomList(final Handler handler) {
		request(handler, new Reply() {
			public void onReply(int opcode, DataInputStream in) throws IOException {
				ArrayList<Room> rooms = new ArrayList<Room>();
				// The fields of a room must be read in the server's order: id, four bytes, then
				// the name.
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					Room room = new Room();
					room.setId(in.readInt());
					room.setMapType(in.readByte());
					room.setMapMode(in.readByte());
					room.setRoomSize(in.readByte());
					room.setPeopleQuantity(in.readByte());
					room.setName(readString(in));
					rooms.add(room);
				}
				send(handler, 51, rooms);
			}
		}, PREP_ROOM_GETLIST);
	}

	/**
	 * 68 with the best list, which the server gives as JSON.
	 */
	public void getBestSheeps(final Handler handler) {
		page(handler, "/best", new Page() {
			public void onPage(String text) {
				BestSheepsList list = JSONParser.getSheepsList(text);
				if (list == null) {
					handler.sendEmptyMessage(74);
				} else {
					send(handler, 68, list);
				}
			}
		});
	}

	/**
	 * 77 with the players of a room, which the server gives as lines "place name score".
	 */
	public void getRoomDetails(final Handler handler, int id) {
		page(handler, "/room?id=" + id, new Page() {
			public void onPage(String text) {
				if (text == null) {
					handler.sendEmptyMessage(74);
				} else {
					send(handler, 77, new BestSheepsList(text));
				}
			}
		});
	}

	/**
	 * Downloads the update package into the app's own storage: 79 with the percent done, 81 with
	 * the file's URI, 80 when it fails. Nothing is sent after stopUpdate.
	 */
	public void update(final Handler handler) {
		updating = true;
		new Thread("update") {
			@Override
			public void run() {
				File file = new File(Main.getContext().getFilesDir(), UPDATE_FILE);
				try {
					HttpURLConnection connection = open("/update");
					// This is -1 when the length is unknown, and then no percent is sent.
					int length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int done = 0, percent = -1, n;
					while (updating && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						// The long keeps done * 100 from overflowing. At 30000000 bytes it is
						// 3000000000, past the int range. The percent is only sent when it
						// changes.
						if (length > 0 && done * 100L / length != percent) {
							percent = (int) (done * 100L / length);
							send(handler, 79, percent);
						}
					}
					out.close();
					in.close();
					// Stopped during the download: the partial file is deleted and nothing is
					// sent.
					if (!updating) {
						file.delete();
						return;
					}
					updating = false;
					sendString(handler, 81, Uri.fromFile(file).toString());
				} catch (IOException e) {
					Log.e(TAG, "update failed: " + e);
					file.delete();
					// A failure after stopUpdate sends nothing.
					if (updating) {
						updating = false;
						handler.sendEmptyMessage(80);
					}
				}
			}
		}.start();
	}

	public void stopUpdate() {
		updating = false;
	}

	// ---- the match ----

	/**
	 * 53 when the room lets the player in, 54 when it is locked.
	 */
	public void enterRoom(final int id, final Handler handler) {
		request(handler, new Reply() {
			public void onReply(int opcode, DataInputStream in) {
				if (opcode == PREP_ROOM_OPEN) {
					roomId = id;
					handler.sendEmptyMessage(53);
				} else {
					handler.sendEmptyMessage(54);
				}
			}
		}, PREP_ENTER_ROOM, login, Integer.valueOf(id));
	}

	/**
	 * Asks the server for the game over UDP; the first packets go to the given handler. A repeated
	 * call starts anew.
	 */
	public void init(Handler handler) {
		// Drops any earlier socket and threads before new ones start.
		stopGame(null);
		gameHandler = handler;
		try {
			socket = new DatagramSocket();
			outQueue = new LinkedBlockingQueue<byte[]>();
			processor = new DatagramProcessor(socket, getAddress(), new LinkedBlockingQueue<byte[]>(), outQueue, packetHandler);
			processor.start();
			// Sends roomId as it stands, so it is -1 if no room was entered.
			sendPacket(pack(GAME_READY_PLAY, login, Integer.valueOf(roomId)));
		} catch (IOException e) {
			// With no processor, sendPacket drops every packet.
			Log.e(TAG, "no game socket: " + e);
		}
	}

	/**
	 * Made when the server's sync arrives, null until then.
	 */
	public ClientTimer getTimer() {
		return timer;
	}

	/**
	 * From now on the game packets go to the world's handler.
	 */
	public void startGame(Handler handler) {
		// The handler is switched before GAME_START, so the replies reach the world.
		gameHandler = handler;
		sendPacket(pack(GAME_START));
	}

	public void playerAction(float x, float y, float angle, float speed) {
		sendPacket(pack(GAME_PLAYER_ACTION, Float.valueOf(x), Float.valueOf(y), Float.valueOf(angle), Float.valueOf(speed)));
	}

	public void useObject(int id) {
		// Only the low 8 bits are sent, so 300 goes out as 44.
		sendPacket(pack(GAME_USE_OBJECT, Byte.valueOf((byte) id)));
	}

	public void leaveRoom() {
		stopGame(pack(PREP_LEAVE_ROOM));
	}

	public void onDestroy() {
		stopNooper();
		stopUpdate();
		stopGame(null);
	}

	private void sendPacket(byte[] packet) {
		// Packets sent while no processor runs are dropped, not kept.
		if (processor != null && processor.isRunning()) {
			outQueue.add(packet);
		}
	}

	/**
	 * Stops the game's threads; the last packet (or an empty one) wakes the writer so that it
	 * ends, and the socket closes once it has been sent.
	 */
	private void stopGame(byte[] last) {
		if (processor == null) {
			return;
		}
		processor.setRunning(false);
		outQueue.add(last != null ? last : new byte[0]);
		final DatagramSocket old = socket;
		// The old socket gets 500 ms to send the last packet before it closes.
		packetHandler.postDelayed(new Runnable() {
			public void run() {
				old.close();
			}
		}, 500);
		// Cleared at once, so a new init can start while the old socket waits to close.
		processor = null;
		socket = null;
		timer = null;
	}

	/**
	 * Reads each game packet on the main thread and hands it on as the message its handler
	 * expects.
	 */
	private final Handler packetHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			// Read once. Packets that come while no handler is set are dropped.
			Handler handler = gameHandler;
			if (msg.what != DatagramProcessor.MSG_NEW_DATA || data == null || handler == null) {
				return;
			}
			try {
				readPacket(new DataInputStream(new ByteArrayInputStream(data)), handler);
			} catch (IOException e) {
				Log.e(TAG, "bad packet: " + e);
			}
		}
	};

	private void readPacket(DataInputStream in, Handler handler) throws IOException {
		// Unknown opcodes are skipped without a message.
		int opcode = in.readUnsignedByte();
		switch (opcode) {
		case GAME_PLAYER_SCORE:
			// An int value takes the int overload, so it arrives in arg1, not under "data".
			send(handler, 56, in.readInt());
			break;
		case GAME_PLAYER_MONEY:
			send(handler, 55, in.readInt());
			break;
		case GAME_PLAYER_ITEMS:
			// Java evaluates arguments left to right, so the counts are read before the flag, in
			// packet order.
			sendItems(handler, readInts(in), in.readBoolean());
			break;
		case GAME_ENEMY_ENTER: {
			ArrayList<Enemy> enemies = new ArrayList<Enemy>();
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				byte rpid = in.readByte();
				// bot is read first because in the packet it comes before the name.
				boolean bot = in.readBoolean();
				enemies.add(new Enemy(rpid, readString(in), bot));
			}
			send(handler, 58, enemies);
			break;
		}
		case GAME_ENEMY_STATE: {
			ArrayList<EnemyState> states = new ArrayList<EnemyState>();
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				// The arguments are read left to right: rpid, x, y, angle, speed, state.
				states.add(new EnemyState(in.readByte(), in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readByte()));
			}
			send(handler, 59, states);
			break;
		}
		case GAME_ENEMY_LEAVE:
			// A byte widens to int before boxing, so the rpid arrives in arg1. The same holds for
			// 66 and 61.
			send(handler, 65, in.readByte());
			break;
		case GAME_PUT_PLAYER:
			send(handler, 60, new Point(in.readFloat(), in.readFloat()));
			break;
		case GAME_MAP_ADDOBJ: {
			ArrayList<GameBonus> bonuses = new ArrayList<GameBonus>();
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				bonuses.add(new GameBonus(in.readByte(), in.readByte(), in.readFloat(), in.readFloat()));
			}
			send(handler, 62, bonuses);
			break;
		}
		case GAME_MAP_DELOBJ:
			send(handler, 66, in.readByte());
			break;
		case GAME_APPLY_EFFECT:
			send(handler, 61, in.readByte());
			break;
		case GAME_MAP: {
			// The first byte gives the rows and the second the columns, both up to 255. The grid
			// is read row by row.
			float[][] grid = new float[in.readUnsignedByte()][in.readUnsignedByte()];
			for (float[] row : grid) {
				for (int j = 0; j < row.length; j++) {
					row[j] = in.readFloat();
				}
			}
			Flower[] flowers = new Flower[in.readUnsignedByte()];
			for (int i = 0; i < flowers.length; i++) {
				flowers[i] = new Flower(in.readFloat(), in.readFloat(), in.readByte());
			}
			send(handler, 64, new GameMap(grid, flowers));
			break;
		}
		case GAME_SYNC:
			// Each sync makes a new timer and replaces the old one.
			timer = new ClientTimer();
			// lets the initializer see that the timer is there
			handler.sendEmptyMessage(GAME_SYNC);
			break;
		case PREP_ROOM_LOCKED:
			// Being locked during the match gives the same 54 as a refused entry.
			handler.sendEmptyMessage(54);
			break;
		}
	}
}

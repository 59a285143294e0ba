/*
 * Collects the pieces needed to start a game from messages posted to its own Handler and, once
 * every piece is present, sends one MSG_INIT_COMPLETE message carrying them to mainHandler. Each
 * message code stores one piece, such as the map, bonus list, player point, enemy list, items,
 * score or money, in a field. checkInitComplete then tests whether every piece is present and
 * whether GameClient already has a timer. Completion is reported only once; later messages still
 * overwrite fields but send nothing. The packet counter is static, so each new instance resets it
 * and all instances share it.
 */
package com.belvaren.funtag.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class GameInitializer {

	/**
	 * The value -1 marks score and money as not yet received, so a received value counts only if
	 * it is 0 or more.
	 */
	private int score = -1, money = -1;
	private int[] items;
	private List<Enemy> enemies;
	private Point point;
	private List<GameBonus> bonuses;
	private GameMap map;
	private boolean initComplete = false;
	public static final int MSG_INIT_COMPLETE = 110;
	public static final int INIT_TIMEOUT = 5000;
	private static final String TAG = GameInitializer.class.getName();
	private Handler mainHandler, handler;
	private static int packets;
	public static final String DATA = "data";

	private long timestart = -1;
	
	public GameInitializer(Handler mainHandler) {
		this.mainHandler = mainHandler;
		packets = 0;
		// A Handler created without a Looper argument binds to the constructing thread's Looper,
		// so this object must be built on a thread that has one, and that thread runs
		// handleMessage.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				packets++;
				// timestart records when the first message arrived, so the duration logged on
				// completion is measured from then.
				if (timestart < 0) {
					timestart = System.currentTimeMillis();
				}
				super.handleMessage(msg);
				// Score and money arrive in arg1, and the other pieces arrive in the bundle under
				// DATA; an unlisted code stores nothing but still triggers the completion check.
				switch (msg.what) {
				case 64:
					GameMap map = (GameMap) msg.getData().getSerializable(DATA);
					handleMap(map);
					break;
				case 62:
					List<GameBonus> bonuses = (List<GameBonus>) msg.getData().getSerializable(DATA);
					handleMapAddObj(bonuses);
					break;
				case 60:
					Point p = (Point) msg.getData().getSerializable(DATA);
					handlePutPlayer(p);
					break;
				case 58:
					List<Enemy> enemies = (List<Enemy>) msg.getData().getSerializable(DATA);
					handleEnemyEntered(enemies);
					break;
				case 57:
					int[] items = msg.getData().getIntArray(DATA);
					handleItemsChanged(items);
					break;
				case 56:
					int score = msg.arg1;
					handleScoreChanged(score);
					break;
				case 55:
					int money = msg.arg1;
					handleMoneyChanged(money);
					break;
				}
				checkInitComplete();
			}
		};
	}

	private void handleScoreChanged(int score) {
		this.score = score;
	}

	private void handleMoneyChanged(int money) {
		this.money = money;
	}

	private void handleItemsChanged(int[] items) {
		this.items = items;
	}

	private void handleEnemyEntered(List<Enemy> enemies) {
		this.enemies = enemies;
	}

	private void handlePutPlayer(Point p) {
		this.point = p;
	}

	private void handleMapAddObj(List<GameBonus> bonuses) {
		this.bonuses = bonuses;
	}

	private void handleMap(GameMap map) {
		this.map = map;
	}

	public boolean isInitComplete() {
		return initComplete;
	}

	private void checkInitComplete() {
		if (!initComplete) {
			// A missing timer holds completion back even when all the data is in, and the check
			// runs again only when the next message arrives.
			final ClientTimer timer = GameClient.getInstance().getTimer();
			if (timer != null && score >= 0 && money >= 0 && items != null
					&& enemies != null && point != null && bonuses != null
					&& map != null) {
				initComplete = true;
				Log.e(TAG, "init complete");
				Message msg = new Message();
				msg.what = MSG_INIT_COMPLETE;
				InitData data = new InitData();
				data.setBonuses(bonuses);
				data.setEnemies(enemies);
				data.setItems(items);
				data.setPoint(point);
				data.setScore(score);
				data.setMoney(money);
				data.setMap(map);
				msg.getData().putSerializable(DATA, data);
				this.mainHandler.sendMessage(msg);
				long ellapsed = System.currentTimeMillis() - timestart;
				Log.e(TAG, "init finished in " + ellapsed + " ms");
			}
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public static int getPacketCount() {
		return packets;
	}
}

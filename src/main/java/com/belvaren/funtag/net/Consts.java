/*
 * Holds shared constants for the networking classes, which implement this interface to use them
 * unqualified. These cover connection settings, text encoding, and numeric message codes for
 * gameplay, effects and the pre-game exchange of authorization, registration, version checks,
 * rooms and purchases.
 */
package com.belvaren.funtag.net;

public interface Consts {

	@SuppressWarnings("unused")
	public static final String PREFS = "jokesheep", SERVER_ADDRESS = "server.example", SERVER_ADDRESS_IP = "203.0.113.40";
	public static final String ENCODING = "unicode";

	/**
	 * DatagramWriter addresses every datagram to SERVER_PORT_UDP.
	 */
	public static final int SERVER_PORT_UDP = 80, SERVER_PORT_TCP = 80, CLIENT_TIMEOUT = 4000;

	public static final byte[] END_LINE = new byte[2];

	//OPCODES
	public static final int GAME_READY_PLAY = 1,
			GAME_PLAYER_SCORE = 2,
			GAME_PLAYER_ITEMS = 3,
			GAME_PLAYER_MONEY = 16,
			GAME_ENEMY_LEAVE = 8,
			GAME_ENEMY_STATE = 9,
			GAME_ENEMY_ENTER = 90,
			GAME_PUT_PLAYER = 7,
			GAME_MAP_ADDOBJ = 5,
			GAME_MAP_DELOBJ = 6,
			GAME_USE_OBJECT = 10,
			GAME_APPLY_EFFECT = 11,
			GAME_PLAYER_ACTION = 12,
			GAME_MAP = 14,
			GAME_SYNC = 13,
			GAME_START = 15;
	
	/**
	 * The first six effect codes are declared as int, while the four below are declared as byte.
	 */
	public static final int GAME_EFFECT_ACTION_LOSE = 1,
	GAME_EFFECT_ACTION_WIN = 2,
	GAME_EFFECT_FASTER = 3,
	GAME_EFFECT_SLOWER = 4,
	GAME_EFFECT_WIN = 5,
	GAME_EFFECT_LOSE = 6;
	public static final byte GAME_EFFECT_PROTECT = 7,
			GAME_EFFECT_HYPNO = 8,
			GAME_EFFECT_SET_HYPNO = 9,
			GAME_EFFECT_PROTECTED_BOT = 10;

	//bots

	public static final int ENOUGH_NEXT_STATES = 10, TOO_MANY_STATES = 20;
	
	// CONNECT PREPARATION

	public static final int PREP_AUTHORIZATION = 64, 
			PREP_ACCESS_GRANTED = 65,
			PREP_ACCESS_DENIED = 66,
			PREP_ACTIVATED = 67,
			PREP_NOT_ACTIVATED = 68,
			PREP_REGISTRATION = 48,
			PREP_REG_SUCCESS = 49,
			PREP_REG_FAILED = 50,
			PREP_CLIENT_VER = 32,
			PREP_COMPATIBLE_VER = 33,
			PREP_INCOMPATIBLE_VER = 34,
			PREP_ROOM_GETLIST = 80, 
			PREP_ROOM_LIST = 81,
			PREP_ENTER_ROOM = 82,
			PREP_ROOM_OPEN = 83,
			PREP_ROOM_LOCKED = 84, 
			PREP_LEAVE_ROOM = 85,
			PREP_RESTORE_PASS = 86,
			PREP_RESTORE_NEW_PASS = 87,
			PREP_RESTORE_FAIL = 88,
			PREP_START_BUY = 86, PREP_BUY_INFO = 87, PREP_BUY_ITEM = 88, PREP_BUY_NOT_ENOUGH_MONEY = 89;
}

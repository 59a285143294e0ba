package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * A bonus lying on the map: its id on the map (gaid), its item type 0..3 and its place.
 */
public class GameBonus implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A byte read from the packet, the same width as the id GAME_MAP_DELOBJ carries.
	 */
	private byte gaid;
	/**
	 * Read as a signed byte and widened to int.
	 */
	private int type;
	private float x, y;

	public GameBonus(byte gaid, int type, float x, float y) {
		this.gaid = gaid;
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public byte getGaid() {
		return gaid;
	}

	public int getType() {
		return type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}

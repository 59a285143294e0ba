package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * A flower of the map: its place and its type, 0..3.
 */
public class Flower implements Serializable {

	private static final long serialVersionUID = 1L;
	private float x, y;
	/**
	 * Read as a signed byte from the map packet and widened to int.
	 */
	private int type;

	public Flower(float x, float y, int type) {
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getType() {
		return type;
	}
}

package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * A place on the map, as the server puts the player.
 */
public class Point implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Float map coordinates. Any float is kept, with no rounding or range check.
	 */
	private float x, y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}

package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * Where another sheep is and what it does: speed in thousandths of a unit per millisecond, state
 * as GameWorld reads it (0 stays, 1 walks, 2 fights, 4 protected, 5 hypnotized, 6 vanishes, 8
 * resists hypno).
 */
public class EnemyState implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte rpid;
	private float x, y, angle;
	/**
	 * Thousandths per millisecond, so 1500 is 1.5 units per millisecond.
	 */
	private int speed;
	/**
	 * GameClient reads this as a signed byte, so it lies in -128..127.
	 */
	private int state;

	public EnemyState(byte rpid, float x, float y, float angle, int speed, int state) {
		this.rpid = rpid;
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.speed = speed;
		this.state = state;
	}

	public byte getRpid() {
		return rpid;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getAngle() {
		return angle;
	}

	public int getSpeed() {
		return speed;
	}

	public int getState() {
		return state;
	}
}

package com.belvaren.funtag;

import com.belvaren.funtag.GameInterface.GameInterface;

import javax.microedition.khronos.opengles.GL10;

/**
 * Computer manipulator control class
 *
 */
public class BotControl extends MapPlayer {
	private long timestamp = System.currentTimeMillis();

	public BotControl(PlayerView view, float scale, float awidth, float aheight, int color) {
		// The scale and color arguments are not stored.
		init();
		this.view = view;
		area_width = awidth;
		area_height = aheight;
	}

	/** get time stamp of last semantics change */
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public float calcAngleVector(float x1, float y1, float x2, float y2) {
		// Returns NaN when either vector has zero length; rounding that pushes cosa just past 1
		// or -1 is clamped.
		float cosa = (x1*x2 + y1*y2) / (float)Math.sqrt((x1*x1 + y1*y1)*(x2*x2 + y2*y2));
		float anglev = (float)Math.acos(Math.max(-1.0f, Math.min(1.0f, cosa)));
		return anglev;
	}

	//return angle in radians [-pi; pi]
	public float getAngleLookAt(float x, float y) {
		float rx = getNearX(x);
		float ry = getNearY(y);
		// A point 10 units ahead along the current heading gives the facing vector.
		float ax = rx + (float)Math.cos(angle) * 10;
		float ay = ry + (float)Math.sin(angle) * 10;
		//calculate agle to see at target coords
		float va = calcAngleVector(ax - rx, ay - ry, x - rx, y - ry);
		//special case to determine angle direction from pion point of view
		float val = (ay - y)*rx + (y - ry)*ax + (ry - ay)*x;
		if (val > 0.0f)
			va = -va;

		return va;
	}

	public void draw(GL10 gl, GridMap grid, float cx, float cy, float vx, float vy, float angle_cam) {
		float rx = getNearX(vx);
		float ry = getNearY(vy);
		float va = getAngleLookAt(cx, cy);
		view.draw(gl, grid, rx - vx, ry - vy, x, y, angle_cam, -va);
	}

	public void process(int msec) {
		//use the item when the bonus is available and its effect is not running
		if (bonus[Bonus.BONUS_PROTECT] > 0 && getEffect(PlayerEffect.EF_PROTECT) == null)
			actionItem(GameInterface.MSG_BTN_PROTECT, false);
	}

	public String toString() {
		return view != null ? view.getName() : null;
	}
}

package com.belvaren.funtag;

import javax.microedition.khronos.opengles.GL10;

/**
 * Interface of the map for game logic and scene rendering
 */
public interface AbstractGameMap {
	/**
	 * Draw map with specified look-at point and angle viewpoint
	 * @param gl GL10 reference
	 * @param x look-at point X coordinate
	 * @param y look-at point Y coordinate
	 * @param angle camera view angle
	 */
	public void drawLookAt(GL10 gl, float x, float y, float angle);
}

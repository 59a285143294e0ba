package com.belvaren.funtag;

/**
 * Client-Side interface
 *
 */
public interface ClientSide {
	/**
	 * Move one player's model to given position
	 * @param id player's id
	 * @param x new X coordinate
	 * @param y new Y coordinate
	 * @param linear_speed new linear speed
	 * @param angle_speed new angular speed
	 */
	public void setMovePlayer(int id, float x, float y, float linear_speed, float angle_speed);
}

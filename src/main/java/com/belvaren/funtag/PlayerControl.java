/*
 * Draws this player at view origin (0,0) through its PlayerView, from its own x and y, with sprite
 * angle PI minus its heading plus the camera shift.
 */
package com.belvaren.funtag;

import javax.microedition.khronos.opengles.GL10;

public class PlayerControl extends MapPlayer{
	private static final float PI = 3.14159f;
	
	public PlayerControl(PlayerView view,float area_width,float area_height){
		init();
	    this.view = view;
	    this.area_width = area_width;
	    this.area_height = area_height;
	}
	
	@Override
	public void draw(GL10 gl,GridMap grid,float map_x, float map_y, float shift_x, float shift_y, float shift_angle){
		view.draw(gl,grid,0.0f,0.0f,x, y, shift_angle, PI - angle + shift_angle);		
	}
}

/*
 * Places a bonus item at a random spot on a wrapping arena and draws it as a textured quad
 * standing upright on the terrain and turned across the camera direction. Positions are taken
 * relative to the viewer through BotControl.getNearest, so the wrapped copy closest to the viewer
 * is the one drawn. The constructor fills a fixed index buffer for two triangles, and each draw
 * call rewrites the four-vertex buffer. Two bonuses compare equal when both coordinates differ by
 * less than 1.
 */
package com.belvaren.funtag;

import com.belvaren.funtag.AnimatedObject.AnimatedObject;
import com.belvaren.funtag.AnimatedObject.Frame;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Bonus model
 *
 */
public class Bonus extends MapObject {
	/**
	 * The four ids below run from 0 to BONUS_COUNT-1.
	 */
	public static final int BONUS_COUNT = 4; //bonuses count

	public static final int BONUS_FERRO = 0;
	public static final int BONUS_PROTECT = 1;
	public static final int BONUS_HYPNO = 2;
	public static final int BONUS_SPEED = 3;

	private int id = 0; //bonus id
	private float x = 0; //bonus position
	private float y = 0;
	private float scale = 0; //map scale
	private float area_width = 0; //map arena size
	private float area_height = 0;
	private AnimatedObject view = null; //animated object
	private float distance = 0;
	private FloatBuffer vbuffer = null; //to create image vertices
	private ShortBuffer ibuffer = null; //to export in OpenGL

	/**
	 * area_width and area_height must be assigned before newPosition runs, because it scales its
	 * random values by them.
	 */
	public Bonus(AnimatedObject view, int id, float scale, float awidth, float aheight) {
		this.id = id;
		this.scale = scale;
		area_width = awidth;
		area_height = aheight;
		this.view = view;
		//random place on the map
		newPosition();

		//allocate 2 triangles to make 1 rectangle
		vbuffer = BufferUtils.allocateFloat(4*3);
		ibuffer = BufferUtils.allocateShort(6);
		// Indices 0,1,3 and 1,2,3 split the quad 0-1-2-3 into two triangles sharing the edge 1-3.
		ibuffer.put((short) 0);
		ibuffer.put((short) 1);
		ibuffer.put((short) 3);
		ibuffer.put((short) 1);
		ibuffer.put((short) 2);
		ibuffer.put((short) 3);
		((Buffer) ibuffer).position(0);
	}

	public float getAngle() {
		return 0;
	}

	public float getNearX(float vx) {
		return BotControl.getNearest(vx, x, area_width);
	}

	public float getNearY(float vy) {
		return BotControl.getNearest(vy, y, area_height);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setDistance(float d) {
		distance = d;
	}

	public float getDistance() {
		return distance;
	}

	public int getID() {
		return id;
	}

	public void newPosition() {
		// Math.random is in [0,1), so x falls in [0, area_width) and y in [0, area_height).
		x = (float)Math.random() * area_width;
		y = (float)Math.random() * area_height;
	}

	//do nothing
	public void process(int msec) {
	}

	public void draw(GL10 gl, GridMap grid, float cx, float cy, float vx, float vy, float angle) {
		//optimize values accesses
		FloatBuffer vb = vbuffer;

		//calculate bonus position relative to the viewer
		float rx = getNearX(vx);
		float ry = getNearY(vy);
		float xx = rx - vx;
		float yy = ry - vy;

		Frame frame = view.getFrame();
		float lscale = scale * view.getCorrection();
		//always draw the first frame
		view.setFrame(0);
		view.preDraw(gl);
		float width = frame.getWidth();
		// Width is left unscaled here because dx and dy already carry lscale, so width*dx is the
		// scaled horizontal extent.
		float height = lscale * frame.getHeight();

		//turn the image plane across the camera direction
		float dx = lscale * (float)Math.cos(1.57f+angle);
		// 1.57 is close to pi/2, so (dx,dy) points perpendicular to the camera angle; for angle 0,
		// dx is about 0 and dy about lscale, so the quad spans along y.
		float dy = lscale * (float)Math.sin(1.57f+angle);
		float x1 = xx - width * dx / 2;
		float x2 = xx + width * dx / 2;
		float y1 = yy - width * dy / 2;
		float y2 = yy + width * dy / 2;

		// Ground height is sampled at the absolute bonus position and lowered by 5; vertices 0 and
		// 3 are placed height below that value, vertices 1 and 2 at it.
		float h = grid.getValueQ(x, y) - 5;
		vb.put(x1); vb.put(y1); vb.put(h - height); //0:
		vb.put(x1); vb.put(y1); vb.put(h); //1:
		vb.put(x2); vb.put(y2); vb.put(h); //2:
		vb.put(x2); vb.put(y2); vb.put(h - height); //3:
		((Buffer) vb).position(0);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();
	    GameCamera.applyView(gl);

		//draw with alpha blending
		gl.glDepthMask(false);
		
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vb);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, frame.getBuffer());
		gl.glDrawElements(GL10.GL_TRIANGLES, 2*3, GL10.GL_UNSIGNED_SHORT, ibuffer);

		gl.glDepthMask(true);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Bonus))
			return false;
		Bonus other = (Bonus)o;
		//consider 1 to be less than distance between item and grid node
		return Math.abs(other.x - x) < 1 && Math.abs(other.y - y) < 1;
	}
}

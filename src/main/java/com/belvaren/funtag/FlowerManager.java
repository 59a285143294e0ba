/*
 * Keeps flowers built from Flower descriptors as textured squares lying on the terrain, each with
 * a random size and rotation. On each draw it picks the flowers within 60 units of the viewer,
 * rewrites their vertices relative to the viewer, shrinking those between radius0 and radius1, and
 * renders them with one of four textures. items and count are replaced by every draw, so
 * prepareItem and changeView work on the most recent visible set.
 */
package com.belvaren.funtag;

import com.belvaren.funtag.net.Flower;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Flower object container
 *
 */
public class FlowerManager {
	/**
	 * allItems holds every flower; items holds only the subset chosen by the last
	 * getVisibleFlowers.
	 */
	private List<Item> allItems;
	private ShortBuffer ibuffer = null;
	private FloatBuffer tbuffer = null;
	private Item[] items = null;
	private int count = 0; //actual number of flowers in use
	private float radius0 = 0; //full size radius
	private float radius1 = 0; //radius where flowers shrink to nothing
	private GLTexture textures[] = null;
	private GridMap grid = null;
	private float width = 0;
	private float height = 0;

	//flowers sizes
	private static final float MIN_SIZE = 1.5f;
	private static final float MAX_SIZE = 3.0f;

	/**
	 * Textures are loaded before createFlowers because it indexes them by Flower.getType, which
	 * therefore must be 0 to 3.
	 */
	public FlowerManager(GL10 gl, GridMap grid, int fcount, float radius0, float radius1, float width, float height, Flower[] flowers) {
		count = fcount;
		this.radius0 = radius0;
		this.radius1 = radius1;
		this.grid = grid;
		this.width = width;
		this.height = height;

		//allocate 2 triangles to make 1 rectangle
		ibuffer = BufferUtils.allocateShort(6);
		ibuffer.put((short) 0);
		ibuffer.put((short) 1);
		ibuffer.put((short) 3);
		ibuffer.put((short) 1);
		ibuffer.put((short) 2);
		ibuffer.put((short) 3);
		((Buffer) ibuffer).position(0);

		//texture vertices - same for all objects
		tbuffer = BufferUtils.allocateFloat(4*2);
		// Corners 0 to 3 map to (0,0),(0,1),(1,1),(1,0); one buffer serves every flower since all
		// quads use the same corner order.
		tbuffer.put(0f); tbuffer.put(0f);
		tbuffer.put(0f); tbuffer.put(1f);
		tbuffer.put(1f); tbuffer.put(1f);
		tbuffer.put(1f); tbuffer.put(0f);
		((Buffer) tbuffer).position(0);

		textures = new GLTexture[4];
		textures[0] = GLTM.getTexture(gl, 0, "environment/flower1.png", 1); 
		textures[1] = GLTM.getTexture(gl, 0, "environment/flower2.png", 1); 
		textures[2] = GLTM.getTexture(gl, 0, "environment/flower3.png", 1); 
		textures[3] = GLTM.getTexture(gl, 0, "environment/flower4.png", 1); 

		items = new Item[fcount];
		createFlowers(flowers);
	}

	private class Item {
		public Vertex v0, v1, v2, v3;
		public float x = 0; //coordinates
		public float y = 0;
		public float size = 0;
		public GLTexture tex = null;
		public FloatBuffer vbuffer = null; //to create image vertices
	}

	private class Vertex {
		float x, y, z;
	}

	/**
	 * Each corner is the (xx,yy) offset turned by another 90 degrees, at distance size from the
	 * centre; with size 2 and angle 0 the corners are (x+2,y),(x,y+2),(x-2,y),(x,y-2). Each z is
	 * sampled from the grid so the square follows the terrain.
	 */
	private void createCorners(Item item) {
		float x = item.x;
		float y = item.y;

		//4 corners of a square around the flower position, turned by a random angle
		float angle = RND.frandom(MC.PI);

	    float xx = item.size * (float)Math.cos(angle);
	    float yy = item.size * (float)Math.sin(angle);

		item.v0.x = x + xx;
		item.v0.y = y + yy;
		item.v0.z = grid.getValueQ(item.v0.x, item.v0.y);
		item.v1.x = x - yy;
		item.v1.y = y + xx;
		item.v1.z = grid.getValueQ(item.v1.x, item.v1.y);
		item.v2.x = x - xx;
		item.v2.y = y - yy;
		item.v2.z = grid.getValueQ(item.v2.x, item.v2.y);
		item.v3.x = x + yy;
		item.v3.y = y - xx;
		item.v3.z = grid.getValueQ(item.v3.x, item.v3.y);
	}

	private void createFlowers(Flower[] flowers) {
		allItems = new ArrayList<Item>();
		for (Flower cur : flowers) {
			Item it = new Item();
			it.v0 = new Vertex();
			it.v1 = new Vertex();
			it.v2 = new Vertex();
			it.v3 = new Vertex();
			it.vbuffer = BufferUtils.allocateFloat(4*3);
			it.x = cur.getX();
			it.y = cur.getY();
			it.tex = textures[cur.getType()];
			// Size is uniform in [MIN_SIZE, MAX_SIZE).
			it.size = (float)Math.random() * (MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			createCorners(it);
			allItems.add(it);
		}
	}

	/**
	 * Moves val towards base by the factor scale; with base 10, val 14 and scale 0.5 the result is
	 * 12.
	 */
	private float rescale(float val, float base, float scale) {
		if (scale != 1.0f)
			val = base + (val - base) * scale;
		return val;
	}

	/**
	 * The centre and corner are each unwrapped to the copy nearest the viewer, the corner is
	 * pulled towards the centre by scale, then made viewer-relative and lowered by dz.
	 */
	private void writeVertex(FloatBuffer vb, Item item, Vertex v, float scale, float vx, float vy, float dz) {
		float cx = BotControl.getNearest(vx, item.x, width);
		float cy = BotControl.getNearest(vy, item.y, height);
		float x = BotControl.getNearest(vx, v.x, width);
		float y = BotControl.getNearest(vy, v.y, height);
		x = rescale(x, cx, scale);
		y = rescale(y, cy, scale);
			vb.put(x - vx);
			vb.put(y - vy);
			vb.put(v.z - dz);
	}

	private void prepareItem(float vx, float vy) {
		// With radius0 10 and radius1 20, min2 is 100 and max2 400; a squared distance of 250
		// gives scale (400-250)/300 = 0.5.
		float min2 = radius0 * radius0;
		float max2 = radius1 * radius1;
		for (int i=0; i<count; i++) {
			Item item = items[i];
			FloatBuffer vb = item.vbuffer;

			float scale = 1.0f; //size scale
			float len2 = calcDistance(item.x, item.y, vx, vy);
			if (len2 > min2)
				scale = (max2 - len2)/(max2 - min2); //1..0

			//recalculate model coordinates
			((Buffer) vb).position(0);
			writeVertex(vb, item, item.v0, scale, vx, vy, 3);
			writeVertex(vb, item, item.v1, scale, vx, vy, 3);
			writeVertex(vb, item, item.v2, scale, vx, vy, 3);
			writeVertex(vb, item, item.v3, scale, vx, vy, 3);
			((Buffer) vb).position(0);
		}
	}

	private float calcDistance(float x, float y, float vx, float vy) {
		float x0 = BotControl.getNearest(vx, x, width);
		float y0 = BotControl.getNearest(vy, y, height);
		return (x0 - vx)*(x0 - vx) + (y0 - vy)*(y0 - vy);
	}

	/**
	 * Flowers beyond radius1 keep their position but get a new size and rotation.
	 */
	public void changeView(float vx, float vy, float vangle) {
		float max2 = radius1 * radius1;

		//give out-of-limits items a new size and rotation
		for (int i=0; i<count; i++) {
			Item item = items[i];
			float len2 = calcDistance(item.x, item.y, vx, vy);
			if (len2 > max2) {
				item.size = (float)Math.random() * (MAX_SIZE - MIN_SIZE) + MIN_SIZE;
				createCorners(item);
			}
		}
	}

	private Item[] getVisibleFlowers(float x, float y) {
		List<Item> list = new ArrayList<Item>();
		for (Item cur : allItems) {
			// calcDistance returns a squared distance, so this keeps flowers closer than 60 units.
			if (calcDistance(cur.x, cur.y, x, y) < (60*60)) {
				list.add(cur);
			}
		}
		Item[] items = new Item[list.size()];
		Item[] visible = list.toArray(items);
		// count is updated so the loops in prepareItem and draw cover exactly the visible set.
		count = visible.length;
		return visible;
	}

	public void draw(GL10 gl, float x, float y) {
		// The visible set must be chosen before prepareItem fills its vertex buffers.
		items = getVisibleFlowers(x, y);
		
		prepareItem(x, y);

		//draw with alpha blending
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// Culling is off so the squares show whatever their winding, and it is switched back on
		// after the loop.
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tbuffer);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	    GameCamera.applyView(gl);

	    //draw all object flower one-by-one
		for (int i=0; i<count; i++) {
			Item item = items[i];
			// Texture is bound per flower because neighbouring flowers may use different textures.
			item.tex.bind(gl);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, item.vbuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ibuffer);
		}
		gl.glEnable(GL10.GL_CULL_FACE);
	}
}

/*
 * Splits a square wrapping terrain into a grid of 50-unit SGMpart patches and draws only those
 * near a view triangle. drawLookAt wraps the camera position into the map, builds the triangle
 * from the angle and tests a 16x16 block of part indices around the camera. Each visible part is
 * drawn through drawPart, which wraps its index so the map tiles endlessly and translates it so
 * the camera point sits at the origin.
 */
package com.belvaren.funtag.SimpleMap;

import com.belvaren.funtag.AbstractGameMap;
import com.belvaren.funtag.GameCamera;
import com.belvaren.funtag.GridMap;
import com.belvaren.funtag.ImageMap;
import com.belvaren.funtag.MC;

import javax.microedition.khronos.opengles.GL10;

public class SimpleGameMap
	implements AbstractGameMap
{
	/**
	 * Cells per side inside each part, so each part has 5x5 vertices.
	 */
	private final int CDETAIL = 4;
	private final float PART_SIZE = 50.0f;
	
	private float width,height,cellw,cellh;
	private GridMap basis;
	private SGMpart parts[][];

	public SimpleGameMap(float _w,float _h,int nodes_count,float map_height,ImageMap clr,float[][] grid)
	{
		width = _w;
		height = _h;
		cellw = width/(float)nodes_count;
		cellh = height/(float)nodes_count;
		basis = new GridMap(nodes_count,nodes_count,cellw,cellh,true,grid);
		// Only width decides the part count, so a width of 400 gives an 8x8 grid.
		int part_dim = (int) (width/PART_SIZE);
		parts = new SGMpart [part_dim][part_dim];
		
		for(int i=0;i<part_dim;i++)
			for(int j=0;j<part_dim;j++)
			{
				float x = PART_SIZE*(float)i;
				float y = PART_SIZE*(float)j;
				parts[i][j] = new SGMpart(x,y,PART_SIZE,PART_SIZE,CDETAIL,basis,clr);
			}
	}

	/**
	 * Wraps a value into [0, max_val) by whole periods. For example, -30 with max 400 gives 370. A
	 * non-positive max_val never ends the loops.
	 */
	public float roundF(float val,float max_val)
	{
		while(val<0.0f)
			val+= max_val;

		while(val>=max_val)
			val -= max_val;

		return val;
	}

	public void drawPart(GL10 gl,int ix,int iy,float x,float y)
	{
		// The modelview is reset for every part, so each call replaces the previous part's
		// transform instead of stacking on it.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GameCamera.applyView(gl);
		gl.glTranslatef(-x,-y,0.0f);
		
		int maxv = parts.length;
		
		// Negative indices wrap from the end. With 8 parts, -3 gives 8-3=5, and -8 gives 8, which
		// the next step turns into 0.
		if(ix<0)
			ix = maxv-Math.abs(ix)%maxv;
		if(iy<0)
			iy = maxv-Math.abs(iy)%maxv;
		
		int partX = (ix>=maxv ? ix%maxv : ix);
		int partY = (iy>=maxv ? iy%maxv : iy);
		
		parts[partX][partY].draw(gl);
	}
	
	public int pointSide(float x,float y,float x0,float y0,float x1,float y1)
	{
		// Sign of the 2D cross product, which tells which side of the edge x0,y0 to x1,y1 the
		// point lies on. A point exactly on the line counts as 1.
		return ((x1-x0)*(y-y0)-(y1-y0)*(x-x0) >= 0.0f ? 1 : -1);
	}
	
	/**
	 * A point is inside when it lies on the same side of all three edges, so either winding order
	 * works. The third edge is tested only when the first two agree.
	 */
	public boolean testTri(float x,float y,float x0,float y0,float x1,float y1,float x2,float y2)
	{
		boolean z = false;
		
		int s1 = pointSide(x,y,x0,y0,x1,y1);
		int s2 = pointSide(x,y,x1,y1,x2,y2);

		if(s1 != s2)
			z = false;
		else
		{
			int s3 = pointSide(x,y,x2,y2,x0,y0);
			z = (s1 == s3);
		}

		return z;
	}
	
	public boolean testQuad(float x,float y,float x0,float y0,float x1,float y1)
	{
		return ((x<x0)|(x>x1)) ? false : ((y<y0)|(y>y1)) ? false : true;
	}
	
	/**
	 * A part counts as visible when any of its four corners is inside the view triangle, or any
	 * triangle vertex lies inside the part's square. This catches both the part covering the
	 * triangle and the triangle covering the part. Bitwise | evaluates every test.
	 */
	public boolean testView(int ix,int iy,float vcx,float vcy,float vlx,float vly,float vrx,float vry)
	{
		float vx = ix*PART_SIZE;
		float vy = iy*PART_SIZE;

		if(
			testTri(vx,vy,vcx,vcy,vlx,vly,vrx,vry) |
			testTri(vx+PART_SIZE,vy,vcx,vcy,vlx,vly,vrx,vry) |
			testTri(vx,vy+PART_SIZE,vcx,vcy,vlx,vly,vrx,vry) |
			testTri(vx+PART_SIZE,vy+PART_SIZE,vcx,vcy,vlx,vly,vrx,vry) |
			testQuad(vcx,vcy,vx,vy,vx+PART_SIZE,vy+PART_SIZE) |
			testQuad(vlx,vly,vx,vy,vx+PART_SIZE,vy+PART_SIZE) |
			testQuad(vrx,vry,vx,vy,vx+PART_SIZE,vy+PART_SIZE)
		) return true; else return false;
	}
	
	public void drawLookAt(GL10 gl,float x,float y,float angle)
	{
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_BLEND);
		
		// Offsets of the camera inside its own part. Passing these to drawPart puts the point (rx,
		// ry) at the origin.
		float rx = roundF(x,width), ry = roundF(y,height);
		int partx = (int) (rx/PART_SIZE);
		int party = (int) (ry/PART_SIZE);
		float dfx = rx - partx*PART_SIZE;
		float dfy = ry - party*PART_SIZE;
		
		float dx = (float) Math.cos(angle);
		float dy = (float) Math.sin(angle);

		// The triangle's apex sits one part length behind the camera along the view direction, so
		// nearby parts just behind it are still drawn.
		float vcx = rx - PART_SIZE*dx;
		float vcy = ry - PART_SIZE*dy;
		// Side edges are 300 units long, turned by PIn5 (0.78318) radians either side of the view
		// angle.
		float vlx = vcx + 300*(float) Math.cos(angle-MC.PIn5);
		float vly = vcy + 300*(float) Math.sin(angle-MC.PIn5);
		float vrx = vcx + 300*(float) Math.cos(angle+MC.PIn5);
		float vry = vcy + 300*(float) Math.sin(angle+MC.PIn5);
		
		// Parts from -8 to +7 around the camera's part are tested, which covers the 300-unit
		// sides.
		for(int i=-8;i<8;i++)
			for(int j=-8;j<8;j++)
				if(testView(partx+i,party+j,vcx,vcy,vlx,vly,vrx,vry))
				{
					// The translation becomes 50*i - dfx, which is the part's world corner minus
					// the camera position.
					float offx = PART_SIZE*-i;
					float offy = PART_SIZE*-j;
					drawPart(gl,partx+i,party+j,dfx+offx,dfy+offy);
				}
	}
	
	public GridMap getGrid()
	{
		return basis;
	}
}

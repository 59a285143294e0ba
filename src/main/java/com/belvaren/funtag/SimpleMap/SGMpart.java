/*
 * Builds one square terrain patch as an OpenGL ES mesh. Heights come from a GridMap, colours from
 * an ImageMap, and texture coordinates run from 0 to 1 across the patch. Vertex x and y are local
 * to the patch corner (sx, sy), while sampling uses world coordinates. Every instance shares one
 * static index buffer, built on the first construction. draw binds the three per-vertex arrays
 * against that buffer.
 */
package com.belvaren.funtag.SimpleMap;

import com.belvaren.funtag.GridMap;
import com.belvaren.funtag.ImageMap;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SGMpart
{
	/**
	 * Number of indices in the shared buffer. It is set only when the buffer is built.
	 */
	private static int icount = 0;
	private static ShortBuffer ibuffer = null;

	private FloatBuffer vbuffer = null;
	private IntBuffer cbuffer = null;
	private FloatBuffer tbuffer = null;

	public SGMpart(float sx,float sy,float sw,float sh,int pcount,GridMap source,ImageMap clr)
	{
		// The index buffer is built only once, so every later part reuses the triangle layout
		// built from the first part's pcount.
		initStatic(pcount);
		int vcount = pcount+1;
		// With pcount 4 there are 5 vertices per side, 25 in all.
		int psize = vcount*vcount;

		vbuffer = BufferUtils.allocateFloat(psize*3);
		cbuffer = BufferUtils.allocateInt(psize*4);
		tbuffer = BufferUtils.allocateFloat(psize*2);

		float dw = sw/pcount;
		float dh = sh/pcount;

		for(int i=0;i<vcount;i++)
			for(int j=0;j<vcount;j++)
			{
				float x = i*dw,y = j*dh;
				float z = source.getValueQ(sx+x,sy+y);
				vbuffer.put(x);
				vbuffer.put(y);
				vbuffer.put(z);

				clr.setPixelToBuffer(cbuffer,sx+x,sy+y);

				// Dividing by vcount-1 makes the last row and column reach exactly 1.0.
				tbuffer.put((float)i/(float)(vcount-1));
				tbuffer.put((float)j/(float)(vcount-1));
			}
		((Buffer) vbuffer).position(0);
		((Buffer) cbuffer).position(0);
		((Buffer) tbuffer).position(0);
	}
	
	public void initStatic(int vcount)
	{
		if(ibuffer == null)
		{
			// Each cell gets two triangles of three indices. For 4 cells per side that is 4*6*4 =
			// 96 indices, or 32 triangles.
			int isize = vcount*6*vcount;
			ibuffer = BufferUtils.allocateShort(isize);
			icount = isize;
			
			for(short i=0;i<vcount;i++)
				for(short j=0;j<vcount;j++)
				{
					// The indices are cast to short and read as GL_UNSIGNED_SHORT, so a part's
					// vertex count must fit in 16 bits.
					short i00 = (short) ((vcount+1)*j + i);
					short i01 = (short) (i00+1);
					short i10 = (short) (i00+vcount+1);
					short i11 = (short) (i10+1);
					
					ibuffer.put(i00);
					ibuffer.put(i01);
					ibuffer.put(i10);
					ibuffer.put(i11);
					ibuffer.put(i10);
					ibuffer.put(i01);
				}
			((Buffer) ibuffer).position(0);
		}
	}
	
	public void draw(GL10 gl)
	{
		gl.glVertexPointer(3,GL10.GL_FLOAT,0,vbuffer);
		gl.glColorPointer(4,GL10.GL_FIXED,0,cbuffer);
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,tbuffer);
		// Vertex, colour and texture-coordinate client states must already be enabled, as
		// drawLookAt does.
		gl.glDrawElements(GL10.GL_TRIANGLES,icount,GL10.GL_UNSIGNED_SHORT,ibuffer);
	}
}

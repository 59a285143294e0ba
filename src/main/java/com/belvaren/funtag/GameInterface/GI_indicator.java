/*
 * Draws a horizontal bar split at a fraction of its width into two textured quads, the left one
 * tinted with color 0 and the right one with color 1. The constructors allocate the buffers for
 * each instance and set the two colors. setOrientation writes the fixed outer edges, and setValue
 * moves the split edge that both quads share. draw sends all eight vertices through one indexed
 * call, and setValue must be called at least once before the middle vertices hold the split
 * position.
 */
package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GI_indicator extends GI_icon {
	public static final int HORIZONTAL=0,VERTICAL=1;
	/**
	 * Shared by every instance and filled once. It holds six byte indices per quad: vertices 0-3
	 * form the left quad and 4-7 the right.
	 */
	protected static ByteBuffer iibuffer=null;
	/**
	 * Eight vertices times RGBA in 16.16 fixed point. Entries 0-15 belong to the left quad and
	 * entries 16-31 to the right.
	 */
	protected IntBuffer cbuffer=null;
	protected int orientation=HORIZONTAL;

	public GI_indicator(float vx,float vy,float vw,float vh,int img_id,String file,GL10 gl) {
		super(vx,vy,vw,vh,img_id,file,gl);
		createBuffer();
		setOrientation(HORIZONTAL);
		setColor0(1.0f,1.0f,1.0f,1.0f);
		setColor1(0.0f,0.0f,0.0f,1.0f);
	}
	
	public GI_indicator(GLTexture tex,float vx,float vy,float vw,float vh,float tx,float ty,float tw,float th) {
		super(tex,vx,vy,vw,vh,tx,ty,tw,th);
		createBuffer();
		setOrientation(HORIZONTAL);
		setColor0(1.0f,1.0f,1.0f,1.0f);
		setColor1(0.0f,0.0f,0.0f,1.0f);		
	}

	private void createBuffer() {
		createStatic();
		// 8 vertices times xyz gives 24 floats and 8 times uv gives 16. Vertices 0 and 1 are the
		// left edge, 2-5 are the split, and 6 and 7 are the right edge. The split is stored twice
		// so that each quad can carry its own color there.
		vbuffer=BufferUtils.allocateFloat(24);
		tbuffer=BufferUtils.allocateFloat(16);
		cbuffer=BufferUtils.allocateInt(32);
	}
	
	private static void createStatic() {
		if (iibuffer==null) {
			iibuffer=ByteBuffer.allocateDirect(12);
			// Triangles (0,1,2) and (1,3,2) cover the left quad; (4,5,6) and (5,7,6) cover the
			// right quad.
			iibuffer.put((byte)0);iibuffer.put((byte)1);iibuffer.put((byte)2);
			iibuffer.put((byte)1);iibuffer.put((byte)3);iibuffer.put((byte)2);
			iibuffer.put((byte)4);iibuffer.put((byte)5);iibuffer.put((byte)6);
			iibuffer.put((byte)5);iibuffer.put((byte)7);iibuffer.put((byte)6);			
			((Buffer)iibuffer).position(0);
		}
	}
	
	public void setOrientation(int or) {
		orientation=or;			
		// Only HORIZONTAL writes geometry. Top vertices sit at y and bottom vertices at y-h.
		if (orientation==HORIZONTAL) {
			((Buffer)vbuffer).position(0);
			vbuffer.put(x);vbuffer.put(y);vbuffer.put(0.0f);
			vbuffer.put(x);vbuffer.put(y-h);vbuffer.put(0.0f);
			// right edge goes into the last two vertices; the middle ones are set by setValue
			((Buffer)vbuffer).position(18);
			vbuffer.put(x+w);vbuffer.put(y);vbuffer.put(0.0f);
			vbuffer.put(x+w);vbuffer.put(y-h);vbuffer.put(0.0f);						
			((Buffer)vbuffer).position(0);
			((Buffer)tbuffer).position(0);
			tbuffer.put(0.0f);	tbuffer.put(0.0f);	
			tbuffer.put(0.0f);	tbuffer.put(1.0f);
			((Buffer)tbuffer).position(12);
			tbuffer.put(1.0f);	tbuffer.put(0.0f);
			tbuffer.put(1.0f);	tbuffer.put(1.0f);
			((Buffer)tbuffer).position(0);
		}
	}

	public void setColor0(float r,float g,float b,float a) {
		// GL_FIXED is 16.16, so 1.0f becomes 65536 and 0.5f becomes 32768.
		int xr=(int)(65536*r);
		int xg=(int)(65536*g);
		int xb=(int)(65536*b);
		int xa=(int)(65536*a);
		((Buffer)cbuffer).position(0);
		cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
		cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
		cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
		cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
		((Buffer)cbuffer).position(0);	
	}
	
	public void setColor1(float r,float g,float b,float a) {
				int xr=(int)(65536*r);
				int xg=(int)(65536*g);
				int xb=(int)(65536*b);
				int xa=(int)(65536*a);
				((Buffer)cbuffer).position(16);
				cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
				cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
				cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
				cbuffer.put(xr);cbuffer.put(xg);cbuffer.put(xb);cbuffer.put(xa);
				((Buffer)cbuffer).position(0);	
			}	

	/**
	 * Empty, so the vertex buffer keeps the rectangle from construction and moving or resizing has
	 * no effect.
	 */
	@Override
	public void changePos(float nx,float ny) {}

	@Override
	public void changeSize(float nw,float nh) {}
	
	/**
	 * val is a fraction of the width. With x=10, w=100 and val=0.25, both copies of the split go
	 * to x 35 and texture u 0.25, so the texture lines up across the two parts instead of
	 * stretching.
	 */
	public void setValue(float val) {
			if (orientation==HORIZONTAL) {
				float vx=val*w;
				((Buffer)vbuffer).position(6);
				vbuffer.put(x+vx);vbuffer.put(y);vbuffer.put(0.0f);
				vbuffer.put(x+vx);vbuffer.put(y-h);vbuffer.put(0.0f);
				((Buffer)vbuffer).position(12);
				vbuffer.put(x+vx);vbuffer.put(y);vbuffer.put(0.0f);
				vbuffer.put(x+vx);vbuffer.put(y-h);vbuffer.put(0.0f);					
				((Buffer)vbuffer).position(0);											
				((Buffer)tbuffer).position(4);
				tbuffer.put(val);tbuffer.put(0.0f);
				tbuffer.put(val);tbuffer.put(1.0f);	
				((Buffer)tbuffer).position(8);
				tbuffer.put(val);tbuffer.put(0.0f);
				tbuffer.put(val);tbuffer.put(1.0f);	
				((Buffer)tbuffer).position(0);				
			}
		}	

	@Override
	public void draw(GL10 gl) {
		if (isDrawable) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            texture.bind(gl);          
            // MODULATE multiplies each texel by the vertex color, which tints each quad. Mode and
            // color array are restored afterwards so that later draws are untinted.
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
            gl.glVertexPointer(3,GL10.GL_FLOAT,0,vbuffer);   
            gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,tbuffer);
            gl.glColorPointer(4,GL10.GL_FIXED,0,cbuffer);
            // 12 indices make four triangles, which is two quads.
            gl.glDrawElements(GL10.GL_TRIANGLES,12,GL10.GL_UNSIGNED_BYTE,iibuffer);
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);           
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}
}

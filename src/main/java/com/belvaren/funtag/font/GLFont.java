/*
 * Draws text with OpenGL ES 1.x by mapping each character to a rectangle of one font texture.
 * Either constructor builds a texture-coordinate quad for each supported character, from a uniform
 * grid or from a binary layout asset, and indexes it by the character's offset from startSymbol.
 * draw calls preDraw to bind the texture, set blending and point GL at the shared vertex buffer.
 * drawSymbol then fills that buffer for each character, issues one indexed draw and returns the
 * advanced x. The width and length methods read the same quads, so measured text matches what draw
 * advances when given the same scale and spacing.
 */
package com.belvaren.funtag.font;

import android.content.Context;
import android.content.res.AssetManager;

import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.Main;
import com.belvaren.funtag.utils.BufferUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLFont {

	private GLTexture texture = null;
	/**
	 * Holds four vertices of x, y, z and is rewritten by drawSymbol for every character; preDraw
	 * passes it to glVertexPointer, so that must happen before any drawSymbol call.
	 */
	FloatBuffer vbuffer = null;
	/**
	 * Holds one buffer of four (u, v) pairs per supported character, at index character minus
	 * startSymbol.
	 */
	private FloatBuffer[] tbuffer = null;
	private ByteBuffer ibuffer = null;
	private char startSymbol = 0x0000;
	private char lastSymbol = 0x0000;
	private int size = 0;

	/**
	 * These are the width scale, height scale and extra spacing used by the overloads that take no
	 * explicit values; setSize changes them.
	 */
	private float sw = 1.0f;
	private float sh = 1.0f;
	private float so = 0.0f;

	private float[] color = {1.0f,1.0f,1.0f,1.0f}; //RGBA

	public GLFont(GL10 gl, int res_id, String file, float dx, float dy, char startSymbol, int level){

		this.startSymbol = startSymbol;
		
		texture = GLTM.getTexture(gl, res_id, file, level);
		texture.setTextureFilter(GLTexture.FILTER_MIPMAP);

		// Indices 0,1,3 and 1,2,3 split the four-corner quad into two triangles that share the 1–3
		// diagonal.
		ibuffer = ByteBuffer.allocateDirect(6);
		ibuffer.put((byte)0);
		ibuffer.put((byte)1);
		ibuffer.put((byte)3);
		ibuffer.put((byte)1);
		ibuffer.put((byte)2);
		ibuffer.put((byte)3);
		((Buffer) ibuffer).position(0);

		// Grid columns and rows come from truncating 1/dx and 1/dy; with dx = 0.0625 and dy =
		// 0.125 that is 16 columns by 8 rows, so 128 characters from startSymbol to startSymbol +
		// 127.
		int sx = (int)(1.0f/dx);
		int sy = (int)(1.0f/dy);

		this.size = (sx*sy);

		this.lastSymbol = (char)(this.size+startSymbol-1);

		this.tbuffer = new FloatBuffer[this.size];

		for(int j=0;j<sy;j++){
		for(int i=0;i<sx;i++){

			// Corners go top-left, bottom-left, bottom-right, top-right, the same order drawSymbol
			// writes the screen vertices; cells are numbered row by row.
			FloatBuffer buff = BufferUtils.allocateFloat(8);
			buff.put(i*dx);
			buff.put(j*dy);
			buff.put(i*dx);
			buff.put(j*dy+dy);
			buff.put(i*dx+dx);
			buff.put(j*dy+dy);
			buff.put(i*dx+dx);
			buff.put(j*dy);
			((Buffer) buff).position(0);

			this.tbuffer[j*sx+i] = buff;

		}
		}

		vbuffer = BufferUtils.allocateFloat(12);

	}

	public GLFont(GL10 gl, int res_id, String file, String frm, char startSymbol, int level){

		this.startSymbol = startSymbol;
		
		texture = GLTM.getTexture(gl, res_id, file, level);
		texture.setTextureFilter(GLTexture.FILTER_MIPMAP);

		ibuffer = ByteBuffer.allocateDirect(6);
		ibuffer.put((byte)0);
		ibuffer.put((byte)1);
		ibuffer.put((byte)3);
		ibuffer.put((byte)1);
		ibuffer.put((byte)2);
		ibuffer.put((byte)3);
		((Buffer) ibuffer).position(0);

		Context context = Main.getContext();
		AssetManager man = context.getAssets();
		try(InputStream is = man.open(frm)){

			// The layout asset is a big-endian int count followed by four floats per character,
			// x0, y0, x1, y1, stored in the same corner order as the grid constructor.
			DataInputStream dis = new DataInputStream(is);

			this.size = dis.readInt();

			this.lastSymbol = (char)(this.size+startSymbol-1);

			this.tbuffer = new FloatBuffer[this.size];

			for(int i=0;i<size;i++){

				FloatBuffer buff = BufferUtils.allocateFloat(8);
				
				float x0 = dis.readFloat();
				float y0 = dis.readFloat();
				float x1 = dis.readFloat();
				float y1 = dis.readFloat();
				
				buff.put(x0);
				buff.put(y0);
				buff.put(x0);
				buff.put(y1);
				buff.put(x1);
				buff.put(y1);
				buff.put(x1);
				buff.put(y0);
				((Buffer) buff).position(0);
				
				this.tbuffer[i] = buff;
				
			}
			
		}catch(Exception exc){
			
		}

		vbuffer = BufferUtils.allocateFloat(12);

	}

	public void setSize(float sw, float sh, float so) {
		this.sw = sw;
		this.sh = sh;
		this.so = so;
	}

	public float getSymbolWidth(char c,float custom_sw){

		float f = 0.0f;

		// Subtracting as char wraps characters below startSymbol to large values, so the c1 < size
		// test also rejects them; for example startSymbol 0x20 and c 0x10 give 0xFFF0 and a width
		// of 0.
		char c1 = (char)(c-startSymbol);

		if(c1>=0 && c1<size){

			FloatBuffer stb = tbuffer[c1];
			// Width is the gap between the left and right u coordinates, entries 0 and 4, times
			// the scale; a 0.0625-wide cell with custom_sw 16 gives 1.0.
			float v0 = stb.get(0);
			float v1 = stb.get(4);
			f = Math.abs(v1-v0)*custom_sw;

		}

		return f;

	}
	
	public float getSymbolWidth(char c){
		
		return getSymbolWidth(c, sw);

	}

	public float getSymbolHeight(char c,float custom_sh){

		float f = 0.0f;

		char c1 = (char)(c-startSymbol);

		if(c1>=0 && c1<size){

			FloatBuffer stb = tbuffer[c1];
			// Height uses the top and bottom v coordinates, entries 1 and 3.
			float v0 = stb.get(1);
			float v1 = stb.get(3);
			f = Math.abs(v1-v0)*custom_sh;

		}

		return f;

	}
	
	public float getSymbolHeight(char c){

		return getSymbolHeight(c, sh);

	}
	
	/**
	 * Each character adds its scaled width plus custom_so, including the last one, and an
	 * unsupported character adds only custom_so; draw advances x by the same amounts.
	 */
	public float getLength(String str,float custom_sw,float custom_so){

		float flen = 0.0f;
		int length = str.length();
		for(int i=0;i<length;i++){
			char c = str.charAt(i);
			float sw = getSymbolWidth(c,custom_sw);
			flen += (sw+custom_so);
		}
		return flen;
		
	}

	public void setColor(float r,float g,float b,float a){
		this.color[0] = r;
		this.color[1] = g;
		this.color[2] = b;
		this.color[3] = a;
	}

	/**
	 * Returns the internal array, so writes to it change the tint applied by the next preDraw.
	 */
	public float[] getColor(){
		return this.color;
	}

	/**
	 * Draws one character with its top-left corner at (x, y) and returns x moved right by cw + dx
	 * for the next one. An unsupported character draws nothing and leaves x unchanged. The method
	 * relies on preDraw having bound the texture and the vertex pointer.
	 */
	public float drawSymbol(GL10 gl, float x, float y, float sx, float sy, float dx, char c){

		char c1 = (char)(c-startSymbol);

		if(c1>=0 && c1<size){

			FloatBuffer stb = tbuffer[c1];
			float v0 = stb.get(0);
			float v1 = stb.get(4);
			float cw = sx*Math.abs(v1-v0);
			v0 = stb.get(1);
			v1 = stb.get(3);
			float ch = sy*Math.abs(v1-v0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, stb);

			((Buffer) vbuffer).position(0);
			// The second and third vertices sit at y - ch, so the glyph extends downward from y.
			vbuffer.put(x);
			vbuffer.put(y);
			vbuffer.put(0.0f);
			vbuffer.put(x);
			vbuffer.put(y-ch);
			vbuffer.put(0.0f);
			vbuffer.put(x+cw);
			vbuffer.put(y-ch);
			vbuffer.put(0.0f);
			vbuffer.put(x+cw);
			vbuffer.put(y);
			vbuffer.put(0.0f);
			((Buffer) vbuffer).position(0);

			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, ibuffer);

			x += (cw+dx);

		}

		return x;

	}

	/**
	 * GL_MODULATE multiplies texel colors by the glColor4f color, and disabling the color array
	 * lets that constant color apply; none of the state changed here is restored afterwards.
	 */
	public void preDraw(GL10 gl){

		gl.glActiveTexture(GL10.GL_TEXTURE0);

		texture.bind(gl);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);

		gl.glEnable(GL10.GL_ALPHA_TEST);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);

		gl.glColor4f(color[0],color[1],color[2],color[3]);

	}

	/**
	 * Runs preDraw on every call, then places the characters left to right, feeding each returned
	 * x into the next drawSymbol.
	 */
	public void draw(GL10 gl, float x, float y, float sx, float sy, float dx, String str){

		preDraw(gl);

		int length = str.length();

		for(int i=0;i<length;i++){
			char c = str.charAt(i);
			x = drawSymbol(gl, x, y, sx, sy, dx, c);
		}

	}
	
	public void draw(GL10 gl, float x, float y, String str){

		draw(gl,x,y,sw,sh,so,str);
		
	}

	public char getFirstSupportedSymbol(){
		return this.startSymbol;
	}

	public char getLastSupportedSymbol(){
		return this.lastSymbol;
	}

}

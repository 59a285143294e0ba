/*
 * Draws a textured rectangle as two triangles that share a class-wide index buffer, with vertex
 * and texture-coordinate buffers for each icon. (x,y) is the top-left corner and y grows upward,
 * so the quad reaches down to y - h, while texture v grows the other way and keeps images upright.
 * changePos and changeSize rebuild the vertices. click always returns -1, so a plain icon never
 * takes a touch.
 */
package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GI_icon extends GI_object
{
protected static ByteBuffer ibuffer = null;
protected FloatBuffer vbuffer = null;
protected FloatBuffer tbuffer = null;
protected GLTexture texture = null;

public GI_icon(float vx, float vy, float vw, float vh, int img_id, String file, GL10 gl)
{
    GLTexture tex = GLTM.getTexture(gl, img_id, file);
   create(tex, vx, vy, vw, vh, 0f, 0f, 1f, 1f);
}

public GI_icon(GLTexture tex, float vx, float vy, float vw, float vh, float tx, float ty, float tw, float th)
{
   create(tex, vx, vy, vw, vh, tx, ty, tw, th);
}

private void create(GLTexture tex, float vx, float vy, float vw, float vh, float tx, float ty, float tw, float th)
{
initStatic();

   texture = tex;

   this.vbuffer = BufferUtils.allocateFloat(12);

   recalcVBuffer(vx, vy, vw, vh);

   tbuffer = BufferUtils.allocateFloat(8);

   tbuffer.put(tx);
   tbuffer.put(ty);

   tbuffer.put(tx);
   tbuffer.put(ty + th);

   tbuffer.put(tx + tw);
   tbuffer.put(ty + th);

   tbuffer.put(tx + tw);
   tbuffer.put(ty);

   tbuffer.position(0);

}

/**
 * Built once for all icons: triangles 0,1,3 and 1,2,3 cover the corners top-left, bottom-left,
 * bottom-right and top-right.
 */
public static void initStatic()
{
if(ibuffer == null)
   {
   ibuffer = ByteBuffer.allocateDirect(6);
   ibuffer.put((byte) 0);
   ibuffer.put((byte) 1);
   ibuffer.put((byte) 3);

   ibuffer.put((byte) 1);
   ibuffer.put((byte) 2);
   ibuffer.put((byte) 3);

   ibuffer.position(0);
   }

}

protected void recalcVBuffer(float nx, float ny, float nw, float nh)
{

// Each rebuild writes twelve floats from position 0, which the rewind at the end guarantees for
// the next call.
x = nx;
y = ny;
w = nw;
h = nh;

vbuffer.put(x);
vbuffer.put(y);
vbuffer.put(0);

vbuffer.put(x);
vbuffer.put(y - h);
vbuffer.put(0);

vbuffer.put(x + w);
vbuffer.put(y - h);
vbuffer.put(0);

vbuffer.put(x + w);
vbuffer.put(y);
vbuffer.put(0);

vbuffer.position(0);

}

@Override
public void changePos(float nx, float ny)
{
recalcVBuffer(nx, ny, w, h);
}

@Override
public void changeSize(float nw, float nh)
{
recalcVBuffer(x, y, nw, nh);
}

@Override
public int click(float cx, float cy, boolean press, boolean redirected)
{
return -1;
}

public void draw(GL10 gl)
{
if(isDrawable == false) return;

texture.bind(gl);

gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tbuffer);

// REPLACE draws texels as they are and ignores the current colour.
gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, ibuffer);

}

}

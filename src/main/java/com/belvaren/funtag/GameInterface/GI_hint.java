/*
 * An icon drawn opaque while its show time is positive, then with alpha that falls with the
 * remaining fade time.
 */
package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLTexture;

import javax.microedition.khronos.opengles.GL10;

public class GI_hint extends GI_icon
{
protected int time_show = 0;
protected int time_fade = 0;
protected int fade_duration = 0;

public GI_hint(GLTexture tex, float vx, float vy, float vw, float vh, float tx, float ty, float tw, float th)
{
    super(tex, vx, vy, vw, vh, tx, ty, tw, th);
}

@Override
public void process(int msec)
{

}

public void show(int time_show, int time_fade)
{
this.time_show = time_show;
this.time_fade = time_fade;
// The full fade time is kept as the divisor, so opacity starts at 1.
fade_duration = time_fade;
}

@Override
public void draw(GL10 gl)
{
if(isDrawable == false) return;

if(time_show > 0)
                  {
                  gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
                  }
else if(time_fade <= 0) return;
else
                  {
                  // Opacity is the remaining fade time over the full fade time, so 300 of 600 ms
                  // gives 0.5; the earlier time_fade <= 0 check keeps a zero duration out of the
                  // division, and MODULATE multiplies each texel by this colour.
                  gl.glColor4f(1,1,1,(float) time_fade / (float) fade_duration);
                  gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                  }

texture.bind(gl);

gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,tbuffer );

gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, ibuffer);
}

}

package com.belvaren.funtag.GameInterface;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of every interface object: a rectangle that hangs down from (x, y) in the -1..1 view, an
 * id, a colour and the show, leave, click and draw hooks the containers call.
 */
public abstract class GI_object
{
public boolean isEnabled = true;
public boolean isDrawable = true;

protected int id = 0;
protected float x = 0;
protected float y = 0;
protected float w = 0;
protected float h = 0;
protected float[] color = {1.0f, 1.0f, 1.0f, 1.0f};

public void setId(int id)
{
this.id = id;
}

public int getId()
{
return id;
}

public float getX()
{
return x;
}

public float getY()
{
return y;
}

public float getWidth()
{
return w;
}

public float getHeight()
{
return h;
}

public void changePos(float nx, float ny)
{
x = nx;
y = ny;
}

public void changeSize(float nw, float nh)
{
w = nw;
h = nh;
}

/**
 * The colour comes as RGB in the low three bytes, e.g. FF0000 is red; -1 is white.
 */
public void setColor(int rgb)
{
// Only the low 24 bits are read, and alpha is always reset to opaque.
color[0] = ((rgb >> 16) & 0xFF) / 255.0f;
color[1] = ((rgb >> 8) & 0xFF) / 255.0f;
color[2] = (rgb & 0xFF) / 255.0f;
color[3] = 1.0f;
}

protected boolean isInFrame(float cx, float cy)
{
// Edges count as inside, and the frame runs from y down to y - h. With x 0, y 0.5, w 0.4 and h
// 0.2, the frame takes cx 0..0.4 and cy 0.3..0.5.
return cx >= x && cx <= x + w && cy <= y && cy >= y - h;
}

public int click(float cx, float cy, boolean press)
{
// A direct click, so redirected is false.
return click(cx, cy, press, false);
}

/**
 * Returns -1 when the object does not take the event, otherwise the message of the click (0 for
 * none).
 */
public abstract int click(float cx, float cy, boolean press, boolean redirected);

public void touchMove(float cx, float cy)
{
}

public void prepareToShow(int scr_width, int scr_height)
{
}

public void prepareToLeave()
{
}

public void process(int msec)
{
}

public abstract void draw(GL10 gl);
}

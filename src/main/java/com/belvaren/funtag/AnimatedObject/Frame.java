/*
 * Holds one animation frame's texture rectangle as four (u,v) corners, in the same corner order
 * GI_icon uses for its texture coordinates, plus its width and height.
 */
package com.belvaren.funtag.AnimatedObject;

import com.belvaren.funtag.utils.BufferUtils;

import java.nio.FloatBuffer;

public class Frame
{

private FloatBuffer tbuffer = null;
private float width = 0;
private float height = 0;

public Frame(float x0, float y0, float x1, float y1)
{

// Absolute values keep the size positive whichever corner comes first.
width = Math.abs(x1 - x0);
height = Math.abs(y1 - y0);

   tbuffer = BufferUtils.allocateFloat(8);
   tbuffer.put(x0);
   tbuffer.put(y0);

   tbuffer.put(x0);
   tbuffer.put(y1);

   tbuffer.put(x1);
   tbuffer.put(y1);

   tbuffer.put(x1);
   tbuffer.put(y0);

   tbuffer.position(0);

}

public float getWidth()
{
return width;
}

public float getHeight()
{
return height;
}

public FloatBuffer getBuffer()
{
return tbuffer;
}
}

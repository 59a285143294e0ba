package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLTexture;

/**
 * The overlay over an item button that shows the remaining time of its effect as a bar.
 */
public class GI_timer extends GI_indicator
{
public GI_timer(GLTexture tex, float vx, float vy, float vw, float vh, float tx, float ty, float tw, float th)
{
// Passes the view and texture rectangles to GI_indicator unchanged.
super(tex, vx, vy, vw, vh, tx, ty, tw, th);
}
}

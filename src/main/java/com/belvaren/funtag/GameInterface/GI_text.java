package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.TextContainer;
import com.belvaren.funtag.font.CollectedFont;

import javax.microedition.khronos.opengles.GL10;

/**
 * One line of text in a menu font. Align 0 puts the text right of x, 1 left of x, 2 centres it on
 * x. A click on the text goes to the redirect target, if there is one.
 */
public class GI_text extends GI_object implements TextContainer
{
protected CharSequence caption = null;
protected CollectedFont font = null;
protected int align = 0;
protected float fo = 0;
protected GI_object redirect = null;

public GI_text(String caption, CollectedFont font, int align)
{
this.caption = caption;
this.font = font;
this.align = align;
// Here w and h are the font's width and height scale, not a frame. 1.0 is the font's own size.
w = 1.0f;
h = 1.0f;
}

public void setRedirectClick(GI_object target)
{
redirect = target;
}

public void changeSymbolOffset(float fo)
{
this.fo = fo;
}

private String getViewText()
{
return caption == null ? "" : caption.toString();
}

private float getLeft(String text)
{
float len = font.getLength(text, w, fo);
if (align == 1) return x - len;
// With a length of 0.4 at x 0, the text starts at -0.2.
if (align == 2) return x - len / 2;
return x;
}

@Override
public int click(float cx, float cy, boolean press, boolean redirected)
{
// Without a redirect target the text never takes a click. A disabled or fontless text takes none
// either.
if (redirect == null || font == null || !isEnabled) return -1;
String text = getViewText();
// Empty text takes no click, and the charAt(0) below needs at least one character.
if (text.length() == 0) return -1;
float left = getLeft(text);
// The first character's height stands for the height of the whole line.
float height = font.getHeight(text.charAt(0), h);
if (cx < left || cx > left + font.getLength(text, w, fo) || cy > y || cy < y - height) return -1;
// The target sees the point unchanged, with redirected set to true.
return redirect.click(cx, cy, press, true);
}

@Override
public void draw(GL10 gl)
{
if (!isEnabled || !isDrawable || font == null) return;
String text = getViewText();
font.setColor(color[0], color[1], color[2], color[3]);
font.draw(gl, getLeft(text), y, w, h, fo, text);
}

public String getText()
{
return getViewText();
}

public void setText(CharSequence text)
{
caption = text;
}
}

/*
 * Keeps a text as wrapped lines and draws only the lines that fit whole in the frame, shifted by a
 * scroll. setFont and setText rewrap the text and reset the scroll. click and touchMove turn a
 * drag inside the frame into a scroll clamped to the text's height, and draw uses the scroll of
 * the list it looks at, when one is set.
 */
package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.TextContainer;
import com.belvaren.funtag.font.CollectedFont;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Lines of text in the (x, y, w, h) frame: the text is split at '\n' and wrapped at spaces to
 * max_tw. Dragging inside the frame scrolls it; a list that looks at another one scrolls with it.
 */
public class GI_textlist extends GI_object implements TextContainer
{
protected CharSequence text = null;
protected Vector<String> lines = new Vector<String>();
protected CollectedFont font = null;
protected float fw = 1.0f, fh = 1.0f, fo = 0.0f, to = 0.0f;
protected float max_tw = 1000.0f;
protected int align = 0;
/**
 * When set, draw uses that list's scroll instead of this one's; touchMove still changes only this
 * list's own scroll.
 */
protected GI_textlist look = null;
protected float scroll = 0;
protected float touch_y = 0;
protected boolean touched = false;

public void setAlign(int align)
{
this.align = align;
}

public void setLook(GI_textlist target)
{
look = target;
}

public void setMaxTextWidth(float max_tw)
{
this.max_tw = max_tw;
}

public void setFont(CollectedFont font, float fw, float fh, float fo, float to)
{
this.font = font;
this.fw = fw;
this.fh = fh;
this.fo = fo;
this.to = to;
wrap();
}

private float getLineHeight()
{
return font.getHeight('A', fh) + to;
}

private void wrap()
{
lines.clear();
scroll = 0;
if (text == null || font == null) return;
for (String paragraph : text.toString().split("\n"))
   {
   String line = "";
   for (String word : paragraph.split(" "))
      {
      // A word wider than max_tw on an empty line is kept whole, so one line can be wider than
      // max_tw.
      String longer = line.length() == 0 ? word : line + " " + word;
      if (line.length() > 0 && font.getLength(longer, fw, fo) > max_tw)
         {
         lines.add(line);
         line = word;
         }
      else line = longer;
      }
   lines.add(line);
   }
}

public float getScroll()
{
return look != null ? look.getScroll() : scroll;
}

@Override
public int click(float cx, float cy, boolean press, boolean redirected)
{
// The result is always -1, so the event stays free for other objects; a release, or a press
// outside the frame, ends the drag.
touched = press && isInFrame(cx, cy);
touch_y = cy;
return -1;
}

@Override
public void touchMove(float cx, float cy)
{
if (!touched || font == null) return;
// Example: 10 lines with a step of 0.1 in a frame with h 0.5 give max 0.5; a text shorter than the
// frame gives 0, so it cannot scroll.
float max = Math.max(0, lines.size() * getLineHeight() - h);
// Dragging up (cy growing) raises the scroll, which moves the lines up in draw.
scroll = Math.min(max, Math.max(0, scroll + cy - touch_y));
touch_y = cy;
}

@Override
public void draw(GL10 gl)
{
if (!isEnabled || !isDrawable || font == null) return;
font.setColor(color[0], color[1], color[2], color[3]);
float step = getLineHeight();
float ly = y + getScroll();
for (String line : lines)
   {
   // Only lines lying whole inside y-h..y are drawn; the small tolerance keeps float rounding from
   // dropping a line at the edge.
   if (ly <= y + 0.0001f && ly - step >= y - h - 0.0001f)
      {
      float len = font.getLength(line, fw, fo);
      // Unlike GI_text, alignment here is within the frame's width: 1 puts the line against the
      // right edge, 2 centres it.
      float lx = (align == 1) ? x + w - len : (align == 2) ? x + (w - len) / 2 : x;
      font.draw(gl, lx, ly, fw, fh, fo, line);
      }
   ly -= step;
   }
}

public String getText()
{
return text == null ? null : text.toString();
}

public void setText(CharSequence text)
{
this.text = text;
wrap();
}
}

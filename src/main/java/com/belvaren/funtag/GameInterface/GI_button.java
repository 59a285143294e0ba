/*
 * A textured button or switch with a list of states, each a texture region and a message id, plus
 * an optional caption drawn with a CollectedFont. click hit-tests the rectangle that hangs right
 * and down from (x,y), changes the shown state and returns that state's id, which
 * GIContainer.uiAction uses to stop its loop. A button shows state 0 while held and its chosen
 * state otherwise; a switch steps to the next state on each press. Each draw works out the caption
 * position from the alignment bits and the font's measured size.
 */
package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.TextContainer;
import com.belvaren.funtag.font.CollectedFont;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GI_button extends GI_icon implements TextContainer
{

/**
 * Alignment flags combine as a bit mask, one X and one Y, for example X_LEFT | Y_CENTER; among X
 * bits, manual wins over left and left over center.
 */
public static final int X_LEFT = 1;
public static final int X_RIGHT = 2;
public static final int X_CENTER = 4;
public static final int X_MANUAL = 8;
public static final int Y_UP = 16;
public static final int Y_DOWN = 32;
public static final int Y_CENTER = 64;
public static final int Y_MANUAL = 128;

public static final int BH_BUTTON = 0;
public static final int BH_SWITCH = 1;

/**
 * Message id of the state last selected; click returns it.
 */
protected int ID = 0;
protected Vector <BTState> states = null;
protected int state = 0;
protected boolean is_active = true;
protected boolean pressed = false;
protected float capx = 0;
protected float capy = 0;
protected int align = X_CENTER | Y_CENTER;
protected CharSequence caption = null;

protected CollectedFont font = null;
protected float fw = 0;
protected float fh = 0;
protected float fo = 0;
protected boolean custom_fsize = false;
protected int new_state = -1;
protected int behavior = BH_BUTTON;
protected boolean secured = false;
protected int textviewlimit = -1; //0 won't work ...

protected class BTState
{
public int id = 0;
public GLTexture texture = null;
public FloatBuffer tbuffer = null;

public BTState(int id, GLTexture texture, float tx, float ty, float tw, float th)
{
  this.id = id;
  this.texture = texture;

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

}

/**
 * No texture exists until a state is selected, so setState must run before the first draw, because
 * GI_icon.draw binds the texture.
 */
public GI_button(float vx, float vy, float vw, float vh)
{
super(null, vx, vy, vw, vh, 0, 0, 0, 0);
states = new Vector <BTState> ();
}

public void setActive(boolean state)
{
is_active = state;
}

public void setBehavior(int bh)
{
behavior = bh;
}

public int getBehavior()
{
return behavior;
}

public void setSecurity(boolean state)
{
secured = state;
}


/**
 * Needs at least two states; it changes the message of state 1, the state GIContainer.init selects
 * for plain buttons.
 */
public void setMessage(int msg)
{
BTState state_on = states.elementAt(1);
state_on.id = msg;
}

/**
 * Changes only what is drawn and returned; the state index stays as it was.
 */
protected void selectState(BTState bts)
{
ID = bts.id;
texture = bts.texture;
tbuffer = bts.tbuffer;
}

public void addState(int id, GLTexture tex, float tx, float ty, float tw, float th)
{
BTState bts = new BTState(id, tex, tx, ty, tw, th);
states.add(bts);
}

public void addState(int id, int img_id, String file, GL10 gl)
{
GLTexture tex = GLTM.getTexture(gl, img_id, file);
addState(id, tex, 0, 0, 1, 1);
}

/**
 * While the button is held, only the index is stored, so the pressed look stays until release
 * restores the new state through setState.
 */
public void setUpState(int state)
{
int size = states.size();

if(state < 0 || state >= size) return;

if(pressed == false)
      setState(state);
      else
      this.state = state;

}

public void setState(int state)
{
int size = states.size();

if(state < 0 || state >= size) return;

this.state = state;
selectState(states.elementAt(state));

}

public int getState()
{
return state;
}

public void setCaption(String caption, float x, float y, int align, CollectedFont font)
{
this.caption = caption;
capx = x;
capy = y;
this.align = align;
this.font = font;
}

public void setCustomFonSize(boolean custom, float fw, float fh, float fo)
{
this.custom_fsize = custom;
this.fw = fw;
this.fh = fh;
this.fo = fo;
}

public void setTextViewLimit(int limit)
{
textviewlimit = limit;
}

private String getViewCaption()
{
    if(caption == null)return null;
    
    // A secured caption that isn't empty shows a fixed mask; otherwise a positive limit truncates
    // it, so limit 5 turns "Hello world" into "Hello".
    if(caption.length() > 0 && secured == true) return ". . . . .";
    
    if(textviewlimit > 0 && caption.length() > textviewlimit)
    {
       return caption.toString().substring(0, textviewlimit);
    }
    
return caption.toString();
}

private float getCapX()
{
float flen;
String text = getViewCaption();

if(custom_fsize == true)
  flen = font.getLength(text, fw, fo);
else
  flen = font.getLength(text);

if( (align & X_MANUAL) > 0) return capx;

if( (align & X_LEFT) > 0) return 0;

// For example, a width of 0.4 and a text length of 0.1 place the text at 0.15.
if( (align & X_CENTER) > 0) return (w - flen) / 2f;

//align right

return w - flen;

}

private float getCapY()
{
float flen;
char c = 0;
String text = getViewCaption();

// The height comes from the first character, or from char 0 when the caption is empty.
if(text.length() > 0)
  c = text.charAt(0);

if(custom_fsize == true)
   flen = font.getHeight(c, fh);
else
   flen = font.getHeight(c);

if( (align & Y_MANUAL) > 0) return capy;

if( (align & Y_UP) > 0) return 0;

// Offsets are negative because y grows upward and the button hangs down from its top edge; a
// height of 0.2 and a glyph height of 0.1 give -0.05.
if( (align & Y_CENTER) > 0)return -(h - flen) / 2f;

//align bottom

return -h + flen;

}

@Override
public int click(float cx, float cy, boolean press, boolean redirected)
{
boolean is_in_frame;

if(isEnabled == false) return -1;
if(isDrawable == false) return -1;

if(cx >= x && cx <= x + w &&
   cy <= y && cy >= y - h)
   is_in_frame = true;
else
   is_in_frame = false;

// A redirected touch skips the hit test and is handled as if it were inside.
if(is_in_frame == false && redirected == false)
  {
  // Moving off the button cancels the press and drops the pressed look.
  pressed = false;
  if(behavior == BH_BUTTON) selectState(states.elementAt(state));
  return -1;
  }

pressed = press;

// Returning 0 rather than -1 still ends the container's loop, so an inactive button takes the
// touch without sending a message.
if(is_active == false)
 return 0;

if(behavior == BH_BUTTON)
{
if(pressed == true)
   selectState(states.elementAt(0));
   else
   setState(state);
}
else
{
// A switch ignores releases; on a press it cycles, so with three states index 2 wraps to 0.
if(pressed == false) return 0;

state++;
if(state >= states.size()) state = 0;

setState(state);
}


return ID;
}

@Override
public void draw(GL10 gl)
{
if(isEnabled == false) return;

super.draw(gl);

String text = getViewCaption();

// getCapX and getCapY need the font, so the caption is placed only when both text and font exist.
if(text == null || font == null) return;

font.setColor(color[0], color[1], color[2], color[3]);

if(custom_fsize == false)
  font.draw(gl, x+getCapX(), y+getCapY(), text);
else
  font.draw(gl, x+getCapX(), y+getCapY(), fw, fh, fo, text);


}

public String getText()
{
return caption != null ? caption.toString() : null;
}

public void setText(CharSequence text)
{
caption = text;
}


}

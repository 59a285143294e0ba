package com.belvaren.funtag.GameInterface;

import android.text.Html;

import com.belvaren.funtag.Main;
import com.belvaren.funtag.TextContainer;
import com.belvaren.funtag.utils.INI;

import javax.microedition.khronos.opengles.GL10;

/**
 * A scrolling text over the GL view: shown and hidden through Main's TextAreaView when its screen
 * is shown and left. The text comes from an asset file (HTML when asked) or from setText.
 */
public class GI_textarea extends GI_object implements TextContainer
{
protected CharSequence text = null;
protected float font_size = 16.0f;
protected int scr_width = 0;
protected int scr_height = 0;

public GI_textarea(String file, boolean is_html)
{
if (file != null)
   {
   String content = INI.loadText(file);
   if (content != null)
      {
      // A file that does not load leaves the text null.
      text = is_html ? Html.fromHtml(content) : content;
      }
   }
}

public void setFontSize(float size)
{
font_size = size;
}

private void setView(boolean show)
{
// Main.setViewScreen gets these values in this order, so keep the two in step.
Object[] args = {Boolean.valueOf(show), Integer.valueOf(scr_width), Integer.valueOf(scr_height),
      Float.valueOf(x), Float.valueOf(y), Float.valueOf(w), Float.valueOf(h), text, Float.valueOf(font_size)};
Main.setViewScreen(Main.SCR_TEXTAREA, args);
}

@Override
public void prepareToShow(int scr_width, int scr_height)
{
// The size is kept so that leaving sends the same size as showing did.
this.scr_width = scr_width;
this.scr_height = scr_height;
setView(true);
}

@Override
public void prepareToLeave()
{
setView(false);
}

@Override
public int click(float cx, float cy, boolean press, boolean redirected)
{
// Takes no click and draws nothing on GL; the text area view shows the text.
return -1;
}

@Override
public void draw(GL10 gl)
{
}

public String getText()
{
return text == null ? null : text.toString();
}

public void setText(CharSequence text)
{
// A view that is already shown keeps its old text. The new text shows from the next prepareToShow.
this.text = text;
}
}

package com.belvaren.funtag.GameInterface;

import com.belvaren.funtag.GLScreen;
import com.belvaren.funtag.GLTexture;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GIContainer
{
private LinkedList <GI_object> list = null;
private String name = null;
private int width = 0;
private int height = 0;
private float proportion = 1;

public GIContainer(int width, int height)
{

this.width = width;
this.height = height;

proportion = (float) width / (float) height;

list = new LinkedList <GI_object> ();

}

public void setName(String name)
{
this.name = name;
}

public String getName()
{
return name;
}

public float getProportion()
{
return proportion;
}

public void setBackground(GLTexture tex)
{
// Covers the whole -1..1 view with id -1, replacing any earlier background.
GI_icon bck = new GI_icon(tex, -1, 1, 2, 2, 0, 0, 1, 1);

// The background is removed and put first again, so it is drawn under every object, whether added
// before it or after.
GI_object obj = getObject(-1);
if(obj != null)
   list.remove(obj);

bck.setId(-1);
list.addFirst(bck);

}

public void addObject(GI_object object)
{
list.add(object);
}

public void addObject(GI_object object, int id)
{
object.setId(id);
list.add(object);
}

/**
 * Puts every BH_BUTTON button into state 1. Objects that are not buttons fail the cast and are
 * skipped through the catch.
 */
public void init()
{

Iterator <GI_object> iter = list.iterator();

while(iter.hasNext())
   {
   GI_object obj = iter.next();

   try
      { 
      GI_button btn = (GI_button) obj;
      if(btn.getBehavior() == GI_button.BH_BUTTON) btn.setState(1);
      }
   catch(Exception ex){}

   }

}

public GI_object getObject(int id)
{
Iterator <GI_object> iter = list.iterator();
GI_object obj = null;

while(iter.hasNext())
      {
      obj = iter.next();

      if(obj.getId() == id) return obj;

      }

return null;

}

public void timeStep(int msec)
{
}

public void draw(GL10 gl)
{

Iterator <GI_object> iter = list.iterator();

while(iter.hasNext())
      {
      GI_object obj = iter.next();

      obj.draw(gl);
      }

}

/**
 * The action is a GLScreen touch type. The first object that returns something other than -1
 * stops the loop, so objects earlier in the list win the click.
 */
public int uiAction(float x, float y, int action)
{
Iterator <GI_object> iter = list.iterator();
int msg = -1;

while(iter.hasNext())
   {
   GI_object obj = iter.next();

   if(action == GLScreen.TOUCH_DOWN)
      {
      msg = obj.click(x, y, true);
      }

   if(action == GLScreen.TOUCH_UP)
      {
      msg = obj.click(x, y, false);
      }

   if(action == GLScreen.TOUCH_MOVE)
      {
      obj.touchMove(x, y);
      }

   if(msg != -1) break; //piece order in the list is very important!
   }

return msg;

}


public void prepareToShow()
{
Iterator <GI_object> iter = list.iterator();

while(iter.hasNext())
            {
            GI_object obj = iter.next();
            obj.prepareToShow(width, height);
            }

}

public void prepareToLeave()
{
Iterator <GI_object> iter = list.iterator();

while(iter.hasNext())
      {
      GI_object obj = iter.next();

      obj.prepareToLeave();
      }

}

}

/*
 * A transparent layout holding one scrollable, auto-linking white TextView, placed and sized from
 * OpenGL-style normalized coordinates where x and y run from -1 to 1 with y up.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextAreaView extends LinearLayout{
  public static final int ID = 42;
  
  private TextView tview = null;
  
  private MovementMethod method = null;
  
  public TextAreaView(Context context){
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    method = ScrollingMovementMethod.getInstance();
    tview = new TextView(context);
    tview.setId(ID);
    tview.setCursorVisible(false);
    tview.setTextColor(0xFFFFFFFF);
    tview.setBackgroundColor(Color.TRANSPARENT);
    tview.setMovementMethod(method);
    tview.setAutoLinkMask(Linkify.ALL);
    tview.setGravity(Gravity.TOP);
    this.addView(tview);
  }
  
  @Override
  public void onDraw(Canvas canvas){
    super.onDraw(canvas);
  }
  
  public void setViewArea(int scrw, int scrh, float x, float y, float w, float h){       
    // Pixels come from the span of 2: on 800 by 480, x -0.5, y 0.5, w 1, h 0.5 give padding
    // 200,120 and size 400 by 120.
    int ix = (int)(scrw*((x+1)/2));
    int iy = (int)(scrh*((1-y)/2));
    int iw = (int)(scrw*(w/2));
    int ih = (int)(scrh*(h/2));       
    this.setPadding(ix, iy,0,0);
    tview.setWidth(iw);
    tview.setHeight(ih);
  }
  
  public void setViewText(CharSequence text, float size){
    // Scrolls back to the top so new text does not open at the old offset.
    tview.scrollTo(0, 0);
    tview.setTextSize(size);
    tview.setText(text);
  }
  
  public void show(){
    this.setVisibility(VISIBLE);
  }
  
  public void leave(){
    // GONE also gives up the view's layout space.
    this.setVisibility(GONE);
    tview.setGravity(Gravity.FILL);
  }
  

}

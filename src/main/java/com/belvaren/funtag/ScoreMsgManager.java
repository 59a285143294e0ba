/*
 * Floating score texts: each message drifts at a fixed velocity per millisecond, is drawn centered
 * horizontally on x, and is dropped once its lifetime runs out. Call process each frame to move
 * and expire messages, then draw to render what is left; an exception in either loop ends that
 * pass for the frame.
 */
package com.belvaren.funtag;

import com.belvaren.funtag.font.GLFont;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class ScoreMsgManager{
	
	protected class Item{
		public float x;
		public float y;
		public String msg;
		public float dx;
		public float dy;
		public int time;
		public GLFont font;
		public float fw;
		public float fh;
		
		public void draw(GL10 gl){
			float len = font.getLength(msg, fw, 0.0f);
			// Subtracting half the measured length centers the text on x.
			font.draw(gl, x - len/2.0f, y, fw, fh, 0.0f, msg);
		}
		
		public boolean process(int msec){
			x += dx*msec;
			y += dy*msec;
			time -= msec;
			// 500 ms left and a 500 ms step leave 0, so the message is removed.
			return time>0;
		}
	}	
	
	private LinkedList<Item> list = null;
	
	public ScoreMsgManager(){
		list = new LinkedList<Item>();
	}
	
	public void addScoreMessage(float x,float y, String msg, float dx, float dy, int time,GLFont font,float fw, float fh){
		Item item = new Item();
		item.x = x;
		item.y = y;
		item.msg = msg;
		item.dx = dx;
		item.dy = dy;
		item.time = time;
		item.font = font;
		item.fw = fw;
		item.fh = fh;
		list.add(item);		
	}

	public void process(int msec){
		Iterator<Item> iter = list.iterator();		
		try{
			while(iter.hasNext()){
				Item item = iter.next();
				if(!item.process(msec)){
					iter.remove();
				}
			}
		}
		catch(Exception e){
		}
	}

	public void draw(GL10 gl){
		Iterator<Item> iter = list.iterator();		
		try{
			while(iter.hasNext()){
				Item item = iter.next();
				item.draw(gl);
			}
		}
		catch(Exception e){
		}
	}
	
}

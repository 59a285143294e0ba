/*
 * A list of rooms with a cursor for paging back and forth; moves and setIndex never leave the
 * list's range, and clear empties it and resets the cursor to 0.
 */
package com.belvaren.funtag;

import java.util.Vector;

public class RoomsList{
	public class Item{
		public int id = 0;
		public String caption = null;
		public int sheeps_count = 0;
	}
	
	private Vector<Item> items = null;
	private int index = 0;
	
	public RoomsList(){
		items = new Vector<Item>();		
	}
	
	public void clear(){
		items.clear();
		index = 0;
	}
	
	public void addItem(int id,String caption,int sheeps_count){
		Item item = new Item();
		item.id = id;
		item.caption = caption;
		item.sheeps_count = sheeps_count;
		items.add(item);
	}
	
	public int getCount(){
		return items.size();
	}
	
	public Item getCurrent(){
		// Null on an empty list, where the index stays 0.
		return (index>=0 && index<items.size())?(items.elementAt(index)):(null);		
	}
	
	public void setIndex(int new_index){
		if(new_index>=0 && new_index<items.size()){
			index = new_index;
		}
	}
	
	public int getCurrentIndex(){
		return index;		
	}
	
	public boolean hasPrev(){
		return index>0;
	}

	public boolean hasNext(){
		// False on an empty list, where size - 1 is -1.
		return index < items.size()-1;		
	}
	
	public void goPrev(){
		if(hasPrev())
			index--;
	}

	public void goNext(){
		if(hasNext())
			index++;
	}
	
}

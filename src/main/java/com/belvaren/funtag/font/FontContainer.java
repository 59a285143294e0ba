/*
 * A lazily created static registry of CollectedFont objects, which are looked up by name. free
 * drops the instance, so the next call starts with an empty list. loadFont creates a nameless font
 * and lets its file supply the name.
 */
package com.belvaren.funtag.font;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class FontContainer
{
	private static FontContainer instance = null;
	private LinkedList<CollectedFont> flist;
	
	private FontContainer()
	{
		instance = this;
		flist = new LinkedList<CollectedFont>();
	}
	
	private static FontContainer getContainer()
	{
		if(instance == null)
			instance = new FontContainer();
		return instance;
	}

	public static void free()
	{
		instance = null;
	}
	
	public static void addFont(CollectedFont font)
	{
		instance = getContainer();
		instance.flist.add(font);
	}
	
	public static void loadFont(GL10 gl,String file)
	{
		CollectedFont font = new CollectedFont(null,0);
		font.load(gl,file);
		addFont(font);
	}
	
	/**
	 * Returns the first font with an equal name. A null name returns null, and fonts whose file
	 * set no name are never matched.
	 */
	public static CollectedFont getFont(String name)
	{
		if(name != null)
		{
			instance = getContainer();
			for(CollectedFont font : instance.flist)
				if(name.equals(font.getName()))
					return font;
		}
		return null;
	}
}

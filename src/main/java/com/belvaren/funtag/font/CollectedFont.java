/*
 * A font made of several GLFont parts, each covering an inclusive range of characters. Lookups
 * return the first part whose range holds the character, in the order the parts were added. load
 * reads an INI-style asset whose keys set the name, level, size and space width; each PART line
 * hands the following lines to loadPart up to END. Drawing and measuring skip characters that no
 * part covers.
 */
package com.belvaren.funtag.font;

import com.belvaren.funtag.Main;
import com.belvaren.funtag.utils.INI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class CollectedFont
{
	private LinkedList<Item> flist;
	private String name;
	private int level;
	/**
	 * The default glyph width scale, height scale and spacing, plus the extra advance added for
	 * each space character.
	 */
	private float sw,sh,so,space;
	private float[] color;

	public CollectedFont(String _name,int _level)
	{
		sw = 1;
		sh = 1;
		so = 0;
		space = 0;
		color = new float[] {1.0f,1.0f,1.0f,1.0f};
		
		flist = new LinkedList<Item>();
		this.name = _name;
		this.level = _level;
	}

	public String getName()
	{
		return name;
	}
	
	public int getLevel()
	{
		return level;
	}

	public void addPart(GLFont font)
	{
		Item item = new Item();
		item.first = font.getFirstSupportedSymbol();
		item.last = font.getLastSupportedSymbol();
		item.font = font;
		flist.add(item);
	}
	
	public void setSize(float _sw,float _sh,float _so)
	{
		sw = _sw;
		sh = _sh;
		so = _so;
	}
	
	public void setColor(float r,float g,float b,float a)
	{
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}
	
	/**
	 * Returns the internal array itself, so writes through it change the colour of later draws.
	 */
	public float [] getColor()
	{
		return color;
	}
	
	private GLFont getNeededFont(char c)
	{
		for(Item item:flist)
			if(c >= item.first && c <= item.last)
				return item.font;

		return null;
	}
	
	public void draw(GL10 gl,float x,float y,float sw,float sh,float so,float max_x,String str)
	{
		int length = str.length();
		GLFont prev_font = null;
		
		for(int i=0;i<length;i++)
		{
			char c = str.charAt(i);
			
			// A space advances by `space` and is still looked up, so a part that covers ' ' adds
			// its own glyph advance too.
			if(c == ' ')
				x += space;
			
			GLFont font = getNeededFont(c);

			if(font != null)		
			{
				// Colour and preDraw are reapplied only when the glyph's part differs from the
				// previous drawn glyph's part, which avoids rebinding for each character of a run.
				if(prev_font != font)
				{
					font.setColor(color[0],color[1],color[2],color[3]);
					font.preDraw(gl);
				}
				x = font.drawSymbol(gl,x,y,sw,sh,so,c);

				// The test runs after drawing, so the glyph that crosses max_x is still drawn.
				if(x>max_x)
					break;
				prev_font = font;
			}
		}
	}
	
	public void draw(GL10 gl,float x,float y,float sw,float sh,float so,String str)
	{
		// 100000 acts as an effectively unlimited right edge.
		draw(gl,x,y,sw,sh,so,100000,str);
	}
	
	public void draw(GL10 gl,float x,float y,String str)
	{
		draw(gl,x,y,sw,sh,so,str);
	}
	
	/**
	 * Reads KEY=value lines until END. Unknown keys are ignored, and a missing CW or CH defaults
	 * to 1.
	 */
	private GLFont loadPart(GL10 gl,BufferedReader reader,int level)
			throws Exception
	{
		char c0 = '\0';
		int cw = 1,ch = 1;
		String file = null;
		String file_frm = null;
		
		while(true)
		{
			String val[] = INI.parseValue(reader.readLine());
			
			if(val[0].compareTo("FIRST") == 0)
				c0 = val[1].charAt(0);
			else if(val[0].compareTo("FILE") == 0)
				file = val[1];
			else if(val[0].compareTo("FRM") == 0)
				file_frm = val[1];
			else if(val[0].compareTo("CW") == 0)
				cw = Integer.parseInt(val[1]);
			else if(val[0].compareTo("CH") == 0)
				ch = Integer.parseInt(val[1]);
			else if(val[0].compareTo("END") == 0)
				break;
		}
		
		GLFont font;
		// Without an FRM frame file the image is treated as a uniform cw by ch grid. For example,
		// CW=16 gives cells 1/16 of the texture wide.
		if(file_frm == null)
			font = new GLFont(gl,0,file,1.0f/cw,1.0f/ch,c0,level);
		else
			font = new GLFont(gl,0,file,file_frm,c0,level);
		return font;
	}
	
	public void load(GL10 gl,String file)
	{
		try(InputStream input = Main.getContext().getAssets().open(file))
		{

			// skip the UTF-8 byte order mark
			input.skip(3);
			InputStreamReader isr = new InputStreamReader(input,"UTF8");
			BufferedReader reader = new BufferedReader(isr);
			
			while(reader.ready())
			{
				String line = reader.readLine();
				String val[] = INI.parseValue(line);
				
				// Keys apply in file order, so LEVEL, SW, SH and SO must come before the PART
				// lines they should affect.
				if(val[0].compareTo("LEVEL") == 0)
					level = Integer.parseInt(val[1]);
				else if(val[0].compareTo("NAME") == 0)
					name = val[1];
				else if(val[0].compareTo("SW") == 0)
					sw = Float.parseFloat(val[1]);
				else if(val[0].compareTo("SH") == 0)
					sh = Float.parseFloat(val[1]);
				else if(val[0].compareTo("SO") == 0)
					so = Float.parseFloat(val[1]);
				else if(val[0].compareTo("SPACE") == 0)
					space = Float.parseFloat(val[1]);
				else if(val[0].compareTo("PART") == 0)
				{
					// loadPart consumes the reader's lines up to END, so this loop resumes after
					// the part's block.
					GLFont part = loadPart(gl,reader,level);
					part.setSize(sw,sh,so);
					addPart(part);
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public float getLength(String str)
	{
		return getLength(str,sw,so);
	}
	
	/**
	 * Sums each covered glyph's width plus custom_so, adding `space` for each space, in the same
	 * way draw handles spaces.
	 */
	public float getLength(String str,float custom_sw,float custom_so)
	{
		int length = str.length();
		float flen = 0;
		
		for(int i=0;i<length;i++)
		{
			char c = str.charAt(i);
			
			if(c == ' ')
				flen += space;
			
			GLFont font = getNeededFont(c);
			if(font != null)
				flen += font.getSymbolWidth(c,custom_sw)+custom_so;
		}
		
		return flen;		
	}
	
	public float getHeight(char c)
	{
		return getHeight(c,sh);
	}

	/**
	 * Returns 0 for a character that no part covers.
	 */
	public float getHeight(char c,float custom_sh)
	{
		GLFont font = getNeededFont(c);
		if(font != null)
			return font.getSymbolHeight(c,custom_sh);
		else
			return 0;
	}

	private class Item
	{
		public char first;
		public char last;
		public GLFont font;
		
		public Item()
		{
			first = '\0';
			last = '\0';
			font = null;
		}
	}
}

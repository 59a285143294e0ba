package com.belvaren.funtag.utils;

import android.content.Context;

import com.belvaren.funtag.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class INI {
	
	/**
	 * Splits at the first '=' only, e.g. "a=b=c" gives {"a","b=c"}; with no '=' the value slot
	 * stays null.
	 */
	public static String[] parseValue(String line)
	{
		int iborder;
		String[] res = new String[2];
		
		res[0] = line;
		
		iborder = line.indexOf('=');
		
		if (iborder>=0)
		{
			res[0] = line.substring(0,iborder);
			res[1] = line.substring(iborder+1,line.length());
		}			
		
		return res;
	}
	
	// skips a UTF-8 byte order mark, otherwise rewinds to the start
	public static void correctUTFStream(InputStream is)
	{
		try {
			 // The mark lets the three bytes be pushed back when they are not a BOM; the stream
			 // must support mark.
			 is.mark(4);
			 int h1 = is.read();
			 int h2 = is.read();
			 int h3 = is.read();
			 if (h1!=0xEF || h2!=0xBB || h3!=0xBF) is.reset();
		 }
		 catch (Exception e) {};
	}
		
	public static String loadText(String file)
	{
		int ch = 0;
		InputStream fs;		
		char[]      buffer = null;
		Context context;
		
		context = Main.getContext();
		
		try {
			fs = context.getAssets().open(file);
			// available() only estimates the size, so the buffer may be too small or longer than
			// the text; only the chars read are returned.
			int estimate_size=fs.available();
				
			buffer = new char[estimate_size];
			
			correctUTFStream(fs);
			
			InputStreamReader is =  new InputStreamReader(fs,"UTF8"); 
			// A single read may fill only part of the buffer; ch counts the chars it read.
			ch = is.read(buffer);
					
			fs.close();
			}
		catch (IOException e) {};
		
		return (buffer!=null) ? new String(buffer, 0, Math.max(ch, 0)) : null;			
	}
	
	
}

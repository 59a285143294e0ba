/*
 * Builds a GIContainer from a text asset whose lines INI.parseValue splits into a key val[0] and a
 * value val[1]. loadInterface reads the top-level keys. On each element keyword it hands the same
 * reader to a block loader, which consumes lines up to END, builds the widget and adds it to gi
 * under its IID; reading then resumes after that END. LEVEL is kept as a running value and passed
 * to the texture loads of later elements, so it only affects elements that follow it. REDIRECT and
 * LOOK look up their IID when read, so they find only elements added earlier in the file.
 */
package com.belvaren.funtag.GameInterface;

import android.content.Context;
import android.content.res.AssetManager;

import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.Main;
import com.belvaren.funtag.font.CollectedFont;
import com.belvaren.funtag.font.FontContainer;
import com.belvaren.funtag.utils.INI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GI_loader {
	/**
	 * Takes the file name from the BACKGROUND line itself; no block follows this keyword.
	 */
	private static void loadBackground(GL10 gl,String file,GIContainer gi,int level) {
		GLTexture tex=GLTM.getTexture(gl,0,file,level);
		gi.setBackground(tex);
	}
	/**
	 * The icon shows the whole texture (texture rect 0,0,1,1) in the rectangle X, Y, W, H; any key
	 * it does not know is skipped.
	 */
	private static void loadIcon(GL10 gl,BufferedReader reader,GIContainer gi,int level) throws IOException {
		int iid=0;
		float x=0,y=0,w=0,h=0;
		String file=null;
		String[] val=null;
		boolean end=false;
		while (end==false) {
			val=INI.parseValue(reader.readLine());
			if (val[0].compareTo("IID")==0) {
				iid=Integer.parseInt(val[1]);
				continue;
			}
			if (val[0].compareTo("X")==0) {
				x=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("Y")==0) {
				y=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("W")==0) {
				w=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("H")==0) {
				h=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("FILE")==0) {
				file=val[1];
				continue;
			}
			// Uses the W read so far. W=0.2 followed by HPROP with proportion 1.5 gives h 0.3, but
			// HPROP before W uses w=0 and gives h 0.
			if (val[0].compareTo("HPROP")==0) {
				h=w*gi.getProportion();
				continue;
			}
			if (val[0].compareTo("END")==0) {
				end=true;
				continue;
			}
		}
		GLTexture tex=GLTM.getTexture(gl,0,file,level);
		GI_icon icon=new GI_icon(tex,x,y,w,h,0,0,1,1);
		gi.addObject(icon,iid);		
	}

	/**
	 * LEFT and any unrecognised value give 0, RIGHT gives 1 and CENTER gives 2.
	 */
	private static int getTextAlign(String str_align) {
		int align=0;
		if (str_align.compareTo("RIGHT")==0) align=1;
		else if (str_align.compareTo("CENTER")==0) align=2;
		return align;		
	}	
	
	/**
	 * Defaults are scale 1 on both axes, symbol offset 0, left alignment and no redirect.
	 */
	private static void loadText(GL10 gl,BufferedReader reader,GIContainer gi,int level) throws IOException {
		int iid=0;
		int msg=0;
		int redirect_iid=-1;
		float x=0,y=0;
		float fw=1.0f,fh=1.0f,fo=0.0f;
		String align_val="LEFT";
		String font_name=null;
		String caption=null;
		int color=0xFFFFFFFF;		
		String[] val=null;
		boolean end=false;
		while (end!=true) {
			val=INI.parseValue(reader.readLine());
			if (val[0].compareTo("CAPTION")==0) {
				caption=val[1];
				continue;
			}
			if (val[0].compareTo("IID")==0) {
				iid=Integer.parseInt(val[1]);
				continue;
			}
			if (val[0].compareTo("MSG")==0) {
				msg=Integer.parseInt(val[1]);
				continue;
			}
			if (val[0].compareTo("REDIRECT")==0) {
				redirect_iid=Integer.parseInt(val[1]);
				continue;
			}			
			if (val[0].compareTo("X")==0) {
				x=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("Y")==0) {
				y=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("FW")==0) {
				fw=Float.parseFloat(val[1]);
				continue;
			}
			if (val[0].compareTo("FH")==0) {
				fh=Float.parseFloat(val[1]);
				continue;
			}			
			if (val[0].compareTo("FO")==0) {
				fo=Float.parseFloat(val[1]);
				continue;
			}			
			if (val[0].compareTo("ALIGN")==0) {
				align_val=val[1];
				continue;
			}
			if (val[0].compareTo("FONT")==0) {
				font_name=val[1];
				continue;
			}
			if (val[0].compareTo("COLOR")==0) {
				// Read as a long, so that values above 7FFFFFFF, such as FF000000, fit the int.
				color=(int)Long.parseLong(val[1],16);
				continue;
			}
			if (val[0].compareTo("END")==0) {
				end=true;
				continue;
			}			
		}
		CollectedFont font=FontContainer.getFont(font_name);
		GI_text text=new GI_text(caption,font,getTextAlign(align_val));
		// Only positive IDs are redirect targets, and the target is looked up now, so it must
		// already be in gi.
		if (redirect_iid>0) text.setRedirectClick(gi.getObject(redirect_iid));
		text.changePos(x,y);
		text.changeSize(fw,fh);
		text.changeSymbolOffset(fo);
		// 0xFFFFFFFF is -1 as an int, so COLOR=FFFFFFFF is handled the same as no COLOR line and
		// setColor is not called.
		if (color!=-1) text.setColor(color);
		gi.addObject(text,iid);
	}
	
	/**
	 * Returns GI_button's X_* or Y_* flags, so the two can be ORed together. A value that is not
	 * known gives 0, which means no flag for that axis.
	 */
	private static int getButtonAlign(String align,boolean isX) {
		int res=0;
		if (isX) {
			if (align.compareTo("LEFT")==0) res=GI_button.X_LEFT;
			else if (align.compareTo("RIGHT")==0) res=GI_button.X_RIGHT; 
			else if (align.compareTo("CENTER")==0) res=GI_button.X_CENTER;
			else if (align.compareTo("MANUAL")==0) res=GI_button.X_MANUAL;
		} else {
			if (align.compareTo("UP")==0) res=GI_button.Y_UP; 
			else if (align.compareTo("DOWN")==0) res=GI_button.Y_DOWN;
			else if (align.compareTo("CENTER")==0) res=GI_button.Y_CENTER;
			else if (align.compareTo("MANUAL")==0) res=GI_button.Y_MANUAL;
		}
		return res;
	}
	
	/**
	 * Reads one line ahead and checks for END before each key, so a block that starts with END
	 * yields a button with all defaults.
	 */
	private static void loadButton(GL10 gl,BufferedReader reader,GIContainer gi,int level) throws IOException {
		int iid=0,msg=0;
		float x=0.0f,y=0.0f,w=1.0f,h=1.0f;
		String state0=null,state1=null;
		String caption=null;
		float capx=0.0f,capy=0.0f;
		// Defaults are CENTER on both axes.
		int xalign=GI_button.X_CENTER,yalign=GI_button.Y_CENTER;		
		String font_name=null;
		CollectedFont font=null;
		float fw=0.0f,fh=0.0f,fo=0.0f;
		int behavior=GI_button.BH_BUTTON;
		boolean is_secured=false;
		int fcolor=-1;
		int text_limit=-1;
		Vector<String> states=new Vector<String>();		
		String[] val=null;
		val=INI.parseValue(reader.readLine());
		while (val[0].compareTo("END")!=0) {
			if (val[0].compareTo("IID")==0) {
				iid=Integer.parseInt(val[1]);
			} else if (val[0].compareTo("MSG")==0) {
				msg=Integer.parseInt(val[1]);
			} else if (val[0].compareTo("X")==0) {
				x=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("Y")==0) {
				y=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("W")==0) {
				w=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("H")==0) {
				h=Float.parseFloat(val[1]);			
			} else if (val[0].compareTo("SWITCH")==0) {
				behavior=GI_button.BH_SWITCH;
			} else if (val[0].compareTo("STATE0")==0) {
				state0=val[1];
			} else if (val[0].compareTo("STATE1")==0) {
				state1=val[1];
			} else if (val[0].compareTo("STATE")==0) {
				states.add(val[1]);
			} else if (val[0].compareTo("CAPTION")==0) {
				caption=val[1];
			} else if (val[0].compareTo("CAPX")==0) {
				capx=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("CAPY")==0) {
				capy=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("XALIGN")==0) {
				xalign=getButtonAlign(val[1],true);
			} else if (val[0].compareTo("YALIGN")==0) {
				yalign=getButtonAlign(val[1],false);
			} else if (val[0].compareTo("FONT")==0){
				font_name=val[1];
			} else if (val[0].compareTo("FW")==0) {
				fw=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FH")==0) {
				fh=Float.parseFloat(val[1]);							
			} else if (val[0].compareTo("FO")==0) {
				fo=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("SECURE")==0) {
				is_secured=true;
			} else if (val[0].compareTo("FCOLOR")==0) {
				fcolor=(int)Long.parseLong(val[1],16);
			} else if (val[0].compareTo("LIMIT")==0) {
				text_limit=Integer.parseInt(val[1]);
			}
			val=INI.parseValue(reader.readLine());
		}
		// font stays null when the block has no FONT line.
		if (font_name!=null) font=FontContainer.getFont(font_name);
		// The X_* and Y_* flags are ORed into one word. An unknown XALIGN or YALIGN gives 0 for
		// that axis and so also drops the CENTER default.
		int align=xalign|yalign;
		GI_button btn=new GI_button(x,y,w,h);
		// Switch buttons get one state per STATE line in file order, all sending msg, and start at
		// state 0; STATE0 and STATE1 are ignored here.
		if (behavior!=GI_button.BH_BUTTON) {
			GLTexture tex;
			int size=states.size();
			for (int i=0;i<size;i++) {
				tex=GLTM.getTexture(gl,0,states.elementAt(i),level);
				btn.addState(msg,tex,0.0f,0.0f,1.0f,1.0f);
			}
			btn.setState(0);
		} else {
			// Plain buttons use only STATE0, sending message 0, and STATE1, sending msg, and start
			// in state 1; STATE lines are ignored here.
			GLTexture tex_state0=GLTM.getTexture(gl,0,state0,level);
			GLTexture tex_state1=GLTM.getTexture(gl,0,state1,level);		
			btn.addState(0,tex_state0,0.0f,0.0f,1.0f,1.0f);
			btn.addState(msg,tex_state1,0.0f,0.0f,1.0f,1.0f);
			btn.setState(1);
		}
		btn.setTextViewLimit(text_limit);
		// fcolor is -1 when FCOLOR is absent and is passed on unchanged.
		btn.setColor(fcolor);
		btn.setCaption(caption,capx,capy,align,font);
		btn.setSecurity(is_secured);
		// The custom size applies only if at least one of FW, FH or FO is non-zero, so FW=0 on its
		// own counts as unset.
		if ((fw!=0.0f)||(fh!=0.0f)||(fo!=0.0f)) btn.setCustomFonSize(true,fw,fh,fo);
		btn.setBehavior(behavior);
		gi.addObject(btn,iid);		
	}

	/**
	 * The text file name and the HTML flag go to the constructor; the font size defaults to 16
	 * unless FSIZE is given.
	 */
	private static void loadTextArea(GL10 gl,BufferedReader reader,GIContainer gi,int level) throws IOException {
		int iid=0;
		float x=0.0f,y=0.0f,w=0.0f,h=0.0f;
		String file=null;
		boolean is_html=false;
		float font_size=16.0f;
		String[] val=null;
		boolean end=false;
		while (end==false) {
			val=INI.parseValue(reader.readLine());
			if (val[0].compareTo("IID")==0) {
				iid=Integer.parseInt(val[1]);
			} else if (val[0].compareTo("X")==0) {
				x=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("Y")==0) {
				y=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("W")==0) {
				w=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("H")==0) {
				h=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FILE")==0) {
				file=val[1];
			} else if (val[0].compareTo("HTML")==0) {
				is_html=true;
			} else if (val[0].compareTo("FSIZE")==0) {
				font_size=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("END")==0) {
				end=true;
			}
		}
		GI_textarea tarea=new GI_textarea(file,is_html);
		tarea.changePos(x,y);
		tarea.changeSize(w,h);
		tarea.setFontSize(font_size);
		gi.addObject(tarea,iid);
	}
	
	/**
	 * MAXTW defaults to 1000, and TO is passed as the last argument of setFont together with the
	 * font scale and offset.
	 */
	private static void loadTextList(GL10 gl,BufferedReader reader,GIContainer gi,int level) throws IOException {
		int iid=0;		
		float x=0.0f,y=0.0f,w=0.0f,h=0.0f,maxtw=1000.0f;
		float fw=1.0f,fh=1.0f,fo=0.0f,to=0.0f;
		String font_name=null;
		int fcolor=-1;
		String align_val="LEFT";
		int look_iid=-1;
		String[] val=null;
		boolean end=false;
		while (end==false) {
			val=INI.parseValue(reader.readLine());
			if (val[0].compareTo("IID")==0) {
				iid=Integer.parseInt(val[1]);
			} else if (val[0].compareTo("ALIGN")==0) {
				align_val=val[1];
			} else if (val[0].compareTo("X")==0) {
				x=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("Y")==0) {
				y=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("W")==0) {
				w=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("H")==0) {
				h=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("MAXTW")==0) {
				maxtw=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FW")==0) {
				fw=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FH")==0) {
				fh=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FO")==0) {
				fo=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("TO")==0) {
				to=Float.parseFloat(val[1]);
			} else if (val[0].compareTo("FONT")==0) {
				font_name=val[1];
			} else if (val[0].compareTo("FCOLOR")==0) {
				fcolor=(int)Long.parseLong(val[1],16);
			} else if (val[0].compareTo("LOOK")==0) {
				look_iid=Integer.parseInt(val[1]);
			} else if (val[0].compareTo("END")==0) {
				end=true;
			}			
		}
		GI_textlist tlist=new GI_textlist();
		tlist.setAlign(getTextAlign(align_val));
		// LOOK must name an object already in gi, and the cast requires that object to be a
		// GI_textlist.
		if (look_iid!=-1) tlist.setLook((GI_textlist)gi.getObject(look_iid));
		tlist.setMaxTextWidth(maxtw);
		tlist.changePos(x,y);
		tlist.changeSize(w,h);
		CollectedFont font=FontContainer.getFont(font_name);
		tlist.setFont(font,fw,fh,fo,to);
		// fcolor is -1 when FCOLOR is absent and is passed on unchanged.
		tlist.setColor(fcolor);
		gi.addObject(tlist,iid);
	}
	
	public static void loadInterface(GL10 gl, GIContainer gi, String file) {
		Context context=Main.getContext();
		AssetManager am=context.getAssets();
		// try-with-resources closes the asset stream; the readers built on it are not closed
		// separately.
		try (InputStream is=am.open(file)) {
			// Runs on the raw stream before the UTF-8 reader is created, so decoding starts
			// wherever this call leaves the stream.
			INI.correctUTFStream(is);
		    InputStreamReader isr=new InputStreamReader(is,"UTF8");
			BufferedReader buff2=new BufferedReader(isr);
			String line="";
			String[] val=null;
			// level is 0 for every element before the first LEVEL line.
			int level=0;
			// Top-level keys not listed below are skipped. Parse errors such as
			// NumberFormatException are not caught by the IOException handler and propagate to the
			// caller.
			while (buff2.ready()) {
				line=buff2.readLine();
				val=INI.parseValue(line);
				if (val[0].compareTo("NAME")==0) {
					gi.setName(val[1]);
				} else if (val[0].compareTo("LEVEL")==0) {
					level=Integer.parseInt(val[1]);
				} else if (val[0].compareTo("BACKGROUND")==0) {
					loadBackground(gl,val[1],gi,level);
				} else if (val[0].compareTo("ICON")==0) {
					loadIcon(gl,buff2,gi,level);
				} else if (val[0].compareTo("TEXT")==0) {
					loadText(gl,buff2,gi,level);
				} else if (val[0].compareTo("BUTTON")==0) {
					loadButton(gl,buff2,gi,level);
				} else if (val[0].compareTo("TEXTAREA")==0) {
					loadTextArea(gl,buff2,gi,level);
				} else if (val[0].compareTo("TEXTLIST")==0) {
					loadTextList(gl,buff2,gi,level);
				}
			}				
			// IO errors are swallowed. Anything loaded before the error stays in gi; the stream
			// is closed either way.
		} catch (IOException e) {}
	}
	
}

/*
 * Renders one player as a textured quad standing on the terrain, with optional overlays beyond it:
 * a name label, a bobbing target arrow and a hypno-protect icon. The animation shown comes from
 * the top of a state stack; timed states pushed over the current one are popped by timeStep when
 * their time runs out, revealing the one below. setName builds the label bitmap, but its texture
 * is uploaded only on the next draw, when a GL10 is at hand.
 */
package com.belvaren.funtag;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belvaren.funtag.AnimatedObject.AnimatedObject;
import com.belvaren.funtag.AnimatedObject.Frame;
import com.belvaren.funtag.MathModel.LinearPendulumModel;
import com.belvaren.funtag.MathModel.MathModel;
import com.belvaren.funtag.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class PlayerView{
	private static final float NAME_SIZE = 0.06f;
	private static final float ARROW_W = 5.0f;
	private static final float ARROW_H = 5.0f;
	private static final float ICON_W = 5.0f;
	private static final float ICON_H = 5.0f;
	
	public static final int ST_EMPTY = -1;
	public static final int ST_STAY = 0;
	public static final int ST_WALK = 1;
	public static final int ST_FIGHT = 2;
	public static final int ST_INVISIBLE = 3;
	public static final int ST_PROTECT = 4;
	public static final int ST_HYPNO = 5;
	public static final int ST_STARTED = 6;
	public static final int ST_PAUSED = 7;
	public static final int ST_HYPNO_PROTECT = 8;

	public static final int BH_ANGLE = 0;
	public static final int BH_SIDE = 1;
	
	private static final float ARROW_SPEED = 0.02f;
	private static final float ARROW_JUMP = 3.0f;	
	
    private float scale = 0.0f;
	/**
	 * Four xyz corners, refilled in turn by the sprite, name, arrow and icon draws.
	 */
	private FloatBuffer vbuffer = null;
	private ShortBuffer ibuffer = null;
	private float[] acolor = null;
    /**
     * time is the milliseconds left, 0 meaning the entry stays until popped or changed; behavior
     * picks how the frame is chosen.
     */
    private static class Animation{
    	public int state = 0;
    	public int anim = 0;
    	public int time = 0;    	
    	public int behavior = 0;
    	public int side = 0;
    }
    /**
     * The constructor pushes an untimed walk state at the bottom; lastElement throws on an empty
     * stack, so getState, timeStep and draw need at least one entry.
     */
    private Stack<Animation> actions = new Stack<Animation>();
    
    private String name = null;
	private FloatBuffer name_tbuffer = null;
    private Bitmap name_bitmap = null;
    private GLTexture name_texture = null;    
    private float name_w=0.0f;
    private float name_h=0.0f;
    private boolean recreate_texture = false;
    
	private GLTexture arrow_texture = null;
	private FloatBuffer arrow_tbuffer = null;
	/**
	 * Cleared by drawArrow after drawing, so activateTarget must precede every draw that should
	 * show the arrow.
	 */
	private boolean is_target = false;
	private MathModel arrow_mm = null;
	
	private GLTexture icon_texture = null;
	private boolean is_hypno_protect = false;
	
	public PlayerView(float scale, int color){
		//the bit order in color is the reverse of OpenGL standart
		this.scale = scale;
		vbuffer = BufferUtils.allocateFloat(12);
		name_tbuffer = BufferUtils.allocateFloat(8);
		ibuffer = BufferUtils.allocateShort(6);
		// Triangles 0-1-3 and 1-2-3 cover a quad whose corners are filled as left far edge, left
		// base, right base, right far edge.
		ibuffer.put((short) 0);
		ibuffer.put((short) 1);
		ibuffer.put((short) 3);
		ibuffer.put((short) 1);
		ibuffer.put((short) 2);
		ibuffer.put((short) 3);
		((Buffer) ibuffer).position(0);
		
		arrow_tbuffer = BufferUtils.allocateFloat(8);
		// v is 0 at the far edge and 1 at the base, so the whole image is used.
		arrow_tbuffer.put(0.0f);
		arrow_tbuffer.put(0.0f);
		arrow_tbuffer.put(0.0f);
		arrow_tbuffer.put(1.0f);
		arrow_tbuffer.put(1.0f);
		arrow_tbuffer.put(1.0f);
		arrow_tbuffer.put(1.0f);
		arrow_tbuffer.put(0.0f);
		((Buffer) arrow_tbuffer).position(0);
		
		acolor = new float[3];
		// The low byte becomes the first component: 0x0000FF gives {1, 0, 0}.
		acolor[0] = (color&0xFF)/255.f;
		acolor[1] = ((color>>8)&0xFF)/255.f;
		acolor[2] = ((color>>16)&0xFF)/255.f;
		
		addState(ST_WALK,MC.ANIM_WALK,0,BH_ANGLE,0); // add initial state
		arrow_mm = new LinearPendulumModel(0.0f,ARROW_JUMP,ARROW_SPEED);
	}
	
	public void addState(int state,int anim,int time,int bh, int side){
		Animation item = new Animation();
		item.state = state;
		item.anim = anim;
		item.time = time;
		item.behavior = bh;
		item.state = state;
		item.side = side;
		actions.push(item);
	}
	
	public int getState(){
		Animation anim = actions.lastElement();
		return anim.state;
	}
	
	public void freeLastState(){
		if(!actions.isEmpty()){
			actions.pop();
		}
	}
	
	/**
	 * Edits the top entry in place instead of pushing, so its timer restarts and lower states are
	 * untouched.
	 */
	public void changeLastState(int state,int anim,int time,int bh, int side){
		Animation item = actions.lastElement();
		item.state = state;
		item.anim = anim;
		item.time = time;
		item.behavior = bh;
		item.side = side;
	}
	
	/**
	 * Smallest power of two not below val: 100 gives 128, 0 or 1 give 1.
	 */
	private int getNearest2n(int val){
		int v2n = 1;		
		while(val>v2n){
			v2n <<= 1;
		}	
		return v2n;
	}
	
	private boolean isNameableState(int state){
		return state == ST_STAY ||
		       state == ST_WALK ||
		       state == ST_HYPNO ||
		       state == ST_PROTECT;		
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * A null name changes nothing; otherwise the text is drawn at size 48 into a power-of-two
	 * bitmap with a one-pixel margin.
	 */
	public void setName(String name,int color){
		if(name != null){
			this.name = name;
			if(name_bitmap != null)
				name_bitmap.recycle();
			Rect rect = new Rect();
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(48.0f);
			
			paint.getTextBounds(name, 0, name.length(), rect);
			// Worked case: bounds left 2, top -35, right 150, bottom 10 grow to 150 by 47 pixels,
			// so the bitmap is 256 by 64.
			rect.right += 2;
			rect.bottom += 2;
			
			int map_width = getNearest2n(rect.width());
			int map_height = getNearest2n(rect.height());
			Bitmap map = Bitmap.createBitmap(map_width,map_height, Bitmap.Config.ARGB_8888);
			map.eraseColor(0);
			Canvas canvas = new Canvas(map);
			// Moves the text so its bounds start one pixel in, despite a top measured above the
			// baseline.
			canvas.drawText(name, -rect.left+1,-rect.top+1,paint);			
			name_bitmap = map;
			
			rect.offset(-rect.left,-rect.top);
			// Continuing: x1 = 150/256 ≈ 0.59, y1 = 47/64 ≈ 0.73, and the label is 9.0 by 2.82
			// units.
			float x1 = (float)rect.right/map_width;
			float y1 = (float)rect.bottom/map_height;
			name_w = rect.right*NAME_SIZE;
			name_h = rect.bottom * NAME_SIZE;

			((Buffer) name_tbuffer).position(0);
			name_tbuffer.put(0.0f);
			name_tbuffer.put(0.0f);
			name_tbuffer.put(0.0f);
			name_tbuffer.put(y1);
			name_tbuffer.put(x1);
			name_tbuffer.put(y1);
			name_tbuffer.put(x1);
			name_tbuffer.put(0.0f);
			((Buffer) name_tbuffer).position(0);
			
			recreate_texture = true;
		}
	}
	
	/**
	 * A 300 ms state stepped by 16 ms is popped on the 19th step, at -4.
	 */
	public void timeStep(int msec){
		arrow_mm.process(msec);
		Animation anim = actions.lastElement();
		if(anim.time != 0){
			anim.time -= msec;
			if(anim.time <= 0){
				actions.pop();
			}		
		}
	}
	
	public void activateTarget(){
		is_target = true;
	}
	
	public void activateHypnoProtect(){
		is_hypno_protect = true;
	}
	
	public void deactivateHypnoProtect(){
		is_hypno_protect = false;
	}
	
	private void initNameTexture(GL10 gl){
		if(recreate_texture){
			if(name_texture!=null)
				name_texture.free(gl);
			name_texture = new GLTexture(gl,name_bitmap);
			GLTM.addTexture(name_texture);
			recreate_texture = false;
		}
	}
	
	private void drawName(GL10 gl,float vx, float vy, float dx, float dy, float z){
		try{
			// Names show only in stay, walk, hypno and protect states; any exception just skips
			// the label this frame.
			if(name!=null && isNameableState(getState())){
				float xd0 = vx - (name_w*dx)/2.0f;
				float xd1 = vx + (name_w*dx)/2.0f;
				float yd0 = vy - (name_w*dy)/2.0f;
				float yd1 = vy + (name_w*dy)/2.0f;
				((Buffer) vbuffer).position(0);
				vbuffer.put(xd0);
				vbuffer.put(yd0);
				vbuffer.put(z-name_h);
				vbuffer.put(xd0);
				vbuffer.put(yd0);
				vbuffer.put(z);
				vbuffer.put(xd1);
				vbuffer.put(yd1);
				vbuffer.put(z);
				vbuffer.put(xd1);
				vbuffer.put(yd1);
				vbuffer.put(z-name_h);
				((Buffer) vbuffer).position(0);
				
				name_texture.bind(gl);
				
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, name_tbuffer);
				gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ibuffer);
			}
		}
		catch(Exception e){			
		}
	}
	
	private void drawArrow(GL10 gl,float vx, float vy, float dx, float dy, float z){
		if(is_target){
			if(arrow_texture == null){
				arrow_texture = GLTM.getTexture(gl,0,"game/arrow_target.png",1);				
			}			
			float xd0 = vx - (ARROW_W*dx)/2.0f;
			float xd1 = vx + (ARROW_W*dx)/2.0f;
			float yd0 = vy - (ARROW_W*dy)/2.0f;
			float yd1 = vy + (ARROW_W*dy)/2.0f;
			// Sits one name height further out even when no name is shown, shifted by arrow_mm's
			// value, which timeStep advances.
			float lz = z - name_h - arrow_mm.get();
			
			((Buffer) vbuffer).position(0);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(lz-ARROW_H);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(lz);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(lz);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(lz-ARROW_H);
			((Buffer) vbuffer).position(0);
			
			arrow_texture.bind(gl);
			
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, arrow_tbuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ibuffer);
			
			is_target = false;
		}		
	}
	
	private void drawIcon(GL10 gl, float vx, float vy, float dx, float dy, float z){
		// Unlike the arrow flag, this persists until deactivateHypnoProtect.
		if(is_hypno_protect){
			if(icon_texture == null){
				icon_texture = GLTM.getTexture(gl,0,"game/bonus3n.png",1);				
			}			
			float xd0 = vx - (ICON_W*dx)/2.0f;
			float xd1 = vx + (ICON_W*dx)/2.0f;
			float yd0 = vy - (ICON_W*dy)/2.0f;
			float yd1 = vy + (ICON_W*dy)/2.0f;
			float lz = z - name_h;
			
			((Buffer) vbuffer).position(0);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(lz-ICON_H);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(lz);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(lz);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(lz-ICON_H);
			((Buffer) vbuffer).position(0);
			
			icon_texture.bind(gl);
			
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, arrow_tbuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ibuffer);
		}
	}
	
	
	
	public void draw(GL10 gl, GridMap grid,float vx, float vy, float x, float y, float vangle, float angle){
		initNameTexture(gl);
		
		Animation anim = actions.lastElement();
		// An animation id of 0 draws nothing, overlays included.
		if(anim.anim != 0){
			AnimatedObject ao = AnimationContainer.getAnimation(anim.anim);
			// BH_SIDE shows the fixed frame given by side; otherwise the angle picks the frame.
			if(anim.behavior == BH_SIDE){
				ao.setFrame(anim.side);
			}
			else{
				ao.setAngle(angle);
			}
			float corr = ao.getCorrection();
			float aspect = ao.getAspectRatio();
			Frame frame = ao.getFrame();
			float width = corr*frame.getWidth();
			float height = aspect*corr*frame.getHeight();
			// Unit direction at about 90 degrees to vangle (1.57 ≈ π/2), along which the quad's
			// width runs.
			float dx = (float)Math.cos(1.57f+vangle);
			float dy = (float)Math.sin(1.57f+vangle);
			float xd0 = vx - (width*dx)/2.0f;
			float xd1 = vx + (width*dx)/2.0f;
			float yd0 = vy - (width*dy)/2.0f;
			float yd1 = vy + (width*dy)/2.0f;
			float z = grid.getValueQ(x,y);
			float zd0 = z;
			float zd1 = z;
			
			((Buffer) vbuffer).position(0);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(zd0-height);
			vbuffer.put(xd0);
			vbuffer.put(yd0);
			vbuffer.put(zd0);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(zd1);
			vbuffer.put(xd1);
			vbuffer.put(yd1);
			vbuffer.put(zd1-height);
			((Buffer) vbuffer).position(0);
			
			// Modelview is reset and the camera reapplied for each player, before the animation
			// prepares its texture state.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        GameCamera.applyView(gl);
	        
			ao.preDraw(gl);
			
			// Depth writes stay off for the sprite and every overlay, and the color array is off
			// so no per-vertex color applies.
			gl.glDepthMask(false);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, frame.getBuffer());
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, ibuffer);
			
			// Overlays start at the sprite's far edge and follow it because each refills vbuffer.
			drawName(gl,vx, vy, dx, dy, z - height);
			drawArrow(gl,vx, vy, dx, dy, z - height);			
			drawIcon(gl,vx, vy, dx, dy, z - height);			
			gl.glDepthMask(true);
		}
	}

}

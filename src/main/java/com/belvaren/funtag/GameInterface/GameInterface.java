/*
 * Builds and draws the in-game heads-up display with OpenGL ES 1.0 in normalized screen
 * coordinates: four bonus buttons (three with timer overlays), a speed indicator, a menu button,
 * score and money icons, and the win, lose, score and money counters. The constructor loads fonts
 * and textures and fills the items list, whose order is both the draw order and the touch-test
 * order. On each frame, draw reads the MapPlayer to refresh button states, timers, the speed bar
 * and the counters. process advances the floating score messages. click routes a touch to the
 * items and either leaves the room for the menu or triggers a player item.
 */
package com.belvaren.funtag.GameInterface;

import android.content.Context;

import com.belvaren.funtag.Bonus;
import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.Main;
import com.belvaren.funtag.MapPlayer;
import com.belvaren.funtag.PlayerEffect;
import com.belvaren.funtag.ScoreMsgManager;
import com.belvaren.funtag.font.CollectedFont;
import com.belvaren.funtag.font.GLFont;
import com.belvaren.funtag.net.GameClient;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GameInterface 
{
	/**
	 * Viewport size, used only to derive the aspect ratio k in the constructor.
	 */
	private float width = 0, height = 0;
	
	/**
	 * Drawn and touch-tested in insertion order, so later items draw over earlier ones; each timer
	 * is added just before its button.
	 */
	private Vector<GI_object> items = null;
	
	private GLFont fwin = null;
	private GLFont flose = null;
	private GLFont fscore = null;
	private GLFont fbonus = null;
	private GLFont fmoney = null;
	
	private CollectedFont cfont = null;
	
	private GI_button btn0 = null;
	private GI_button btn1 = null;
	private GI_button btn2 = null;
	private GI_button btn3 = null;
	
	private GI_icon icon_money = null;
	private GI_indicator ispeed = null;
	private GI_timer timer0 = null;
	private GI_timer timer1 = null;
	private GI_timer timer2 = null;
	
	private ScoreMsgManager scoreman = null;
	
	/**
	 * Ids returned by an item's click; click treats MSG_BTN_MENU specially and passes any other id
	 * to MapPlayer.actionItem.
	 */
	public static final int MSG_BTN_MENU    = 0x05;
	public static final int MSG_BTN_FERROMON= 0x01;
	public static final int MSG_BTN_PROTECT = 0x02;
	public static final int MSG_BTN_HYPNO   = 0x03;
	public static final int MSG_BTN_SPEED   = 0x04;
	
	/**
	 * Text layout in the [-1,1] space set up by draw; for the win, score and money texts X is the
	 * right edge, since draw subtracts the string length from it.
	 */
	public final static float FWIN_X=-0.04F, FWIN_Y=0.92F, FWIN_W=1.1F, FWIN_H=0.8F, FWIN_O=0.0F;     //win
	public final static float FLOSE_X=0.03F, FLOSE_Y=0.82F, FLOSE_W=0.9F, FLOSE_H=0.6F, FLOSE_O=0.0F; //lose
	public final static float FSCORE_X=0.96F,FSCORE_Y=0.98F,FSCORE_W=0.6F,FSCORE_H=0.8F,FSCORE_O=0; //score
	public final static float FBONUS_Y=-0.64F,FBONUS_W=0.8F,FBONUS_H=0.17F,FBONUS_O=-0.01F;//bonus
	public final static float FMONEY_X=0.96F,FMONEY_Y=0.68F,FMONEY_W=0.5F,FMONEY_H=0.4F,FMONEY_O=0; //money
	
	public final static float   ICON_SIZE=0.3F, ISPEED_SIZE=0.3F, ISPEED_SY=0.25F, MENU_SIZE=0.5F;
	public final static float MONEYB_SIZE=0.14F, SCOREB_SIZE=0.08F;
	
	/**
	 * RGBA color given to the three timers as their second color.
	 */
	final static public float[] tcolor = {1.0F, 1.0F, 1.0F, 0.8F};
	
	public GameInterface(Context app, GL10 gl, float w, float h)
	{
		width = w;
		height = h;

		// Aspect ratio; heights are multiplied by it so a width and height cover equal pixels. For
		// an 800x480 view k is about 1.667, so a 0.3-wide icon gets height 0.5, which is 120
		// pixels in each direction.
		float k = width / height;
		
		fwin = new GLFont(gl, 0, "fonts/fwin.png", "fonts/fwin.frm", '0', 1);
		flose = new GLFont(gl, 0, "fonts/flose.png", "fonts/flose.frm", '0', 1);
		fscore = new GLFont(gl, 0, "fonts/fscore.png", "fonts/fscore.frm", '0', 1);
		// Built from the texture and fixed size fractions, unlike the other fonts, which also read
		// a .frm file.
		fbonus = new GLFont(gl, 0, "fonts/fbonus.png", 1.0F / 11.0F, 1.0F, '0', 1);
		fbonus.setSize(FBONUS_W, FBONUS_H, FBONUS_O);
		fmoney = new GLFont(gl, 0, "fonts/fmoney.png", "fonts/fmoney.frm", '0', 1);
		
		// Wraps fbonus so it can be passed to GI_button.setCaption for the bonus counts.
		cfont = new CollectedFont("font", 0);
		cfont.addPart(fbonus);
		cfont.setSize(FBONUS_W, FBONUS_H, FBONUS_O);
		
		items = new Vector<GI_object>();
		
		// Each bonus button gets three states: index 0 with message 0, and indices 1 and 2 with
		// the bonus message and different textures; setBonusState later switches between 1 and 2.
		btn0 = new GI_button(-1.0F + 0.02F, -0.98F + ICON_SIZE * k, ICON_SIZE, ICON_SIZE * k);
		btn0.addState(0, 0, "game/bonus1a.png", gl);
		btn0.addState(MSG_BTN_FERROMON, 0, "game/bonus1n.png", gl);
		btn0.addState(MSG_BTN_FERROMON, 0, "game/bonus1d.png", gl);
		btn0.setState(1);
		
		btn1 = new GI_button(-0.65999997F, -0.98F + ICON_SIZE * k, ICON_SIZE, ICON_SIZE * k);
		btn1.addState(0, 0, "game/bonus2a.png", gl);
		btn1.addState(MSG_BTN_PROTECT, 0, "game/bonus2n.png", gl);
		btn1.addState(MSG_BTN_PROTECT, 0, "game/bonus2d.png", gl);
		btn1.setState(1);
		
		btn2 = new GI_button(0.35999995F, -0.98F + ICON_SIZE * k, ICON_SIZE, ICON_SIZE * k);
		btn2.addState(0, 0, "game/bonus3a.png", gl);
		btn2.addState(MSG_BTN_HYPNO, 0, "game/bonus3n.png", gl);
		btn2.addState(MSG_BTN_HYPNO, 0, "game/bonus3d.png", gl);
		btn2.setState(1);

		btn3 = new GI_button(0.68F, -0.98F + ICON_SIZE * k, ICON_SIZE, ICON_SIZE * k);
		btn3.addState(0, 0, "game/bonus4a.png", gl);
		btn3.addState(MSG_BTN_SPEED, 0, "game/bonus4n.png", gl);
		btn3.addState(MSG_BTN_SPEED, 0, "game/bonus4d.png", gl);
		btn3.setState(1);
		// btn3 has no timer, so it is added alone; each of the other buttons is added right after
		// its timer, so the timer draws beneath it.
		items.add(btn3);
		
		ispeed = new GI_indicator(-ISPEED_SIZE / 2, -0.98F + ISPEED_SY * k * ISPEED_SIZE, ISPEED_SIZE, ISPEED_SY * k * ISPEED_SIZE, 
				0, "game/ispeed.png", gl);
		ispeed.setColor0(0.0F, 1.0F, 0.0F, 1.0F);
		ispeed.setColor1(0.6F, 0.6F, 0.6F, 1.0F);	
		ispeed.setValue(0.0F);
		items.add(ispeed);

		// One texture is shared by all three timers, and each timer takes its button's position
		// and size so it overlaps the button exactly.
		GLTexture timer_texture = GLTM.getTexture(gl, 0, "game/timer.png");
		timer0 = new GI_timer( timer_texture, btn0.getX(), btn0.getY(), btn0.getWidth(), btn0.getHeight(), 0,0, 1,1);
		timer0.setColor0(1.0F, 1.0F, 1.0F, 0.0F);
		timer0.setColor1(tcolor[0], tcolor[1], tcolor[2], tcolor[3]);
		timer0.setValue(0.0F);
		timer0.isDrawable = false;
		items.add(timer0);
		items.add(btn0);
				
		timer1 = new GI_timer( timer_texture, btn1.getX(), btn1.getY(), btn1.getWidth(), btn1.getHeight(), 0,0, 1,1);
		timer1.setColor0(1.0F, 1.0F, 1.0F, 0.0F);
		timer1.setColor1(tcolor[0], tcolor[1], tcolor[2], tcolor[3]);
		timer1.setValue(0.0F);
		timer1.isDrawable = false;
		items.add(timer1);
		items.add(btn1);
		
		timer2 = new GI_timer( timer_texture, btn2.getX(), btn2.getY(), btn2.getWidth(), btn2.getHeight(), 0,0, 1,1);
		timer2.setColor0(1.0F, 1.0F, 1.0F, 0.0F);
		timer2.setColor1(tcolor[0], tcolor[1], tcolor[2], tcolor[3]);
		timer2.setValue(0.0F);
		timer2.isDrawable = false;
		items.add(timer2);
		items.add(btn2);
		
		GI_button btn = new GI_button(-1.0F, 0.98F, MENU_SIZE, MENU_SIZE * k / 4);
		btn.addState(0, 0, "game/menu0.png", gl);
		btn.addState(MSG_BTN_MENU, 0, "game/menu1.png", gl);
		btn.setState(1);
		items.add(btn);
		
		GI_icon ic = new GI_icon(-0.04F, 0.85F, SCOREB_SIZE, 2.0F * k * SCOREB_SIZE, 
				0, "game/scoreb.png", gl);
		items.add(ic);
		
		// The x given here is replaced on every frame in draw.
		icon_money = new GI_icon(-0.07F, FMONEY_Y, MONEYB_SIZE, MONEYB_SIZE * k, 
				0, "game/moneyb.png", gl);
		items.add(icon_money);

		scoreman = new ScoreMsgManager();
	}
	
	/**
	 * Shows the bonus count as the caption and picks up-state 1 when usable or 2 otherwise; a
	 * count of zero or less always gets state 2 and the caption ':'. The caption x is 0.3 (the
	 * button width) minus the text length, which right-aligns it in the button.
	 */
	private void setBonusState(GI_button btn, int state, boolean enabled)
	{
		if (state > 0)
		{
			String str = Integer.toString(state); 
			btn.setUpState(enabled ? 1 : 2);
			btn.setCaption(str, 0.3F - fbonus.getLength(str, FBONUS_W, FBONUS_O), -btn.getHeight() + FBONUS_H, 
					 GI_button.X_MANUAL | GI_button.Y_MANUAL, cfont);
		}
		else
		{
			btn.setUpState(2);
			btn.setCaption(":", 0.3F - fbonus.getLength(":", FBONUS_W, FBONUS_O), -btn.getHeight() + FBONUS_H, 
					 GI_button.X_MANUAL | GI_button.Y_MANUAL, cfont);
		}
	}
	
	/**
	 * Hides the timer when the effect is not active; otherwise it shows the remaining fraction, so
	 * a normalized time of 0.25 gives 0.75.
	 */
	private void setBonusTimer(MapPlayer player, int item_id, GI_timer timer)
	{
		PlayerEffect fx = player.getEffect(item_id);
		
		if (fx == null) timer.isDrawable = false;else
		{
			timer.isDrawable = true;
			timer.setValue(1.0F - fx.getNormalizeTime());
		}
	}
	
	public void draw(GL10 gl, MapPlayer player)
	{
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);

		gl.glEnable(GL10.GL_ALPHA_TEST);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// With identity modelview and projection, vertex coordinates map straight to the [-1,1]
		// space that all the layout constants use. The projection is pushed so the caller's
		// projection comes back at the end, while modelview stays identity.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		// States are refreshed before the items draw, so each frame shows the player's current
		// bonuses; the speed button stays usable until the player reaches maximum speed.
		setBonusState(btn0, player.bonusCount(Bonus.BONUS_FERRO), player.getEffect(PlayerEffect.EF_FERROMON) == null);
		setBonusState(btn1, player.bonusCount(Bonus.BONUS_PROTECT), player.getEffect(PlayerEffect.EF_PROTECT) == null);
		setBonusState(btn2, player.bonusCount(Bonus.BONUS_HYPNO), player.getEffect(PlayerEffect.EF_HYPNO) == null);
		setBonusState(btn3, player.bonusCount(Bonus.BONUS_SPEED), !player.isMaxSpeed());
		
		setBonusTimer(player, PlayerEffect.EF_FERROMON, timer0);
		setBonusTimer(player, PlayerEffect.EF_PROTECT, timer1);
		setBonusTimer(player, PlayerEffect.EF_HYPNO, timer2);
		ispeed.setValue(player.getNormalizeSpeed());
		
		// Score messages draw before the items, so the items cover them where they overlap.
		scoreman.draw(gl);
		
		int count = items.size();
		for(int i=0; i<count; i++) items.elementAt(i).draw(gl);
		
		String str_win = String.valueOf(player.getWin());
		String str_lose = String.valueOf(player.getLose());
		String str_score = String.valueOf(player.getScore());
		String str_money = String.valueOf(player.getMoney());
				
		{
			// Keeps the money icon just left of the money text: a text length of 0.2 gives x =
			// 0.96 - 0.2 - 0.14 = 0.62.
			icon_money.changePos(FMONEY_X - fmoney.getLength(str_money, FMONEY_W, 0.0F) - MONEYB_SIZE, icon_money.getY());
			
		}
		
		// The win, score and money texts are right-aligned by subtracting their length; the lose
		// text starts at FLOSE_X.
		fwin.draw(gl, FWIN_X-fwin.getLength(str_win, FWIN_W, FWIN_O), FWIN_Y, FWIN_W, FWIN_H, FWIN_O, str_win);
		flose.draw(gl, FLOSE_X, FLOSE_Y, FLOSE_W, FLOSE_H, FLOSE_O, str_lose);
		fscore.draw(gl, FSCORE_X-fscore.getLength(str_score, FSCORE_W, FSCORE_O), FSCORE_Y, FSCORE_W, FSCORE_H, FSCORE_O, str_score);
		{
			fmoney.draw(gl,FMONEY_X-fmoney.getLength(str_money, FMONEY_W, 0),FMONEY_Y,FMONEY_W,FMONEY_H,FMONEY_O,str_money);
		}

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();

		// Depth test was turned off at the top for 2D drawing and is turned back on here; the
		// other state changes made in draw stay as they were set.
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}
	
	/**
	 * Advances the floating score messages by the elapsed milliseconds.
	 */
	public void process(int msec)
	{
		scoreman.process(msec);
	}
	
	public void addScoreMessage(float x, float y, String msg, float dx, float dy, int frames)
	{
		// Remaps these three to ':', ';' and '<', the characters that follow '9', before the
		// message reaches the score font.
		msg = msg.replace('+', ':');
		msg = msg.replace('-', ';');
		msg = msg.replace('@', '<');
		scoreman.addScoreMessage(x, y,msg, dx, dy, frames, fscore, 0.8F, 0.5F);
	}
	
	public boolean click(float x, float y, boolean down, MapPlayer player)
	{
		// Each item gets the touch in list order. The menu id leaves the game room, switches to
		// the menu and stops the loop at once. Any other id except -1 triggers that item for the
		// player and the loop goes on, so overlapping items can all act. The result tells whether
		// any item returned an id.
		int id = -1;
		boolean result = false;
		int count = items.size();
		for(int i=0; i<count; i++)
		{
			id = items.elementAt(i).click(x, y, down);
			
			if (id == MSG_BTN_MENU) 
			{
				GameClient.getInstance().leaveRoom();
				Main.setMenu();
				result = true;
				break;
			}
			
			if (id != -1) 
			{
				player.actionItem(id, true);
				result = true;
			}
		}
		return result;
	}
}

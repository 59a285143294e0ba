/*
 * Drives the game's menu screens: the first init loads fonts and one interface container per ini
 * file, restores the toggle settings from shared preferences and shows the intro, and timeStep
 * switches to the constructor's screen once two seconds have passed. Touches go to the current
 * container, and the message id it returns goes first to any registered listener and then to a
 * switch that changes screens, saves settings, opens the keyboard or sends buy requests. The game
 * client answers through a Handler whose message codes fill in money, item counts, prices and
 * advertisement text. Widget lookups search every loaded container by numeric id, and the first
 * container in load order that has the id wins.
 */
package com.belvaren.funtag;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.belvaren.funtag.GameInterface.GIContainer;
import com.belvaren.funtag.GameInterface.GI_button;
import com.belvaren.funtag.GameInterface.GI_loader;
import com.belvaren.funtag.GameInterface.GI_object;
import com.belvaren.funtag.font.FontContainer;
import com.belvaren.funtag.net.BuyScreenInitData;
import com.belvaren.funtag.net.GameClient;
import com.belvaren.funtag.net.util.SMSUtil;
import com.belvaren.funtag.net.util.SettingsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class Menu implements GLScreen
{
	/**
	 * Length of the intro in milliseconds, compared against the time summed in timeStep.
	 */
	private static final int TIME_INTRO = 2000;
		
	/**
	 * Widget ids from the ini screens, which also serve as the click messages those widgets
	 * return: MENU_EDIT_NICK, for example, is both the message handled in click and the text field
	 * handed to the keyboard.
	 */
	public static final int MENU_SETTINGS_CHECK 	= 101;
	public static final int MENU_ADVERTISMENT_CHECK 	= 103;

	public static final int MENU_BEST 				= 2;
	public static final int MENU_ENTER_GAME 		= 1;
	public static final int MENU_ENTER_OK 		= 9;
	public static final int MENU_ENTER_REGISTRATION = 7;
	public static final int MENU_ENTER_CHECK = 400;

	public static final int MENU_EDIT_NICK		= 300;
	public static final int MENU_EDIT_PASS		= 301;
	
	public static final int MENU_REG_NICK		= 600;
	public static final int MENU_REG_PASS		= 601;
	public static final int MENU_REG_REPEAT_PASS = 602;
	public static final int MENU_REG_CHECK = 603;
	
	public static final int MENU_ROOM_ENTER = 704;
	public static final int MENU_ROOM_DETAILS = 705;

	public static final int MENU_REG_REGISTER = 10;
	public static final int MENU_DETAIL_ROOM_NAME = 1002;
	public static final int MENU_DETAIL_ROOM_SCORE = 1004;
	public static final int MENU_DETAIL_ROOM_MSG = 1005;	
	public static final int MENU_DETAIL_ROOM_TEXT = 1001;
	public static final int MENU_BEST_TEXT = 1000;
	public static final int MENU_ERROR_BACK = 900;
	public static final int MENU_ERROR_TEXT = 901;
	public static final int MENU_INFO_TEXT = 1101;
	public static final int MENU_RESTORE_SAVE = 1203;
	public static final int MENU_RESTORE_PASSWORD = 1201;
	public static final int MENU_ACTIVATE_SKIP = 1501;
	public static final int MENU_ADVERTISMENT_TEXT = 1701;
	
	public static final int MENU_UPDATE = 800;
	public static final int MENU_RESTORE_NICK_TEXT = 1200;
	public static final int MENU_RESTORE_REPEAT = 1202;
	
	/**
	 * Button states as read by getStateOfObject; loadState defaults a preference to 0, so a
	 * setting that was never saved loads as checked.
	 */
	public static final int STATE_CHECKED = 0;
	public static final int STATE_UNCHECKED = 1;

	public static final int MENU_BUY_PLAY = 13;

	public static final int MENU_BUY_FERRO_PRICE 	= 205;
	public static final int MENU_BUY_PROTECT_PRICE 	= 206;
	public static final int MENU_BUY_HYPNO_PRICE 	= 207;
	public static final int MENU_BUY_SPEED_PRICE 	= 208;
	
	public static final int MENU_BUY_MONEY_TEXT 	= 209;
	
	public static final int MENU_BUY_FERRO_TEXT 	= 210;
	public static final int MENU_BUY_PROTECT_TEXT 	= 211;
	public static final int MENU_BUY_HYPNO_TEXT 	= 212;
	public static final int MENU_BUY_SPEED_TEXT 	= 213;
	
	
	
	/**
	 * Set at the end of the first init; draw, timeStep, click and updateRoomsScreen do nothing
	 * until then, and later init calls only restart the menu music.
	 */
	private boolean is_load = false;
	
	/**
	 * Container on screen; only selectMenu replaces it, and only when a name matches.
	 */
	private GIContainer cur_menu = null;
	/**
	 * Containers in load order, searched by getObject and selectMenu.
	 */
	private LinkedList<GIContainer> mlist = null;
	
	private String startScreen;
	/**
	 * Milliseconds summed since loading; it stops growing once it reaches TIME_INTRO, so the
	 * switch to startScreen happens once.
	 */
	private int time = 0;
	private RoomsList rooms = null;
	/**
	 * Screen that the error screen returns to, through its back button or through goBack.
	 */
	private String err_back = "MAIN";
	/**
	 * One listener per message id; a second put for the same id replaces the first.
	 */
	private Map<Integer,MenuClickListener> listeners = new HashMap<Integer, MenuClickListener>();
	private GameClient client;
	/**
	 * Screen that the info screen's button (message 1100) opens.
	 */
	private String infoNext = "MAIN";

	/**
	 * Stays -1 until buy init data (message 73) arrives, so money updates play the sound only
	 * after that.
	 */
	private int last_money = -1;
	/**
	 * Four item prices from the buy init data, or null before message 73 arrives.
	 */
	private int[] prices;

	public Menu(String nextScreen)
	{
		this.startScreen = nextScreen;
		mlist = new LinkedList<GIContainer>();
		client = GameClient.getInstance(); 
	}
	
	/**
	 * Each container gets the screen size, and the load order decides which container answers
	 * first in getObject.
	 */
	private void loadMenu(GL10 gl,int width,int height,String filename)
	{
		GIContainer cont = new GIContainer(width, height);
		GI_loader.loadInterface(gl, cont, filename);		
		mlist.add(cont);
	}
	
	/**
	 * Linear search over the containers; returns null when none has the id.
	 */
	private GI_object getObject(int iid)
	{	
		Iterator<GIContainer> iter = mlist.iterator();
		while (iter.hasNext())
		{
			GIContainer gi = iter.next();
			GI_object obj = gi.getObject(iid);
			if (obj != null)
				return obj; 
		}
		return null;
	}
	
	/**
	 * Does nothing if the id is missing or is not a TextContainer, because the cast failure is
	 * swallowed. The args order is caption, default text, target, secure, upcase, and it is passed
	 * to view screen SCR_KEYBOARD.
	 */
	private void callTextEditorForObject(int iid,String caption,String default_text,boolean secure,boolean upcase)
	{
		GI_object object = getObject(iid);
		if (object == null) return;

		try
		{
			TextContainer text_object = (TextContainer) object;
			Object[] args = {caption,default_text,text_object,Boolean.valueOf(secure),Boolean.valueOf(upcase)};
			Main.setViewScreen(Main.SCR_KEYBOARD, args);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns -1 for a missing id or for a widget that is not a button; that value equals neither
	 * STATE_CHECKED nor STATE_UNCHECKED, so updateMusicState treats it as off.
	 */
	public int getStateOfObject(int iid)
	{
		GI_object object = getObject(iid);
		if (object == null) return -1;

		try
		{
			GI_button btn = (GI_button) object;
			return btn.getState();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * A missing id or a widget that is not a button is ignored without an error.
	 */
	public void setStateOfObject(int iid,int val)
	{
		GI_object object = getObject(iid);
		if (object == null) return;

		try
		{
			GI_button btn = (GI_button) object;
			btn.setState(val);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Returns null both for a missing id and for a widget that is not a text container.
	 */
	public String getTextOfObject(int iid)
	{
		GI_object object = getObject(iid);
		if (object == null) return null;

		try
		{
			TextContainer text_object = (TextContainer) object;
			return text_object.getText();
		}
		catch (Exception e)
		{
		}

		return null;
	}
	
	/**
	 * Has no effect when the id is missing or the widget holds no text.
	 */
	public void setTextForObject(int iid,CharSequence text)
	{	
		GI_object object = getObject(iid);
		if (object == null) return;
		try
		{
			TextContainer text_object = (TextContainer) object;
			
			text_object.setText(text);
		}
		catch (Exception e)
		{
		}		
	}

	/**
	 * Writes the decimal form of the number, e.g. 3 becomes "3".
	 */
	public void setTextForObject(int iid,int text)
	{
		setTextForObject(iid, String.valueOf(text));
	}

	@Override
	public void initGLpart(GL10 gl) 
	{
    	gl.glEnable(GL10.GL_DEPTH_TEST);
    	gl.glDisable(GL10.GL_DITHER);
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
    	
    	gl.glEnable(GL10.GL_CULL_FACE);
    	gl.glFrontFace(GL10.GL_CCW);
    	gl.glCullFace(GL10.GL_BACK);
    }

	/**
	 * Only the first call loads anything; a later call just sets the menu music again, and every
	 * call sets GLTexture.allow_reload.
	 */
	@Override
	public void init(GL10 gl, int swidth, int sheight) 
	{
		if (!is_load)
		{
			FontContainer.loadFont(gl, "font_menu1.ini");
			FontContainer.loadFont(gl, "font_menu2.ini");
			FontContainer.loadFont(gl, "font_menu3.ini");
			FontContainer.loadFont(gl, "font_menu4.ini");
			
			loadMenu(gl,swidth,sheight,"menu_intro.ini");
			loadMenu(gl,swidth,sheight,"menu_main.ini");
			loadMenu(gl,swidth,sheight,"menu_enter.ini");
			loadMenu(gl,swidth,sheight,"menu_reg.ini");
			loadMenu(gl,swidth,sheight,"menu_setting.ini");
			loadMenu(gl,swidth,sheight,"menu_help.ini");
			loadMenu(gl,swidth,sheight,"menu_buy.ini");
			loadMenu(gl,swidth,sheight,"menu_rooms.ini");
			loadMenu(gl,swidth,sheight,"menu_help0.ini");
			loadMenu(gl,swidth,sheight,"menu_help1.ini");
			loadMenu(gl,swidth,sheight,"menu_best.ini");
			loadMenu(gl,swidth,sheight,"menu_detail.ini");
			loadMenu(gl,swidth,sheight,"menu_load.ini");
			loadMenu(gl,swidth,sheight,"menu_update.ini");
			loadMenu(gl,swidth,sheight,"menu_error.ini");
			loadMenu(gl,swidth,sheight,"menu_info.ini");
			loadMenu(gl,swidth,sheight,"menu_prepass.ini");
			loadMenu(gl,swidth,sheight,"menu_restore.ini");
			loadMenu(gl, swidth, sheight, "menu_sms.ini");
			loadMenu(gl, swidth, sheight, "menu_activate.ini");
			loadMenu(gl, swidth, sheight, "menu_reg_good.ini");
			loadMenu(gl, swidth, sheight, "menu_adv.ini");

			// States are read only after the containers exist, because setStateOfObject needs the
			// buttons; updateMusicState then applies the music and sound toggles.
			loadState(100,"music");
			loadState(MENU_SETTINGS_CHECK,"apps");
			loadState(102,"sound");

			updateMusicState();
			// INTRO is selected before is_load becomes true, and timeStep takes over from here.
			selectMenu("INTRO");

			// These texts can only be set once the widgets they target have been loaded.
			setTextForObject(502,"1.10.136");
			setTextForObject(MENU_ERROR_TEXT, "СЕРВЕР НЕДОСТУПЕН");
			setTextForObject(MENU_RESTORE_NICK_TEXT, "VILLY");
			is_load = true;
		}
		else
		{
			MusicManager.setBackground(R.raw.menu);
		}

		GLTexture.allow_reload = true;
	}

	/**
	 * Returns the matching container, or null when no name matches; in that case the current
	 * screen stays and gets no prepareToLeave. Choosing MAIN also calls the client's stopNooper.
	 */
	public GIContainer selectMenu(String name)
	{
		if (name == null) return null;
		
		if (name.compareTo("EXIT") == 0)
		{
			Main.exit();
		}

		if (name.equals("MAIN"))
		{
			client.stopNooper();
		}
		
		Iterator<GIContainer> iter = mlist.iterator();
		while (iter.hasNext())
		{
			GIContainer cont = iter.next();
			if (name.compareTo(cont.getName()) == 0)
			{
				if (cur_menu != null)
				{
					cur_menu.prepareToLeave();
				}
				cur_menu = cont;
				cur_menu.init();
				cur_menu.prepareToShow();
				return cont;
			}
		}
		return null;
	}
	
	/**
	 * Text goes into the info widget before the switch, so the screen opens with it already filled
	 * in.
	 */
	public void showInfo(String next,String text)
	{
		infoNext = next;
		setTextForObject(MENU_INFO_TEXT, text);
		selectMenu("INFO");
	}

	/**
	 * Text longer than 20 characters goes to widget 902 and clears the short field: the
	 * 17-character default server error fits MENU_ERROR_TEXT, while a 21-character text would go
	 * to 902.
	 */
	public void showError(String scr_back,String text)
	{
		err_back  = scr_back;
		
		if (text.length() > 20)
		{
			setTextForObject(MENU_ERROR_TEXT, "");
			setTextForObject(902, text);
		}
		else
		{
			setTextForObject(MENU_ERROR_TEXT, text);
			setTextForObject(902, "");
		}
		
		selectMenu("ERROR");
	}
	
	/**
	 * Unactivated clients see the activation screen first; its buttons (1500, 1501) continue to
	 * the buy menu.
	 */
	public void trySelectBuyScreen()
	{
		if (client.isActivated())
		{
			requestBuyMenu();
		}
		else
		{
			selectMenu("ACTIVATE");
		}
	}
	
	/**
	 * When the enter checkbox is checked, the MENU_ENTER_OK listener runs directly and the ENTER
	 * screen is not shown.
	 */
	public void trySelectEnterScreen()
	{
		int state = getStateOfObject(Menu.MENU_ENTER_CHECK);
		if (state == Menu.STATE_CHECKED)
		{
			processMenuClick(Menu.MENU_ENTER_OK);
		}
		else
		{
			selectMenu("ENTER");
		}
	}

	/**
	 * After the SMS request, the info screen's button leads back to ENTER.
	 */
	private void tryRestorePassword()
	{
		SMSUtil.restore();
		String text = "Вам придет СМС с ссылкой на Ваш профиль. Перейдите по ссылке и установите новый пароль.";
		showInfo("ENTER", text);
	}
	
	/**
	 * Copies the current index from the old list into the new one, so a refresh keeps the shown
	 * room, then redraws the rooms screen.
	 */
	public void setRoomsList(RoomsList rooms)
	{
		if (this.rooms != null)
		{
			rooms.setIndex(this.rooms.getCurrentIndex());
		}
		this.rooms = rooms;
		updateRoomsScreen();
	}
	
	/**
	 * Picks a word form by the count's last digit, with 11–20 forced to the 5–9 form: 21 ends in
	 * '1' and gets the final form, 3 gets the 2–4 form, and 12 gets the 5–9 form even though it
	 * ends in '2'.
	 */
	private static String getModeWordOfSheep(int count)
	{
		String txt = String.valueOf(count);
		char c = txt.charAt(txt.length() - 1);
		if (count >= 11 && count <= 20)
			return "ОВЕЦ";
		else if (c >= '2' && c <= '4')
			return "ОВЦЫ";
		else if (c >= '5' && c <= '9')
			return "ОВЕЦ";
		else if (c == '0')
			return "ОВЕЦ";
		else
			return "ОВЦА";
	}
	
	/**
	 * Arrow widgets 700 and 701 are enabled by hasPrev and hasNext, and the counter shows a
	 * 1-based index: index 0 of 5 rooms reads "1 ИЗ 5".
	 */
	private void updateRoomsScreen()
	{
		if (rooms == null || !is_load) return;
		
		GI_object arrow_left = getObject(700);
		GI_object arrow_right = getObject(701);
		
		arrow_left.isEnabled = rooms.hasPrev();
		arrow_right.isEnabled = rooms.hasNext();
		
		RoomsList.Item item = rooms.getCurrent();
		int cur_index = rooms.getCurrentIndex() + 1;
		int rooms_count = rooms.getCount(); 
		
		// An empty list has no current room to name.
		if (item != null)
		{
			setTextForObject(702,item.caption);
			setTextForObject(703,String.valueOf(item.sheeps_count) + " " + getModeWordOfSheep(item.sheeps_count));
		}
		
		setTextForObject(706, String.valueOf(cur_index) + " ИЗ " + rooms_count);
	}

	/**
	 * Depth test is switched off and source-alpha blending switched on, so the container's
	 * elements simply draw over one another in order, with transparency.
	 */
	@Override
	public void draw(GL10 gl) 
	{ 
		if (is_load)
		{
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_ALPHA_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
						 		
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
					
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);			
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        	gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();

	        gl.glMatrixMode(GL10.GL_PROJECTION);
			// The projection matrix is pushed and reset to identity before the current menu draws,
			// and popped after it.
			gl.glPushMatrix();	        
	        gl.glLoadIdentity();

	        if (cur_menu != null) cur_menu.draw(gl);

	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glPopMatrix();
		}
	}

	/**
	 * Counts time only while it is under TIME_INTRO; the step that reaches it starts the music and
	 * selects startScreen.
	 */
	@Override
	public void timeStep(int msec) 
	{
		if (is_load)
		{
			if (time < TIME_INTRO)
			{
				time+=msec;
				if (time >= TIME_INTRO)
				{
					MusicManager.setBackground(R.raw.menu);
					selectMenu(startScreen);
				}
			}
		}
	}

	/**
	 * A missing preference reads as 0, which is STATE_CHECKED.
	 */
	private void loadState(int iid,String name)
	{	
		int val = PreferenceManager.getDefaultSharedPreferences(Main.getContext()).getInt(name, 0);
		setStateOfObject(iid,val);
	}
	
	/**
	 * Stores the given state as it is, without reading any widget.
	 */
	public void saveState(int iid,String name,int state)
	{		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Main.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, state);
		editor.commit();
	}
	
	/**
	 * Reads the widget state before storing it, so a missing button is saved as -1.
	 */
	private void saveState(int iid,String name)
	{		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Main.getContext());
		SharedPreferences.Editor editor = settings.edit();
		int val = getStateOfObject(iid);
		editor.putInt(name, val);
		editor.commit();
	}

	private void updateMusicState()
	{
		int val_music = getStateOfObject(100);
		int val_sound = getStateOfObject(102);

		MusicManager.enableMusic(val_music == STATE_CHECKED);
		MusicManager.enableSound(val_sound == STATE_CHECKED);
	}
	
	/**
	 * Nothing happens before loading or while the keyboard is shown; only positive messages play
	 * the button sound.
	 */
	@Override
	public void click(float x, float y, int event) 
	{
		if (!is_load || cur_menu == null) return;
		if (Main.isKeyboardVisible()) return;
		
		int msg = cur_menu.uiAction(x, y, event);
		if (msg > 0)
		{
			MusicManager.playSound(R.raw.snd_btn);
		}
		// while waiting only the exit button is handled
		if (Main.isWaiting() && msg != 5) return;

		// The listener runs before the switch, so it acts while the old screen is still current,
		// and the switch's navigation follows it.
		processMenuClick(msg);
		switch (msg)
		{
			case MENU_ENTER_GAME:
				trySelectEnterScreen();
				break;
			case MENU_BEST:
				setTextForObject(MENU_BEST_TEXT, "ЗАГРУЗКА...");
				selectMenu("BEST");
				break;
			case 3:
				selectMenu("SETTING");
				break;				
			case 4:
				selectMenu("HELP");
				break;
			case 5:
				Main.exit();
				break;
			case 6:
				selectMenu("MAIN");
				break;
			case MENU_ENTER_REGISTRATION:
				selectMenu("REG");
				break;
			case 8:
				selectMenu("PREPASS");
				break;
			case 12:
				selectMenu("ENTER");
				break;
			case 14:
				selectMenu("SMS");
				break;
			case 15:
				selectMenu("ENTER");
				break;
			case 16:
				selectMenu("HELP");
				break;
			case 100:
				saveState(100,"music");
				updateMusicState();
				break;
			case MENU_SETTINGS_CHECK:
				saveState(MENU_SETTINGS_CHECK,"apps");
				break;
			case 102:
				saveState(102,"sound");
				updateMusicState();
				break;
			// Messages 201–204 buy item types 0–3, in the same order as the price and count
			// widgets.
			case 201:
				buyItem(0);
				break;
			case 202:
				buyItem(1);
				break;
			case 203:
				buyItem(2);
				break;
			case 204:
				buyItem(3);
				break;
			case MENU_EDIT_NICK:
				callTextEditorForObject(MENU_EDIT_NICK, "НИК:", null, false,true);
				break;
			case MENU_EDIT_PASS:
				callTextEditorForObject(MENU_EDIT_PASS, "ПАРОЛЬ:", null, true,false);
				break;
			case 500:
				selectMenu("HELP0");
				break;	
			case 501:
				selectMenu("HELP1");
				break;	
			case MENU_REG_NICK:
				callTextEditorForObject(MENU_REG_NICK, "НИК:", null, false,true);
				break;
			case MENU_REG_PASS:
				callTextEditorForObject(MENU_REG_PASS, "ПАРОЛЬ:", null, true,false);
				break;
			case MENU_REG_REPEAT_PASS:
				callTextEditorForObject(MENU_REG_REPEAT_PASS, "ПОВТОРИТЕ ПАРОЛЬ:", null, true,false);
				break;
			// 700 and 701 are the arrow widget ids; the screen is redrawn even when there is no
			// rooms list.
			case 700:
				if (rooms != null) rooms.goPrev();
				updateRoomsScreen();				
				break;
			case 701:
				if (rooms != null) rooms.goNext();
				updateRoomsScreen();
				break;
			// Shows the loading screen and then calls Ticker.delay with 500.
			case MENU_ROOM_ENTER:
				selectMenu("LOAD");
				Ticker.delay(500);
				break;
			case 801:
				selectMenu("MAIN");
				break;
			case MENU_ERROR_BACK:
				selectMenu(err_back);
				break;
			case 1100:
				selectMenu(infoNext);
				break;
			case MENU_RESTORE_PASSWORD:
				callTextEditorForObject(Menu.MENU_RESTORE_PASSWORD, "ПАРОЛЬ:", null, true,false);
				break;
			case MENU_RESTORE_REPEAT:
				callTextEditorForObject(Menu.MENU_RESTORE_REPEAT, "ПАРОЛЬ:", null, true,false);
				break;
			// Goes straight to the buy data and skips the advertisement.
			case 1300:
				requestBuyMenu(false);
				break;	
			// Sends the money request with the saved account login, then reloads the buy data
			// without the advertisement.
			case 1302:
				String fulllogin = SettingsUtil.getAccount(Main.getContext()).getLogin();
				SMSUtil.addMoney(fulllogin);
				requestBuyMenu(false);
				break;
			case 1400:
				selectMenu("ENTER");
				break;
			case 1401:
				tryRestorePassword();
				break;
			// The buy request is sent first, with the advertisement allowed; after that, an
			// unactivated client sends the activation with the login and is marked activated.
			case 1500:
				requestBuyMenu();
				if (!client.isActivated())
				{
					String login = SettingsUtil.getAccount(Main.getContext()).getLogin();
					SMSUtil.activate(login);
					client.setActivated(true);
				}
				break;
			case MENU_ACTIVATE_SKIP:
				requestBuyMenu();
				break;
			case 1600:
				trySelectBuyScreen();
				break;
			// Clears the item counts and asks for the buy data without showing the loading screen;
			// message 73 then opens BUY.
			case 1700:
				handleItemsChanged(new int[4]);
				client.initBuy(handler);
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Types 0–3 from click are sent to the client as a byte.
	 */
	private void buyItem(int type)
	{
		client.buy((byte)type);
	}

	public void setMenuOnClickListener(int msg,MenuClickListener listener)
	{
		listeners.put(msg, listener);
	}
	
	/**
	 * Returns false on MAIN or when no screen is shown, so the back press goes unhandled; every
	 * other screen returns true, and ACTIVATE, INFO, UPDATE and LOAD stay where they are.
	 */
	public boolean goBack()
	{
		if (cur_menu == null) return false;
		final String name = cur_menu.getName();
		
		if (name.equals("MAIN")) return false;
		if (name.equals("HELP0") || name.equals("HELP1"))
		{
			selectMenu("HELP");
		}
		else if (name.equals("SMS"))
		{
			requestBuyMenu(false);
		}
		else if (name.equals("DETAIL"))
		{
			selectMenu("ROOMS");
		}
		else if (name.equals("ACTIVATE"))
		{
			return true;
		}
		else if (name.equals("ERROR"))
		{
			selectMenu(err_back);
		}
		else if (name.equals("PREPASS"))
		{
			selectMenu("ENTER");
		}
		else if (name.equals("INFO"))
		{
			return true;
		}
		else if (name.equals("UPDATE"))
		{
			return true;
		}
		else if (name.equals("LOAD"))
		{
			return true;
		}
		else if (name.equals("ROOMS"))
		{
			requestBuyMenu(false);
		}
		else
		{
			selectMenu("MAIN");
		}
		
		return true;
	}

	private void processMenuClick(int msg)
	{
		MenuClickListener listener = listeners.get(msg);
		if (listener != null) listener.click();
	}

	/**
	 * Reads the current room from the list that setRoomsList stored.
	 */
	public RoomsList.Item getRoomListItem() 
	{
		return rooms.getCurrent(); 
	}

	private void handleMoneyChanged(int money)
	{
		setTextForObject(Menu.MENU_BUY_MONEY_TEXT, money + " КРЕДИТОВ");
	}

	/**
	 * Needs at least four entries, in the order ferro, protect, hypno, speed, which matches the
	 * count widgets.
	 */
	private void handleItemsChanged(int[] items)
	{
		setTextForObject(Menu.MENU_BUY_FERRO_TEXT,items[0]);
		setTextForObject(Menu.MENU_BUY_PROTECT_TEXT,items[1]);
		setTextForObject(Menu.MENU_BUY_HYPNO_TEXT,items[2]);
		setTextForObject(Menu.MENU_BUY_SPEED_TEXT,items[3]);
	}

	/**
	 * With the advertisement allowed and enabled in settings, only the advertisement is requested
	 * (answered by message 70, and button 1700 goes on to the buy data); otherwise the loading
	 * screen is shown, the counts are zeroed and the client is asked for buy data, answered by
	 * message 73.
	 */
	private void requestBuyMenu(boolean showAdvertisment)
	{
		if (showAdvertisment && SettingsUtil.isAdvertismentEnabled(Main.getContext()))
		{
			client.getAdvertisment(handler);
		}
		else
		{
			selectMenu("LOAD");
			handleItemsChanged(new int[4]);
			client.initBuy(handler);
		}
	}

	public void requestBuyMenu()
	{
		requestBuyMenu(true);
	}

	/**
	 * Every message clears the waiting flag before the switch, so click stops blocking buttons
	 * once any reply arrives.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Main.setWaiting(false);
			
			switch (msg.what)
			{
				case 55:
					int money = msg.arg1;
					handleMoneyChanged(money);
					// With last_money at 100, a money value of 120 plays the sound and stores 120,
					// while 90 only updates the text and leaves 100 stored.
					if (last_money >= 0 && money > last_money)
					{
						last_money = money;
						MusicManager.playSound(R.raw.snd_more_money);
					}
					break;
				case 57:
					int[] items = msg.getData().getIntArray("data");
					handleItemsChanged(items);
					break;
				// The account login is put into an HTML greeting that comes before the
				// advertisement HTML, and the result is turned into styled text with Html.fromHtml
				// before the screen is shown.
				case 70:
					String login = SettingsUtil.getAccount(Main.getContext()).getLogin();
					
					String header = "<p><i>Уважаемый %s!</i><p>";
					String headerFormatted = String.format(header, login);
					
					String adv = msg.getData().getString("data");
					CharSequence text = Html.fromHtml(headerFormatted + adv);
					setTextForObject(MENU_ADVERTISMENT_TEXT, text);
					selectMenu("ADVERTISMENT");
					Main.justifyText();
					break;
				// Message 71 loads the buy data without the advertisement, and message 72 opens
				// the SMS screen.
				case 71:
					requestBuyMenu(false);
					break;
				case 72:
					selectMenu("SMS");
					break;
				// Stores the money as the base for the sound check in case 55, fills the four
				// prices from index 0 to 3, then the counts, and only then shows BUY.
				case 73:
					BuyScreenInitData data = (BuyScreenInitData) msg.getData().getSerializable("data");
					last_money = data.getMoney();
					handleMoneyChanged(last_money);
					prices = data.getPrices();
					setTextForObject(Menu.MENU_BUY_FERRO_PRICE,prices[0] + " КРЕДИТА");
					setTextForObject(Menu.MENU_BUY_PROTECT_PRICE,prices[1] + " КРЕДИТА");
					setTextForObject(Menu.MENU_BUY_HYPNO_PRICE,prices[2] + " КРЕДИТА");
					setTextForObject(Menu.MENU_BUY_SPEED_PRICE,prices[3] + " КРЕДИТА");
					handleItemsChanged(data.getBonuses());
					selectMenu("BUY");
					break;
				// Passed on to Main's handler under the same code, when a Main instance exists.
				case 74:
					if (Main.instance != null)
					{
						Main.instance.getHandler().sendEmptyMessage(msg.what);
					}
					break;
				default:
					Log.e("Menu", "unhandled message, what = " + msg.what);
					break;
			}
		}
	};

	public String getCurrentMenu()
	{
		return cur_menu != null ? cur_menu.getName() : null;
	}

	/**
	 * Returns the stored array itself, which is null until buy init data has arrived.
	 */
	public int[] getItemPrices()
	{
		return prices;
	}
}

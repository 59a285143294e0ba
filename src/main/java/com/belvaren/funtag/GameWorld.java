/*
 * Runs the in-game screen of a networked game: it builds the map from server start data, draws the
 * 3D scene with OpenGL ES, advances every object on timer ticks, and applies server events that
 * arrive through its Handler. The constructor prepares the map without GL; init then loads
 * animations and creates the local player, camera and interface once, and postInit applies the
 * start data and notifies the main handler. Server messages create, update or remove bots (keyed
 * by rpid in botMap) and bonuses (keyed by gaid in bonusMap), which also live in the views, bots
 * and players vectors. Removals go into queues that draw drains before it touches those vectors,
 * so the vectors change at one point each frame.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvaren.funtag.GameInterface.GameInterface;
import com.belvaren.funtag.SimpleMap.SimpleGameMap;
import com.belvaren.funtag.net.Consts;
import com.belvaren.funtag.net.Enemy;
import com.belvaren.funtag.net.EnemyState;
import com.belvaren.funtag.net.Flower;
import com.belvaren.funtag.net.GameBonus;
import com.belvaren.funtag.net.GameClient;
import com.belvaren.funtag.net.InitData;
import com.belvaren.funtag.net.Point;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GameWorld implements GLScreen, Consts {
	private static final String TAG = GameWorld.class.getName();
	/**
	 * createNewBot passes only BOT_COLOR[0]; the other entries are not read in this class.
	 */
	private final int BOT_COLOR[] = new int[]{0x00FF00,0xFF0000,0xFFFF00,0xFF00FF};
	/**
	 * Sent to mainHandler at the end of postInit, once the player, bots and bonuses from the start
	 * data exist.
	 */
	public static final int MSG_GAMEWORLD_CREATED = 100;
	
	private int scr_width = 0;
	private int scr_height = 0;
	
	private SimpleGameMap sgmap = null;
	/**
	 * Serves as both the fog colour and the clear colour, so fully fogged geometry matches the
	 * background.
	 */
	private float fcolor[] = new float[] {0.219f,0.600f,0.770f,1.0f};
	private PlayerView player = null;
	private Vector<BotControl> bots = null;
	private Vector<MapPlayer> players = null;
	private Vector<MapObject> views = null;
	private PlayerControl control = null;
	private GameCamera camera = null;
	private GLTexture texture = null;
	private boolean is_left_camera_move = false;
	private boolean is_right_camera_move = false;
	private boolean is_interface_click = false;
	private GameInterface iface = null;
	/**
	 * Set once init has built GL resources and entities; later init calls skip that block and only
	 * re-enable texture reload and music.
	 */
	private boolean is_load = false;
	
	private FlowerManager fm = null;
	private FlyManager flyman = null;
	
	private float map_width = 600;
	private float map_height = 600;
	private float map_volume = 40;
	
	/**
	 * Label colour passed to setName for every bot name.
	 */
	private int NAME_COLOR = 0xFFFFFFFF;
	
	private InitData initData;
	private Handler mainHandler;
	
	private GameClient client;
	
	

	/**
	 * Bonuses created by getBonus, keyed by their gaid byte; handleMapDelObj drops entries from
	 * here.
	 */
	private Map<Byte, Bonus> bonusMap = new HashMap<Byte, Bonus>();
	/**
	 * One BotControl per remote rpid; removeLostUsers and handleEnemyLeave take entries out,
	 * createNewBot replaces an existing one.
	 */
	private Map<Byte, BotControl> botMap = new HashMap<Byte, BotControl>();
	
	/**
	 * Counts every message the handler receives; reset per world, and removeLostUsers does nothing
	 * until it reaches 10.
	 */
	private static int packetCount = 0;
	
	/**
	 * Does no GL work, so it can run before a surface exists; the context fetched here is later
	 * used for toasts.
	 */
	public GameWorld(Handler handler, InitData data){
		
		packetCount = 0;
		
		client = GameClient.getInstance();
		
		
		new GameCamera();
		initData = data;
		mainHandler = handler;
	
		context = Main.getContext();
		InitVariables.initObject(MapPlayer.class, context, "player.ini");
		ImageMap colors = new ImageMap(context, map_width, map_height, R.drawable.map);
		float grid[][] = initData.getMap().getGrid();
		// The height grid comes from the server start data, so every client builds the same
		// terrain.
		sgmap = new SimpleGameMap(map_width, map_height, 10, map_volume, colors, grid);

	}
	
	/**
	 * Fog is linear from 170 to 200 units, so anything past 200 units from the eye is drawn in the
	 * fog colour, well inside the 450-unit far plane.
	 */
	public void initGLpart(GL10 gl){

		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_BACK);
		gl.glEnable(GL10.GL_FOG);
		gl.glFogx(GL10.GL_FOG_MODE,GL10.GL_LINEAR);
		gl.glFogfv(GL10.GL_FOG_COLOR,fcolor,0);
		gl.glFogf(GL10.GL_FOG_DENSITY,2.0f);
		gl.glHint(GL10.GL_FOG_HINT,GL10.GL_FASTEST);
		
		gl.glFogf(GL10.GL_FOG_START,170.0f);
		gl.glFogf(GL10.GL_FOG_END,200.0f);		
		
	}
	/**
	 * Example projection: a 800x480 surface gives aspect 800/480 ≈ 1.667 with a 60 degree field of
	 * view and planes at 0.1 and 450.
	 */
	public void init(GL10 gl, int swidth, int sheight) {
		if(!is_load){
				scr_width = swidth;
				scr_height = sheight;
				
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				
				GLU.gluPerspective(gl, 60.0f, (float)swidth/(float)sheight, 0.1f, 450.0f);
				
				Context context = Main.getContext();
				AnimationContainer.addAnimation(MC.ANIM_ACTIONS, gl, 0, "game/tex_action.png", "actions.tf", 75, 1);
				AnimationContainer.addAnimation(MC.ANIM_ACTIONS_EXT, gl, 0, "game/actions_ext.png", "actions_ext.tf", 60, 1);
				AnimationContainer.addAnimation(MC.ANIM_WALK, gl, 0, "game/sheep_walk.png", "sheep_walk.tf", 50, 1);
				AnimationContainer.addAnimation(MC.ANIM_FIGHT, gl, 0, "game/fight.png", "fight.tf", 35, 1);
				AnimationContainer.addAnimation(MC.ANIM_PROTECT, gl, 0, "game/protect.png", "protect.tf", 30, 2);
				AnimationContainer.addAnimation(MC.ANIM_HYPNO, gl, 0, "game/hypno.png", "hypno.tf", 25, 1);
				AnimationContainer.addAnimation(MC.ANIM_STAY, gl, 0, "game/sheep_stay.png", "stay.tf", 45, 0.25f);
				AnimationContainer.addAnimation(MC.ANIM_BONUS1, gl, 0, "game/bonus1n.png", "bonus.tf", 1, 1);
				AnimationContainer.addAnimation(MC.ANIM_BONUS2, gl, 0, "game/bonus2n.png", "bonus.tf", 1, 1);
				AnimationContainer.addAnimation(MC.ANIM_BONUS3, gl, 0, "game/bonus3n.png", "bonus.tf", 1, 1);
				AnimationContainer.addAnimation(MC.ANIM_BONUS4, gl, 0, "game/bonus4n.png", "bonus.tf", 1, 1);
			
				
				// These vectors exist only after this point; createNewBot and getBonus check for
				// null, so objects from messages that arrive earlier are kept in the maps but not
				// drawn.
				bots = new Vector<BotControl>();
				players = new Vector<MapPlayer>();
				views = new Vector<MapObject>();
				
				player = new PlayerView(50,255);
			
				
				// The local player is put in views to be drawn and processed, and in players so
				// activateTargetState scans it with the others.
				control = new PlayerControl(player,map_width,map_height);
				views.add(control);
				players.add(control);
				
				texture = GLTM.getTexture(gl, R.drawable.grass, null);
				
				// An existing interface is kept, so its state survives a repeated init.
				if(iface==null) iface = new GameInterface(context,gl,scr_width, scr_height);
				
				flyman = new FlyManager(gl, sgmap.getGrid(), 10, map_width, map_height);
			
				camera = new GameCamera();
				camera.setGrid(sgmap.getGrid());
				
				is_load = true;
				
				// Has to run after control, the vectors and the grid exist, because it writes
				// player fields and adds bots and bonuses to those vectors.
				postInit(gl);
			
		}
		GLTexture.allow_reload = true;
		MusicManager.setBackground(R.raw.game);
	}

	private void postInit(GL10 gl) {
		Log.e(TAG, "new map created");
		
		
		Flower flowers[] = initData.getMap().getFlowers();
		
		fm = new FlowerManager(gl, sgmap.getGrid(), 30, 60, 90, map_width, map_height, flowers);
		// Score, money, position and item counts all come from the server start data rather than
		// local defaults.
		control.score = initData.getScore();
		control.setMoney(initData.getMoney());
		control.x = initData.getPoint().getX();
		control.y = initData.getPoint().getY();
		control.bonus = initData.getItems();
		
		handleMapAddObj(initData.getBonuses());
		// This first call to handleEnemyEntered only arms showMessage, so enemies already in the
		// room raise no join toast.
		handleEnemyEntered(initData.getEnemies());
		mainHandler.sendEmptyMessage(MSG_GAMEWORLD_CREATED);
		
	}
	
	/**
	 * x and y are in the interface's normalized screen units. A press that the interface does not
	 * consume, with |x| < 0.3 and y < 0, switches the player state. TOUCH_DOWN then deliberately
	 * falls through into TOUCH_MOVE, so camera rotation is updated from the press point too.
	 */
	public void click(float x, float y, int event) {
		switch(event){
		case TOUCH_UP:
			is_left_camera_move = false;
			is_right_camera_move = false;
			is_interface_click = false;
			// Release clears both rotation flags and the interface-click latch, and is forwarded
			// with pressed set to false.
			if(iface!=null) iface.click(x,y,false,control);
		break;
		case TOUCH_DOWN:
			if(iface!=null){
				if(iface.click(x,y,true,control)){
					is_interface_click = true;
					break;
				}
			}
			if(x>-0.3f && x<0.3f && y<0.0f){
				control.switchState();
			}
		// Touching the left (x <= -0.3) or right (x >= 0.3) band rotates the player every timeStep
		// until the touch is released or moves back into the middle. This is suppressed while the
		// gesture started as an interface click.
		case TOUCH_MOVE:
			if(!is_interface_click){
				is_left_camera_move = false;
				is_right_camera_move = false;
				if(x<=-0.3f) is_left_camera_move = true;
				if(x>=0.3f) is_right_camera_move = true;
			}
		break;
		}
	}
	/**
	 * Each frame first drains the removal queues, then places the camera, reports the player,
	 * draws the terrain and scenery, marks targets, and draws sorted objects before the interface.
	 */
	public void draw(GL10 gl) {
		// Done first so objects queued for removal by the handler or timeStep are never drawn or
		// sorted.
		removeObjects();
		
		gl.glClearColor(fcolor[0],fcolor[1],fcolor[2],fcolor[3]);
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    
	    float cx = control.getX();
	    float cy = control.getY();
	    float cangle = control.getAngle();
	    
	    GameCamera.lookTo(cx, cy, cangle);
	    
	    // Position is reported every frame only in walk or stay; in stay the speed is sent as 0,
	    // and other states send nothing.
	    float new_speed = control.getSpeed();
	    int state = control.getView().getState();
	    if(state == PlayerView.ST_WALK || state == PlayerView.ST_STAY)
	    {
	    	float speed = (state == PlayerView.ST_WALK) ? new_speed : 0f; 
	    	client.playerAction(cx, cy, cangle, speed);
	    }
	    
	    // The projection is rebuilt every frame with the same parameters as init, not left as init
	    // set it.
	    gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 60.0f, (float)scr_width/(float)scr_height, 0.1f, 450.0f);
	    
	    gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_BACK);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		texture.bind(gl);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	    gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);
	    
	    float vangle = GameCamera.getViewAngle();
		
	    // Terrain, flowers and flies are drawn around the player position, the terrain using the
	    // camera view angle.
	    sgmap.drawLookAt(gl, cx, cy, vangle);
		fm.draw(gl, cx, cy);
		flyman.draw(gl, cx, cy);
		
		// Runs before objects are drawn, so players marked here show their target state in this
		// frame.
		activateTargetState();
		
		GridMap map = sgmap.getGrid();
		// The eye sits 30 units behind the player along the view angle; for vangle 0 and the
		// player at (100,100) the eye is (70,100) looking at (100,100).
		float dx = 30*(float)Math.cos(vangle);
		float dy = 30*(float)Math.sin(vangle);
		// After sorting, farther objects come first, so nearer ones are drawn over them.
		sortViews(cx, cy, cangle);
		int size = views.size();
		for(int i=0; i<size; i++){
			MapObject dv = views.elementAt(i);
			dv.draw(gl, map, cx-dx, cy-dy, cx, cy, vangle);
		}
		
		if(iface!=null) iface.draw(gl,control);
	}
	/**
	 * Tick order: drop timed-out bots, process every view, update scenery, step bots, check bonus
	 * pickup, advance animations, move the camera, then step and rotate the player.
	 */
	public void timeStep(int msec) {
		removeLostUsers();
		
		int size = views.size();
		for(int i=0; i<size; i++){
			MapObject dv = views.elementAt(i);
			dv.process(msec);
			// views also holds Bonus objects; the failed cast is swallowed, so only MapPlayers get
			// their view timeStep.
			try{
				MapPlayer mp = (MapPlayer)dv;
				mp.getView().timeStep(msec);
			}catch(Exception e){
			}
		}
		
		
		float cx = control.getX();
	    float cy = control.getY();
	    float vangle = GameCamera.getViewAngle();
	    
	    fm.changeView(cx,cy,vangle);
	    flyman.process(msec, cx, cy);
	    
		size = bots.size();
		for(int i=0; i<size; i++){
			BotControl bot = bots.elementAt(i);
			bot.oneStep(msec);
			bot.process(msec);
		}
		gameProcess();
		
		AnimationContainer.timeStep(msec);
		
		// The camera follows the player before control.oneStep, so it trails that tick's movement
		// by one step.
		GameCamera.follow(msec, control);
		control.oneStep(msec);
		
		iface.process(msec);
		
		// Rotation keeps going each tick while a side band is held; the sign picks the direction
		// and msec scales it inside rotate.
		if(is_left_camera_move) control.rotate(msec, -1);
		if(is_right_camera_move) control.rotate(msec, 1);
	}
	/**
	 * Rotating the offset by -angle and keeping x gives its projection on the heading,
	 * ex*cos(angle)+ey*sin(angle); for angle 0 an object at offset (10,5) gets distance 10, and
	 * one behind the player gets a negative value. The double loop then orders views by that value
	 * in descending order.
	 */
	public void sortViews(float sx, float sy, float angle){
		float sina = (float)Math.sin(-angle);
	    float cosa = (float)Math.cos(-angle);
	    
		int size = views.size();
		for(int i=0; i<size; i++){
			MapObject dv = views.elementAt(i);
			float ex = dv.getNearX(sx)-sx;
			float ey = dv.getNearY(sy)-sy;
			float rx = cosa*(ex)-sina*(ey);
			dv.setDistance(rx);
		}
		for(int i=0; i<size; i++){
			for(int j=i+1; j<size; j++){
				MapObject dv1 = views.elementAt(i);
				MapObject dv2 = views.elementAt(j);
				if(dv1.getDistance()<dv2.getDistance()){
					views.set(j, dv1);
					views.set(i, dv2);
				}
			}
		}
	}
	/**
	 * Wraps into 0..6.283184 (2π); for example -1 becomes 5.283184 and 7 becomes 0.716816.
	 */
	public float roundAngle(float angle){
		while(angle<0) angle+=6.283184f;
		while(angle>6.283184f) angle-=6.283184f;
		return angle;
	}
	/**
	 * True when the offset (mx,my) lies ahead along my_angle; with my_angle π/2 and offset (0,10),
	 * cos is 0 and sin(-π/2) is -1, so rx is 10 and the result is true.
	 */
	public boolean isMeWin(float my_angle, float mx, float my){
		float sina = (float)Math.sin(-my_angle);
	    float cosa = (float)Math.cos(-my_angle);
		
		float rx = cosa*(mx)-sina*(my);
		
		return rx>0;
	}
	
	/**
	 * Returns null when obj is not a MapPlayer, by catching the failed cast; a null obj also gives
	 * null.
	 */
	public MapPlayer castMapPlayer(MapObject obj){
		MapPlayer player = null;
		try{
			player = (MapPlayer)obj;
		}catch(Exception e){
			player = null;
		}
		return player;
	}
	
	public Bonus castBonus(MapObject obj){
		Bonus bonus = null;
		try{
			bonus = (Bonus)obj;
		}catch(Exception e){
			bonus = null;
		}
		return bonus;
	}
	/**
	 * Random values below 5 pick that frame set in ANIM_ACTIONS; larger values are shifted down by
	 * 5 into ANIM_ACTIONS_EXT, so 6 becomes index 1 there.
	 */
	public void setRandomActions(PlayerView view, int state, int time){
		int index = RND.irandom(8);
		if(index<5) view.addState(state, MC.ANIM_ACTIONS, time, PlayerView.BH_SIDE, index);
		else view.addState(state, MC.ANIM_ACTIONS_EXT, time, PlayerView.BH_SIDE, index-5);
	}
	/**
	 * Deferred removal queues, filled by handlers and timeStep and drained at the start of draw,
	 * so vectors are not changed while they are iterated.
	 */
	private LinkedList<MapObject> removedViews = new LinkedList<MapObject>();
	private LinkedList<MapPlayer> removedPlayers = new LinkedList<MapPlayer>();
	private LinkedList<BotControl> removedBots = new LinkedList<BotControl>();
	
	/**
	 * Positive deltas get a plus sign and, with the ferromon effect, a trailing " @": 5 becomes
	 * "+5 @", -3 stays "-3" and 0 stays "0".
	 */
	public void addScoreMessage(int score, boolean is_ferromon){
		String msg = Integer.toString(score);
		if(score>0) msg = "+" + msg;
		if(score>0 && is_ferromon) msg+=" @";
		Log.v("score",msg);
		iface.addScoreMessage(0.0f,0.0f,msg,0.0f,0.0004f, 2500);
	}
	/**
	 * Squared distance is compared with ACTION_DIST, so a bonus is picked up within 10 units of
	 * the player; it is only queued for removal from views here.
	 */
	public void gameProcess(){
		// bonuses the player has reached are queued for removal
		int size = views.size();
		for(int j=0; j<size; j++){
			MapObject mo = views.elementAt(j);
			Bonus bn = castBonus(mo);
			if(bn != null){
				float cx1 = control.getX();
				float cy1 = control.getY();
				float cx2 = bn.getNearX(cx1);
				float cy2 = bn.getNearY(cy1);
				float dist = (cx2-cx1)*(cx2-cx1)+(cy2-cy1)*(cy2-cy1);
				if(dist>ACTION_DIST){
					continue;
				}
				else removedViews.add(bn);
			}
		}
	}
	/**
	 * Distance limits are squared: 2500 means 50 units and ACTION_DIST 100 means 10 units;
	 * ACTION_ANGLE is 0.1745 radians, about 10 degrees.
	 */
	private final static float HYPNO_DIST = 2500.0f;
	private final static float TARGET_DIST = 2500.0f;
	private final static float ACTION_DIST = 100.0f;
	private final static float ACTION_ANGLE = 0.17453289f;
	/**
	 * Nothing is marked while the local player is inactive. A player within 50 units is marked
	 * when it lies ahead and is either hypnotized or faces within about 10 degrees of our heading,
	 * so a hit from behind counts.
	 */
	public void activateTargetState() {
		// mark every player in front of us and within reach as a target
		int size = players.size();
		MapPlayer dv1 = control;
		if(!dv1.isActive()) return;
		
		for(int j=0; j<size; j++){
			MapPlayer dv2 = players.elementAt(j);
			if(!dv2.isAvailable()) continue;

			float cx1 = dv1.getX();
			float cy1 = dv1.getY();
			float cx2 = dv2.getNearX(cx1);
			float cy2 = dv2.getNearY(cy1);
			float new_distance = (cx2-cx1)*(cx2-cx1)+(cy2-cy1)*(cy2-cy1);
			if(new_distance>TARGET_DIST) continue;
			float dv1_angle = roundAngle(dv1.getAngle());
			float dv2_angle = roundAngle(dv2.getAngle());
			
			// Passes the second angle through BotControl.getNearest with period 2π before the
			// difference is compared with ACTION_ANGLE.
			dv2_angle = BotControl.getNearest(dv1_angle, dv2_angle, 6.283184f);
			int state = dv2.getView().getState();
			boolean is_free_shoot = (state == PlayerView.ST_HYPNO)
					|| Math.abs(dv2_angle - dv1_angle)<ACTION_ANGLE;
							
			if(isMeWin(dv1_angle,cx2-cx1,cy2-cy1) && is_free_shoot){
				dv2.getView().activateTarget();
			}
		}
	}
	/**
	 * Strict comparison with squared 100, so true only when closer than 10 units.
	 */
	private boolean isPlayerNear(MapPlayer dv1, MapPlayer dv2){
		float cx1 = dv1.getX();
		float cy1 = dv1.getY();
		float cx2 = dv2.getNearX(cx1);
		float cy2 = dv2.getNearY(cy1);
		float new_distance = (cx2-cx1)*(cx2-cx1)+(cy2-cy1)*(cy2-cy1);
		return (new_distance<ACTION_DIST);
	}
				
	/**
	 * Like activateTargetState without the facing test: true when dv2 is within 50 units and ahead
	 * of dv1.
	 */
	private boolean isMeWin(MapPlayer dv1, MapPlayer dv2){
		float cx1 = dv1.getX();
		float cy1 = dv1.getY();
		float cx2 = dv2.getNearX(cx1);
		float cy2 = dv2.getNearY(cy1);
		float new_distance = (cx2-cx1)*(cx2-cx1)+(cy2-cy1)*(cy2-cy1);

		if(new_distance>TARGET_DIST) return false;
		
		float dv1_angle = roundAngle(dv1.getAngle());
		float dv2_angle = roundAngle(dv2.getAngle());
		
		dv2_angle = BotControl.getNearest(dv1_angle, dv2_angle, 6.283184f);
		
		return isMeWin(dv1_angle,cx2-cx1,cy2-cy1);
	}

	/**
	 * The server value is clamped at 0 before the delta is shown; going from 40 to 35 shows "-5"
	 * and stores 35.
	 */
	private void handleScoreChanged(int score){
		Log.e(TAG, "score changed");
		if (control != null){
			if(score<0) score = 0;
			int dscore = score - control.score;
			addScoreMessage(dscore, control.getEffect(PlayerEffect.EF_FERROMON) != null);
			control.score = score;
			
		}
	}
	
	private void handleMoneyChanged(int money){
		Log.e(TAG, "money changed");
		if (control != null){
			control.setMoney(money);
		}
	}
	
	/**
	 * Counts are added, not replaced, index by index; each non-zero entry plays the purchase or
	 * pickup sound once.
	 */
	private void handleItemsChanged(int[] bonus, boolean isBuyed){
		if (control != null){
			for(int i=0; i<bonus.length; ++i){
				control.bonus[i] += bonus[i];
				if(bonus[i] != 0){
					if(isBuyed)
						MusicManager.playSound(R.raw.snd_spend_money);
					else
						MusicManager.playSound(R.raw.snd_bonus);
				}
				Log.e(TAG, "bonus type " + i + " count " + bonus[i]);
			}
		}
	}
	
	/**
	 * An unknown rpid creates a bot on the spot and takes its name from the start-data enemy list
	 * when found, so state updates never return null.
	 */
	private final BotControl getBot(byte rpid){
		
		BotControl bot = botMap.get(rpid);
		if(bot == null){
			Log.e(TAG, "no bot with rpid " + rpid + " in world " + Integer.toHexString(hashCode()));
			Log.e(TAG, "thread " + Thread.currentThread().getName());
			Log.e(TAG, "map size = " + botMap.size());
			for (Byte key : botMap.keySet()){
				BotControl bc = botMap.get(key);
				
				Log.e(TAG, bc.toString() + " has rpid " + key);
				
			}
			bot = createNewBot(rpid);
			
			List<Enemy> enemies = initData.getEnemies();
			for(Enemy e : enemies){
				if(e.getRpid() == rpid){
					bot.getView().setName(e.getName(), NAME_COLOR);
				}
			}
		}
		return bot;
	}
	
	/**
	 * Each update refreshes the bot timestamp used by removeLostUsers. Positions are applied only
	 * in walk, started or invisible states, and speed arrives scaled by 1000, so 2500 becomes 2.5.
	 */
	private void handleEnemyStateChanged(List<EnemyState> states){
		for (EnemyState state : states) {
			byte rpid = state.getRpid();
			BotControl bot = getBot(rpid);
			bot.setTimestamp(System.currentTimeMillis());
			int viewState = bot.getView().getState();
			float x = state.getX(), y = state.getY();
			if(viewState == PlayerView.ST_WALK){
				bot.setCoord(x, y);
			}
			if(viewState == PlayerView.ST_STARTED
					|| viewState == PlayerView.ST_INVISIBLE){
				bot.setCoord(x, y);
			}
			bot.setAngle(state.getAngle());
			float speed = (float)(state.getSpeed()/1000.0);
			bot.setSpeed(speed);
			// Walk and stay are chosen from the reported speed before the state code below, which
			// can override them.
			if(viewState == PlayerView.ST_WALK
					|| viewState == PlayerView.ST_STAY){
				if(state.getSpeed() == 0){
					bot.getView().changeLastState(PlayerView.ST_STAY, MC.ANIM_STAY, 0, PlayerView.BH_ANGLE, 0);
				}else{
					bot.getView().changeLastState(PlayerView.ST_WALK, MC.ANIM_WALK, 0, PlayerView.BH_ANGLE, 0);
				}

			}
			

			// Only the listed codes have an effect; fight and invisibility start only from hypno,
			// stay or walk, and protect only from stay or walk.
			switch (state.getState()){
				case 0:
					bot.getView().changeLastState(PlayerView.ST_STAY, MC.ANIM_STAY, 0, PlayerView.BH_ANGLE, 0);
					bot.getView().deactivateHypnoProtect();
					break;
				case 1:
					bot.getView().changeLastState(PlayerView.ST_WALK, MC.ANIM_WALK, 0, PlayerView.BH_ANGLE, 0);
					bot.getView().deactivateHypnoProtect();
					break;
				case 2:
					Log.e(TAG, "bot is in fight");
					if (viewState == PlayerView.ST_HYPNO) {
						actionFight(bot.getView(), true);
					} else if (viewState == PlayerView.ST_STAY) {
						actionFight(bot.getView(),true);
					} else if (viewState == PlayerView.ST_WALK) {
						actionFight(bot.getView(),true);
					}
					break;
				case 6:
					Log.e(TAG, "bot is invisible");
					if (viewState == PlayerView.ST_HYPNO) {
						actionDisappear(bot.getView());
					} else if (viewState == PlayerView.ST_STAY) {
						actionDisappear(bot.getView());
					} else if (viewState == PlayerView.ST_WALK) {
						actionDisappear(bot.getView());
					}
					break;
				case 4:
					Log.e(TAG, "bot is under protect");
					if (viewState == PlayerView.ST_STAY) {
						// The failed-attack sound plays only when the local player is within 10
						// units of this bot.
						if (isPlayerNear(control,bot))	{
							MusicManager.playSound(R.raw.snd_atack_fail);
						}
						bot.getView().addState(PlayerView.ST_PROTECT, MC.ANIM_PROTECT, 2000, PlayerView.BH_SIDE, 0);
						bot.getView().addState(PlayerView.ST_FIGHT, MC.ANIM_FIGHT, 800, PlayerView.BH_SIDE, 0);
					} else if (viewState == PlayerView.ST_WALK) {
						if (isPlayerNear(control,bot))	{
							MusicManager.playSound(R.raw.snd_atack_fail);
						}
						bot.getView().addState(PlayerView.ST_PROTECT, MC.ANIM_PROTECT, 2000, PlayerView.BH_SIDE, 0);
						bot.getView().addState(PlayerView.ST_FIGHT, MC.ANIM_FIGHT, 800, PlayerView.BH_SIDE, 0);
					}
					break;
				case 5:
					Log.e(TAG, "bot is under hypnoze");
					if (viewState != PlayerView.ST_HYPNO) {
						// The hypnosis sound plays only when this bot is within 50 units ahead of
						// the local player.
						if (isMeWin(control,bot)){
							MusicManager.playSound(R.raw.snd_sethypno);
						}
						bot.getView().addState(PlayerView.ST_HYPNO, MC.ANIM_HYPNO, 3000, PlayerView.BH_SIDE, 0);
					}
					break;
				case 8:
					Log.e(TAG, "bot has hypno resist");
					bot.getView().activateHypnoProtect();
					break;
			}
		
		}
	}
	/**
	 * A bot with the same rpid is queued for removal and replaced. The new bot enters the vectors
	 * only after init has created them, but always goes into botMap.
	 */
	private BotControl createNewBot(byte rpid){
		BotControl old = botMap.get(rpid);
		if(old != null){
			Log.e(TAG,"bot allready exists");
			removeEnemy(old);
		}
		PlayerView playview = new PlayerView(50, 0xFF);
		BotControl bot = new BotControl(playview,50,map_width,map_height,BOT_COLOR[0]);
		if(views != null && bots != null && players != null){
			views.add(bot);
			bots.add(bot);
			players.add(bot);
		}
		botMap.put(rpid, bot);
		Log.e(TAG, "new bot created with rpid " + rpid + " in world " + Integer.toHexString(hashCode()));
		Log.e(TAG, "thread " + Thread.currentThread().getName());
		return bot;
	}
	
	/**
	 * False until the first handleEnemyEntered call, which comes from postInit.
	 */
	private boolean showMessage = false;

	/**
	 * Every enemy in the list gets a bot and a name; the toast names only the first list entry,
	 * and only when it is not a bot.
	 */
	private void handleEnemyEntered(List<Enemy> players){
		for(Enemy enemy : players){
			String name = enemy.getName();
			BotControl bot = createNewBot(enemy.getRpid());
			bot.getView().setName(name, NAME_COLOR); 
			if(name == null || name.length() == 0){
				Log.e(TAG, enemy.getRpid() + " name is null");
			}
		}
		if(showMessage){
			Enemy enemy = players.get(0);
			if(!enemy.isBot()){
				String name = enemy.getName();
				Toast
				.makeText(context, name + " присоединился к игре",
						Toast.LENGTH_SHORT).show();
			}
		}else{
			showMessage = true;
		}
	}
	
	/**
	 * The player is always moved; a special state is dropped and replaced by walking, while walk
	 * and stay are left as they are.
	 */
	private void handlePutPlayer(Point p){
		if(control != null){
			control.x = p.getX();
			control.y = p.getY();
			
			int state = control.getView().getState();
			if(state == PlayerView.ST_WALK || state == PlayerView.ST_STAY){
				return;
			}
			
			control.getView().freeLastState();
			control.getView().changeLastState(PlayerView.ST_WALK, MC.ANIM_WALK, 0, PlayerView.BH_ANGLE, 0);
		}
	}
	
	private Context context;

	/**
	 * Shows a toast, leaves the room through the client and returns to the menu.
	 */
	private void handleRoomLocked(){
		Toast.makeText(context, "Вас выкинули из комнаты", Toast.LENGTH_SHORT).show();
		
		client.leaveRoom();
		Main.setMenu();
	}

	/**
	 * A special state is freed first, then the bot is invisible for 3000 ms.
	 */
	private void actionDisappear(PlayerView view) {
		if(view.getState() != PlayerView.ST_WALK 
				&& view.getState() != PlayerView.ST_STAY){
			view.freeLastState();
		}
		view.addState(PlayerView.ST_INVISIBLE, MC.ANIM_NONE, 3000, PlayerView.BH_SIDE, 0);
	}
	
	/**
	 * A random action frame is held 4000 ms when infinitly is true or 1500 ms otherwise, then the
	 * fight animation plays 800 ms.
	 */
	private void actionFight(PlayerView view,boolean infinitly) {
		int index = RND.irandom(8);
		int actions = MC.ANIM_ACTIONS;
		if(index<5){
			actions = MC.ANIM_ACTIONS;
		}
		else { 
			actions = MC.ANIM_ACTIONS_EXT;
			index -= 5;
		}
		view.addState(PlayerView.ST_FIGHT, actions, infinitly?4000:1500, PlayerView.BH_SIDE, index);
		view.addState(PlayerView.ST_FIGHT, MC.ANIM_FIGHT, 800, PlayerView.BH_SIDE, 0);
	}
	
	/**
	 * Effects from the server that apply to the local player; unknown codes do nothing.
	 */
	private void handleApplyEffect(int effect){
		switch (effect) {
		case GAME_EFFECT_ACTION_LOSE:
			MusicManager.playSound(R.raw.snd_lose);
			actionFight(control.getView(),true);
			control.playerLose();
			break;
		case GAME_EFFECT_PROTECT:
			MusicManager.playSound(R.raw.snd_atack_fail);
			// This effect passes 1 as the last argument to addState, the protected-bot case below
			// passes 0.
			control.getView().addState(PlayerView.ST_PROTECT, MC.ANIM_PROTECT, 2000, PlayerView.BH_SIDE, 1);
			control.getView().addState(PlayerView.ST_FIGHT, MC.ANIM_FIGHT, 800, PlayerView.BH_SIDE, 0);
			break;
		case GAME_EFFECT_PROTECTED_BOT:
			MusicManager.playSound(R.raw.snd_atack_fail);
			control.getView().addState(PlayerView.ST_PROTECT, MC.ANIM_PROTECT, 2000, PlayerView.BH_SIDE, 0);
			control.getView().addState(PlayerView.ST_FIGHT, MC.ANIM_FIGHT, 800, PlayerView.BH_SIDE, 0);
			break;
			
		case GAME_EFFECT_HYPNO:
			MusicManager.playSound(R.raw.snd_sethypno);
			control.getView().addState(PlayerView.ST_HYPNO, MC.ANIM_HYPNO, 3000, PlayerView.BH_SIDE, 0);
			break;
		case GAME_EFFECT_SET_HYPNO:
			MusicManager.playSound(R.raw.snd_sethypno);
			break;
		case GAME_EFFECT_ACTION_WIN:
			MusicManager.playSound(R.raw.snd_win);
			actionFight(control.getView(),false);
			control.playerWin();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Returns the known bonus for this gaid or creates one whose animation matches its type,
	 * stores it and adds it to views when they exist.
	 */
	private Bonus getBonus(GameBonus gameBonus){
		
		Bonus bonus = bonusMap.get(gameBonus.getGaid());
		if(bonus == null){
			Log.e(TAG, "bonus type = " + gameBonus.getType());
			switch (gameBonus.getType())
			{
			case Bonus.BONUS_FERRO:
				bonus = new Bonus(AnimationContainer.getAnimation(MC.ANIM_BONUS1), Bonus.BONUS_FERRO, 15, map_width, map_height);
			break;
			case Bonus.BONUS_PROTECT:
				bonus = new Bonus(AnimationContainer.getAnimation(MC.ANIM_BONUS2), Bonus.BONUS_PROTECT, 15, map_width, map_height);
			break;
			case Bonus.BONUS_HYPNO:
				bonus = new Bonus(AnimationContainer.getAnimation(MC.ANIM_BONUS3), Bonus.BONUS_HYPNO, 15, map_width, map_height);
			break;
			case Bonus.BONUS_SPEED:
				bonus = new Bonus(AnimationContainer.getAnimation(MC.ANIM_BONUS4), Bonus.BONUS_SPEED, 15, map_width, map_height);
			break;
			}
			bonusMap.put(gameBonus.getGaid(), bonus);
			
			if(views != null) views.add(bonus);
		}
		return bonus;
	}
	
	private void handleMapDelObj(byte gaid){
		Bonus b = bonusMap.get(gaid);
		removedViews.add(b);
		bonusMap.remove(gaid);
	}
	
	/**
	 * Positions are written for new and existing bonuses, so a repeated add moves a bonus.
	 */
	private void handleMapAddObj(List<GameBonus> bonuses){
		Log.e(TAG, "bonuses size: " + bonuses.size());
		for(GameBonus bonus : bonuses){
			Bonus b = getBonus(bonus);
			b.setX(bonus.getX());
			b.setY(bonus.getY());
		}
	}
	
	/**
	 * Once 10 packets have arrived, any bot without a state update for over 8000 ms is queued for
	 * removal and dropped from botMap through the iterator, which is needed to remove during
	 * iteration.
	 */
	private final void removeLostUsers(){
		if(packetCount < 10){
			Log.e(TAG, "still no data from server, but remove() called");
			
		}else{
			Iterator<BotControl> it = botMap.values().iterator();
			while(it.hasNext()){
				BotControl bot = it.next();
				
				if(System.currentTimeMillis() - bot.getTimestamp() > 8000){
					removeEnemy(bot);
					it.remove();
				}
			}
			
		}
	
	}
	
	/**
	 * Queues the bot for all three vectors; botMap removal is left to the caller.
	 */
	private final void removeEnemy(BotControl bot){
		removedViews.add(bot);
		removedBots.add(bot);
		removedPlayers.add(bot);
	}
	
	/**
	 * The leave toast is shown only when the bot has a non-empty name; the bot is then queued and
	 * removed from botMap.
	 */
	private void handleEnemyLeave(byte rpid){
		BotControl bot = botMap.get(rpid);
		if(bot != null){
			{
				if(bot != null && bot.getView() != null){
					if(bot.getView().getName() != null && 
							bot.getView().getName().length() > 0){
						
						String name = bot.getView().getName();
						Toast
						.makeText(context, name + " покинул игру",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			removeEnemy(bot);
			botMap.remove(rpid);
		}
	}

	public static int getPacketCount(){
		return packetCount;
	}

	/**
	 * A Handler built with no arguments uses the Looper of the thread that constructs GameWorld,
	 * so the handlers below run on that thread. Every message counts toward packetCount before
	 * dispatch; values come either from arg1 or from the "data" entry of the bundle.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			packetCount++;
			super.handleMessage(msg);
			switch (msg.what)
			{
			
			case 54:
				handleRoomLocked();
				break;
			case 55:
				int money = msg.arg1;
				handleMoneyChanged(money);
				break;
			case 56:
				int score = msg.arg1;
				handleScoreChanged(score);
				break;
			case 57:
				int[] data = msg.getData().getIntArray("data");
				boolean isBuyed = msg.getData().getBoolean("bool");
				handleItemsChanged(data, isBuyed);
				break;
			case 58:
				List<Enemy> enemies = (List<Enemy>) msg.getData().getSerializable("data");
				handleEnemyEntered(enemies);
				break;
			case 59:
				List<EnemyState> states = (List<EnemyState>) msg.getData().getSerializable("data");
				handleEnemyStateChanged(states);
				break;
			case 60:
				Point p = (Point) msg.getData().getSerializable("data");
				handlePutPlayer(p);
				break;
			case 61:
				handleApplyEffect(msg.arg1);
				break;
			case 62: // появление
				List<GameBonus> bonuses = (List<GameBonus>) msg.getData().getSerializable("data");
				handleMapAddObj(bonuses);
				break;
			case 66: // убираем
				byte gaid = (byte)msg.arg1;
				handleMapDelObj(gaid);
				break;
			case 65:
				byte rpid = (byte)msg.arg1;
				handleEnemyLeave(rpid);
				break;
			}
		}
	};
	
	public Handler getHandler(){
		return handler;
	}

	/**
	 * Each queued object is taken out of the queue and its first matching element removed from the
	 * vector; objects not found are only logged.
	 */
	private void removeObjects(Vector<?> list, LinkedList<?> removed){
		while(!removed.isEmpty()){
			Object o = removed.poll();
			boolean ok = list.remove(o);
			Log.e(TAG, o + " was " + (ok ? "removed" : "not removed"));
		}
	}
	
	/**
	 * Views, bots and players are drained separately because removeEnemy queues a bot in all
	 * three.
	 */
	private void removeObjects(){
		removeObjects(views, removedViews);
		removeObjects(bots, removedBots);
		removeObjects(players, removedPlayers);
		
	}
	
}

/*
 * Runs the game's activity. It stacks a GL surface, an on-screen keyboard and a text area, asks
 * the server for a version check, and builds the menu screen that the reply calls for. Menu click
 * listeners check the input and pass login, registration, room, ranking and update requests to the
 * game client, each with the shared handler. The handler's replies switch menus, store the
 * account, start world setup or drive the update download. A static instance lets other classes
 * reach the activity, swap between the menu and world screens, and show the keyboard or text area
 * on the UI thread.
 */
package com.belvaren.funtag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvaren.funtag.font.FontContainer;
import com.belvaren.funtag.net.Account;
import com.belvaren.funtag.net.GameClient;
import com.belvaren.funtag.net.GameInitializer;
import com.belvaren.funtag.net.InitData;
import com.belvaren.funtag.net.Room;
import com.belvaren.funtag.net.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so that setViewScreen can post this activity itself to the UI thread, where
 * run() applies the pending view change.
 */
public class Main extends Activity implements Runnable {
    /**
     * Dialog ids used by showDialog and onCreateDialog. They are numbered apart from request codes
     * and handler message codes, so equal numbers in those groups do not clash.
     */
    private static final int DIALOG_WARNING_WIFI_OFF = 42;
    private static final int DIALOG_UPDATE = 43;
    private static final int DIALOG_CANCEL_UPDATE = 44;

    /**
     * Request codes for startActivityForResult. Of the two, only REQUEST_UNINSTALL is checked in
     * onActivityResult.
     */
    private static final int REQUEST_INSTALL_UPDATE = 45;
    private static final int REQUEST_UNINSTALL = 46;

    /**
     * Values for run_screen, passed through setViewScreen.
     */
    public static final int SCR_KEYBOARD = 0;
    public static final int SCR_TEXTAREA = 1;

    /**
     * Set in onCreate and cleared in onDestroy. While it is null, the static helpers that check it
     * do nothing.
     */
    protected static Main instance = null;

    protected MainGLSurface glsurface = null;
    protected KeyboardView kb = null;
    protected TextAreaView taw = null;
    protected Menu menu = null;
    protected GameWorld world = null;

    protected GLScreen current_screen = null;

    /**
     * Pending request for run(): which overlay to change, plus its arguments. The starting value
     * of -1 matches neither branch.
     */
    protected int run_screen = -1;
    protected Object[] run_args = null;

    private List<Room> roomsList;

    private GameClient client;

    private String nick;

    private String pass;

    protected RoomsList rooms = new RoomsList();

    /**
     * True while a server request is outstanding. Several listeners skip their request while it is
     * set, and every handler message clears it.
     */
    private boolean waiting = false;
    /**
     * Set on successful registration, so that the login reply which follows does not jump to the
     * buy screen.
     */
    private boolean after_registration = false;

    /**
     * Location of the downloaded package used by reinstall. It survives activity recreation
     * through the instance state, stored under the key URI.
     */
    private Uri uri;
    private final String URI = "uri";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first, so static helpers can reach this activity while the views are being
        // built.
        instance = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        kb = new KeyboardView(this);
        taw = new TextAreaView(this);
        glsurface = new MainGLSurface(this);
        
        setContentView(glsurface);
        // The keyboard and text area are full-screen overlays above the GL surface. Each is hidden
        // straight away with leave() until setViewScreen shows it.
        addContentView(kb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        kb.leave();
        addContentView(taw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        taw.leave();
                
        client = GameClient.getInstance();
        
        // No menu exists yet. Handler cases such as UPDATE_REQ and SRV_VER_COMPATIBLE build it
        // through start(), so the back key must cope with a null menu until then.
        client.checkVersion(handler);
    }

    /**
     * Builds a fresh Menu opened at the named screen and wires its listeners. A later call
     * replaces the previous menu and all its listeners.
     */
    private void start(String startScreen) {
		menu = new Menu(startScreen);
        setMenuListeners();
        glsurface.setScreen(menu, true);
		
	}
    
    private void setMenuListeners() {
        MenuClickListener enterGame = new MenuClickListener() {
    		@Override
    		public void click() {
    			// Prefills the login fields from the stored account. Both fields are shown only
    			// when savePass is set, and the checkbox is ticked only when a password is stored;
    			// otherwise everything is cleared.
    			Account account = SettingsUtil.getAccount(Main.this);
    			if(account == null) {
    				menu.setTextForObject(Menu.MENU_EDIT_NICK, "");
    				menu.setTextForObject(Menu.MENU_EDIT_PASS, "");
    				menu.setStateOfObject(Menu.MENU_ENTER_CHECK, Menu.STATE_UNCHECKED);
    			} else {
    				String nick = account.getLogin();
    				String pass = account.getPassword();
    				if (account.isSavePass()) {
    					if(nick != null) {
    						menu.setTextForObject(Menu.MENU_EDIT_NICK, nick);
    					}
    					if(pass != null) {
    						menu.setTextForObject(Menu.MENU_EDIT_PASS, pass);
    						menu.setStateOfObject(Menu.MENU_ENTER_CHECK, Menu.STATE_CHECKED);
    					}
    				} else {
    					menu.setTextForObject(Menu.MENU_EDIT_NICK, "");
        				menu.setTextForObject(Menu.MENU_EDIT_PASS, "");
        				menu.setStateOfObject(Menu.MENU_ENTER_CHECK, Menu.STATE_UNCHECKED);
    				}
    					
    			}
    		}
    	};
    	menu.setMenuOnClickListener(Menu.MENU_ENTER_GAME, enterGame);
    	
    	MenuClickListener doLogin = new MenuClickListener() {
    		@Override
    		public void click() {
    			
    			if (waiting) {
    				// a request is already in progress
    				return;
    			}
    			
    			// nick and pass are kept in fields because the ACCOUNT_LOADED and REG_GOOD cases
    			// read them later, when the reply arrives.
    			nick = menu.getTextOfObject(Menu.MENU_EDIT_NICK);
    			if (nick == null || nick.length() == 0) {
    				menu.showError("ENTER", "ВВЕДИТЕ НИК");
    				return;
    			}
    			pass = menu.getTextOfObject(Menu.MENU_EDIT_PASS);
    			if (pass == null || pass.length() == 0) {
    				menu.showError("ENTER", "ВВЕДИТЕ ПАРОЛЬ");
    				return;
    			}

        		client.authorize(nick, pass, handler);
        		waiting = true;

    		}
    	};

    	menu.setMenuOnClickListener(Menu.MENU_ENTER_OK, doLogin);
    	
    	MenuClickListener showRegScreen = new MenuClickListener() {
    		@Override
    		public void click() {
    			
    			if (waiting) {
    				// a request is already in progress
    				return;
    			}

    			menu.setTextForObject(Menu.MENU_REG_NICK, "");
    			menu.setTextForObject(Menu.MENU_REG_PASS, "");
    			menu.setTextForObject(Menu.MENU_REG_REPEAT_PASS, "");
    			menu.selectMenu("REG");
    		}
    	};

    	menu.setMenuOnClickListener(Menu.MENU_ENTER_REGISTRATION, showRegScreen);
    	
    	MenuClickListener doRegistration = new MenuClickListener() {
    		@Override
    		public void click() {
    			
    			if (waiting) {
    				// a request is already in progress
    				return;
    			}

    			nick = menu.getTextOfObject(Menu.MENU_REG_NICK);
    			pass = menu.getTextOfObject(Menu.MENU_REG_PASS);
    			String repeat = menu.getTextOfObject(Menu.MENU_REG_REPEAT_PASS);
    			// The age checkbox is checked first. With it unticked, only the age error is
    			// shown, even when all fields are empty.
    			boolean agree = menu.getStateOfObject(Menu.MENU_REG_CHECK) == Menu.STATE_CHECKED;
    			
    			if (!agree) {
    				menu.showError("REG", "ВАМ ЕЩЕ НЕТ 18 ЛЕТ");
    				return;
    			}
    			if (nick == null || nick.length() == 0) {
    				menu.showError("REG", "ВВЕДИТЕ НИК");
    				return;
    			}

    			if (pass == null || pass.length() == 0) {
    				menu.showError("REG", "ВВЕДИТЕ ПАРОЛЬ");
    				return;
    			}

    			if (repeat == null || repeat.length() == 0) {
    				menu.showError("REG", "ПОВТОРИТЕ ПАРОЛЬ");
    				return;
    			}

    			// Example: nick "a", pass "x", repeat "y" passes the emptiness checks, then stops
    			// here with the mismatch error, and no request is sent.
    			if (!pass.equals(repeat)) {
    				menu.showError("REG", "ПАРОЛИ НЕ СОВПАДАЮТ");
    				return;
    			}

    			waiting = true;
        		client.register(nick, pass, handler);

    		}
    	};
    	
    	menu.setMenuOnClickListener(Menu.MENU_REG_REGISTER, doRegistration);
    	
    	MenuClickListener roomList = new MenuClickListener() {
    		@Override
    		public void click() {
    			
    			if (waiting) {
    				return;
    			}

    			RoomsList.Item item = menu.getRoomListItem();
    			if (item != null) {
    				// Resets the counter used by reInit, so each room entry gets its own set of
    				// retries.
    				attempts = 0;
    				client.enterRoom(item.id, handler);
    				waiting = true;
    			}
    		}
    	};

    	menu.setMenuOnClickListener(Menu.MENU_ROOM_ENTER, roomList);
    	
    	MenuClickListener startGame = new MenuClickListener() {
    		@Override
			public void click() {
    			// Unlike most other listeners, this one neither checks nor sets waiting.
    			client.getRoomList(handler);
			}
    	};

    	menu.setMenuOnClickListener(Menu.MENU_BUY_PLAY, startGame);

    	MenuClickListener showBest = new MenuClickListener() {
			@Override
			public void click() {
				if(!waiting) {
					client.getBestSheeps(handler);
					waiting  = true;
				}
				
			}
		};
    	menu.setMenuOnClickListener(Menu.MENU_BEST, showBest);
    	
    	// settings checkbox and advertisement checkbox mirror each other's state
    	MenuClickListener settingsCheckbox = new MenuClickListener() {
			@Override
			public void click() {
				// The settings checkbox and the advertisement checkbox are kept in the same state,
				// and the preference follows it.
				int state = menu.getStateOfObject(Menu.MENU_SETTINGS_CHECK);
				SettingsUtil.setAdvertismentEnabled(Main.this, state == Menu.STATE_CHECKED);
				menu.setStateOfObject(Menu.MENU_ADVERTISMENT_CHECK, state);
			}
		};

    	menu.setMenuOnClickListener(Menu.MENU_SETTINGS_CHECK, settingsCheckbox);

    	MenuClickListener advCheck = new MenuClickListener() {
			@Override
			public void click() {
				int state = menu.getStateOfObject(Menu.MENU_ADVERTISMENT_CHECK);
				if (state == Menu.STATE_CHECKED) { 
					SettingsUtil.setAdvertismentEnabled(Main.this, true);
				} else {
					SettingsUtil.setAdvertismentEnabled(Main.this, false);
				}
				// Also stores the new state for the settings checkbox under "apps" before
				// mirroring it onto that checkbox.
				menu.saveState(Menu.MENU_SETTINGS_CHECK, "apps", state);
				menu.setStateOfObject(Menu.MENU_SETTINGS_CHECK, state);
			}
		};

    	menu.setMenuOnClickListener(Menu.MENU_ADVERTISMENT_CHECK, advCheck);

    	MenuClickListener details = new MenuClickListener() {
			@Override
			public void click() {
				RoomsList.Item item = menu.getRoomListItem();
				if (item == null) return;
				String name = item.caption.toUpperCase();
				Log.e("Main", "room name = " + name);
				menu.setTextForObject(Menu.MENU_DETAIL_ROOM_NAME, name);
				// A room with no one in it shows a local message without any server request.
				// Otherwise, the details screen is filled when the reply reaches the handler.
				if (item.sheeps_count == 0) {
					menu.setTextForObject(Menu.MENU_DETAIL_ROOM_TEXT, null);
					menu.setTextForObject(Menu.MENU_DETAIL_ROOM_SCORE, null);
					menu.setTextForObject(Menu.MENU_DETAIL_ROOM_MSG, "НА ПОЛЯНЕ НИКОГО НЕТ");
					menu.selectMenu("DETAIL");
				} else {
					client.getRoomDetails(handler, item.id);
				}
			}
		};

    	menu.setMenuOnClickListener(Menu.MENU_ROOM_DETAILS, details);

    	MenuClickListener update = new MenuClickListener() {
			@Override
			public void click() {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// info is null when there is no active network, so being offline also shows the
				// warning instead of starting the download.
				NetworkInfo info = manager.getActiveNetworkInfo();
				// warn before downloading the update over a non-Wi-Fi connection
				if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
					showDialog(DIALOG_WARNING_WIFI_OFF);
				} else {
					showDialog(DIALOG_UPDATE);
					// The progress dialog is created before the request, so UPDATE_PROGRESS
					// messages find progressDialog already set.
					client.update(handler);
				}
			}
		};

    	menu.setMenuOnClickListener(Menu.MENU_UPDATE, update);
    };

    @Override
    public void onResume() {
        super.onResume();
        glsurface.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        glsurface.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // instance is cleared before the shared resources are freed. Later static calls such as
        // setWorld, setMenu or setViewScreen then return without touching the freed surface.
        glsurface.setVisibility(View.GONE);
        GLTexture.allow_reload = false;
        world = null;
        instance = null;
        glsurface.free();
        FontContainer.free();
        GameCamera.free();
        AnimationContainer.free();
        GLTM.free();
        MusicManager.release();
        client.onDestroy();
    }
    
    public static void exit() {
        if (instance != null) {
            instance.finish();
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static View getView() {
        return (instance != null) ? instance.glsurface : null;
    }

	/**
	 * Deactivates the surface and waits through Ticker.delay, turns off texture reload, and
	 * unloads levels 3 and 2. It then shows the world and reactivates the surface. instance.world
	 * must already be assigned, as the CREATE_WORLD case does.
	 */
	public static void setWorld() {
        if (instance != null) {
            instance.glsurface.setActive(false);
            Ticker.delay(200);
            
            Log.v("dbug", "setWorld begin");
            GLTexture.allow_reload = false;
            Log.v("dbug", "setWorld: unload");
            instance.glsurface.unloadLevel(3);
            instance.glsurface.unloadLevel(2);
            instance.glsurface.setScreen(instance.world, true);
            Log.v("dbug", "setWorld: set screen");
            instance.glsurface.setActive(true);
        }
    }

    /**
     * Counterpart of setWorld: unloads level 1 instead, shows the menu, and resets it to the MAIN
     * screen.
     */
    public static void setMenu() {
        if (instance != null) {
            instance.glsurface.setActive(false);
            Ticker.delay(200);
            
            GLTexture.allow_reload = false;
            instance.glsurface.unloadLevel(1);
            instance.glsurface.setScreen(instance.menu, true);
            instance.menu.selectMenu("MAIN");
            instance.glsurface.setActive(true);
        }
    }

    /**
     * Executes on the UI thread and reads run_screen and run_args as they stand at that moment.
     */
    public void run() {
        if (run_screen == SCR_KEYBOARD) {
            // Keyboard arguments, in order: caption, text, target TextContainer, secured flag,
            // upcase flag.
            String caption = (String)run_args[0];
            String text = (String)run_args[1];
            TextContainer target = (TextContainer)run_args[2];
            boolean secured = ((Boolean)run_args[3]).booleanValue();
            boolean upcase = ((Boolean)run_args[4]).booleanValue();

            kb.setCaption(caption);
            kb.setText(text);
            kb.call(target, secured, upcase);
        }

        if (run_screen == SCR_TEXTAREA) {
            // Text area arguments, in order: show flag, screen width and height as Integer, view
            // x, y, width and height as Float, text, and text size as Float.
            boolean show = ((Boolean)run_args[0]).booleanValue();
            int screenWidth = ((Integer)run_args[1]).intValue();
            int screenHeight = ((Integer)run_args[2]).intValue();
            float viewX = ((Float)run_args[3]).floatValue();
            float viewY = ((Float)run_args[4]).floatValue();
            float viewWidth = ((Float)run_args[5]).floatValue();
            float viewHeight = ((Float)run_args[6]).floatValue();
            CharSequence viewText = (CharSequence)run_args[7];
            float textSize = ((Float)run_args[8]).floatValue();

            if (show) {
                taw.setViewArea(screenWidth, screenHeight, viewX, viewY, viewWidth, viewHeight);
                taw.setViewText(viewText, textSize);
                taw.show();
            } else {
                taw.leave();
            }
        }
    }

    /**
     * Android views may only be changed on the thread that created them, so the request is stored
     * on the instance and handed to runOnUiThread.
     */
    public static void setViewScreen(int screen, Object[] args) {
        if (instance != null) {
            instance.run_screen = screen;
            instance.run_args = args;
            instance.runOnUiThread(instance);
        }
    }

    public static boolean isKeyboardVisible() {
        return (instance.kb.getVisibility() == View.VISIBLE);
    }

	public static void setWaiting(boolean waiting) {
		if(instance !=null) {
			instance.waiting = waiting;			
		}
	}
	/**
	 * Returns true when there is no instance, so callers treat a missing activity as busy.
	 */
	public static boolean isWaiting() {
		if(instance != null) {
			return instance.waiting;
		}
		return true;
	}

	/**
	 * Centres the text area's text both horizontally and vertically.
	 */
	public static void justifyText() {
		((TextView)instance.findViewById(TextAreaView.ID)).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	}
	
    /**
     * Message codes matched against msg.what in the handler. They are a separate namespace from
     * the dialog ids and request codes.
     */
    private static final int REG_BAD_NICK = 48;
	private static final int REG_GOOD = 47;
	private static final int MONITOR_WORLD_INT = 53;
	private static final int WORLD_CREATION_COMPLETE = 100;
	private static final int ACCOUNT_LOADED = 50;
	
	private static final int WORLD_DATA_LOAD_ERR = 54;

	private static final int ENTER_ERR = 49;
	private static final int UPDATE_REQ = 46;
    private static final int SRV_VER_COMPATIBLE = 45;
    private static final int SRV_UNAVAILABLE = 43;

	private static final int CREATE_WORLD = 110;

	private static final int ROOMS_LIST_COMPLETE = 51;

	private static final int SELECT_DETAIL = 77;
	private static final int SELECT_BEST = 68;

	private static final int UPDATE_FAILED = 80;
	private static final int NEXT_VERSION_BUNDLE = 81;
	private static final int UPDATE_PROGRESS = 79;

	private static final int NO_INTERNET_AT_START = 74;


	/**
	 * Retry counter for world initialization. It is reset when a room is entered and incremented
	 * on each run of reInit.
	 */
	private int attempts = 0;

	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
			// Cleared before the switch, so any reply, including a progress update or an error,
			// unblocks the guarded listeners.
			waiting = false;
        	switch (msg.what) {
			case UPDATE_FAILED:
				dismissDialog(DIALOG_UPDATE);
				menu.showError("MAIN", "При загрузке обновления возникла ошибка.");
				break;

        	case UPDATE_PROGRESS:
        		// arg1 is drawn against the maximum of 100 set when DIALOG_UPDATE is created.
        		int progress = msg.arg1;
        		if (progressDialog != null) {
        			progressDialog.setProgress(progress);
        		}
        		break;
        	case MONITOR_WORLD_INT:
        		// start initialization; reInit retries it if it has not completed in time
        		initializer = new GameInitializer(this);
        		client.init(initializer.getHandler());
        		// reInit fires after INIT_TIMEOUT unless the CREATE_WORLD case removes it first.
        		postDelayed(reInit, GameInitializer.INIT_TIMEOUT);
                break;
        	case WORLD_DATA_LOAD_ERR:
        		menu.showError("MAIN", "ОШИБКА ВХОДА В ИГРУ");
        		break;
        	case NO_INTERNET_AT_START:
        		// menu is null when no start screen has been built yet, so an ERROR start screen
        		// is built to carry the message.
        		if(menu != null) {
        			menu.showError("MAIN", "СЕРВЕР НЕДОСТУПЕН");
        		} else {
        			start("ERROR");
        			menu.setTextForObject(Menu.MENU_ERROR_TEXT, "СЕРВЕР НЕДОСТУПЕН");
        		}
        		break;
        	case NEXT_VERSION_BUNDLE:
        		dismissDialog(DIALOG_UPDATE);
        		menu.selectMenu("MAIN");
        		// The bundle entry "data" holds the package location string. It is stored in uri
        		// before reinstall, and uri is kept in the saved state.
        		Bundle bundle = msg.getData();
        		String sUri = bundle.getString("data");
        		uri = Uri.parse(sUri);
        		reinstall();
        		break;
        	case SELECT_DETAIL:	
        		BestSheepsList bsl = (BestSheepsList) msg.getData().getSerializable("data");
        		menu.setTextForObject(Menu.MENU_DETAIL_ROOM_MSG, null);
        		menu.setTextForObject(Menu.MENU_DETAIL_ROOM_TEXT, bsl.getNames());
        		menu.setTextForObject(Menu.MENU_DETAIL_ROOM_SCORE, bsl.getScores());
        		menu.selectMenu("DETAIL");
        		break;
        	case SELECT_BEST:
        		BestSheepsList bsl2 = (BestSheepsList) msg.getData().getSerializable("data");
        		menu.setTextForObject(Menu.MENU_BEST_TEXT, bsl2.getNames());
				menu.setTextForObject(1003, bsl2.getScores());
				menu.selectMenu("BEST");
				break;        		
		case ROOMS_LIST_COMPLETE:
			roomsList = (ArrayList<Room>)msg.getData().getSerializable("data");
			populateRoomList();
			break;
		case ACCOUNT_LOADED :
			Account acc = new Account();
			acc.setLogin(nick);
			// The login is always stored; the password and savePass flag are stored only when the
			// login checkbox is ticked.
			boolean save = menu.getStateOfObject(Menu.MENU_ENTER_CHECK) == Menu.STATE_CHECKED;
			if(save) {
    			acc.setPassword(pass);
    			acc.setSavePass(true);
			} 
			SettingsUtil.createAccount(Main.this, acc);
			// After registration, the flag is reset and the buy screen is skipped, so the REG_GOOD
			// screen stays. Later logins go on to the buy screen.
			if(after_registration) {
				after_registration = false;
			} else {
				menu.trySelectBuyScreen();
			}
    		break;
        case CREATE_WORLD:
			// Cancels the pending timeout check, so a world created in time does not trigger a
			// retry.
			removeCallbacks(reInit);
        	InitData data = (InitData) msg.getData().getSerializable("data");
    		Log.e("Main", "creating new world");
            // world must be assigned before setWorld reads instance.world.
            world = new GameWorld(this, data);
            setWorld();
			break;
        case WORLD_CREATION_COMPLETE: {
        	Log.e("Main", "world creation complete");
        	// This local variable shadows the field: the world's own handler is given to
        	// startGame, so game messages go there rather than to this handler.
        	Handler handler = world.getHandler();
        	client.startGame(handler);
        	break;
        }
        case REG_GOOD:
        	menu.selectMenu("REG_GOOD");
        	// The flag is set before logging in with the new credentials, so the ACCOUNT_LOADED
        	// case that follows sees it.
        	after_registration = true;
            client.authorize(nick, pass, handler);
            // Stores the account without a saved password, enables advertising and ticks the
            // settings checkbox to match.
            SettingsUtil.createAccount(Main.this, nick, pass, false);
            SettingsUtil.setAdvertismentEnabled(Main.this, true);
            menu.setStateOfObject(Menu.MENU_SETTINGS_CHECK, Menu.STATE_CHECKED);
        	break;
        	
        case REG_BAD_NICK:
        	menu.showError("REG", "НИК ЗАНЯТ!");
        	break;
        case ENTER_ERR:
        	menu.showError("ENTER", "ОШИБКА АВТОРИЗАЦИИ");
        	break;
        case UPDATE_REQ:
        	start("UPDATE");
        	break;
        case SRV_VER_COMPATIBLE:
        	start("MAIN");
        	break;
        case SRV_UNAVAILABLE:
        	menu.showError("EXIT", "СЕРВЕР НЕДОСТУПЕН");
        	break;
        }
    };
};
	private GameInitializer initializer;
	
	/**
	 * Trace: attempts 0, 1 and 2 each resend MONITOR_WORLD_INT, and at 3 the error is shown. That
	 * gives four init calls in total before failing. Nothing happens once init is complete.
	 */
	private Runnable reInit = new Runnable() {
		
		@Override
		public void run() {
            if(!initializer.isInitComplete()) {
            	Log.e("Main", "init timeout, try to init again");
            	if(attempts < 3) {
            		handler.sendEmptyMessage(MONITOR_WORLD_INT);                		
            	} else {
            		menu.showError("MAIN", "ОШИБКА ВХОДА В ИГРУ");
            	}
                attempts++;
            } 
			
		}
	};

	/**
	 * Set when DIALOG_UPDATE is first created; progress messages are ignored while it is null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Copies each Room's id, name and people quantity into a new RoomsList, then opens the ROOMS
	 * screen.
	 */
	private void populateRoomList() {
		RoomsList list = new RoomsList();
		for(int i = 0; i < roomsList.size(); i++) {
			Room room = roomsList.get(i);
			list.addItem(room.getId(), room.getName(), room.getPeopleQuantity());
		}
		menu.setRoomsList(list);
		menu.selectMenu("ROOMS");
	}

	public Handler getHandler() {
		return handler;
	}


	/**
	 * Starts the installer, then asks to uninstall. When the uninstall returns RESULT_OK,
	 * onActivityResult starts the installer again with the same uri.
	 */
	private void reinstall() {
		install();
		uninstall();
	}

    private void uninstall() {
        // A "package:" URI naming this app, as ACTION_DELETE expects.
        Uri packageURI = Uri.parse("package:"+getPackageName());
        Intent uninstallIntent = 
                new Intent(Intent.ACTION_DELETE, packageURI);
        startActivityForResult(uninstallIntent , REQUEST_UNINSTALL);
    }

    private void install() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The standard MIME type for an Android package file, so the system installer handles it.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Restores uri so that onActivityResult can still install after the activity was
    	// recreated.
    	String sUri = savedInstanceState.getString(URI);
    	if(sUri != null) {
    		uri =  Uri.parse(sUri);
    	} 
    	super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	if(uri != null) {
    		outState.putString(URI, uri.toString());
    	}
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.e("Main", "resultCode = " + resultCode);
    	// The reinstall only happens when the uninstall request reports RESULT_OK.
    	if(requestCode == REQUEST_UNINSTALL && resultCode == Activity.RESULT_OK) {
    		install();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // Back key order: hide a visible keyboard; if in the world, leave the room and return to
	    // the menu; otherwise step back in the menu. The activity finishes when there is no menu
	    // or goBack returns false.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (kb.getVisibility() == View.VISIBLE) {
	    		kb.leave();
	    		return true;
	    	}
	    	
	    	
	    	if(glsurface.getScreen() != null && glsurface.getScreen() == world) {
	    		client.leaveRoom();
	    		setMenu();
	    		return true;
	    	}
	    	if(menu == null) {
	    		finish();
	    		// Unlike the branch below, this one returns false after finishing.
	    		return false;
	    	}
	    	if(!menu.goBack()) {
		    	finish();
	    	}
	    	return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	protected Dialog onCreateDialog(int id) {
	    switch(id) {
	    case DIALOG_WARNING_WIFI_OFF:
	        return new AlertDialog.Builder(this)
	            .setTitle("Wi-Fi недоступен")
	            .setMessage("В данный момент Wi-Fi недоступен. " +
	            		"Вы действительно хотите загрузить и установить обновление?")
	                   .setPositiveButton("Да", new DialogInterface.OnClickListener() {
	                	   // "Yes" follows the same path as an update started over Wi-Fi: open the
	                	   // progress dialog, then request the download.
	                	   public void onClick(DialogInterface dialog, int whichButton) {
	                		   dismissDialog(DIALOG_WARNING_WIFI_OFF);
	                		   showDialog(DIALOG_UPDATE);
	                		   client.update(handler);
	                	   }
	                   })
	                   .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
	                	   public void onClick(DialogInterface dialog, int whichButton) {
	                		   dismissDialog(DIALOG_WARNING_WIFI_OFF);
	                		   menu.selectMenu("MAIN");
	                	   }
	                   })
	                   .setCancelable(false)
	                   .create();
	             
	    case DIALOG_UPDATE:
	        // Any key pressed on the progress dialog opens the cancel confirmation, and
	        // setCancelable(false) keeps it from being dismissed by back.
	        progressDialog = new ProgressDialog(this) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					showDialog(DIALOG_CANCEL_UPDATE);
					return true;
				}
	        };
	        progressDialog.setTitle("Обновление загружается");
	        progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			return progressDialog;
	    case DIALOG_CANCEL_UPDATE:
	        return new AlertDialog.Builder(this)
	            .setTitle("Прервать обновление")
	            .setMessage("Вы действительно хотите прервать обновление?")
	                   .setPositiveButton("Да", new DialogInterface.OnClickListener() {
	                	   public void onClick(DialogInterface dialog, int whichButton) {
	                		   dismissDialog(DIALOG_CANCEL_UPDATE);
		                		   dismissDialog(DIALOG_UPDATE);
		                		   // Stops the download after both dialogs close, then returns to
		                		   // the MAIN screen.
		                		   client.stopUpdate();
		                		   menu.selectMenu("MAIN");
	                	   }
	                   })
	                   .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
	                	   public void onClick(DialogInterface dialog, int whichButton) {
	                		   dismissDialog(DIALOG_CANCEL_UPDATE);
	                	   }
	                   })
	                   .setCancelable(false)
	                   .create();
	    }
	    return super.onCreateDialog(id);
	}


}

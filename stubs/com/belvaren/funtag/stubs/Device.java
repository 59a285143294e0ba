/*
 * Stand-in for the device, run by Robolectric. It starts the game server stand-in and points the
 * "server" setting at it, gives the media player a decoder, starts Main and plays the GL thread:
 * onSurfaceChanged once at 800x480, then onDrawFrame and the main looper about 30 times a second.
 * As a program (the README's start command) it reads lines from stdin: "tap X Y" (pixels),
 * "type TEXT", "back", "yes", "no", and after each prints the current screen's name. The tests
 * drive the game through the same methods.
 */
package com.belvaren.funtag.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvaren.funtag.GLScreen;
import com.belvaren.funtag.KeyboardView;
import com.belvaren.funtag.Main;
import com.belvaren.funtag.MainGLSurface;
import com.belvaren.funtag.Menu;
import com.belvaren.funtag.net.Consts;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class Device {

	public static final int WIDTH = 800, HEIGHT = 480, FRAME = 33;

	public GameServer server;
	public ActivityController<Main> controller;
	public Main main;
	private final GL10 gl = GL10Stub.create();

	/**
	 * Starts the server stand-in (unless version is null: then no server answers), then the game.
	 */
	public Main start(String version) throws Exception {
		if (version != null) {
			server = new GameServer(version);
		}
		return launch();
	}

	/**
	 * Starts (or, after stop, restarts) Main as the launcher does, and shows its surface at 800x480.
	 */
	public Main launch() {
		RuntimeEnvironment.getApplication().getSharedPreferences(Consts.PREFS, Context.MODE_PRIVATE)
				.edit().putString("server", "127.0.0.1").commit();
		// every track lasts an hour: each loop of the looping music doubles the player's queued events
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// Only onSurfaceChanged is called here, without onSurfaceCreated, unlike a GLSurfaceView,
		// which calls onSurfaceCreated first.
		surface().onSurfaceChanged(gl, WIDTH, HEIGHT);
		return main;
	}

	/** Closes the game as the system does. */
	public void close() {
		if (main != null && !main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Closes the game and the server stand-in. */
	public void stop() {
		close();
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public MainGLSurface surface() {
		return (MainGLSurface) Main.getView();
	}

	/** One frame of the GL thread, then the main looper's turn. */
	public void frame() {
		if (Main.getView() != null) {
			surface().onDrawFrame(gl);
		}
		// The main looper only moves here, one 33 ms frame at a time. On a device it runs by
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
		try {
			Thread.sleep(FRAME);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Plays frames until the condition holds; false when it still does not after the time. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		for (long t = 0; t <= millis; t += FRAME) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frame();
		}
		return condition.getAsBoolean();
	}

	public boolean waitForScreen(String name) {
		return waitFor(() -> name.equals(screen()), 10000);
	}

	/** The current menu's name, GAME while the world is shown, null before any screen. */
	public String screen() {
		if (Main.getView() == null) {
			return null;
		}
		GLScreen current = surface().getScreen();
		if (current instanceof Menu) {
			return ((Menu) current).getCurrentMenu();
		}
		return current != null ? "GAME" : null;
	}

	/** A finger down at pixel (x, y), held for a few frames, then up. */
	public void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		surface().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < 4; i++) {
			frame();
		}
		surface().onTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	/** Taps the middle of the rectangle that hangs down from (x, y) in the screens' -1..1 units. */
	public void tapAt(float x, float y, float w, float h) {
		tap((x + w / 2 + 1) * WIDTH / 2, (1 - (y - h / 2)) * HEIGHT / 2);
	}

	public KeyboardView keyboard() {
		ViewGroup content = main.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof KeyboardView && child.getVisibility() == View.VISIBLE) {
				return (KeyboardView) child;
			}
		}
		return null;
	}

	/** Types into the showing keyboard and presses its OK. */
	public void type(String text) {
		KeyboardView keyboard = keyboard();
		if (keyboard != null) {
			((EditText) keyboard.getChildAt(1)).setText(text);
			keyboard.getChildAt(2).performClick();
		}
		frame();
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The back key, to a showing dialog or else to Main. */
	public void back() {
		// Only onKeyDown is called, with no key-up. A real back press goes through
		// dispatchKeyEvent with both a down and an up.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onKeyDown(KeyEvent.KEYCODE_BACK, event);
		} else {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
		frame();
	}

	/** A button of the showing dialog: yes or no. */
	public void answer(boolean yes) {
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		frame();
	}

	/** The program: reads the commands from stdin while the frames go on. */
	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		String version = System.getProperty("server.version", "1.10.136");
		start("none".equals(version) ? null : version);
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (Exception e) {
				// stdin closed
			}
			lines.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		while (!main.isFinishing()) {
			String line = lines.poll();
			if (line == null) {
				frame();
				continue;
			}
			String[] words = line.trim().split(" ", 2);
			if (words[0].equals("quit")) {
				break;
			} else if (words[0].equals("tap") && words.length == 2) {
				String[] xy = words[1].trim().split(" +");
				tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			} else if (words[0].equals("type")) {
				type(words.length == 2 ? words[1] : "");
			} else if (words[0].equals("back")) {
				back();
			} else if (words[0].equals("yes") || words[0].equals("no")) {
				answer(words[0].equals("yes"));
			}
			System.out.println("SCREEN " + (main.isFinishing() ? "CLOSED" : screen()));
		}
		stop();
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
	}
}

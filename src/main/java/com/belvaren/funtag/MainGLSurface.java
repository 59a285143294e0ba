/*
 * A GLSurfaceView that is its own renderer and drives one active GLScreen. setScreen queues a
 * screen, and the next frame initializes its GL part, optionally its data, and makes it current.
 * Every frame then draws it and advances it by the ticker's elapsed time. Touches are mapped to
 * [-1..1] and forwarded as clicks, and pause, resume and the level methods free or reload textures
 * through the last GL handle.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainGLSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
    private boolean is_active=true;
    private int scr_width=0;
    private int scr_height=0;
    private Ticker ticker=new Ticker();
    private GLScreen cur_screen=null;
    private GLScreen new_screen=null;
    private boolean is_init_screen=false;
    private boolean null_screen=false;
    private float touch_x=0.0f;
    private float touch_y=0.0f;
    /**
     * Kept from the latest surface callback so texture freeing and level loading can run from
     * outside the renderer callbacks; those methods do nothing while it is null.
     */
    private GL10 GLhandle=null;


    public MainGLSurface(Context context) {
        super(context);

        // Activities listeners
        setFocusable(true);

        // Renderer
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        ticker.init();
    }

    /**
     * Inactive mode switches to on-demand rendering, and onDrawFrame also skips all ticking and
     * drawing until it is reactivated.
     */
    public void setActive(boolean state) {
        is_active=state;
        if (is_active) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        } else {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLhandle=gl;
    }

    @Override
    public void onResume() {
        // Set before the superclass resumes rendering, so texture reloads are already allowed when
        // frames start again.
        GLTexture.allow_reload=true;
        super.onResume();
        postInvalidate();
        requestFocus();
    }

    @Override
    public void onPause() {
        // Reloads are forbidden before pausing, and afterwards all textures are released through
        // the last GL handle.
        GLTexture.allow_reload=false;
        super.onPause();
        freeTextures();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLhandle=gl;
        // Only a landscape size updates the stored dimensions and the projection; a portrait size
        // reuses the last landscape viewport, which is 0 by 0 if none has come yet.
        if (width>height) {
            scr_width=width;
            scr_height=height;
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLU.gluPerspective(gl, 60.0f, (float) width / (float) height, 0.1f, 450.0f);
        } else {
            gl.glViewport(0, 0, scr_width, scr_height);
        }


        if (cur_screen!=null) {
            cur_screen.initGLpart(gl);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (is_active) {
            ticker.tick();
            // Init
            GLScreen screen = new_screen;
            if (screen != null) {
                Log.v("dbug", "Init begin");
                // GL & texture init
                screen.initGLpart(gl);
                Log.v("dbug", "Init gl");
                // Data and objects initialize
                if (is_init_screen) {
                    // Data initialization runs only when the screen was queued with init true,
                    // while initGLpart runs for every queued screen.
                    screen.init(gl, scr_width, scr_height);
                }
                cur_screen = screen;
                // A screen set meanwhile stays pending for the next frame.
                synchronized (this) {
                    if (new_screen == screen) new_screen = null;
                }
                Log.v("dbug", "Init complete");
            }
            // Drawing comes before the time step, so each frame shows the state from before this
            // tick's move.
            if (cur_screen != null) {
                // Drawing
                cur_screen.draw(gl);
                // Move
                cur_screen.timeStep(ticker.offset);
            }
            // A clearScreen request takes effect only after the current screen's frame has been
            // drawn, and only while active.
            if (null_screen) {
                cur_screen = null;
                null_screen = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Process the keys
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Process the keys
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action=0;
        float x=0.0f;
        float y=0.0f;

        // Touches are consumed but dropped until a screen exists. The GL thread may clear the
        // screen meanwhile, so it is read once.
        GLScreen screen=cur_screen;
        if (screen==null) return true;

        if (is_active) {
            action = event.getAction();
            x = event.getX();
            y = event.getY();
            // Convert to normalized [-1..1] screen coordinates
            x = 2 * x / scr_width - 1.0f;
            y = -2 * y / scr_height + 1.0f;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    screen.click(x, y, GLScreen.TOUCH_DOWN);
                    break;
                case MotionEvent.ACTION_UP:
                    screen.click(x, y, GLScreen.TOUCH_UP);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Move events are forwarded only when the normalized position differs from the
                    // previous event's.
                    if ((x != touch_x) || (y != touch_y)) {
                        screen.click(x, y, GLScreen.TOUCH_MOVE);
                    }
                    break;
            }
            touch_x = x;
            touch_y = y;
            Ticker.delay(50);
        }

        return true;
    }

    /**
     * Synchronized with the hand-off in onDrawFrame; a second call before the next frame replaces
     * the earlier pending screen.
     */
    public synchronized void setScreen(GLScreen screen, boolean init) {
        is_init_screen=init;
        new_screen=screen;
    }

    public void clearScreen() {
        null_screen=true;
    }

    public GLScreen getScreen() {
        return cur_screen;
    }

    public void free() {
        cur_screen=null;
        if (GLhandle!=null) {
            GLTM.freeAlltextures(GLhandle);
        }
        GLhandle=null;
    }

    public void freeTextures() {
        if (GLhandle!=null)
            GLTM.freeAlltextures(GLhandle);
    }

    public void unloadLevel(int level) {
        if (GLhandle!=null)
            GLTM.freeTexturesLevel(GLhandle,level);
    }

    public void reloadLevel(int level) {
        if (GLhandle!=null)
            GLTM.reloadTexturesLevel(GLhandle,level);
    }

}

/*
 * Contract for a screen run by the GL renderer: setup with the surface size, GL resource setup,
 * timed updates, drawing and touch input.
 */
package com.belvaren.funtag;

import javax.microedition.khronos.opengles.GL10;

public interface GLScreen {
    /**
     * Values passed as touch_type to click.
     */
    static final public int TOUCH_UP   = 0;
    static final public int TOUCH_DOWN = 1;
    static final public int TOUCH_MOVE = 2;

    public abstract void init(GL10 gl, int width, int height);

    public abstract void draw(GL10 gl);

    public abstract void timeStep(int msec);

    public abstract void click(float x, float y, int touch_type);

    public abstract void initGLpart(GL10 gl);

}

/*
 * Base for objects on a wrapping area_width by area_height field. It holds position, id and a
 * distance value, and picks the wrapped copy of a coordinate nearest to a viewer; subclasses
 * supply drawing and per-tick processing.
 */
package com.belvaren.funtag;

import javax.microedition.khronos.opengles.GL10;

public abstract class MapObject {
    private int ID=0;
    private float distance=0.0f;
    protected float x=0.0f;
    protected float y=0.0f;
    protected float area_width=0.0f;
    protected float area_height=0.0f;
    protected PlayerView view=null;

    public void setId(int ID) { this.ID=ID; }
    public int getID() { return ID; }

    public PlayerView getView() {
        return view;
    }
    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public void setCoord(float x, float y) {
        this.x=x;
        this.y=y;
    }

    public void setDistance(float distance) {
        this.distance=distance;
    }

    public float getDistance() {
        return distance;
    }

    public void newPosition() {
        x=(float)Math.random()*area_width;
        y=(float)Math.random()*area_height;
    }

    /**
     * Tries one shift down and then one shift up by round: with round 100, x 95 and tx 5, 95-100
     * gives -5, which is 10 away instead of 90, so -5 is returned.
     */
    public static float getNearest(float tx, float x, float round) {
        if (Math.abs(tx-x)>Math.abs((x-round)-tx)) {
            x-=round;
        }
        if (Math.abs(tx-x)>Math.abs((x+round)-tx)) {
            x+=round;
        }
        return x;
    }

    public float getNearX(float vx) { return getNearest(vx,x,area_width); }
    public float getNearY(float vy) { return getNearest(vy,y,area_height); }

    public abstract void draw(GL10 gl, GridMap grid, float cx, float cy, float vx, float vy, float angle);
    public abstract void process(int msec);
}

/*
 * Owns a fixed set of flies, each given a texture picked at random from four images shared through
 * the GLTM cache. process advances every fly and respawns any that reached state 2 with a new
 * texture and position. draw renders all flies in a color pass and then in a depth-only pass.
 */
package com.belvaren.funtag;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class FlyManager {

    private static final float MAX_SIZE = 3;
    private static final float MIN_SIZE = 3;
    private LinkedList<Fly> flys = null;

    private LinkedList<GLTexture> texs = null;

    public FlyManager(GL10 gl, GridMap grid, int num, float area_w, float area_h) {
        texs = new LinkedList<GLTexture>();

        // Level 1 lets GLTM free and reload these textures as a group.
        texs.add(GLTM.getTexture(gl, 0, "environment/fly1.png", 1));
        texs.add(GLTM.getTexture(gl, 0, "environment/fly2.png", 1));
        texs.add(GLTM.getTexture(gl, 0, "environment/fly3.png", 1));
        texs.add(GLTM.getTexture(gl, 0, "environment/fly4.png", 1));

        flys = new LinkedList<Fly>();

        for (int i = 0; i < num; i++) {
            Fly fly = new Fly(gl, grid, MIN_SIZE + RND.frandom(MAX_SIZE - MIN_SIZE),
                    area_w, area_h);
            fly.setTexture(getRandomTexture());
            flys.add(fly);
        }
    }

    private GLTexture getRandomTexture() {
        int index = RND.irandom(texs.size());
        return texs.get(index);
    }

    public void process(int msec, float vx, float vy) {
        Iterator<Fly> iter = flys.iterator();

        while (iter.hasNext()) {
            Fly fly = iter.next();
            fly.process(msec, vx, vy);
            // State 2 means the fly has flown off; newPosition puts it back in state 0 within the
            // same step.
            if (fly.getState() == 2) {
                fly.setTexture(getRandomTexture());
                fly.newPosition();
            }
        }
    }

    /**
     * Two separate loops: every fly's blended color pass ends before any fly writes depth, so one
     * fly's depth cannot block another fly's wings.
     */
    public void draw(GL10 gl, float vx, float vy) {
        Iterator<Fly> iter = flys.iterator();

        while (iter.hasNext()) {
            Fly fly = iter.next();
            fly.draw(gl, vx, vy);
        }

        iter = flys.iterator();

        while (iter.hasNext()) {
            Fly fly = iter.next();
            fly.drawZ(gl, vx, vy);
        }
    }
}

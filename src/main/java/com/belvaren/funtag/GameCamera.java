/*
 * Camera with static access: building one makes it the current instance, and the static methods do
 * nothing until then. follow eases view_angle toward the angle last given to lookTo. lookTo puts
 * the target at the origin and the eye 30 units behind it along view_angle, using grid heights,
 * and applyView loads that view into the modelview matrix. All coordinates are relative to the
 * viewer, which matches how Fly draws.
 */
package com.belvaren.funtag;

import android.opengl.GLES10;
import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

public class GameCamera {
    /**
     * Used both as the largest allowed gap between view_angle and real_angle, in radians, and as a
     * factor on the follow speed.
     */
    private static final float MAXDIST = 0.5f;

    private static GameCamera instance  = null;

    private float eye_x = 0.0f;
    private float eye_y = 0.0f;
    private float eye_z = 0.0f;

    private float trg_x = 0.0f;
    private float trg_y = 0.0f;
    private float trg_z = 0.0f;

    private float view_angle = 0.0f;
    /**
     * The angle the camera should face; follow moves view_angle toward it.
     */
    private float real_angle = 0.0f;

    private GridMap grid = null;

    public GameCamera() {
        instance = this;
    }

    public static void free() {
        instance = null;
    }

    public void setGrid(GridMap grid) {
        this.grid = grid;
    }

    /**
     * setGrid must have been called first, because both heights come from grid. (x,y) is the world
     * position used to read ground heights, while the target itself stays at the origin.
     */
    public static void lookTo(float x, float y, float angle) {
        if (instance != null) {
            instance.trg_x = 0.0f;
            instance.trg_y = 0.0f;
            instance.trg_z = instance.grid.getValueQ(x, y);
            instance.real_angle = angle;

            float dx = 30 * (float) Math.cos(instance.view_angle);
            float dy = 30 * (float) Math.sin(instance.view_angle);

            instance.eye_x = instance.trg_x - dx;
            instance.eye_y = instance.trg_y - dy;
            instance.eye_z = instance.grid.getValueQ(x - dx, y - dy);
            
            // Keeps eye_z at or below trg_z: it becomes the ground height plus 16, or trg_z when
            // that sum would be larger. Example: trg_z 5 and ground -20 give -4, while ground 0
            // would give 16, so eye_z becomes 5.
            if (instance.eye_z + 16 > instance.trg_z) {
                instance.eye_z = instance.trg_z;
            } else {
                instance.eye_z += 16;
            }
        }
    }

    public static void applyView(GL10 gl) {
        if (instance != null) {
            gl.glMatrixMode(GLES10.GL_MODELVIEW);

            // Eye and target both shift toward negative z, which is up given the (0,0,-1) up
            // vector.
            GLU.gluLookAt(gl, instance.eye_x,
                    instance.eye_y,
                    instance.eye_z - 20,
                    instance.trg_x,
                    instance.trg_y,
                    instance.trg_z - 16,
                    0, 0, -1);
        }
    }
    
    public static float getViewAngle() {
        return instance == null ? 0.0f : instance.view_angle;
    }
    
    /**
     * Moves view_angle toward real_angle by fspeed, snaps to it when closer than one step, then
     * clamps the gap to MAXDIST. Example: fspeed 0.1, view 0.2 and real 1.0 give 0.3, and the
     * remaining 0.7 gap is then clamped so view becomes 0.5.
     */
    public static void follow(int msec, MapPlayer player) {
        if (instance != null) {
            float fspeed = player.getRSpeed() * MAXDIST * msec;

            if (instance.view_angle < instance.real_angle) {
                instance.view_angle += fspeed;
            }
            if (instance.view_angle > instance.real_angle) {
                instance.view_angle -= fspeed;
            }
            
            if (Math.abs(instance.real_angle - instance.view_angle) < fspeed) {
                instance.view_angle = instance.real_angle;
            }

            if (Math.abs(instance.real_angle - instance.view_angle) > MAXDIST) {
                if (instance.view_angle > instance.real_angle)
                    instance.view_angle = instance.real_angle + MAXDIST;
                if (instance.view_angle < instance.real_angle)
                    instance.view_angle = instance.real_angle - MAXDIST;
            }
        }
    }
}

/*
 * Simulates one fly and draws it as two textured wing quads hinged on a body line. FlyManager
 * calls process each step, which moves the fly through three states: 0 sits on the ground until
 * the viewer comes near, 1 flaps and climbs, 2 has left the view and waits for newPosition. draw
 * and drawZ both rebuild the one vertex buffer through makeMesh in viewer-relative coordinates, so
 * the same six vertices and twelve indices serve both passes. draw must run for all flies before
 * drawZ, and FlyManager calls them in that order.
 */
package com.belvaren.funtag;

import android.opengl.GLES10;

import com.belvaren.funtag.utils.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Fly {
    /**
     * Compared against a squared distance, so 400 means the viewer must come within 20 units.
     */
    private static final float ACTION_DIST = 400.0f;
    private static final float START_ANGLE = 0.78318f;

    private static final float FLY_SPEED = 0.015f;
    private static final float WING_SPEED = 0.015f;

    private GLTexture texture = null;

    private float x = 0.0f;
    private float y = 0.0f;
    private float z = 0.0f;
    private float angle = 0.0f;

    private float size = 0.0f;
    /**
     * Wing fold angle in radians: 0 puts both wing tips straight along the z axis, and PI/2 lays
     * them flat at body height.
     */
    private float fangle = START_ANGLE;

    private FloatBuffer vbuffer = null, tbuffer = null;
    private ByteBuffer ibuffer = null;

    /**
     * Signed flap rate in radians per millisecond; process flips its sign at the 0 and PI limits
     * so the wings oscillate.
     */
    private float direction = WING_SPEED;

    /**
     * 0 idle, 1 flying, 2 gone; see process.
     */
    private int state = 0;

    private float area_w = 0.0f, area_h = 0.0f;

    private GridMap grid = null;

    public Fly(GL10 gl, GridMap grid, float size, float area_w, float area_h) {
        this.grid = grid;

        this.size = size;

        this.area_w = area_w;
        this.area_h = area_h;

        // Must come after grid, area_w and area_h are set, since newPosition reads all three.
        newPosition();

        vbuffer = BufferUtils.allocateFloat(18);
        // Six vertices of three floats and six texture pairs of two floats; makeMesh rewrites the
        // vertex contents on every draw.
        tbuffer = BufferUtils.allocateFloat(12);

        // Vertices 0 and 4 share (0,0), 1 and 5 share (0,1), and body vertices 2 and 3 take u=1,
        // so each wing shows the full texture, mirrored across the body line.
        tbuffer.put(0);
        tbuffer.put(0);

        tbuffer.put(0);
        tbuffer.put(1);

        tbuffer.put(1);
        tbuffer.put(0);

        tbuffer.put(1);
        tbuffer.put(1);

        tbuffer.put(0);
        tbuffer.put(0);

        tbuffer.put(0);
        tbuffer.put(1);

        tbuffer.position(0);

        // Two triangles per wing: 0-1-2 and 1-3-2 span the right wing, 2-3-4 and 3-5-4 the left,
        // and all four share the body edge 2-3.
        ibuffer = ByteBuffer.allocateDirect(12);

        ibuffer.put((byte) 0);
        ibuffer.put((byte) 1);
        ibuffer.put((byte) 2);

        ibuffer.put((byte) 1);
        ibuffer.put((byte) 3);
        ibuffer.put((byte) 2);

        ibuffer.put((byte) 2);
        ibuffer.put((byte) 3);
        ibuffer.put((byte) 4);

        ibuffer.put((byte) 3);
        ibuffer.put((byte) 5);
        ibuffer.put((byte) 4);

        ibuffer.position(0);
    }

    /**
     * The body runs from (x,y,z) to (cx,cy,z), size units along the heading field angle. Each wing
     * tip lies fsize*sin(fangle) out to the side, perpendicular to the heading, and
     * fsize*cos(fangle) off in z. Example: with size 3 and fangle PI/2, fsize is 1.8 and the tips
     * sit 1.8 units to each side at height z.
     */
    private void makeMesh(float x, float y, float fangle) {

        float cx = x + size * (float) Math.cos(angle);
        float cy = y + size * (float) Math.sin(angle);
        float fsize = size * 0.6f;
        float fz = z - fsize * (float) Math.cos(fangle);
        float fvx = fsize * (float) Math.sin(fangle);
        float fxl = fvx * (float) Math.cos(angle + (float) (Math.PI / 2));
        float fyl = fvx * (float) Math.sin(angle + (float) (Math.PI / 2));
        // The right wing offset mirrors the left one.
        float fxr = -fxl, fyr = -fyl;

        // Rewinds so the six puts overwrite the last frame's vertices; the final rewind leaves the
        // buffer ready for glVertexPointer.
        vbuffer.position(0);

        vbuffer.put(cx + fxr);
        vbuffer.put(cy + fyr);
        vbuffer.put(fz);

        vbuffer.put(x + fxr);
        vbuffer.put(y + fyr);
        vbuffer.put(fz);

        vbuffer.put(cx);
        vbuffer.put(cy);
        vbuffer.put(z);

        vbuffer.put(x);
        vbuffer.put(y);
        vbuffer.put(z);

        vbuffer.put(cx + fxl);
        vbuffer.put(cy + fyl);
        vbuffer.put(fz);

        vbuffer.put(x + fxl);
        vbuffer.put(y + fyl);
        vbuffer.put(fz);

        vbuffer.position(0);
    }

    public int getState() {
        return state;
    }

    public void newPosition() {
        this.x = RND.frandom(area_w);
        this.y = RND.frandom(area_h);
        // Sets the fly on the grid surface at its new spot.
        this.z = grid.getValueQ(x, y);

        this.angle = RND.frandom(MC.PI);
        this.fangle = START_ANGLE;

        // Back to idle, so FlyManager stops respawning it.
        state = 0;
    }

    public void setTexture(GLTexture tex) {
        texture = tex;
    }

    public void setCoord(float nx, float ny) {
        this.x = nx;
        this.y = ny;
    }

    /**
     * (vx, vy) is the viewer position. Idle flies only check the distance; flying ones flap and
     * climb on each call. Example with msec 16: fangle moves 0.24 rad and z drops 0.24, so a fly
     * that starts at z 0 reaches state 2 after about 417 such steps.
     */
    public void process(int msec, float vx, float vy) {
        if (state == 0) {
            if ((x - vx) * (x - vx) + (y - vy) * (y - vy) < ACTION_DIST) {
                state = 1;
            }
        } else if (state == 1) {
            fangle += direction * msec;
            // Clamps at each limit and reverses, which keeps fangle within 0..PI even when msec is
            // large.
            if (fangle < 0) {
                fangle = 0;
                direction = WING_SPEED;
            }
            if (fangle > MC.PI) {
                fangle = MC.PI;
                direction = -WING_SPEED;
            }
            // Falling z shows as rising on screen, because GameCamera uses (0,0,-1) as its up
            // vector.
            z -= FLY_SPEED * msec;
            if (z < -100) {  // Off screen, need new pos
                state = 2;
            }
        }
    }

    /**
     * Textured, blended pass with depth writes off: the wings are tested against the depth buffer
     * but do not write to it, and drawZ adds their depth later. Nothing is drawn until a texture
     * is set.
     */
    public void draw(GL10 gl, float vx, float vy) {
        if (texture != null) {
            gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

            gl.glEnable(GLES10.GL_TEXTURE_2D);
            gl.glEnable(GLES10.GL_ALPHA_TEST);
            gl.glEnable(GLES10.GL_BLEND);

            // Culling is off because each wing quad can be seen from both sides.
            gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);
            gl.glDisable(GLES10.GL_CULL_FACE);
            gl.glDepthMask(false);

            gl.glMatrixMode(GLES10.GL_MODELVIEW);
            gl.glLoadIdentity();

            GameCamera.applyView(gl);

            // The mesh is built relative to the viewer, to match GameCamera, which looks at the
            // origin.
            float rx = BotControl.getNearest(vx, x, area_w);
            float ry = BotControl.getNearest(vy, y, area_h);

            makeMesh(rx - vx, ry - vy, fangle);

            texture.bind(gl);

            gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, tbuffer);
            gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, vbuffer);

            gl.glDrawElements(GLES10.GL_TRIANGLES, 12, GL10.GL_UNSIGNED_BYTE, ibuffer);

            // Turns culling and depth writes back on for whatever is drawn next.
            gl.glEnable(GLES10.GL_CULL_FACE);
            gl.glDepthMask(true);
        }
    }

    /**
     * Depth-only pass: with the logic op GL_NOOP the color buffer keeps its contents, while the
     * same mesh still writes its depth values.
     */
    public void drawZ(GL10 gl, float vx, float vy) {
        if (texture != null) {
            gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);

            gl.glDisable(GLES10.GL_TEXTURE_2D);
            gl.glDisable(GLES10.GL_ALPHA_TEST);
            gl.glDisable(GLES10.GL_BLEND);
            gl.glDisable(GLES10.GL_CULL_FACE);

            gl.glEnable(GLES10.GL_COLOR_LOGIC_OP);
            gl.glLogicOp(GLES10.GL_NOOP);

            gl.glMatrixMode(GLES10.GL_MODELVIEW);
            gl.glLoadIdentity();

            GameCamera.applyView(gl);

            float rx = BotControl.getNearest(vx, x, area_w);
            float ry = BotControl.getNearest(vy, y, area_h);

            makeMesh(rx - vx, ry - vy, fangle);

            texture.bind(gl);

            gl.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, tbuffer);
            gl.glVertexPointer(3, GLES10.GL_FLOAT, 0, vbuffer);

            gl.glDrawElements(GLES10.GL_TRIANGLES, 12,
                    GL10.GL_UNSIGNED_BYTE, ibuffer);

            // The logic op must be switched off again, or every later draw would leave the color
            // buffer unchanged.
            gl.glDisable(GLES10.GL_COLOR_LOGIC_OP);
            gl.glEnable(GLES10.GL_CULL_FACE);
        }
    }
}

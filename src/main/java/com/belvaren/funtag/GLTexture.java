/*
 * Wraps one GL texture name together with the source needed to rebuild it: an asset file, a raw
 * resource id or a Bitmap the caller supplies. The state field tracks EMPTY (never uploaded),
 * ACTIVE (a GL name exists) and INACTIVE (deleted but reloadable). load decodes and uploads, free
 * deletes the GL name, and bind rebuilds an INACTIVE texture through reload before binding it and
 * applying the filter. A GL context must be current for all of these calls.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_LINEAR  = 1;
    public static final int FILTER_MIPMAP  = 2;

    public static final int ACTIVE   = 0;
    public static final int INACTIVE = 1;
    public static final int EMPTY    = -1;

    /**
     * Global switch read by reload; while it is false, INACTIVE textures stay unloaded, and bind
     * binds nothing yet still returns true.
     */
    public static boolean allow_reload = true;

    /**
     * Kept as an array because glGenTextures and glDeleteTextures pass the names through an int
     * array.
     */
    private int[] gl_texture = {EMPTY};
    private int   state      = EMPTY;

    private int    res_id = 0;
    private int    filter = FILTER_LINEAR;
    /**
     * The caller's bitmap, kept so reload can upload it again; this class never recycles it.
     */
    private Bitmap bmp    = null;
    private String file = null;
    /**
     * Group tag GLTM uses to free and reload textures together.
     */
    public  int    level  = 1;

    public GLTexture() {
    }

    public GLTexture(GL10 gl, int res_id, String file) {
        load(gl, res_id, file);
    }

    public GLTexture(GL10 gl, Bitmap bmp) {
        this.bmp = bmp;
        // The file name here is only a label; load uploads bmp and never opens the name.
        load(gl, 0, "onmemory");
    }

    public int getRes() {
        return res_id;
    }
    
    public String getFile() {
    	return file;
    }

    private void createGLtexture(GL10 gl) {
        // The guard keeps a second name from being generated over an existing one.
        if (state != ACTIVE) {
            gl.glGenTextures(1, gl_texture, 0);
            // Read only for logging; reading it also clears the GL error flag.
            int error = gl.glGetError();
            state = ACTIVE;
            
            if (file != null) {
            	Log.v("GLTexture", "create <" + file + "> code " + error);
            } else {
            	Log.v("GLTexture", "create res <" + res_id + "> code " + error);
            }
        }
    }

    private void deleteGLtexture(GL10 gl) {
        if (state == ACTIVE) {
            gl.glDeleteTextures(1, gl_texture, 0);
            int error = gl.glGetError();
            state = INACTIVE;
            
            if (file != null) {
            	Log.v("GLTexture", "delete <" + file + "> code " + error);
            } else {
            	Log.v("GLTexture", "delete res <" + res_id + "> code " + error);
            }
        }
    }

    /**
     * Decodes from raw resources when file is null, and from assets otherwise. An IOException
     * yields null, which load treats as nothing to upload.
     */
    private Bitmap getBitmap(int res_id, String file) {
    	Context context = Main.getContext();
    	
        Bitmap map = null;

        try {
        	InputStream is;
            if (file == null) {
            	is = context.getResources().openRawResource(res_id);
            } else {
            	is = context.getAssets().open(file);
            }

            map = BitmapFactory.decodeStream(is);

            is.close();
        } catch (IOException e) {
        }

        return map;
    }

    private int colorSum4x(int[] cs) {
        int r, g, b, a;
        r = g = b = a = 0;

        for (int i = 0; i < 4; i++) {
            int c = cs[i];

            r += c & 0xFF;
            g += (c >> 8) & 0xFF;
            b += (c >> 16) & 0xFF;
            a += (c >> 24) & 0xFF;
        }

        r >>= 2;
        g >>= 2;
        b >>= 2;
        a >>= 2;

        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private Bitmap createLowMap(Bitmap map) {
        int w = map.getWidth();
        int h = map.getHeight();

        if (w == 1 && h == 1) {
            return null;
        }

        int nw = w >> 1;
        int nh = h >> 1;

        int dw = 2, dh = 2;

        if (nw == 0 || nh == 0) {
            nw = 1;
            nh = 1;
            return Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        }

        Bitmap mip = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        int    iy  = 0, ix;

        int cs[]  = new int[4];

        for (int j = 0; j < nh; j++) {
            ix = 0;
            for (int i = 0; i < nw; i++) {
                cs[0] = map.getPixel(ix, iy);

                cs[1] = (dw == 1) ? cs[0] : map.getPixel(ix + 1, iy);
                cs[2] = (dh == 1) ? cs[0] : map.getPixel(ix, iy + 1);
                cs[3] = ((dw == 1) || (dh == 1)) ? cs[0] : map.getPixel(ix + 1, iy + 1);

                mip.setPixel(i, j, colorSum4x(cs));

                ix += dw;
            }
            iy += dh;
        }

        return mip;
    }

    private void generateMipMap(Bitmap map) {
        Bitmap mipmap;
        Bitmap old_map = map;

        int w = map.getWidth();
        int h = map.getHeight();
        int level = 1;

        do {
            if (w > 1) {
                w >>= 1;
            }

            if (h > 1) {
                h >>= 1;
            }

            mipmap = Bitmap.createScaledBitmap(old_map, w, h, true);

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, mipmap, 0);

            level++;
            old_map.recycle();

            old_map = mipmap;

        } while (w != 1 || h != 1);
    }

    private void setBitmap(GL10 gl, Bitmap map) {
        // Binding first makes the upload and the parameters apply to this texture's name.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, gl_texture[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, map, 0);

        gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterx(GLES10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
    }

    public void load(GL10 gl, int res_id, String file) {
        this.res_id = res_id;
        this.file   = file;

        // Drops any earlier GL name first, so load can be called again on the same object.
        deleteGLtexture(gl);

        Bitmap map = bmp;

        if (map == null) {
            map = getBitmap(res_id, file);
        }

        // If decoding failed, the state stays as it was: a texture that was never loaded stays
        // EMPTY, and bind returns false.
        if (map != null) {
            createGLtexture(gl);
            setBitmap(gl, map);

            // Only bitmaps decoded here are recycled after upload; a supplied one must survive for
            // reload.
            if (bmp == null) {
                map.recycle();
            }
        }
    }

    public void setTextureFilter(int filter) {
    }

    /**
     * Reloads from the stored res_id and file, and only after free has made the texture INACTIVE.
     */
    public void reload(GL10 gl) {
        if (state == INACTIVE && allow_reload) {
            load(gl, res_id, file);
        }
    }

    /**
     * Runs on each bind, since texture parameters belong to the bound texture.
     */
    private void setFilter(GL10 gl) {
        switch (filter) {
            case FILTER_NEAREST: {
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            } break;

            case FILTER_LINEAR: {
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            } break;

            case FILTER_MIPMAP: {
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
                gl.glTexParameterx(GLES10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            } break;
        }
    }

    /**
     * Returns false only for EMPTY and true otherwise, even when the reload was skipped.
     */
    public boolean bind(GL10 gl) {
        if (state == EMPTY) {
            return false;
        }

        if (state == INACTIVE) {
            reload(gl);
        }

        if (state == ACTIVE) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, gl_texture[0]);
            setFilter(gl);
        }

        return true;
    }

    public void free(GL10 gl) {
        deleteGLtexture(gl);
    }
}

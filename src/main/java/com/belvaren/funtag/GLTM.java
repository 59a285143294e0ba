/*
 * Process-wide texture cache, built as a lazily created singleton. getTexture returns the entry
 * stored under a file name, or under a resource id when file is null; if there is none, it loads a
 * new texture and records it. Each entry carries a level tag, so a group can have its GL objects
 * freed and later reloaded while the GLTexture objects stay in the cache.
 */
package com.belvaren.funtag;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GLTM {
    private static GLTM instance = null;
    
    private Vector<GLTexture> items = new Vector<GLTexture>();
   
    private GLTM() {
    }

    public static GLTM get() {
        if (instance == null) {
            instance = new GLTM();
        }
        return instance;
    }
    
    /**
     * Drops only the cache list; the GL objects of cached textures are not deleted here, so call
     * freeAlltextures first if they should go.
     */
    public static void free() {
        instance = null;
    }
    
    /**
     * Appends without checking for an existing entry under the same key.
     */
    public static void addTexture(GLTexture tex) {
        GLTM tm = get();
        tm.items.add(tex);
    }
    
    public static GLTexture getTexture(GL10 gl, int res_id, String file, int level) {
        GLTM tm = get();
        
        GLTexture tex = tm.findItem(res_id, file);
        
        // On a hit the level argument is ignored, and the entry keeps the level it was first
        // given.
        if (tex == null) {
            tex = new GLTexture(gl, res_id, file);
            tex.level = level;
            tm.items.add(tex);
        }
        
        return tex;
    }
    
    public static GLTexture getTexture(GL10 gl, int res_id, String file) {
        return getTexture(gl, res_id, file, 0);
    }
    
    private GLTexture findItemByRes(int res_id) {
        int size = items.size();
        GLTexture tex;
        
        for (int i = 0; i < size; i ++) {
            tex = items.elementAt(i);
            
            if (tex.getRes() == res_id) {
                return tex;
            }
        }
        
        return null;
    }
    
    private GLTexture findItemByFile(String file) {
    	if (file != null) {
    		int size = items.size();

    		for (int i = 0; i < size; i++) {
    			GLTexture tex = items.elementAt(i);

    			String tex_file = tex.getFile();

    			if (tex_file != null && file.compareTo(tex_file) == 0) 
    				return tex;
    		}

    		return null;
    	} else return null;
    }
    
    private GLTexture findItem(int res_id, String file) {
        // A non-null file takes precedence, and res_id is then not compared.
        return file == null ? findItemByRes(res_id) : findItemByFile(file); 
    }

    /**
     * Deletes the GL names but keeps the entries, so reloadTexturesLevel or bind can rebuild them.
     */
    public static void freeTexturesLevel(GL10 gl, int level) {
        GLTM tm = get();
        
        for (int i = 0; i < tm.items.size(); i ++) {
            GLTexture tex = tm.items.elementAt(i);
            if (tex.level == level) {
                tex.free(gl);
            }
        }
    }

    public static void freeAlltextures(GL10 gl) {
        GLTM tm = get();
        
        for (int i = 0; i < tm.items.size(); i ++) {
            GLTexture tex = tm.items.elementAt(i);
            tex.free(gl);
        }
    }

    /**
     * Reloads only textures that are INACTIVE while reloading is allowed; see GLTexture.reload.
     */
    public static void reloadTexturesLevel(GL10 gl, int level) {
        GLTM tm = get();
        
        for (int i = 0; i < tm.items.size(); i ++) {
            GLTexture tex = tm.items.elementAt(i);
            if (tex.level == level) {
                tex.reload(gl);
            }
        }
    }
}

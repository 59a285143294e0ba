/*
 * Loads a bitmap from a raw resource and samples it by coordinates in a width by height area,
 * writing the chosen pixel's color into an IntBuffer as four ints.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

public class ImageMap {
    private Bitmap map=null;
    private float width=0.0f;
    private float height=0.0f;

    public ImageMap(Context context, float width, float height, int ID) {
        this.width=width;
        this.height=height;
        InputStream is = context.getResources().openRawResource(ID);
        try
        {
            map = BitmapFactory.decodeStream(is);
        } finally {
            try
            {
                is.close();
            }
            catch(IOException e)
            {
                // Ignore.
            }
        }
    }

    public void setPixelToBuffer(IntBuffer fb, float x, float y) {
        int mapw=map.getWidth();
        int maph=map.getHeight();
        // Scales area coordinates to pixel indices: with mapw 256 and width 10, x 10 gives 256,
        // which the next lines clamp to 255.
        int ix=(int)(mapw*x/width);
        int iy=(int)(maph*y/height);
        if (ix>=mapw) ix=mapw-1;
        if (iy>=maph) iy=maph-1;
        int color=map.getPixel(ix,iy);
        // Each channel byte lands in bits 8..15 of its own int, so color 0xFF336699 writes 0x3300,
        // 0x6600 and 0x9900, then a constant 0xFFFF.
        fb.put((color>>8) & 0xFF00);
        fb.put((color   ) & 0xFF00);
        fb.put((color<<8) & 0xFF00);
        fb.put(0xFFFF);
    }

}

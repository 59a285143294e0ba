/*
 * Loads a sprite whose look depends on the viewing angle. A binary asset gives, for each side, an
 * angle in degrees and a run of texture rectangles; each rectangle becomes a Frame inside that
 * side's SequenceFrame. One side is current at a time, chosen by index through setFrame or by
 * nearest angle through setAngle, while timeStep moves the frame cycle of every side. getFrame
 * hands the current texture coordinates to the caller, and preDraw sets GL state and binds the
 * shared texture before drawing.
 */
package com.belvaren.funtag.AnimatedObject;

import android.content.Context;
import android.content.res.AssetManager;

import com.belvaren.funtag.GLTM;
import com.belvaren.funtag.GLTexture;
import com.belvaren.funtag.Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class AnimatedObject
{

private Vector <SequenceFrame> sides = null;
private SequenceFrame current = null;
private GLTexture texture = null;
private float correction = 0;
private float aspect = 1;
private static final float PI = 3.14159f;
private static final float PI2 = 2*PI;

public AnimatedObject(GL10 gl, int res_id, String tex_file, String tf_file, float correction, float aspect)
{

this.correction = correction;
this.aspect = aspect;

Context context = Main.getContext();
AssetManager man = context.getAssets();
DataInputStream dis;
// DataInputStream reads the asset big-endian: a side count, then for each side an int angle in
// degrees, a frame count and eight floats per frame.
try(InputStream is = man.open(tf_file))
   {
   dis = new DataInputStream(is);

   int count = dis.readInt();
   sides = new Vector<SequenceFrame> ();

   for(int i = 0; i < count; i++)
      {
      int angle = dis.readInt();
      // Degrees become radians here, so 90 gives about 1.5708; every side steps its frames at a
      // 100 ms delay.
      SequenceFrame sf = new SequenceFrame(PI*angle/180f, 100);
      int fcount = dis.readInt();

      for(int j = 0; j < fcount; j++)
         {
         float x00 = dis.readFloat();
         float y00 = dis.readFloat();

         float x01 = dis.readFloat();
         float y01 = dis.readFloat();

         float x10 = dis.readFloat();
         float y10 = dis.readFloat();

         float x11 = dis.readFloat();
         float y11 = dis.readFloat();

            Frame frame = new Frame(x00, y00, x11, y11);
            sf.addFrame(frame);

         }

      sides.add(sf);
      }
   }
catch(IOException ex)
    {
    // A missing or truncated asset fails construction here instead of leaving the object half
    // built.
    throw new RuntimeException("cannot read " + tf_file, ex);
    }

   this.texture = GLTM.getTexture(gl, res_id, tex_file);
   this.texture.setTextureFilter(GLTexture.FILTER_MIPMAP);

// The asset must hold at least one side; with a count of zero, elementAt throws here.
current = sides.elementAt(0);

}

public int getCount()
{
return sides.size();
}

public void setFrame(int index)
{
int size = sides.size();

// Out-of-range indices are clamped, so 7 with five sides selects index 4.
if(index < 0) index = 0;
if(index >= size) index = size - 1;

current = sides.elementAt(index);

}

public void setAngle(float angle)
{
int size;


while(angle < 0) angle += PI2;
while(angle > PI2) angle -= PI2;

size = sides.size();

// The input angle is first wrapped into 0..2π, so -0.5 becomes about 5.78; the scan starts from
// side 0 and keeps the side with the smallest gap, and the earlier side wins a tie.
current = sides.elementAt(0);
float da = Math.abs(angle - current.getAngle());
da = Math.min(da, Math.abs(angle - PI2 - current.getAngle()));
float min_da = da;

for(int i = 1; i < size; i++)
   {
   SequenceFrame sf = sides.elementAt(i);
   float da1 = Math.abs(angle - sf.getAngle());
   // Also measures the distance across the 2π seam, as for the first side, so 6.2 rad sits close
   // to a side at 0.1 rad.
   da1 = Math.min(da1, Math.abs(angle - PI2 - sf.getAngle()));
   if(da1 < min_da)
      {
      current = sf;
      min_da = da1;
      }
   }

}

public void timeStep(int msec)
{
// Every side advances, not only the current one, so a side picked later resumes at its own point
// in the cycle.
int size = this.sides.size();

for(int i = 0; i < size; i++)
 sides.elementAt(i).timeStep(msec);

}

public Frame getFrame()
{
if(current != null)
  return current.getCurrentFrame();

else
  return null;

}

public float getCorrection()
{
return correction;
}

public float getAspectRatio()
{
return aspect;
}

public void setAspectRatio(float aspect)
{
this.aspect = aspect;
}

public void preDraw(GL10 gl)
{
    gl.glEnable(GL10.GL_TEXTURE_2D);

         gl.glEnable(GL10.GL_DEPTH_TEST);

         gl.glEnable(GL10.GL_ALPHA_TEST);
         gl.glEnable(GL10.GL_BLEND);

         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

         gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
         gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
         gl.glTexEnvx(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);

         gl.glActiveTexture(GL10.GL_TEXTURE0);

         // The texture is bound last, after the state setup; callers then draw with the buffer
         // from getFrame.
         this.texture.bind(gl);

}

}

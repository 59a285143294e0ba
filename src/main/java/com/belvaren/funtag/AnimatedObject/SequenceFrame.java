/*
 * Cycles through the Frames of one viewing angle and wraps to the first after the last.
 */
package com.belvaren.funtag.AnimatedObject;

import java.util.Vector;

public class SequenceFrame
{
private Vector <Frame> frames = null;
private int delay = 0;
private int time = 0;
private int current = 0;
private float angle = 0;

public SequenceFrame(float angle, int delay)
{

this.angle = angle;
this.delay = delay;
frames = new Vector <Frame> ();

}

public void addFrame(Frame frame)
{
frames.add(frame);
}

public void timeStep(int msec)
{
time += msec;

if(time > delay)
      {
      // A call moves at most one frame and keeps the leftover time, so a delay of 100 and a 250 ms
      // step advance one frame and carry 150.
      time -= delay;
      current++;
      if(current >= frames.size()) current = 0;
      }

}

public float getAngle()
{
return angle;
}

public Frame getCurrentFrame()
{
return frames.elementAt(current);
}

}

/*
 * Measures the milliseconds between calls to tick and clamps them to 5..200, so a one-second stall
 * gives 200 and a clock that stood still or went back gives 5.
 */
package com.belvaren.funtag;

public class Ticker
{
public long last = 0;
public long current = 0;
public final int min_offset;
public final int max_offset;
public int offset = 0;

public Ticker()
{
min_offset = 5;
max_offset = 200;
init();
}

public void init()
{
last = System.currentTimeMillis();
current = last;
offset = 0;
}

public void tick()
{
current = System.currentTimeMillis();
if(current > last)
        {
                offset = (int) (current - last); 
        }
else
        {
                offset = 1;
        }

last = current;

if(offset < min_offset) offset = min_offset;
if(offset > max_offset) offset = max_offset;

}

public static void delay(int time)
{
// An interruption is swallowed, so the sleep can end early.
try{ Thread.sleep(time); }catch (Throwable e){}

}

}

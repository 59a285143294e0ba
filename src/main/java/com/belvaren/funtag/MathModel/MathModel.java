/*
 * A value driven by time: process advances it by the elapsed milliseconds, and get reads it.
 */
package com.belvaren.funtag.MathModel;

public interface MathModel
{
	public float get();
	public void process(int msec);
}

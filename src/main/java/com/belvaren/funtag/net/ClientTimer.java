/*
 * Reports the milliseconds since construction, measured with System.nanoTime and rounded to the
 * nearest whole millisecond.
 */
package com.belvaren.funtag.net;

import android.util.Log;

public class ClientTimer extends Thread{
	
	private long time;
	
	public ClientTimer(){
		Log.e("ClientTimer","Sync started");
		time = System.nanoTime();
	}
	
	public int getTimeEllapsed(){
		long current = System.nanoTime();
		return (int) Math.round((current-time)/1000000d);
	}
}

/*
 * A timed player effect that counts its remaining milliseconds down and falls back to EF_NONE once
 * they run out; a duration of zero never expires.
 */
package com.belvaren.funtag;

public class PlayerEffect{
    public static final int EF_FERROMON = 0;
    public static final int EF_PROTECT = 1;
    public static final int EF_HYPNO = 2;
    public static final int EF_SPEED = 3;	
    public static final int EF_NONE = -1;
    
    private int type = EF_NONE;
    private int duration = 0;
    private int total_time = 0;
    
    public PlayerEffect(int ef_type,int msec){
    	type = ef_type;
    	total_time = msec;
    	duration = msec;
    }
    
    public void process(int msec){
    	if(duration != 0){
    		if(duration>0){
    			duration -= msec;
    		}
    		// Landing exactly on zero becomes -1, keeping zero for effects that never expire; 100
    		// ms minus 60 twice gives -20 and ends the effect.
    		if(duration == 0){
    			duration = -1;
    		}
    		if(duration<0){
    			type = EF_NONE;
    		}
    	}	
    }
    
    public int getType(){
    	return type;
    }

    public int getTimeLeft(){
    	return duration;    	
    }
    
    public int getTotalTime(){
    	return total_time;
    }
    
    public float getNormalizeTime(){
    	return (total_time==0)?(1.0f):((float)duration/total_time);    	
    }

}

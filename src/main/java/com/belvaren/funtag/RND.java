/*
 * Uniform random values from 0 up to but excluding val; irandom truncates toward zero.
 */
package com.belvaren.funtag;

public class RND{
	
	public static int irandom(int val){
		return (int)(Math.random() * val);		
	}

	public static float frandom(float val){
		return (float)Math.random() * val;		
	}	
}

/*
 * Sends a text through the default SmsManager without sent or delivery callbacks, returning false
 * only when an exception is thrown.
 */
package com.belvaren.funtag;

import android.telephony.SmsManager;

public class SMS{
	
	public static boolean send(String phone_number,String text){
		boolean result = false;
		try{
			SmsManager sm = SmsManager.getDefault();
			if(sm!= null){
				sm.sendTextMessage(phone_number, null, text,null, null);
			}
			result = true;
		}
		catch(Exception e){
		}
		return result;
	}
}

/*
 * Builds plain text messages and sends them through the default SmsManager. A money request
 * carrying the login goes to one short number, and activation and password-restore messages go to
 * another. Each method sends at once, with no sent or delivery callbacks, and then logs the text.
 */
package com.belvaren.funtag.net.util;

import android.telephony.SmsManager;
import android.util.Log;

/**
 * Util to send sms
 */
public class SMSUtil {
	
	private static final String TAG = SMSUtil.class.getName();
	
	private static final String PREFIX = "sheep ";
	
	private static final String ACTIVATE = PREFIX + "activate %s";
	private static final String ADD_MONEY = PREFIX + "money %s";
	private static final String RESTORE = "rega sheep";
	
	private static final String PHONE_NUMBER_1 = "4443";
	private static final String PHONE_NUMBER_2 = "4440";
	
	
	
	public static void addMoney(String login){
		SmsManager smsManager = SmsManager.getDefault();
		
		// The login fills the %s slot, so login "abc" gives the text "sheep money abc".
		String sms = String.format(ADD_MONEY, login);
				
		smsManager.sendTextMessage(PHONE_NUMBER_1, null, sms, null, null);
		Log.e(TAG, "send sms for money increase, text = " + sms);
	}
	
	public static void activate(String login){
		SmsManager smsManager = SmsManager.getDefault();
		
		// Same pattern as addMoney but with the activate template, so "abc" gives "sheep activate
		// abc".
		String sms = String.format(ACTIVATE, login);
		
		smsManager.sendTextMessage(PHONE_NUMBER_2, null, sms, null, null);
		Log.e(TAG, "send sms for activation, text = " + sms);
	}
	
	public static void restore(){
		SmsManager smsManager = SmsManager.getDefault();
		
		// The restore text is fixed and carries no login, unlike the other two messages.
		smsManager.sendTextMessage(PHONE_NUMBER_2, null, RESTORE, null, null);
		Log.e(TAG, "send sms for restoring password, text = " + RESTORE);
	}

}

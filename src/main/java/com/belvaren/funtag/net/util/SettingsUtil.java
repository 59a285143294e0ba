/*
 * Keeps the account, the advertisement switch and the server choice in a private SharedPreferences
 * file named by Consts.PREFS. getAccount rebuilds an Account only when a login was saved. The
 * createAccount overloads write one back, keeping the password only when savePass is set. Writes
 * use commit, so they finish before the method returns.
 */
package com.belvaren.funtag.net.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvaren.funtag.net.Account;
import com.belvaren.funtag.net.Consts;

public class SettingsUtil implements Consts{
	
	private static final String PREF_LOGIN = "login";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_SAVE_PASS = "savepass";
	private static final String PREF_ADVERTISMENT = "advertisment";
	private static final String PREF_SERVER = "server";
	
	public static Account getAccount(Context ctx) {
        // Every method here reads and writes the one PREFS preference file.
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        String login = pref.getString(PREF_LOGIN, null);
        String password = pref.getString(PREF_PASSWORD, null);
        boolean savePass = pref.getBoolean(PREF_SAVE_PASS, false);

        // A missing login means no account was ever saved, so null is returned even if other keys
        // exist.
        if (login == null)
                return null;

        Account account = new Account();
        
        account.setLogin(login);
        account.setPassword(password);
        account.setSavePass(savePass);

        return account;
}
	
	
	public static void createAccount(Context ctx, String login, String pass, boolean savePass){
		Account account = new Account();
		account.setLogin(login);
		account.setPassword(pass);
		account.setSavePass(savePass);
		
		// Delegates so both overloads store through the same save-pass rule.
		createAccount(ctx, account);
	}
	
	public static void createAccount(Context ctx, Account account){
		SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(PREF_LOGIN, account.getLogin());
		editor.putBoolean(PREF_SAVE_PASS, account.isSavePass());
		// With savePass off, the password is stored as an empty string rather than removed, so
		// getAccount later yields "" rather than null.
		if(account.isSavePass())
			editor.putString(PREF_PASSWORD, account.getPassword());
		else
			editor.putString(PREF_PASSWORD, "");
		
		editor.commit();
	}
	
	public static boolean isAdvertismentEnabled(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		// Advertising counts as enabled until setAdvertismentEnabled stores a value.
		return pref.getBoolean(PREF_ADVERTISMENT, true);
	}
	
	public static void setAdvertismentEnabled(Context ctx, boolean enabled) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_ADVERTISMENT, enabled);
		editor.commit();
	}

	/**
	 * The game server's host; Consts' address unless the "server" setting names another.
	 */
	public static String getServer(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return pref.getString(PREF_SERVER, SERVER_ADDRESS);
	}

}

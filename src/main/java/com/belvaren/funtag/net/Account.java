package com.belvaren.funtag.net;

/**
 * The player's account as kept in the settings: login, password and whether the password is kept.
 */
public class Account {

	private String login;
	/**
	 * Kept as set; nothing here clears it when savePass is false.
	 */
	private String password;
	private boolean savePass;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSavePass() {
		return savePass;
	}

	public void setSavePass(boolean savePass) {
		this.savePass = savePass;
	}
}

package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * Another sheep in the room: its id in the room (rpid), its name and whether it is a bot.
 */
public class Enemy implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A byte, as read from the game packets; EnemyState carries the same rpid.
	 */
	private byte rpid;
	private String name;
	private boolean bot;

	public Enemy(byte rpid, String name, boolean bot) {
		this.rpid = rpid;
		this.name = name;
		this.bot = bot;
	}

	public byte getRpid() {
		return rpid;
	}

	public String getName() {
		return name;
	}

	public boolean isBot() {
		return bot;
	}
}

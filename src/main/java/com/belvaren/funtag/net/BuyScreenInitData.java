package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * What the shop shows: the money, the four prices and the four item counts (ferromon, protect,
 * hypno, speed).
 */
public class BuyScreenInitData implements Serializable {

	private static final long serialVersionUID = 1L;
	private int money;
	/**
	 * GameClient reads four ints each, one per item type in the order of the class comment.
	 */
	private int[] prices;
	private int[] bonuses;

	public BuyScreenInitData(int money, int[] prices, int[] bonuses) {
		this.money = money;
		// The arrays are kept as given, and the getters return those same arrays.
		this.prices = prices;
		this.bonuses = bonuses;
	}

	public int getMoney() {
		return money;
	}

	public int[] getPrices() {
		return prices;
	}

	public int[] getBonuses() {
		return bonuses;
	}
}

/*
 * Holds, as one serializable value, the bonuses, enemies, item counts, start point, score, money
 * and map needed to build a new world. Each field is written through its setter and read through
 * its getter with no checks, so any part left unset reads as null or zero.
 */
package com.belvaren.funtag.net;

import java.io.Serializable;
import java.util.List;

/**
 * All that GameInitializer collected for a new GameWorld.
 */
public class InitData implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<GameBonus> bonuses;
	private List<Enemy> enemies;
	private int[] items;
	private Point point;
	/**
	 * Score and money share one declaration and stay zero until their setters are called.
	 */
	private int score, money;
	private GameMap map;

	public List<GameBonus> getBonuses() {
		return bonuses;
	}

	public void setBonuses(List<GameBonus> bonuses) {
		this.bonuses = bonuses;
	}

	public List<Enemy> getEnemies() {
		return enemies;
	}

	public void setEnemies(List<Enemy> enemies) {
		this.enemies = enemies;
	}

	public int[] getItems() {
		return items;
	}

	public void setItems(int[] items) {
		this.items = items;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public GameMap getMap() {
		return map;
	}

	public void setMap(GameMap map) {
		this.map = map;
	}
}

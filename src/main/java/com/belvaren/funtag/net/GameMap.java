package com.belvaren.funtag.net;

import java.io.Serializable;

/**
 * The map the server sends on entering: the terrain's height grid and the flowers.
 */
public class GameMap implements Serializable {

	private static final long serialVersionUID = 1L;
	private float[][] grid;
	private Flower[] flowers;

	/**
	 * Keeps the given arrays themselves; the getters hand back the same ones, so any change is
	 * shared.
	 */
	public GameMap(float[][] grid, Flower[] flowers) {
		this.grid = grid;
		this.flowers = flowers;
	}

	public float[][] getGrid() {
		return grid;
	}

	public Flower[] getFlowers() {
		return flowers;
	}
}

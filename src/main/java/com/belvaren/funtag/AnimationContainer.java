package com.belvaren.funtag;

import com.belvaren.funtag.AnimatedObject.AnimatedObject;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Singleton container for all animations in the game
 */
public class AnimationContainer {
	/**
	 * Lazily created by getContainer(); free() drops it so the next access starts with an empty
	 * list.
	 */
	private static AnimationContainer instance = null;
	private Vector<Item> items = null;

	private AnimationContainer() {
		instance = this;
		items = new Vector<Item>();
	}

	public static AnimationContainer getContainer() {
		if (instance == null)
			instance = new AnimationContainer();
		return instance;
	}

	public static void free() {
		instance = null;
	}

	/**
	 * Add specified animation to the container
	 * @param id unique animation id
	 * @param anim AnimatedObject with specified animation
	 */
	public static void addAnimation(int id, AnimatedObject anim) {
		// Ids are not checked for duplicates; a repeated id is appended, and getAnimation returns
		// the first match.
		Item item = new Item();
		item.id = id;
		item.anim = anim;
		getContainer().items.add(item);
	}

	/**
	 * Create and add specified animation to the container
	 * @param id unique animation id
	 * @param gl GL10 reference
	 * @param res_id resource id
	 * @param tex_file texture file name
	 * @param tf_file animation frame table (.tf) file name
	 * @param correction object size correction coefficient
	 * @param aspect aspect value passed to the animated object
	 * @see AnimatedObject#AnimatedObject(GL10, int, String, String, float, float)
	 */
	public static void addAnimation(int id, GL10 gl, int res_id, String tex_file, String tf_file, float correction, float aspect) {
		AnimatedObject anim = new AnimatedObject(gl, res_id, tex_file, tf_file, correction, aspect);
		addAnimation(id, anim);
	}

	/**
	 * Get animation with specified id from the container
	 * @param id animation id
	 * @return target AnimatedObject
	 */
	public static AnimatedObject getAnimation(int id) {
		// Linear search in insertion order; returns null when no item has the id.
		Vector<Item> items = getContainer().items;
		int size = items.size();
		for (int i=0; i<size; i++) {
			Item item = items.elementAt(i);
			if (item.id == id)
				return item.anim;
		}
		return null;
	}

	/**
	 * Synchronous animation update. All animations in the container updated in time
	 * @param msec elapsed time in milliseconds
	 */
	public static void timeStep(int msec) {
		Vector<Item> items = getContainer().items;
		int size = items.size();
		// Size is read once, so items added during the loop are not stepped this time.
		for (int i=0; i<size; i++) {
			Item item = items.elementAt(i);
			item.anim.timeStep(msec);
		}
	}

	/**
	 * Simple internal item class
	 */
	private static class Item {
		/**
		 * Default id 0 matches a lookup for 0 if an item is added without setting it.
		 */
		public int id = 0;
		public AnimatedObject anim = null;
	}

}

package com.belvaren.funtag;

import android.util.Log;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple best sheep list model
 *
 */
public class BestSheepsList implements Serializable {
	private static final long serialVersionUID = -2253097616088953661L;

	private LinkedList<Item> list = null;

	public BestSheepsList() {
		this.list = new LinkedList<Item>();
	}

	/**
	 * Unlike the no-argument constructor, the list is created inside parseText.
	 */
	public BestSheepsList(String text) {
		parseText(text);
	}

	/**
	 * Parse input text and fill the list
	 * @param text input text, one '\n'-terminated line per entry in format:
	 * <br>
	 * <br><code>[nmb] [name] [score]</code>
	 * <br>
	 * <br>
	 * where [nmb] and [score] are string values without spaces;
	 * non-breaking spaces in [name] are replaced by ordinary spaces
	 */
	private void parseText(String text) {
		// Lines after the last '\n' are dropped, so text without a trailing newline yields no
		// entry for that tail.
		this.list = new LinkedList<Item>();

		int prev = 0;
		for (;;) {
			int n = text.indexOf('\n', prev);
			if (n == -1) //end mark
				return;
			String str = text.substring(prev, n);
			prev = n+1;
			// Name is everything between the first and last space, so a name may contain spaces; a
			// line with no space makes pos1 -1 and substring throws.
			int pos1 = str.indexOf(' ');
			int pos2 = str.lastIndexOf(' ');
			String number = str.substring(0, pos1);
			String name = str.substring(pos1, pos2).replace((char)0xa0, ' ').trim();
			// Example: "3 Bob Smith 120" gives number "3", name "Bob Smith", score "120".
			String score = str.substring(pos2 + 1, str.length());
			this.list.add(new Item(number, name, score));
		}
	}

	/**
	 * add item manually
	 */
	public void addItem(Item item) {
		this.list.add(item);
	}

	/**
	 * Get list item's names (numbers too) in text format
	 */
	public String getNames() {
		StringBuffer res = new StringBuffer();
		Iterator<Item> iter = list.iterator();
		while (iter.hasNext()) {
			Item item = iter.next();
			// Output lines stay in list order, matching getScores line by line.
			res.append(item.number).append(' ').append(item.name).append('\n');
		}
		
		return res.toString();
	}

	/**
	 * Get scores part of the sheep list in text format
	 */
	public String getScores() {
		StringBuffer res = new StringBuffer();
		Iterator<Item> iter = list.iterator();
		while (iter.hasNext()) {
			res.append(iter.next().score).append('\n');
		}
		return res.toString();
	}

	public static class Item {
		String number;
		String name;
		String score;

		public Item(String number, String name, String score) {
			this.number = number;
			this.name = name;
			this.score = score;
			Log.v("BSL", "<"+number+">, <"+name+">, <"+score+">");
		}
	}
}

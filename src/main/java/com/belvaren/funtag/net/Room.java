/*
 * Describes one game room as a serializable value: id, name, map type and mode, capacity and
 * current player count, each with a plain getter and setter.
 */
package com.belvaren.funtag.net;

import java.io.Serializable;

public class Room implements Serializable {
	
	private static final long serialVersionUID = 5517111856721988149L;
	private int id;
	private byte mapType, mapMode, roomSize, peopleQuantity;
	private String name;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte getRoomSize() {
		return roomSize;
	}

	public void setRoomSize(byte roomSize) {
		this.roomSize = roomSize;
	}

	public byte getPeopleQuantity() {
		return peopleQuantity;
	}

	public void setPeopleQuantity(byte peopleQuantity) {
		this.peopleQuantity = peopleQuantity;
	}

	public byte getMapType() {
		return mapType;
	}

	public void setMapType(byte mapType) {
		this.mapType = mapType;
	}

	public byte getMapMode() {
		return mapMode;
	}

	public void setMapMode(byte mapMode) {
		this.mapMode = mapMode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Formats the name followed by the current count and capacity, so a room named Arena with
		// 3 of 8 places taken prints Arena [3/8].
		return name + " [" + peopleQuantity + "/" + roomSize + "]";
	}

}

/*
 * Contract shared by pockets and pocketins: theme item name, lookup by direction, and update.
 */
package com.draritix.keeworld.pocket;

public interface PocketItem {
	public enum Direction {
		TOP, BOTTOM, LEFT, RIGHT
	}
	
	public String getItemName();
	public PocketItem getItemTop(Direction dir);
	public void updatePocketItem();
}

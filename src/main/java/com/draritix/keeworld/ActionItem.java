package com.draritix.keeworld;

import android.content.Intent;
import android.graphics.RectF;

import com.draritix.StringComparator;
import com.draritix.opengl.Texture;

import java.util.HashMap;

/**
 * Action item, displayed as menu with icon and text.
 */

public class ActionItem implements Comparable<ActionItem> {
	
	/**
	 * Values for dragAction; the constructor defaults to DRAG_ACTION_COPY.
	 */
	public static final int DRAG_ACTION_COPY = 1;
	public static final int DRAG_ACTION_MOVE = 2;
	
	public String title;
	public Texture icon;
	public Intent intent;
	public boolean permaGlowing;
	
	public long id;
	public boolean isDraggable;
	public int dragAction;
	public HashMap<String, Object> data;

	public OnClickListener onClickListener;
	
	/**
	 * One shared comparator serves every comparison, so no instance is created per call.
	 */
	private static final StringComparator scomparator = new StringComparator();

	/**
	 * Constructor
	 */
	public ActionItem(String title, Texture icon, Intent intent) {
		// An id of -1 marks an item with no assigned id; new items start not draggable and set to
		// copy when dragged.
		this.id = -1;
		this.isDraggable = false;
		this.dragAction = DRAG_ACTION_COPY;
        this.title = title;
		this.icon = icon;
		this.intent = intent;
		this.permaGlowing = false;
		// Capacity 1 keeps the map small, since most items hold little or no extra data.
		this.data  = new HashMap<String, Object>(1);
	}
	

	/**
	 * Set action title
	 * @param title action title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Get action title
	 * @return action title
	 */
	public String getTitle() {
		return this.title;
	}	

	/**
	 * Set action icon
	 * @param icon {@link Texture} action icon
	 */
	public void setIcon(Texture icon) {
		this.icon = icon;
	}
	
	/**
	 * Get action icon
	 * @return  {@link Texture} action icon
	 */
	public Texture getIcon() {
		return this.icon;
	}
	
	/**
	 * Set action intent
	 * @param intent  {@link Intent} action intent
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	/**
	 * Get action intent
	 * @return  {@link Intent} action intent
	 */
	public Intent getIntent() {
		return this.intent;
	}
	
	/**
	 * Orders items by title through StringComparator, so sorting a list of items sorts it by
	 * title.
	 */
	public int compareTo(ActionItem o) {
		return scomparator.compare(this.title, o.title);
	}
	
	/**
	 * Set perma glowing
	 * @param permaGlowing permanently glowing
	 */
	public void setPermaGlowing(boolean permaGlowing) {
		this.permaGlowing  = permaGlowing;
	}
	
	/**
	 * Get perma glowing
	 * @return permaGlowing permanently glowing
	 */
	public boolean isPermaGlowing() {
		return permaGlowing;
	}
	
	/**
	 * @return The on click listener for the action item.
	 */
	public OnClickListener getOnClickListener() {
		return onClickListener;
	}
	
	/**
	 * Sets the onclick listener for the action item.
	 * @param onClickListener	The action item on-click listener.
	 */
	public void setOnClickListener(final OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	/**
	 * Interface definition for a callback to be invoked when a ActionItem is clicked.
	 */
	public interface OnClickListener {
		/**
		 * Called when an ActionItem has been clicked. 
		 * @param item			The item that was clicked.
		 * @param itemBounds	The screen coordinates of the item.
		 * @return	True if the event was handled, false otherwise.
		 */
		boolean onActionItemClick(ActionItem item, RectF itemBounds);
	}
}

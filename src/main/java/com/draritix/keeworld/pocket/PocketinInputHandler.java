package com.draritix.keeworld.pocket;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.input.InputGrid;

/**
 * Touch target for one pocketin in an open pocket. Coordinates are in GL space (y flipped).
 * A tap opens the pocketin's ribbon locked; a drag that starts on the pocketin is left to the
 * layer, which opens the pending ribbon unlocked so it follows the finger. A pocketin without a
 * ribbon (Folders) is toggled active by a tap instead.
 */
public class PocketinInputHandler implements InputGrid.InputHandler {
	
	/**
	 * The pocketin with a ribbon pressed last. PocketLayerType opens its ribbon when a move
	 * reaches the layer unconsumed, and clears it once a ribbon is opened.
	 */
	public static Pocketin pendingPocketin;
	
	public Pocketin pocketin;
	
	//where the press started, to tell a tap from a drag
	private float downX, downY;
	private int touchSlop;
	
	public PocketinInputHandler(Pocketin pocketin) {
		this.pocketin = pocketin;
	}
	
	@Override
	public boolean handleInput(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// The slop is in pixels, scaled for the screen density, and is read again on every
			// press.
			touchSlop = ViewConfiguration.get(pocketin.getPocket().getLayer().getWorld()).getScaledTouchSlop();
			if(pocketin.hasRibbon())
				pendingPocketin = pocketin;
			// DOWN is consumed so the layer does not reset the open pocket.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Past the touch slop the move is passed on, so the layer pulls the pending ribbon
			// open; a smaller move still counts as a tap.
			if(Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)
				return false;
			return true;
		case MotionEvent.ACTION_UP:
			if(pocketin.hasRibbon()) {
				pocketin.getPocket().getLayer().openRibbonTween(pocketin);
			} else {
				// Folders: the toggle shows or hides its live folders.
				pocketin.setActive(!pocketin.isActive());
			}
			return true;
		}
		
		// Other actions, such as cancel, are not consumed.
		return false;
	}
}

/*
 * Maps rectangles of a fixed-size area to InputHandlers. Each handler is stored with inclusive
 * bounds in the order left, bottom, right, top. dispatchInput calls every handler whose rectangle
 * contains the event's point, in list order, while peekHandler only returns the first such
 * handler. handlerList is both the store and the lock. While a dispatch runs, addHandler and
 * removeHandler put Actions on a queue that the dispatch applies, in order, once its loop ends.
 */
package com.draritix.input;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Dispatches input events to every handler whose bounds contain the
 * position of the event. Handlers added or removed while an event is
 * being dispatched are queued until the dispatch has finished.
 * 
 *
 */
public class InputGrid {
	
	private static final int ACTION_ADD = 1;
	private static final int ACTION_REMOVE = 2;
	
	/**
	 * The default comparator for updateCoordinates, matching by identity.
	 */
	private static final HandlerComparator handlerComparator = new HandlerComparator();

	private int width, height;
	
	/**
	 * While this is true, addHandler and removeHandler queue their change, and a nested
	 * dispatchInput returns false at once.
	 */
	private boolean isDispatching;
	
	private ArrayList<HandlerObject> handlerList;
	private ConcurrentLinkedQueue<Action> queue;
	
	public InputGrid(int width, int height) {
		this.width = width;
		this.height = height;
		
		isDispatching = false;
		handlerList = new ArrayList<HandlerObject>();
		queue = new ConcurrentLinkedQueue<Action>();
	}
	
	/**
	 * Replaces the bounds of the first entry the comparator calls equal to o, passing the handler
	 * as the first argument; nothing changes if none matches. These bounds are not clamped to the
	 * grid.
	 */
	public void updateCoordinates(Object o, Comparator<Object> comp, int left, int bottom, int right, int top) {

		if (comp == null) {
			comp = handlerComparator;
		}
		synchronized (handlerList) {
			for (HandlerObject h : handlerList) {
				if (comp.compare(h.handler, o) == 0) {
					h.coords = new int[] {left, bottom, right, top};
					break;
				}
			}
		}
	}
	
	/**
	 * Only the outer edges are clamped: with width 480, left -5 becomes 0 and right 500 becomes
	 * 479. The same handler may be added more than once.
	 */
	public void addHandler(InputHandler handler, int left, int bottom, int right, int top) {

		if (left < 0) {
			left = 0;
		}
		if (bottom < 0) {
			bottom = 0;
		}
		if (right >= width) {
			right = width-1;
		}
		if (top >= height) {
			top = height-1;
		}
		
		if (isDispatching) {
			queue.add(new Action(ACTION_ADD, handler, new int[] {left, bottom, right, top}));
		} else {
			synchronized (handlerList) {
				handlerList.add(new HandlerObject(handler, new int[] {left, bottom, right, top}));
			}
		}
	}
	
	/**
	 * Removes every entry for this handler, compared by identity.
	 */
	public void removeHandler(InputHandler handler) {
		
		if (!isDispatching) {
			synchronized (handlerList) {
				int count = handlerList.size();
				for (int i = 0; i < count; i++) {
					if (handlerList.get(i).handler == handler) {
						handlerList.remove(i);
						i--;
						count--;
					}
				}
			}
		} else {
			queue.add(new Action(ACTION_REMOVE, handler, null));
		}
	}
	
	/**
	 * The touch point is truncated to whole coordinates, and no handler is called.
	 */
	public InputHandler peekHandler(MotionEvent event) {
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		int[] coords;
		synchronized (handlerList) {
			for (HandlerObject o : handlerList) {
				
				coords = o.coords;
				
				if (x < coords[0] || x > coords[2] || y < coords[1] || y > coords[3]) {
					continue;
				}
				
				return o.handler;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true if any handler returned true; every matching handler is called even after one
	 * has handled the event.
	 */
	public boolean dispatchInput(MotionEvent event) {

		synchronized (handlerList) {

			int[] coords;
			
			if (!isDispatching) {

				isDispatching = true;
				
				int x = (int) event.getX();
				int y = (int) event.getY();

				boolean hasHandled = false;
				
				// The size is read on each pass, as a handler may clear the grid.
				int count;
				for (int i = 0; i < handlerList.size(); i++) {
					
					HandlerObject o = handlerList.get(i);
					coords = o.coords;
					
					if (x < coords[0] || x > coords[2] || y < coords[1] || y > coords[3]) {
						continue;
					}

					if (o.handler.handleInput(event)) {
						hasHandled = true;
					}
				}
				
				isDispatching = false;
				
				Action e;
				// Queued actions run in the order they were made, so an add followed by a remove
				// of the same handler leaves it removed.
				while((e = queue.poll()) != null) {
					switch(e.action) {
					case ACTION_ADD:
						handlerList.add(new HandlerObject(e.handler, e.coords));
						break;
					case ACTION_REMOVE:
						InputHandler removeHandler = e.handler;

						count = handlerList.size();
						for (int i = 0; i < count; i++) {
							if (handlerList.get(i).handler == removeHandler) {
								handlerList.remove(i);
								i--;
								count--;
							}
						}
						
						break;
					}
				}
			
				return hasHandled;
			}
		}
		return false;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * The queue is left as it is, so actions queued during a dispatch still apply when that
	 * dispatch ends.
	 */
	public void clear() {
		synchronized (handlerList) {
			handlerList.clear();
		}
	}
	
	private static class Action {
		
		public InputHandler handler;
		public int[] coords;
		public int action;
		
		public Action(int action, InputHandler handler, int[] coords) {
			this.handler = handler;
			this.coords = coords;
			this.action = action;
		}
	}
	
	public static class HandlerComparator implements Comparator<Object> {

		@Override
		public int compare(Object object1, Object object2) {
			// Reports only equality; any other pair gives -1 rather than an ordering.
			return object1 == object2 ? 0 : -1;
		}
	}
	
	public static class HandlerObject {
		
		public InputHandler handler;
		public int[] coords;
		
		public HandlerObject(InputHandler handler, int[] coords) {
			this.handler = handler;
			this.coords = coords;
		}
		
	}
	
	public interface InputHandler {
		/**
		 * @return True if the input was handled.
		 */
		public boolean handleInput(MotionEvent event);	
	}
}

/*
 * Runs one drag at a time. startDrag creates the DragObject, lets the DragSource accept or refuse
 * it and takes its texture. handleInput then receives the touch stream under mLock, passes moves
 * to the source and asks the listener grid which drop target lies under the finger, sending that
 * target synthetic events whose action codes are the DRAG_ACTION constants.
 * OnDragListenerInputHandler turns those codes into OnDragListener calls and sets canDrop, which
 * decides whether lifting the finger drops or cancels. draw renders the texture centred on the
 * last touch point, and reset ends every drag by clearing the state and unloading the texture.
 */
package com.draritix.input;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Plane;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Manages drag and drop using touch events generated from a
 * listener grid. DragObjects hold the data being dragged, are returned
 * by startDrag, and are sent to the listeners for onDragEnter, onDragLeave
 * and onDrop.
 * 
 *
 */
public class DragController implements InputGrid.InputHandler {
	
	/**
	 * These codes are written into the action field of synthetic MotionEvents and are read back
	 * only by OnDragListenerInputHandler.
	 */
	public static final int DRAG_ACTION_ENTER = 1;
	public static final int DRAG_ACTION_LEAVE = 2;
	public static final int DRAG_ACTION_DROP = 3;
	
	/**
	 * Must be set before addDragListener, moveDragListener, updateCoordinates or a drag's events
	 * arrive, as those paths use it without a null check.
	 */
	private InputGrid listenerGrid;
	
	private Texture currentTexture;
	private DragSource currentDragSource;
	private InputGrid.InputHandler currentInputHandler;
	/**
	 * Non-null exactly while a drag is running; startDrag, handleInput and isDragging use it as
	 * that flag.
	 */
	private DragObject currentDragObject;
	
	/**
	 * Last touch position from handleInput, used by draw as the texture's centre and by cancelDrag
	 * as the point of its leave event.
	 */
	private float currentX, currentY;
	
	private Plane dragPlane = new Plane();
	
	private Object[] mLock = new Object[0];

	private ArrayList<OnDragListenerInputHandler> dragListenerHandlers = new ArrayList<OnDragListenerInputHandler>();
	
	/**
	 * Holds the current target's answer to onDragEnter; leave, drop and reset clear it, and
	 * ACTION_UP only tries a drop while it is true.
	 */
	private boolean canDrop = false;
	
	/**
	 * The glow sits behind the plane with blue fixed at 0, so the red and green switches below
	 * show a red or a green halo; the radius scales with display density.
	 */
	public DragController() {
		dragPlane.glowRadius = 30*OpenGLContext.density;
		dragPlane.glowBlue = 0;

		dragPlane.glowType = Plane.GLOW_BEHIND;
		dragPlane.glowIntensity = 0.5f;
	}
	
	public void setListenerGrid(InputGrid grid) {
		listenerGrid = grid;
	}
	
	public InputGrid getListenerGrid() {
		return listenerGrid;
	}
	
	public void updateCoordinates(Object o, Comparator<Object> comp, int left, int bottom, int right, int top) {
		listenerGrid.updateCoordinates(o, comp, left, bottom, right, top);
	}
	
	public boolean canDrop() {
		return canDrop;
	}
	
	/**
	 * The returned handler is the handle moveDragListener needs, and keeping it in
	 * dragListenerHandlers lets removeDragListener find it by its listener.
	 */
	public OnDragListenerInputHandler addDragListener(OnDragListener listener, int left, int bottom, int right, int top) {
		OnDragListenerInputHandler dragHandler = this.new OnDragListenerInputHandler(listener);
		dragListenerHandlers.add(dragHandler);
		listenerGrid.addHandler(dragHandler, left, bottom, right, top);
		return dragHandler;
	}
	
	/**
	 * Re-adding puts the handler at the end of the grid's list, which matters because peekHandler
	 * returns the first match.
	 */
	public void moveDragListener(OnDragListenerInputHandler handler, int left, int bottom, int right, int top) {
		listenerGrid.removeHandler(handler);
		listenerGrid.addHandler(handler, left, bottom, right, top);
	}
	
	/**
	 * Removes every handler wrapping this listener, compared by identity; stepping i and the count
	 * back after a removal keeps the next element from being skipped.
	 */
	public void removeDragListener(OnDragListener listener) {
		int dragHandlerCount = dragListenerHandlers.size();
		OnDragListenerInputHandler handler;
		for (int i = 0; i < dragHandlerCount; i++) {
			handler = dragListenerHandlers.get(i);
			if (handler.listener == listener) {
				listenerGrid.removeHandler(handler);
				dragListenerHandlers.remove(i);
				
				i--;
				dragHandlerCount--;
			}
		}
	}
	
	public void draw() {
		if (currentTexture != null) {
			
			dragPlane.setTexture(currentTexture);
			
			// The plane is shifted by half its size so the texture is centred on the touch: a
			// 100x50 texture at scale 1 under a touch at (200,300) is placed at (150,275).
			dragPlane.setDimensions(currentTexture.getWidth()*scaleX, currentTexture.getHeight()*scaleY);
			dragPlane.setPosition(currentX - dragPlane.getWidth()*0.5f, currentY - dragPlane.getHeight()*0.5f, 0);
			
			dragPlane.draw();
		}
	}
	
	/**
	 * reset sets both back to 1 after each drag, so a custom scale has to be set again for every
	 * drag.
	 */
	float scaleX = 1.0f, scaleY = 1.0f;
	
	public void setTextureScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	@Override
	public boolean handleInput(MotionEvent event) {
		
		synchronized (mLock) {
			if (currentDragObject == null) {
				return false;
			}
			
			currentX = event.getX();
			currentY = event.getY();
			long time = SystemClock.elapsedRealtime();
			int action = event.getAction();
			// A copy is made because setAction below changes the event; it is recycled before
			// returning, so the caller's event is left untouched.
			event = MotionEvent.obtain(time, time, action, currentX, currentY, 0);
			
			if (action == MotionEvent.ACTION_MOVE) {
				
				// The source can end the drag on any move by returning false.
				if (!currentDragSource.onDrag(this, currentDragObject, event)) {
					
					currentDragSource.onDragCancel(currentDragObject.method);
					reset();
				} else {
					InputGrid.InputHandler peekHandler = listenerGrid.peekHandler(event);
					// The glow goes back to red on each change of target and turns green only if
					// the new target accepts the enter.
					if (peekHandler != currentInputHandler) {
						dragPlane.setGlowGreen(0f);
						dragPlane.setGlowRed(1.0f);
						if (currentInputHandler != null) {

							// The same copied event is reused: its action becomes LEAVE for the
							// old target, then ENTER for the new one.
							event.setAction(DRAG_ACTION_LEAVE);
							currentInputHandler.handleInput(event);
							
						}
						currentInputHandler = peekHandler;
						if (peekHandler != null) {
								
							event.setAction(DRAG_ACTION_ENTER);
							peekHandler.handleInput(event);
						}
					} 
				}
				
			} else if (action == MotionEvent.ACTION_UP && canDrop) {
				
				InputGrid.InputHandler peekHandler = listenerGrid.peekHandler(event);
				// A drop happens only if the finger is lifted over the target that last received
				// the enter.
				if (currentInputHandler == peekHandler) {
					event.setAction(DRAG_ACTION_DROP);
					if (peekHandler.handleInput(event)) {
						currentDragSource.onDragSuccess(currentDragObject.method);
					}
				}
				
				// The drag ends here whether or not the drop succeeded.
				reset();
				
			} else {
				// Any other action, including ACTION_UP while canDrop is false, cancels the drag.
				currentDragSource.onDragCancel(currentDragObject.method);
				reset();
				event.recycle();
				return false;
			}
			event.recycle();
			return true;
		}
	}

	/**
	 * Returns null, changing nothing, if a drag is already running or the source refuses it; the
	 * start time is in elapsedRealtime milliseconds.
	 */
	public DragObject startDrag(DragSource dragSource, int method, Object[] data, String[] types) {
		synchronized (mLock) {
			if (currentDragObject != null) {
				return null;
			}
			
			currentDragObject = new DragObject(method, data, types);
			currentDragObject.startTime = SystemClock.elapsedRealtime();
			
			currentDragSource = dragSource;
			if (!currentDragSource.onDragStart(this, currentDragObject)) {
				currentDragObject = null;
				currentDragSource = null;
				return null;
			}
			currentTexture = currentDragSource.getTexture();
			
			dragPlane.setGlowGreen(0f);
			dragPlane.setGlowRed(1.0f);

			return currentDragObject;
		}
	}
	
	public void cancelDrag() {
		synchronized (mLock) {
			if (currentDragObject != null) {
				// dispatchInput sends this leave to every handler whose bounds contain the last
				// touch point, not only to the current target.
				MotionEvent leave = MotionEvent.obtain(0, System.currentTimeMillis(), DRAG_ACTION_LEAVE, currentX, currentY, 0);
				listenerGrid.dispatchInput(leave);
				leave.recycle();
				currentDragSource.onDragCancel(currentDragObject.method);
				reset();
			}
		}
	}
	
	/**
	 * Every caller holds mLock. The texture from getTexture is unloaded here, so the controller
	 * owns it from startDrag onwards.
	 */
	private void reset() {
		currentDragSource = null;
		currentDragObject = null;
		currentInputHandler = null;
		canDrop = false;
		
		scaleX = scaleY = 1;

		if (currentTexture != null) {
			TextureLoader.unload(currentTexture);
		}
		currentTexture = null;
	}

	public boolean isDragging() {
		return currentDragObject != null;
	}

	public static class DragObject {
		
		private int method;
		private Object[] data;
		private String[] types;
		private long startTime;
		
		public DragObject(int method, Object[] data, String[] types) {
			this.method = method;
			this.data = data;
			this.types = types;
			startTime = 0;

		}
		
		public int getMethod() {
			return method;
		}
		
		public Object[] getData() {
			return data;
		}
		
		public String[] getTypes() {
			return types;
		}
		
		public long getStartTime() {
			return startTime;
		}
	}
	
	public interface OnDragListener {
		
		public boolean onDragEnter(DragObject dragObject, MotionEvent event);
		public void onDragLeave(DragObject dragObject, MotionEvent event);
		public void onDrop(DragObject dragObject, MotionEvent event);
	}
	
	/**
	 * An inner class, so it reads the controller's currentDragObject and writes its canDrop and
	 * glow colours.
	 */
	public class OnDragListenerInputHandler implements InputGrid.InputHandler {
		
		public OnDragListener listener;
		
		private OnDragListenerInputHandler(OnDragListener listener) {
			this.listener = listener;
		}
		
		@Override
		public boolean handleInput(MotionEvent event) {

			switch (event.getAction()) {
			case DRAG_ACTION_ENTER:
				canDrop = listener.onDragEnter(currentDragObject, event);
				
				if (canDrop) {
					dragPlane.setGlowGreen(1.0f);
					dragPlane.setGlowRed(0f);
				}
				
				return true;
				
			case DRAG_ACTION_LEAVE:

				listener.onDragLeave(currentDragObject, event);
				canDrop = false;
				
				return true;
				
			case DRAG_ACTION_DROP:
				
				listener.onDrop(currentDragObject, event);
				canDrop = false;
				
				return true;
				
			default:
				// Ordinary touch actions that do not match a DRAG_ACTION code are reported as not
				// handled.
				return false;
			}
		}
	}
	
	public interface DragSource {
		
		/**
		 * Returning false refuses the drag; getTexture is called once after an accepted start.
		 */
		public boolean onDragStart(DragController dragController, DragObject dragObject);
		public boolean onDrag(DragController dragController, DragObject dragObject, MotionEvent event);
		public Texture getTexture();
		public void onDragSuccess(int method);
		public void onDragCancel(int method);
		
		

	}
}

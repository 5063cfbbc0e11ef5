package com.draritix.keeworld.pocket;

import com.draritix.keeworld.ActionItem;

import java.util.LinkedList;

/**
 * Loads the thumbnails of action items on its own thread. Items are queued without repeats and
 * handed one at a time to the Getter, which builds the texture and sets it on the item. The
 * thread starts when the Thumbnailer is made and waits while paused or while the queue is empty.
 */
public class Thumbnailer extends Thread {
	
	/**
	 * Builds the thumbnail of one item and sets it as the item's texture. Called on the
	 * Thumbnailer thread.
	 */
	public interface Getter {
		void setTexture(ActionItem item);
	}
	
	private Getter getter;
	
	//items waiting for their thumbnail, also the lock the thread waits on
	private LinkedList<ActionItem> queue = new LinkedList<ActionItem>();
	
	private boolean paused = false;
	private boolean destroyed = false;
	
	public Thumbnailer(Getter getter) {
		super("Thumbnailer");
		this.getter = getter;
		// The getter is assigned before start(), so the new thread sees it from its first pass.
		start();
	}
	
	/**
	 * Queues the item unless it is already waiting.
	 */
	public void add(ActionItem item) {
		synchronized(queue) {
			// Repeats are found with equals on a linear scan of the queue.
			if(!queue.contains(item)) {
				queue.add(item);
				queue.notifyAll();
			}
		}
	}
	
	/**
	 * Drops the item from the queue. An item whose thumbnail is being loaded still finishes.
	 */
	public void remove(ActionItem item) {
		synchronized(queue) {
			queue.remove(item);
		}
	}
	
	/**
	 * @return True if the item is waiting in the queue.
	 */
	public boolean contains(ActionItem item) {
		synchronized(queue) {
			return queue.contains(item);
		}
	}
	
	public void pause() {
		synchronized(queue) {
			paused = true;
		}
	}
	
	public void unpause() {
		synchronized(queue) {
			paused = false;
			queue.notifyAll();
		}
	}
	
	/**
	 * Empties the queue and ends the thread once the item in progress, if any, is done.
	 */
	public void destroy() {
		synchronized(queue) {
			destroyed = true;
			queue.clear();
			queue.notifyAll();
		}
	}
	
	@Override
	public void run() {
		ActionItem item;
		while(true) {
			synchronized(queue) {
				// The condition is checked again after every wake, so a spurious wake or an
				// interrupt only waits again. Destroy ends the wait even while paused.
				while(!destroyed && (paused || queue.isEmpty())) {
					try {
						queue.wait();
					} catch (InterruptedException e) {}
				}
				if(destroyed)
					return;
				item = queue.removeFirst();
			}
			// Runs outside the lock, so add, remove and pause never wait for a thumbnail. An item
			// removed now still gets its texture.
			getter.setTexture(item);
		}
	}
}

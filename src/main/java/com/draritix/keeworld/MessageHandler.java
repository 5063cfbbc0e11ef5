package com.draritix.keeworld;

import android.os.Message;

/**
 * Interface for entities which handle {@link Message}s.
 * 
 */
public interface MessageHandler {
	/**
	 * Called with each Message routed to this handler.
	 */
	public void handleMessage(Message message);
}

package com.draritix.keeworld;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Used with {@link KeeworldApplication#registerIntentReceiver(IntentFilter, IntentReceivedCallback)}. Will receive
 * an Intent when an intent comes in matching the IntentFilter it was registered with.
 *
 * The usual case for this is if something needs to respond as soon as a new intent is broadcast.
 *
 */
public interface IntentReceivedCallback {
	/**
	 * Called with the filter that the callback was registered under.
	 */
	public void receiveIntent(Context context, Intent intent, IntentFilter filter);
}

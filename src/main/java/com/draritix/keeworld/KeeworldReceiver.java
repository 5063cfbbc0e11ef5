package com.draritix.keeworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * BroadcastReceiver that forwards every received intent, together with its filter, to a callback
 */
public class KeeworldReceiver extends BroadcastReceiver {
	public IntentFilter filter;
	public IntentReceivedCallback callback;
	
	KeeworldReceiver (IntentFilter filter, IntentReceivedCallback callback) {
		this.filter = filter;
		this.callback = callback;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 // The filter is passed along so one callback can tell apart receivers registered with
		 // different filters.
		 this.callback.receiveIntent(context, intent, this.filter);
	}
}

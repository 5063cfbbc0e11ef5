package com.draritix.keeworld;

import android.content.Intent;

/**
 * Used in things like Preferences Activities that launch an activity that should
 * callback to this class with the activity result on it. It should be the
 * startActivityForResult's requestCode and passed to {@link WorldActivity#addActivityResultReceiver(ActivityResultReceiver)}
 *
 */
public interface ActivityResultReceiver {
	/**
	 * The request code this receiver answers to; it should match the one passed to
	 * startActivityForResult.
	 */
	public int getRequestCode();
	public void handleActivityResult(int requestCode, int resultCode, Intent data);
}

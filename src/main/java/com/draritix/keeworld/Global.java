package com.draritix.keeworld;

/**
 * Stores global values like LOG_TAG.
 */
public class Global {
	
	/**
	 * Tag used for this app's log output.
	 */
	public static final String LOG_TAG = "keeworld";
}

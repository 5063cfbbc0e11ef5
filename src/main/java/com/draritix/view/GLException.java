package com.draritix.view;

/**
 * Thrown when a GL call leaves a GL error.
 */
public class GLException extends RuntimeException {
	public GLException(int error) {
		// Example: error 1280 gives the message "GL error 0x500". The hex is lowercase and not
		// padded.
		super("GL error 0x" + Integer.toHexString(error));
	}
}

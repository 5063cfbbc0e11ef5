/*
 * Stand-in for the Facebook Android SDK's DialogError (the SDK is served by no registry).
 * Here it only carries a message; the stand-in Facebook shows no dialog and never reports one.
 */
package com.facebook.android;

/**
 * An error in the sign-in dialog itself, passed to DialogListener.onError.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's DialogError also takes an error code and a failing URL; this one takes only the
	 * message.
	 */
	public DialogError(String message) {
		super(message);
	}
}

/*
 * Stand-in for the Facebook Android SDK's FacebookError (the SDK is served by no registry).
 * Here it only carries a message; the stand-in Facebook never reports one.
 */
package com.facebook.android;

/**
 * An error answered by the Facebook service, passed to DialogListener.onFacebookError.
 */
public class FacebookError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The SDK's FacebookError also takes an error type and code; this one takes only the message.
	 */
	public FacebookError(String message) {
		super(message);
	}
}

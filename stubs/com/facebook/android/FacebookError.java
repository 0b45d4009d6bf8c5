/*
 * Stand-in for the old Facebook Android SDK (sign-in and the Graph API), which this program does
 * not rebuild: only the members that PiGame calls, answering wall posts from its own state.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}

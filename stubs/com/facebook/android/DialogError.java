/*
 * Stand-in for the old Facebook Android SDK (sign-in and the Graph API), which this program does
 * not rebuild: only the members that PiGame calls, answering wall posts from its own state.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}

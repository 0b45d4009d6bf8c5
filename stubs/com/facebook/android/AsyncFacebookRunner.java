/*
 * Stand-in for the old Facebook Android SDK (sign-in and the Graph API), which this program does
 * not rebuild: only the members that PiGame calls, answering wall posts from its own state.
 */
package com.facebook.android;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}
}

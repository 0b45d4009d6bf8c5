/*
 * Stand-in for the Tapjoy SDK (ads, offer wall), which this program does not rebuild: only the
 * members that PiGame calls, answering from its own state.
 */
package com.tapjoy;

public class TapjoyFeaturedAppObject {
	public String name;
	public String cost;
	public String description;
	public int amount;
	public String iconURL;
	public String redirectURL;
}

/*
 * Stand-in for the Tapjoy SDK (ads, offer wall), which this program does not rebuild: only the
 * members that PiGame calls, answering from its own state.
 */
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}

/*
 * Stand-in for the Tapjoy SDK (ads, offer wall), which this program does not rebuild: only the
 * members that PiGame calls, answering from its own state.
 */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}

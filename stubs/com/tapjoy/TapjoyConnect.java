/*
 * Stand-in for the Tapjoy SDK (ads, offer wall), which this program does not rebuild: only the
 * members that PiGame calls, answering from its own state.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	private TapjoyEarnedPointsNotifier earnedPointsNotifier;
	private TapjoyFeaturedAppNotifier featuredAppNotifier;
	private int tapPoints;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public void initVideoAd(TapjoyVideoNotifier notifier) {
	}

	public void showOffers() {
		Log.i("Tapjoy", "offer wall shown");
	}

	public void showFeaturedAppFullScreenAd() {
		Log.i("Tapjoy", "featured application shown");
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", tapPoints);
	}

	/** Kept until the ad server has a featured application to send (deliverFeaturedApp). */
	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
		featuredAppNotifier = notifier;
	}

	/** What the ad server sends when the user earns points on the offer wall. */
	public void awardTapPoints(int amount) {
		tapPoints += amount;
		if (earnedPointsNotifier != null) {
			earnedPointsNotifier.earnedTapPoints(amount);
		}
	}

	/** What the ad server sends to the pending featured-application request, if there is one. */
	public void deliverFeaturedApp(TapjoyFeaturedAppObject app) {
		TapjoyFeaturedAppNotifier notifier = featuredAppNotifier;
		featuredAppNotifier = null;
		if (notifier != null) {
			notifier.getFeaturedAppResponse(app);
		}
	}
}

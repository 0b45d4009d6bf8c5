package com.qualario.pigame;

import android.util.Log;

/**
 * Analytics events from native and Java code. The analytics service is not part of this
 * program: each event is written to the log under the "PiGame" tag.
 */
class PiGameAnalytics {

	public void FromNativeSendEvent(String event, String parameterName, String value) {
		Log.i("PiGame", "Analytics event " + event + ": " + parameterName + " = " + value);
	}
}

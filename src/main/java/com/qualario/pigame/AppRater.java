package com.qualario.pigame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the game once enough significant events have happened. The counts live
 * in shared preferences, so they carry over between launches.
 */
final class AppRater {

	private static final String kPreferencesName = "apprater";
	private static final String kSignificantEventsName = "significant_events";
	private static final String kDontShowAgainName = "dont_show_again";
	static final int kSignificantEventsUntilPrompt = 10;

	private static Activity m_Activity;
	private static String m_AppTitle;

	static void OnCreate(Activity activity, String appTitle) {
		m_Activity = activity;
		m_AppTitle = appTitle;
	}

	/**
	 * Called from native code, on any thread; the dialog is shown on the UI thread.
	 */
	static void UserDidSignificantEvent(int value) {
		final SharedPreferences prefs = m_Activity.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
		if (prefs.getBoolean(kDontShowAgainName, false)) {
			return;
		}
		int events = prefs.getInt(kSignificantEventsName, 0) + value;
		prefs.edit().putInt(kSignificantEventsName, events).commit();
		if (events >= kSignificantEventsUntilPrompt) {
			// Counting starts again now; only the answer Later leaves it running.
			prefs.edit().putInt(kSignificantEventsName, 0).commit();
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					ShowRateDialog(prefs);
				}
			});
		}
	}

	private static void ShowRateDialog(final SharedPreferences prefs) {
		final Activity activity = m_Activity;
		new AlertDialog.Builder(activity)
			.setTitle("Rate " + m_AppTitle)
			.setMessage("If you enjoy playing " + m_AppTitle + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + m_AppTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(kDontShowAgainName, true).commit();
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			})
			.setNeutralButton("Remind me later", null)
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(kDontShowAgainName, true).commit();
				}
			})
			.show();
	}
}

/*
 * Robolectric tests of the rating prompt, driven through the online system's significant-event
 * entry point: the dialog appears when the count reaches the threshold, and Rate or No thanks
 * silence it for good, even after a relaunch.
 */
package com.qualario.pigame;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppRaterTest extends PiGameTestCase {

	private AlertDialog significantEvents(int value) {
		// Resetting first makes the result null unless this call showed a dialog; idling the main
		// looper runs the dialog code posted to the UI thread.
		ShadowAlertDialog.reset();
		game.m_onlineSystem.FromNativeUserDidSignificantEvent(value);
		shadowOf(game.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void enoughEventsAskOnceAndRateOpensTheMarketPage() {
		launch();
		assertNull(significantEvents(AppRater.kSignificantEventsUntilPrompt - 1));
		AlertDialog dialog = significantEvents(1);
		assertNotNull(dialog);
		assertEquals("Rate PiGame", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(game.getMainLooper()).idle();
		assertEquals("market://details?id=com.qualario.pigame", shadowOf(game).getNextStartedActivity().getDataString());
		// Rate stored the don't-show flag, so a full threshold's worth of events shows nothing.
		assertNull(significantEvents(AppRater.kSignificantEventsUntilPrompt));
	}

	@Test
	public void laterCountsAgainAndNoThanksIsRememberedAfterTheNextLaunch() {
		launch();
		significantEvents(AppRater.kSignificantEventsUntilPrompt).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Later keeps the count that was reset at the prompt, so these events fall one short and
		// the next single event asks again.
		assertNull(significantEvents(AppRater.kSignificantEventsUntilPrompt - 1));
		significantEvents(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The flag is kept in shared preferences, so the relaunched activity still shows nothing.
		controller.pause().stop().destroy();
		launch();
		assertNull(significantEvents(AppRater.kSignificantEventsUntilPrompt));
	}
}

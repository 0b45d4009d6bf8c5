/*
 * Robolectric tests of the online system, with the billing, TapJoy and Facebook classes driven
 * from the test and results read from the native calls it records and its return values. They
 * cover a purchase confirmed only after the store delivers it, the offer-wall return flag, earned
 * points, the featured-application record packed into a byte buffer, Facebook sign-in and its
 * error handling within a 30-second window, and the Twitter browser login with its stored token.
 */
package com.qualario.pigame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.android.Facebook;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppObject;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PiGameOnlineTest extends PiGameTestCase {

	@Test
	public void purchaseStaysUnpaidUntilTheStoreDeliversItAndIsThenConfirmed() {
		PiGameOnline online = launch().m_onlineSystem;
		// With billing unavailable FromNativePurchase still returns 1, but native code hears of a
		// failure, and there is no transaction to finish.
		assertEquals(0, online.FromNativeIsInAppBillingAvailable());
		assertEquals(1, online.FromNativePurchase("coins"));
		assertTrue(called("nativePurchaseFailed coins In-App-Billing unavailable"));
		assertFalse(called("nativePurchaseSuccessful coins"));
		assertEquals(0, online.FromNativeFinishTransaction("coins", ""));

		// Once the store delivers the purchase native code hears of success, and the transaction
		// finishes exactly once: the second call returns 0.
		BillingController.deliverPurchaseState("coins", Transaction.PurchaseState.PURCHASED);
		assertTrue(called("nativePurchaseSuccessful coins"));
		assertEquals(1, online.FromNativeFinishTransaction("coins", ""));
		assertEquals(0, online.FromNativeFinishTransaction("coins", ""));
	}

	@Test
	public void offerWallReturnIsSentOnceWhenTheWindowRegainsFocus() throws Exception {
		PiGameOnline online = launchInitialised().m_onlineSystem;
		assertEquals(1, online.FromNativeShowOfferWall());
		assertTrue(online.HasOfferWallBeenLaunched());
		// Losing and regaining window focus ends the offer-wall visit and arms the return event.
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		assertFalse(online.HasOfferWallBeenLaunched());
		frame();
		frame();
		// The last nativeRender argument carries the return event: 1 in exactly one frame, then 0.
		assertEquals(1, count("nativeRender 0 0.0 0.0 0.0 1"));
		assertEquals(1, count("nativeRender 0 0.0 0.0 0.0 0"));
	}

	@Test
	public void earnedPointsReachNativeCode() {
		launch();
		// Points awarded through TapJoy reach native code unchanged.
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(25);
		assertTrue(called("nativeOnlineEarnedPoints 25"));
	}

	@Test
	public void featuredApplicationIsWrittenInItsLayoutWithItsIconFetched() throws Exception {
		PiGameOnline online = launch().m_onlineSystem;
		byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
		app.name = "Pi Racer";
		app.cost = "Free";
		app.description = "Race";
		app.amount = 5;
		// The icon URL points at the test server, which serves the app's own icon, so it decodes.
		app.iconURL = serve(icon, icon.length) + "icon.png";
		app.redirectURL = "http://localhost/racer";
		// Before any application is delivered there is nothing to write, so the call returns 0.
		assertEquals(0, online.FromNativeGetFeaturedApplication(ByteBuffer.allocate(256)));

		TapjoyConnect.getTapjoyConnectInstance().deliverFeaturedApp(app);
		// A 16-byte buffer can't hold the record, so the call returns 0; the test delivers the
		// application again before reading it.
		assertEquals(0, online.FromNativeGetFeaturedApplication(ByteBuffer.allocate(16)));
		TapjoyConnect.getTapjoyConnectInstance().deliverFeaturedApp(app);
		ByteBuffer buffer = ByteBuffer.allocate(256);
		// The record, in native byte order, is the name, cost and description, the amount as an
		// int, the local path of the fetched icon, and the redirect URL.
		assertEquals(1, online.FromNativeGetFeaturedApplication(buffer));
		buffer.flip();
		buffer.order(ByteOrder.nativeOrder());
		assertEquals("Pi Racer", string(buffer));
		assertEquals("Free", string(buffer));
		assertEquals("Race", string(buffer));
		assertEquals(5, buffer.getInt());
		assertTrue(new File(string(buffer)).isFile());
		assertEquals("http://localhost/racer", string(buffer));
		// Each delivered application is handed out once; the next call finds none.
		assertEquals(0, online.FromNativeGetFeaturedApplication(ByteBuffer.allocate(256)));

		// The next application's icon does not decode, so it has none.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		app.name = "Pi Racér";
		// Replacing served and announced changes what the test server answers from now on.
		served = "not an image".getBytes("UTF-8");
		announced = served.length;
		TapjoyConnect.getTapjoyConnectInstance().deliverFeaturedApp(app);
		buffer = ByteBuffer.allocate(256);
		assertEquals(1, online.FromNativeGetFeaturedApplication(buffer));
		buffer.flip();
		buffer.order(ByteOrder.nativeOrder());
		assertEquals("Pi Racér", string(buffer));
		string(buffer);
		string(buffer);
		buffer.getInt();
		// An icon that fails to decode leaves an empty path, a length of 1 that covers only the
		// terminator.
		assertEquals("", string(buffer));
	}

	private static String string(ByteBuffer buffer) {
		// The int length counts the terminating zero, so the bytes read are one fewer and the zero
		// follows: Free is stored as 5, F, r, e, e, 0.
		byte[] text = new byte[buffer.getInt() - 1];
		buffer.get(text);
		assertEquals(0, buffer.get());
		return new String(text);
	}

	/** The user signs in on the login activity that the Facebook SDK started. */
	private void signInToFacebook(int resultCode) throws Exception {
		ShadowActivity activity = shadowOf(game);
		// Waits until the login activity has been started for a result, then answers it with the
		// given result code.
		waitFor(() -> activity.peekNextStartedActivityForResult() != null);
		Intent login = activity.getNextStartedActivityForResult().intent;
		assertEquals(Facebook.LOGIN_ACTION, login.getAction());
		activity.receiveResult(login, resultCode, new Intent());
	}

	@Test
	public void facebookPostsAfterAuthorisationAndKeepsTheTokenForTheNextLaunch() throws Exception {
		PiGameOnline online = launch().m_onlineSystem;
		assertEquals(1, online.FromNativeFacebookWallPost("Scored 100"));
		signInToFacebook(Activity.RESULT_OK);
		// Authorisation with RESULT_OK lets the pending post go out.
		waitFor(() -> called("nativeFacebookOnPostSuccessful"));

		controller.pause().stop().destroy();
		calls.clear();
		launch().m_onlineSystem.FromNativeFacebookWallPost("Scored 200");
		waitFor(() -> called("nativeFacebookOnPostSuccessful"));
		// After a relaunch the post succeeds without a new authorisation, so the token was kept.
		assertFalse(called("nativeFacebookOnAuthorisationBegin"));
	}

	@Test
	public void facebookReportsLastingErrorsAtOnceAndRetriesOthersTwiceIn30Seconds() throws Exception {
		PiGameOnline online = launch().m_onlineSystem;
		online.FromNativeFacebookWallPost("Level 1");
		// After a cancelled sign-in the next post asks for login again.
		signInToFacebook(Activity.RESULT_CANCELED);
		online.FromNativeFacebookWallPost("Level 1");
		signInToFacebook(Activity.RESULT_OK);
		waitFor(() -> called("nativeFacebookOnPostSuccessful"));

		online.FromNativeFacebookWallPost("Level 1");
		waitFor(() -> called("nativeFacebookOnPostFailed Duplicate message"));
		// Errors with these codes are reported at once under a readable name instead of the raw
		// answer.
		Facebook.answerNextRequestWithError("(#200) The user hasn't authorized the application to perform this action");
		online.FromNativeFacebookWallPost("Level 2");
		waitFor(() -> called("nativeFacebookOnPostFailed Insufficient permissions"));
		Facebook.answerNextRequestWithError("(#341) Feed action request limit reached");
		online.FromNativeFacebookWallPost("Level 3");
		waitFor(() -> called("nativeFacebookOnPostFailed Exceeded action request limit"));
		// Errors of another type, or of none, are reported as they come.
		for (String answer : new String[] {"{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported post request\"}}",
				"{\"error\":{\"message\":\"Service unavailable\"}}"}) {
			Facebook.answerNextRequest(answer);
			online.FromNativeFacebookWallPost("Level 3");
			waitFor(() -> called("nativeFacebookOnPostFailed " + answer));
		}

		// Every error counts: two in a row sign in again, a third within 30 s of the first is reported.
		shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(31));
		for (int retry = 0; retry < 2; retry++) {
			calls.clear();
			// Each session error here is followed by a new sign-in, after which the post succeeds.
			Facebook.answerNextRequestWithError("Session expired");
			online.FromNativeFacebookWallPost("Level " + (4 + retry));
			signInToFacebook(Activity.RESULT_OK);
			waitFor(() -> called("nativeFacebookOnPostSuccessful"));
		}
		Facebook.answerNextRequestWithError("Session expired");
		online.FromNativeFacebookWallPost("Level 6");
		// The third session error within 30 seconds of the first isn't retried: the raw answer,
		// with type OAuthException, reaches native code.
		waitFor(() -> called("nativeFacebookOnPostFailed {\"error\":{\"type\":\"OAuthException\",\"message\":\"Session expired\"}}"));

		// After another 31 seconds the window has passed, so a session error signs in again.
		shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(31));
		calls.clear();
		Facebook.answerNextRequestWithError("Session expired");
		online.FromNativeFacebookWallPost("Level 7");
		signInToFacebook(Activity.RESULT_OK);
		waitFor(() -> called("nativeFacebookOnPostSuccessful"));
	}

	@Test
	public void tweetAfterTheBrowserLoginReusesTheStoredTokenAndReportsAFailedPost() throws Exception {
		PiGameOnline online = launch().m_onlineSystem;
		// The tweet call returns 1 and opens the login page in a browser activity.
		assertEquals(1, online.FromNativeTwitterTweet("Scored 100"));
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

		// The browser's part: the user signs in and the site redirects to the app's callback.
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(game).getNextStartedActivity().getDataString()).openConnection();
		browser.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(browser.getHeaderField("Location"));
		// The callback arrives as a new intent between pause and resume, the way the browser hands
		// control back.
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		controller.resume();
		waitFor(() -> called("nativeTwitterOnPostSuccessful"));

		online.FromNativeTwitterTweet("Scored 100");
		// The same tweet again fails, and the failure is also sent as an analytics event, which
		// PiGameAnalytics writes to the log.
		waitFor(() -> called("nativeTwitterOnPostFailed"));
		assertTrue(ShadowLog.getLogsForTag("PiGame").stream().anyMatch(log -> log.msg.startsWith("Analytics event TwitterPostFailure")));

		controller.pause().stop().destroy();
		calls.clear();
		launch().m_onlineSystem.FromNativeTwitterTweet("Scored 200");
		waitFor(() -> called("nativeTwitterOnPostSuccessful"));
		// After a relaunch the stored token is used: the tweet succeeds and no browser is started.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}

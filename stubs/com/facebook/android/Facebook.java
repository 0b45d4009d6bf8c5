/*
 * Stand-in for the old Facebook Android SDK (sign-in and the Graph API), which this program does
 * not rebuild: only the members that PiGame calls, answering wall posts from its own state.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Facebook {
	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
	public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	// The sign-in service's state: the tokens it issued, its last post and its post ids.
	private static final Set<String> issuedTokens = new HashSet<String>();
	private static String lastMessage;
	private static long lastPostId = 0;
	private static String nextAnswer;

	private final String appId;
	private String accessToken;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/** Starts the login activity; its result comes back through authorizeCallback. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent login = new Intent(LOGIN_ACTION);
		login.putExtra("client_id", appId);
		login.putExtra("scope", permissions);
		try {
			activity.startActivityForResult(login, AUTHORIZE_ACTIVITY_RESULT_CODE);
		} catch (ActivityNotFoundException e) {
			listener.onError(new DialogError("No login activity: " + e.getMessage()));
		}
	}

	/** Signed in (RESULT_OK): a new token; cancelled: onCancel; an "error" extra: onError. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_ACTIVITY_RESULT_CODE || authorizeListener == null) {
			return;
		}
		DialogListener listener = authorizeListener;
		authorizeListener = null;
		if (resultCode == Activity.RESULT_OK) {
			accessToken = UUID.randomUUID().toString();
			synchronized (issuedTokens) {
				issuedTokens.add(accessToken);
			}
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onComplete(values);
		} else if (data != null && data.getStringExtra("error") != null) {
			listener.onError(new DialogError(data.getStringExtra("error")));
		} else {
			listener.onCancel();
		}
	}

	/** Answers a wall post as the Graph API does, in JSON. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		synchronized (issuedTokens) {
			String message = parameters.getString("message");
			if (!issuedTokens.contains(accessToken)) {
				return error("Error validating access token: the session is invalid.");
			}
			if (nextAnswer != null) {
				String answer = nextAnswer;
				nextAnswer = null;
				return answer;
			}
			if (message != null && message.equals(lastMessage)) {
				return error("(#506) Duplicate status message");
			}
			lastMessage = message;
			return "{\"id\":\"" + (++lastPostId) + "\"}";
		}
	}

	/** For tests only: the next request answers this OAuthException message. */
	public static void answerNextRequestWithError(String message) {
		answerNextRequest(error(message));
	}

	/** For tests only: the next request gets this answer. */
	public static void answerNextRequest(String answer) {
		nextAnswer = answer;
	}

	private static String error(String message) {
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"" + message + "\"}}";
	}
}

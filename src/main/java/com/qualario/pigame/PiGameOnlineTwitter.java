/*
 * Posts tweets through twitter4j, logging in with OAuth first when needed and reporting each stage
 * to native code. `Tweet` runs `TweetThreadFn` on a new thread; when not logged in, it parks the
 * message in `m_MessageToSend` and calls `LogIn`. `LogIn` either verifies an access token kept in
 * private SharedPreferences or fetches a request token and opens the browser at the authentication
 * URL. When `onNewIntent` is given an intent carrying the callback URL, the verifier is exchanged
 * for an access token, which is saved and verified; after that `Tweet` is called again with the
 * parked message. `OnCreate` must run before any other method, since it creates the preferences
 * and the Twitter instance.
 */
package com.qualario.pigame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

class PiGameOnlineTwitter
{
  private static final String kPreferencesName = "twitterPrefs";
  private static final String kAccessTokenName = "twitter_access_token";
  private static final String kAccessTokenSecretName = "twitter_access_token_secret";
  /**
   * `onNewIntent` accepts only intent data starting with this prefix, so it must match the
   * callback passed to `getOAuthRequestToken`.
   */
  private static final String kCallbackUrl = "com-qualario-pigame-pigameonlinetwitter-callback:///";
  
  private PiGame m_Context;
  private SharedPreferences m_Preferences;
  private Twitter m_Twitter;
  private RequestToken m_RequestToken = null;
  private boolean m_LoggedIn = false;
  /**
   * Set while the browser authentication page is open. It is cleared by `onNewIntent` on callback,
   * or by `OnResume`, which treats it as an abandoned login.
   */
  private boolean m_WaitingForAuthentication = false;
	/**
	 * Holds the message parked during login. `TweetThreadFn` uses and clears it; a failed
	 * verification that does not restart the flow also clears it.
	 */
	private String m_MessageToSend = null;
	
  public void OnCreate(PiGame context, Bundle savedInstanceState)
  {
    m_Context = context;
    m_Preferences = m_Context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
    m_Twitter = new TwitterFactory().getInstance();
    m_Twitter.setOAuthConsumer(m_Context.GetTwitterConsumerKey(), m_Context.GetTwitterConsumerSecret());   
  }

  public void OnResume()
  {
    // Relies on `onNewIntent` clearing the flag before this runs, so that a successful callback is
    // not reported as a failure.
    if( m_WaitingForAuthentication )
    {
      nativeTwitterOnAuthorisationFailed();
      m_WaitingForAuthentication = false;
    }
  }

  private void LogIn()
  {
    android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationBegin");
    nativeTwitterOnAuthorisationBegin();
    // Only the token key decides the path; a missing secret is read as null.
    if( m_Preferences.contains(kAccessTokenName) )
    {
      LoginAuthorisedUser();
    }
    else
    {
      LoginNewUser();
    }   
  }

  private void LoginNewUser()
  {
    try
    {
      // Drops any access token before requesting a request token. The IllegalStateException catch
      // below reports failure if the library still refuses.
      m_Twitter.setOAuthAccessToken(null);
      m_RequestToken = null;
      if( m_RequestToken == null )
      {
        try
        {
          m_RequestToken = m_Twitter.getOAuthRequestToken(kCallbackUrl);
        }
        catch (IllegalStateException illegalState)
        {
          android.util.Log.e("PiGame", illegalState.toString());
          android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
          m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", illegalState.toString());
          nativeTwitterOnAuthorisationFailed();
          return;
        }
      }
      // Set before the browser opens, so that returning to the game without completing the flow is
      // reported by `OnResume`.
      m_WaitingForAuthentication = true;
      m_Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_RequestToken.getAuthenticationURL())));
    }
    catch (TwitterException twitterException)
    {
      android.util.Log.e("PiGame", twitterException.toString());
      android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
      m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", twitterException.toString());
      nativeTwitterOnAuthorisationFailed();
    }
  }

  private void LoginAuthorisedUser()
  {
    String token = m_Preferences.getString(kAccessTokenName, null);
    String secret = m_Preferences.getString(kAccessTokenSecretName, null);
    AccessToken at = new AccessToken(token, secret);

    // Use the stored access token
    m_Twitter.setOAuthAccessToken(at);
    try
    {
      // Test login
      m_Twitter.verifyCredentials();
      m_LoggedIn = true;
      if( m_MessageToSend != null )
  		{
  			// `m_LoggedIn` is now true, so the new thread takes the posting branch and uses the
  			// parked message. Example: `Tweet("hi")` while logged out parks "hi", verification
  			// succeeds, `Tweet("hi")` runs again, and the second thread posts "hi" and clears the
  			// field.
  			Tweet(m_MessageToSend);
  		}
      else
      {
        android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationSuccessful");
        nativeTwitterOnAuthorisationSuccessful();
      }
    }
    catch (TwitterException twitterException)
    {
      android.util.Log.e("PiGame", twitterException.toString());
      // A 401 credentials error, detected by the exception text, restarts the browser flow and
      // keeps the parked message. Any other error drops the message and reports failure.
      if( twitterException.toString().contains("401:Authentication credentials") ) 
      {
        LoginNewUser();
      }
      else
      {
				m_MessageToSend = null;
        android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
        m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", twitterException.toString());
        nativeTwitterOnAuthorisationFailed();
      }
    }
  }
  
  public void onNewIntent(Intent intent)
  {
    Uri uri = intent.getData();
    if (uri != null && uri.toString().startsWith(kCallbackUrl))
    {
      m_WaitingForAuthentication = false;
      String oauthVerifier = uri.getQueryParameter("oauth_verifier");
      AuthoriseNewUser(oauthVerifier);
    }
  }

  private void AuthoriseNewUser(String oauthVerifier)
  {
    // Without a verifier no token exchange happens; failure is reported and `m_MessageToSend`
    // stays set.
    if( oauthVerifier == null )
    {
      android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
      nativeTwitterOnAuthorisationFailed();
    }
    else
    {
      try
      {
        // Needs the `m_RequestToken` stored by `LoginNewUser` on this same instance.
        AccessToken at = m_Twitter.getOAuthAccessToken(m_RequestToken, oauthVerifier); 
        SaveAccessToken(at);
        LoginAuthorisedUser();
      } 
      catch (TwitterException twitterException)
      {
        android.util.Log.e("PiGame", twitterException.toString());
        android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationFailed");
        m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterAuthoriseFailure", "Reason", twitterException.toString());
        nativeTwitterOnAuthorisationFailed();
      }
    }
  }
  
  /**
   * `LoginAuthorisedUser` reads the token and secret back from these preferences rather than using
   * `at` directly; this also lets later sessions skip the browser.
   */
  private void SaveAccessToken( AccessToken at ) 
  {
    String token = at.getToken();
    String secret = at.getTokenSecret();
    SharedPreferences.Editor editor = m_Preferences.edit();
    editor.putString(kAccessTokenName, token);
    editor.putString(kAccessTokenSecretName, secret);
    editor.commit();
  }

  /**
   * Returns at once; results come back only through the native callbacks.
   */
  public void Tweet( final String msg )
  {
    // Run twitter logic in separate thread
    new Thread(
      new Runnable() 
      {
        public void run() 
        {   
          TweetThreadFn(msg);
        }
      }).start();
  }

  public void TweetThreadFn(String message)
  {
    if( !m_LoggedIn )
    {
			m_MessageToSend = message;
      LogIn();
    }
    else
    {
      // Authorisation success is reported on every post, not only after a fresh login.
      android.util.Log.e("PiGame", "nativeTwitterOnAuthorisationSuccessful");
      nativeTwitterOnAuthorisationSuccessful();
      
      android.util.Log.e("PiGame", "nativeTwitterOnPostBegin");
      nativeTwitterOnPostBegin();
			// A parked message takes precedence over the argument and is cleared so it is posted
			// once.
			if( m_MessageToSend != null )
			{
				message = m_MessageToSend;
				m_MessageToSend = null;
			}

      try
      {
        // Both exception types below report a post failure and send a TwitterPostFailure event
        // with the exception text.
        m_Twitter.updateStatus(message);
        android.util.Log.e("PiGame", "nativeTwitterOnPostSuccessful");
        nativeTwitterOnPostSuccessful();
      }
      catch (TwitterException twitterException)
      {
        android.util.Log.e("PiGame", twitterException.toString());
        android.util.Log.e("PiGame", "nativeTwitterOnPostFailed");
        m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterPostFailure", "Reason", twitterException.toString());
        nativeTwitterOnPostFailed();
      }
      catch (IllegalStateException illegalState)
      {
        android.util.Log.e("PiGame", illegalState.toString());
        android.util.Log.e("PiGame", "nativeTwitterOnPostFailed");
        m_Context.m_analyticsSystem.FromNativeSendEvent("TwitterPostFailure", "Reason", illegalState.toString());
        nativeTwitterOnPostFailed();
      }
    }
  }

  private static native void nativeTwitterOnAuthorisationBegin();

  private static native void nativeTwitterOnAuthorisationSuccessful();

  private static native void nativeTwitterOnAuthorisationFailed();

  private static native void nativeTwitterOnPostBegin();

  private static native void nativeTwitterOnPostSuccessful();

  private static native void nativeTwitterOnPostFailed();
}

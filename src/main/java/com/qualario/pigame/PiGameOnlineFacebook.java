/*
 * Posts messages to the user's Facebook wall for native code and reports each stage back through
 * the native callbacks declared at the end. OnCreate builds the client from the app id and
 * restores an access token kept in shared preferences; a valid session marks the object available.
 * PostMessageOnWall runs each post on a new thread: without a session it parks the message and
 * starts authorisation on the UI thread, and a successful authorisation saves the token and sends
 * the parked message. Error responses are sorted into duplicate, permission and rate-limit cases,
 * and other OAuth errors start a fresh authorisation, limited by a thirty-second window kept in
 * two timestamps.
 */
package com.qualario.pigame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PiGameOnlineFacebook
{
	/**
	 * Preferences file and key under which the access token survives restarts.
	 */
	private static final String kAccessTokenName = "access_token";
	private static final String kPreferencesName = "preferences";
	
	private Facebook 			m_Facebook = null;
	private PiGame				m_Context = null;
	private Bundle 				m_Bundle = null;
	private AsyncFacebookRunner m_FacebookAsync = null;
	private boolean 			m_IsAvailable = false;
	/**
	 * Message waiting for authorisation; onComplete sends it and clears it.
	 */
	private String m_PostToBeSent = null;
	/**
	 * Times in milliseconds of the last two re-authorisation attempts, -1 meaning none yet; see
	 * the window check in PostMessageOnWallThreadFn.
	 */
	private long m_TimeBeforeLastAuthoriseRetry = -1;
	private long m_LastAuthoriseRetry = -1;

	public boolean IsAvailable()
	{
		return m_IsAvailable;
	}
	
	public void OnCreate( PiGame context, Bundle savedInstanceState )
	{
		m_Context = context;
		m_Bundle = savedInstanceState;
		
		m_Facebook = new Facebook( m_Context.GetFacebookApplicationId() );
		m_FacebookAsync = new AsyncFacebookRunner( m_Facebook );
		
		// The stored token is restored before the session check, so a user who authorised on an
		// earlier run is available at once while the client accepts that token.
		String tokenId = getSharedPreferences( kPreferencesName, kAccessTokenName );
		if ( tokenId != null )
		{
			m_Facebook.setAccessToken( tokenId );
		}
		
        if( m_Facebook.isSessionValid() )
		{
        	m_IsAvailable = true;
        	Log.e( "PiGame", "session is valid" );
        } 
	}
	
	private void Authorise()
	{
		// Only starts authorisation when no session is available; native code learns of the start
		// before the dialog opens.
		if ( !m_IsAvailable )
		{
			Log.e( "PiGame", "nativeFacebookOnAuthorisationBegin" );
			nativeFacebookOnAuthorisationBegin();
			
			// Authorisation is started on the UI thread.
			m_Context.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Asks for the publish_stream permission; the activity result comes back
					// through onActivityResult, which hands it to authorizeCallback.
					m_Facebook.authorize( m_Context, new String[] {"publish_stream"}, new Facebook.DialogListener()
					{
						@Override
						public void onComplete( Bundle values )
						{
							// Saves the new token before sending, so OnCreate restores it on the
							// next launch.
							setPreferences( kPreferencesName, kAccessTokenName, m_Facebook.getAccessToken() );
							m_IsAvailable = true;
							
							if ( m_PostToBeSent != null )
							{
								// PostMessageOnWall starts its own thread, so the parked message
								// is posted away from this callback.
								PostMessageOnWall( m_PostToBeSent );
								m_PostToBeSent = null;
							}
						}

						@Override
						public void onFacebookError(FacebookError e) {
							Log.e( "PiGame", "nativeFacebookOnAuthorisationFailed" );
							// Failures go to analytics with the error type as reason, then to
							// native code.
							m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookAuthoriseFailure", "Reason", e.getErrorType() );
							nativeFacebookOnAuthorisationFailed( e.getErrorType() );
							Log.e( "PiGame", e.toString() );
						}

						@Override
						public void onError(DialogError e) {
							Log.e( "PiGame", "nativeFacebookOnAuthorisationFailed" );
							m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookAuthoriseFailure", "Reason", e.toString() );
							nativeFacebookOnAuthorisationFailed( e.toString() );
							Log.e( "PiGame", e.toString() );
						}

						@Override
						public void onCancel() {
							Log.e( "PiGame", "nativeFacebookOnAuthorisationCancelled" );
							nativeFacebookOnAuthorisationCancelled();
							Log.e( "PiGame", "onCancel" );
						}
					});
				}
			});
		}
	}

	private void setPreferences(String preferenceName, String key, String value)
    {
    	  // Mode 0 keeps the file private to this app, and commit writes the change synchronously.
    	  SharedPreferences settings = m_Context.getSharedPreferences( preferenceName, 0 );
    	  SharedPreferences.Editor editor = settings.edit();
    	  editor.putString( key, value );
    	  editor.commit();
    }
    
    private String getSharedPreferences( String preferenceName, String key )
    {
          SharedPreferences settings = m_Context.getSharedPreferences( preferenceName, 0 );
          return settings.getString( key, null );
    }
    
    public void PostMessageOnWall( final String msg )
    {
    	// Each call gets its own thread because the request in PostMessageOnWallThreadFn blocks on
    	// the network.
    	new Thread( new Runnable() {
			@Override
			public void run() {
				PostMessageOnWallThreadFn( msg );
			}
    	} ).start();
    }
    
    private void PostMessageOnWallThreadFn( final String msg )
    {
    	 // Without a session this call posts nothing: it parks the message and starts
    	 // authorisation, which sends it on success.
    	 if ( !m_IsAvailable )
    	 {
    		 m_PostToBeSent = msg;
    		 Authorise();
    	 }
    	 else
    	 {	 		 
    		 Log.e( "PiGame", "nativeFacebookOnAuthorisationSuccessful" );
    		 nativeFacebookOnAuthorisationSuccessful();
    		 Log.e( "PiGame", "nativeFacebookOnPostBegin" );
    		 nativeFacebookOnPostBegin();
    		 
    		 m_PostToBeSent = null;
    		 // Counts as sent unless the response holds an error object; a null response, or one
    		 // with no error field, reports success.
    		 boolean messageSent = true;
    		 
			Bundle parameters = new Bundle();
	  		parameters.putString( "message", msg );
	  		
	  		try
	  		{
	  			String response = m_Facebook.request( "me/feed", parameters, "POST" );
	  			
	  			if ( response != null && response != "" )
	  			{
	  				try
	  				{
	  					JSONObject root = new JSONObject(response);
	  					// getJSONObject throws when there is no error field, which jumps to the
	  					// empty catch below with messageSent still true.
	  					JSONObject error = root.getJSONObject("error");
	  					messageSent = false;
	  					if ( error.optString( "type" ).equals( "OAuthException" ) )
	  					{
	  						// Each check reads the message on its own, so a missing message field
	  						// only leaves that flag false.
	  						boolean isDuplicateMessage = false;
	  						try
	  						{
	  							String message = error.getString( "message" );
	  							if ( message.contains( "(#506)" ) || message.contains( "Duplicate status message" ) )
	  							{
	  								isDuplicateMessage = true;
	  							}
	  						}
	  						catch ( JSONException e )
	  						{
	  						}
	  						
	  						boolean isPermissionMessage = false;
	  						try
	  						{
	  							String message = error.getString( "message" );
	  							if ( message.contains( "(#200)" )
	  									|| message.contains( "The user hasn't authorized the application to perform this action" ) )
	  							{
	  								isPermissionMessage = true;
	  							}
	  						}
	  						catch ( JSONException e )
	  						{
	  						}
	  						
	  						boolean isActionRequestLimit = false;
	  						try
	  						{
	  							String message = error.getString( "message" );
	  							if ( message.contains( "(#341)" ) || message.contains( "Feed action request limit reached" ) )
	  							{
	  								isActionRequestLimit = true;
	  							}
	  						}
	  						catch ( JSONException e )
	  						{
	  						}
	  						
	  						boolean tryAgain = false;
	  						long timeNow = System.currentTimeMillis();
	  						
	  						// The first two OAuth errors always retry; after that, a retry needs
	  						// more than 30 s since the retry before the last. Errors at 0 s, 10 s,
	  						// 20 s, 35 s and 40 s retry at 0, 10 and 35 only, since 20 - 0 and 40
	  						// - 10 are not over 30 s. The timestamps move on every allowed retry,
	  						// including the duplicate, permission and limit cases.
	  						if ( m_TimeBeforeLastAuthoriseRetry == -1 )
	  						{
	  							tryAgain = true;
	  						}
	  						else
	  						{
	  							if ( timeNow - m_TimeBeforeLastAuthoriseRetry > 30000 ) // 30 second retry window
	  							{
	  								tryAgain = true;
	  							}
	  						}
	  						
	  						if ( m_TimeBeforeLastAuthoriseRetry == -1 ||
	  								tryAgain == true )
	  						{
	  							m_TimeBeforeLastAuthoriseRetry = m_LastAuthoriseRetry;
	  						}
	  						
	  						if ( m_LastAuthoriseRetry == -1 ||
	  								tryAgain == true )
	  						{
	  							m_LastAuthoriseRetry = timeNow;
	  						}
	  						
	  						// Only an OAuth error outside the three known cases re-authorises, and
	  						// only when the window allows; the message is parked so onComplete
	  						// posts it again.
	  						if ( !isDuplicateMessage && !isPermissionMessage && !isActionRequestLimit && tryAgain == true )
	  						{
	  							m_IsAvailable = false;
	  							m_PostToBeSent = msg;
	  							Authorise();
	  						}
	  		    	 		else
	  		    	 		{
	  		    	 			Log.e( "PiGame", "nativeFacebookOnPostFailed" );
	  		    	 			m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookPostFailure", "Reason", response );
	  		    	 			
	  		    	 			// Known cases give native code a short reason; any other error
	  		    	 			// passes the raw response text.
	  		    	 			if ( isDuplicateMessage )
		  						{
	  		    	 				nativeFacebookOnPostFailed( "Duplicate message" );
		  						}
	  		    	 			else if ( isPermissionMessage )
	  		    	 			{
	  		    	 				nativeFacebookOnPostFailed( "Insufficient permissions" );
	  		    	 			}
	  		    	 			else if ( isActionRequestLimit )
	  		    	 			{
	  		    	 				nativeFacebookOnPostFailed( "Exceeded action request limit" );
	  		    	 			}
	  		    	 			else
	  		    	 			{
	  		    	 				nativeFacebookOnPostFailed( response );
	  		    	 			}
	  		    	 		}
	  					}
	  					else
	  					{
	  						// Errors of any type other than OAuthException are reported with the
	  						// raw response and never retried.
	  						Log.e( "PiGame", "nativeFacebookOnPostFailed" );
	  						m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookPostFailure", "Reason", response );
	  						nativeFacebookOnPostFailed( response );
	  					}
	  				}
	  				catch ( JSONException e )
	  				{
	  					// no error object in the response
	  				}
	  			}
	  			
	  			if ( messageSent )
	 			{		 				
	 				Log.e( "PiGame", "nativeFacebookOnPostSuccessful" );
	 				nativeFacebookOnPostSuccessful();	 				
	 			}
	  		}
	 		catch ( IOException e )
	 		{  	 		
	 			// Network failures and rejected arguments from the request report the exception
	 			// text as the reason, to analytics and native code alike.
	 			Log.e( "PiGame", e.toString() );
	 			Log.e( "PiGame", "nativeFacebookOnPostFailed" );
		 		m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookPostFailure", "Reason", e.toString() );
	 			nativeFacebookOnPostFailed( e.toString() );
	 		}
	 		catch ( IllegalArgumentException e )
	 		{
	 			Log.e( "PiGame", e.toString() );
	 			Log.e( "PiGame", "nativeFacebookOnPostFailed" );
		 		m_Context.m_analyticsSystem.FromNativeSendEvent( "FacebookPostFailure", "Reason", e.toString() );
	 			nativeFacebookOnPostFailed( e.toString() );
			}
    	 }   	 
    }
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
            // Passes the result of the authorisation activity to the client so the listener given
            // in Authorise is called.
            m_Facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
	/**
	 * Native callbacks; each call in this class is paired with a log line naming it.
	 */
	private static native void nativeFacebookOnPostBegin();
	private static native void nativeFacebookOnPostSuccessful();
	private static native void nativeFacebookOnPostFailed(String reason);
	private static native void nativeFacebookOnAuthorisationCancelled();
	private static native void nativeFacebookOnAuthorisationBegin();
	private static native void nativeFacebookOnAuthorisationSuccessful();
	private static native void nativeFacebookOnAuthorisationFailed(String reason);
}

/*
 * Bridges the native game code to Android services: native code calls the FromNative methods,
 * which pass work to in-app billing, Facebook, Twitter, AppRater, the Tapjoy SDK, URL intents and
 * plain HTTP, and answer 1 or 0. The constructor hands this object to native code, but OnCreate
 * has to run before the methods that touch Iap, m_Context or m_FeaturedApplication, since they use
 * those fields without null checks. Tapjoy callbacks fill the shared FeaturedApplication record
 * and retry failed requests after a five-second sleep. FromNativeGetFeaturedApplication serialises
 * that record into a native-order ByteBuffer and then asks for a new one. Earned points go back to
 * native code through nativeOnlineEarnedPoints.
 */
package com.qualario.pigame;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class PiGameOnline implements TapjoyEarnedPointsNotifier, TapjoyVideoNotifier, TapjoyFeaturedAppNotifier, TapjoyNotifier
{
	/**
	 * Called from the constructor, so native code holds this instance from the moment it is built
	 * and can call the FromNative methods on it.
	 */
	public static native void nativeOnlineInit(PiGameOnline online);	
	/**
	 * Used by earnedTapPoints to pass the coin amount from Tapjoy straight to native code.
	 */
	public static native void nativeOnlineEarnedPoints(int coins);
	
	/**
	 * Facebook and Twitter stay null unless the context enables them in OnCreate, so every use of
	 * them in this class checks for null first.
	 */
	PiGameOnlineFacebook Facebook;
	PiGameOnlineTwitter Twitter;
	PiGameOnlineIap Iap;
	FeaturedApplication m_FeaturedApplication;
	
	public int FromNativeIsInAppBillingAvailable() {
		return ((Iap.IsInAppBillingSupported()) ? 1 : 0);
	}
	
	/**
	 * Always reports 1, because the outcome of the purchase is not known here, only that the
	 * request went to Iap.
	 */
	public int FromNativePurchase(String productId) {
		Iap.Purchase(productId);
		return 1;
	}
	
	public int FromNativeFinishTransaction(String productId, String transaction) {
		return Iap.FinishTransaction(productId, transaction) ? 1 : 0;
	}
	
	/**
	 * Returns 1 even when Tapjoy is disabled and nothing is shown; the flag set here is what
	 * HasOfferWallBeenLaunched reports until focus returns.
	 */
	public int FromNativeShowOfferWall() {
		
		if(this.m_Context.ShouldUseTapJoy()){
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
			m_OfferWallLaunched = true;
		}
		
		return 1;
	}
	
	public int FromNativeIsMarketInstalled() {
		// Only asks the package manager whether some activity handles a market details link for
		// this app, without launching it; 1 means one was found.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + m_Context.getPackageName()));
		ResolveInfo ri = m_Context.getPackageManager().resolveActivity(intent, 0);
		return (ri != null) ? 1 : 0;
	}
	
	public int FromNativeLaunchWebUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Resolving first skips intents no activity handles; the catch covers a start that still
		// fails after resolution, leaving the result at 0.
		ResolveInfo ri = m_Context.getPackageManager().resolveActivity(intent, 0);
		int returnValue = 0;
		if (ri != null) {
			try {
				m_Context.startActivity(intent);
				returnValue = 1;
			} catch (ActivityNotFoundException e) {
				// do nothing
			}
		}
		
		return returnValue;
	}
		
	public int FromNativeFacebookWallPost(String post) {
		int returnValue = 0;
		if (Facebook != null) {
			Facebook.PostMessageOnWall(post);
			returnValue = 1;
		}
		return returnValue;
	}
	
	public int FromNativeTwitterTweet(String tweet) {
		int returnValue = 0;
		if (Twitter != null) {
			Twitter.Tweet(tweet);
			returnValue = 1;
		}
		return returnValue;
	}
	
	public int FromNativeUserDidSignificantEvent(int value) {
		// Passes the value straight to AppRater and always reports 1.
		AppRater.UserDidSignificantEvent(value);
		return 1;
	}
	
	/**
	 * The length prefix counts the string's bytes and the terminating zero. For "abc" this writes
	 * the int 4, three bytes, then a zero byte: 8 bytes in all.
	 */
	private void WriteString(ByteBuffer dataBuffer, String in) {
		byte[] bytes = in.getBytes();
		dataBuffer.putInt(bytes.length + 1);
		dataBuffer.put(bytes);
		dataBuffer.put((byte) 0);
	}
	
	/**
	 * Writes Name, Cost and Description as length-prefixed strings, then Amount as a bare int,
	 * then IconFilename and Url. Returns 0 when no valid record is held or when the buffer is full
	 * or read-only.
	 */
	public int FromNativeGetFeaturedApplication(ByteBuffer dataBuffer) {
		int returnValue = 0;
		
		if (!m_FeaturedApplication.Valid) {
			returnValue = 0;
		} else {
			// Native byte order, so native code reads the length prefixes and Amount in its own
			// endianness.
			dataBuffer.order(ByteOrder.nativeOrder());
			
			try {
				WriteString(dataBuffer, m_FeaturedApplication.Name);
				WriteString(dataBuffer, m_FeaturedApplication.Cost);
				WriteString(dataBuffer, m_FeaturedApplication.Description);
				dataBuffer.putInt(m_FeaturedApplication.Amount);
				WriteString(dataBuffer, m_FeaturedApplication.IconFilename);
				WriteString(dataBuffer, m_FeaturedApplication.Url);
				returnValue = 1;
			} catch (BufferOverflowException e) {
				// do nothing
			} catch (ReadOnlyBufferException e) {
				// do nothing
			}
			
			/* clear the current data & retry */
			m_FeaturedApplication.Valid = false;
			// Runs whether or not the write succeeded, so each fetched record is handed out at
			// most once and a new request replaces it.
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
		}
		
		return returnValue;
	}
		
	@Override
	public void earnedTapPoints(int amount) {
		Log.e("PiGame", "Earned " + amount + " coins");
		nativeOnlineEarnedPoints( amount );		
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		Log.e("PiGame", "getUpdatePoints : " + pointTotal + " " + currencyName);
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		Log.e("PiGame", "getUpdatePointsFailed : " + error);
		
		try {
			// Sleeps five seconds on the calling thread before asking again, so the request
			// repeats every five seconds for as long as this failure callback keeps firing.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	@Override
	public void videoReady() {
		Log.e("PiGame", "videoReady");
	}

	@Override
	public void videoError(int statusCode) {
		Log.e("PiGame", "videoError");
	}

	@Override
	public void videoComplete() {
		Log.e("PiGame", "videoComplete");
	}
	
	/**
	 * Latest featured-app offer; Valid tells FromNativeGetFeaturedApplication whether the other
	 * fields may be sent.
	 */
	class FeaturedApplication {
		public String Name;
		public String Cost;
		public String Description;
		public int Amount;
		public String IconFilename;
		public String Url;
		public boolean Valid;
	}
	
	@Override
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject) {
		boolean test = false;
		if (test) {
			TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
		} else {
			m_FeaturedApplication.Name = featuredAppObject.name;
			m_FeaturedApplication.Cost = featuredAppObject.cost;
			m_FeaturedApplication.Description = featuredAppObject.description;
			m_FeaturedApplication.Amount = featuredAppObject.amount;
			m_FeaturedApplication.Url = featuredAppObject.redirectURL;
			// Starts empty so a missing or undecodable icon still leaves a usable record with an
			// empty icon path.
			m_FeaturedApplication.IconFilename = "";
					
			// A random UUID directory for each response means every icon.png lands at a fresh path
			// instead of overwriting an earlier one.
			File localIconDirectory = new File(m_Context.GetDataPath() + "/tapjoy/" + UUID.randomUUID(), "");
			File localIconPath = new File(localIconDirectory, "icon.png");
					
			try {
				URL iconUrl = new URL(featuredAppObject.iconURL);
				InputStream iconIs = null;
				try {
					// A missing icon is not treated as an error: iconIs stays null and the record
					// is still marked valid with no icon.
					iconIs = iconUrl.openStream();
				} catch (FileNotFoundException e1) {
					/* do nothing */
				}
						
				if (iconIs != null) {
					BufferedInputStream bis = new BufferedInputStream(iconIs);
					
					Bitmap bitmap = BitmapFactory.decodeStream(bis);
											
					// If the image does not decode, IconFilename stays empty.
					if (bitmap != null) {
						localIconDirectory.mkdirs();
					
						FileOutputStream fos = new FileOutputStream(localIconPath);
						
						// IconFilename is set only when compression reports success, so a failed
						// write leaves it empty.
						if (bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, fos)) {
							m_FeaturedApplication.IconFilename = localIconPath.toString();
						}
						fos.close();
					}
					bis.close();
				} else {
					m_FeaturedApplication.IconFilename = "";
				}
				
				// Reached only when nothing above threw, whether or not an icon was saved; any
				// IOException or SecurityException skips this and triggers the retry in finally.
				m_FeaturedApplication.Valid = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (!m_FeaturedApplication.Valid) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						// do nothing
					}
					
					TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
				}
			}
		}
	}

	@Override
	public void getFeaturedAppResponseFailed(String error) {
		// Clearing Valid first makes FromNativeGetFeaturedApplication return 0 during the
		// five-second wait before the repeat request.
		m_FeaturedApplication.Valid = false;
		
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// do nothing
		}
		
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
	}

	private boolean m_OfferWallLaunched = false;
	private PiGame m_Context;
	
	/**
	 * Registration with native code happens here, before OnCreate has stored the context or built
	 * Iap.
	 */
	PiGameOnline()
	{
		nativeOnlineInit(this);
	}
	
	void OnCreate(PiGame context, Bundle savedInstanceState)
	{
		m_Context = context;
		
		m_FeaturedApplication = new FeaturedApplication();
		m_FeaturedApplication.Valid = false;
		
		Iap = new PiGameOnlineIap( context );
		Iap.Initialise();
		
		if ( context.ShouldUseFacebook() )
		{
			Facebook = new PiGameOnlineFacebook();
			Facebook.OnCreate( context, savedInstanceState );
		}
		
		if ( context.ShouldUseTwitter() )
		{
			Twitter = new PiGameOnlineTwitter();
			Twitter.OnCreate( context, savedInstanceState );
		}
		
		AppRater.OnCreate( m_Context, context.GetAppTitle() );
						
		// Connect is requested first; the earned-points notifier, video ad setup and first
		// featured-app request then all go through the connect instance.
		if(context.ShouldUseTapJoy()){
			TapjoyConnect.requestTapjoyConnect( context, m_Context.GetTapJoyAppId(), m_Context.GetTapJoySecretKey() );
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
			TapjoyConnect.getTapjoyConnectInstance().initVideoAd(this);
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
		}
	}
	
	public void OnDestroy() {
		Iap.Destroy();
	}
	
	public void OnResume() {
		
		if(this.m_Context.ShouldUseTapJoy()){
			// Each resume asks for the point total again; the answer arrives in getUpdatePoints or
			// getUpdatePointsFailed.
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		}
		
		if ( m_Context.ShouldUseTwitter() && Twitter != null )
		{
			Twitter.OnResume();
		}	
	}
	
	public void OnWindowFocusChanged(boolean hasFocus) {
		
		// Clearing here means HasOfferWallBeenLaunched is true only between showing the wall and
		// the next gain of window focus.
		if (hasFocus && m_OfferWallLaunched) {
			m_OfferWallLaunched = false;
		}
		
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (Facebook != null) {
			Facebook.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	public void OnNewIntent( Intent intent )
	{
		if ( Twitter != null )
		{	
			Twitter.onNewIntent( intent );
		}
	}
	
	public boolean HasOfferWallBeenLaunched() {
		return m_OfferWallLaunched;
	}
	
	/**
	 * Writes the HTTP status as a native-order int, then the Last-Modified time as text in the
	 * default locale and time zone, then a zero char. A missing header gives 0, formatted as the
	 * epoch. Any exception, including the cast failing for a non-HTTP URL, returns 0 and writes
	 * nothing.
	 */
	public int FromNativeConnectToUrl(String url, ByteBuffer dataBuffer)
	{
		dataBuffer.order(ByteOrder.nativeOrder());
		
		URLConnection uc = null;
		int statusCode;
		String newTimestamp;
		
		try {
			URL u = new URL(url);
			uc = u.openConnection();
			// Caching is turned off on the connection and in the request headers so the status and
			// timestamp come from the server rather than a cached copy.
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
			uc.addRequestProperty("Cache-Control", "no-cache");
			uc.addRequestProperty("Pragma", "no-cache");
			uc.addRequestProperty("Expires", "0");
			
			statusCode = ((HttpURLConnection)uc).getResponseCode();
						
			long timestamp = uc.getLastModified();
						
			newTimestamp = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(Long.valueOf(timestamp));
		} catch (MalformedURLException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		} catch (Exception e) {
			return 0;
		} finally {
			// Runs before each early return too, so the connection is disconnected on every path.
			if (uc instanceof HttpURLConnection) {
				((HttpURLConnection)uc).disconnect();
			}
		}
		
		dataBuffer.putInt(statusCode);
		// getBytes uses the platform default charset, and putChar writes two zero bytes, so the
		// text ends with a two-byte terminator.
		dataBuffer.put(newTimestamp.getBytes());
		dataBuffer.putChar((char) 0);
		
		return 1;
	}
	
	/**
	 * Returns 1 once the copy finishes and 0 on any IOException, including a malformed URL or a
	 * file that cannot be opened.
	 */
	public int FromNativeDownloadUrlToFile(String url, String filename) {
		int returnValue = 0;
		
		try {
			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			
			// Same no-cache setup as FromNativeConnectToUrl, so the file comes from the server and
			// not a cache.
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
			uc.addRequestProperty("Cache-Control", "no-cache");
			uc.addRequestProperty("Pragma", "no-cache");
			uc.addRequestProperty("Expires", "0");
			
			ReadableByteChannel rbc = Channels.newChannel(uc.getInputStream());
			FileOutputStream fos = new FileOutputStream(filename);
			// Copies at most Content-Length bytes, or up to the end of the stream when the server
			// gives no length, starting at file offset 0.
			fos.getChannel().transferFrom(rbc, 0, uc.getContentLength() < 0 ? Long.MAX_VALUE : uc.getContentLength());
			fos.close();
			rbc.close();
			returnValue = 1;
		} catch (IOException e) {
			// returns 0 on exception
		}			
		
		return returnValue;
	}
}

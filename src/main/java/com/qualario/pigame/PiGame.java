package com.qualario.pigame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The activity that Android starts. It loads the native engine, creates the sound, music,
 * analytics and online systems and shows the GL surface, and hands the activity's lifecycle on
 * to them.
 */
public class PiGame extends Activity {

	PiGameGLSurface m_GLSurface;
	PiGameOnline m_onlineSystem;
	PiGameSfx m_sfxSystem;
	PiGameMusic m_musicSystem;
	PiGameAnalytics m_analyticsSystem;

	/**
	 * onPause releases m_SleepSignal; the GL thread takes it in its next frame and releases
	 * m_SleepProcessed once that frame is done.
	 */
	Semaphore m_SleepSignal = new Semaphore(0);
	Semaphore m_SleepProcessed = new Semaphore(0);
	// How long onPause waits for that frame: none comes without a surface or during a download.
	static final int kSleepTimeoutMs = 500;

	// Where the built-in wad (R.raw.assets) lies inside the APK; a size of 0 means no built-in wad.
	long m_AssetWadFileSize = 0;
	long m_AssetWadFileStartPosition = 0;
	AssetFileDescriptor m_AssetWadFileDescriptorSfx;
	AssetFileDescriptor m_AssetWadFileDescriptorMusic;

	/**
	 * Runs on the UI thread. The renderer asks here for the download, with the texture pack size
	 * packed in arg2 (width in the high 16 bits, height in the low 16); the pack for that size is
	 * Assets_WIDTHxHEIGHT.wad at the download location.
	 */
	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == PiGameHelper.kMsgSurfaceResizedForFirstTime && ShouldUseDownloader()) {
				Intent intent = new Intent(PiGame.this, DownloaderActivity.class);
				intent.putExtra(DownloaderActivity.kExtraUrl, GetDownloadUrl() + "Assets_" + (msg.arg2 >> 16) + "x" + (msg.arg2 & 0xFFFF) + ".wad");
				intent.putExtra(DownloaderActivity.kExtraDataPath, GetDataPath());
				intent.putExtra(DownloaderActivity.kExtraConfigVersion, GetConfigVersion());
				startActivity(intent);
			}
		}
	};

	public String GetProjectName() { return "PiGame"; }
	public String GetAppTitle() { return getString(R.string.app_name); }
	public int GetConfigVersion() { return 1; }
	public String GetDataPath() { return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + GetProjectName(); }
	public int GetResourceRawAssets() { return R.raw.assets; }
	public String GetLoadingScreenFilename() { return "loading_default.png"; }
	// Base URL of the texture packs; the pigame.download.url system property points it elsewhere.
	public String GetDownloadUrl() { return System.getProperty("pigame.download.url", "http://localhost:8080/pigame/"); }

	public boolean ShouldUseDownloader() { return true; }
	public boolean ShouldUseTapJoy() { return true; }
	public boolean ShouldUseFacebook() { return true; }
	public boolean ShouldUseTwitter() { return true; }

	public String GetTapJoyAppId() { return "YOUR_TAPJOY_APP_ID"; }
	public String GetTapJoySecretKey() { return "YOUR_TAPJOY_SECRET_KEY"; }
	public String GetFacebookApplicationId() { return "YOUR_FACEBOOK_APPLICATION_ID"; }
	public String GetTwitterConsumerKey() { return "YOUR_TWITTER_CONSUMER_KEY"; }
	public String GetTwitterConsumerSecret() { return "YOUR_TWITTER_CONSUMER_SECRET"; }

	// This game's resources are landscape.
	public boolean ScreenDimensionsMatchResourceOrientation(int w, int h) {
		return w > h;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("pigame");

		m_sfxSystem = new PiGameSfx();
		m_musicSystem = new PiGameMusic();
		m_analyticsSystem = new PiGameAnalytics();
		m_onlineSystem = new PiGameOnline();
		m_onlineSystem.OnCreate(this, savedInstanceState);

		try {
			AssetFileDescriptor assetWad = getResources().openRawResourceFd(GetResourceRawAssets());
			m_AssetWadFileStartPosition = assetWad.getStartOffset();
			m_AssetWadFileSize = assetWad.getLength();
			assetWad.close();
		} catch (Resources.NotFoundException e) {
			m_AssetWadFileSize = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		m_GLSurface = new PiGameGLSurface(this);
		setContentView(m_GLSurface);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Waits for the GL thread to finish a frame with the sleep signal; an unanswered signal is
		// withdrawn so that it can't answer a later pause early.
		m_SleepProcessed.drainPermits();
		m_SleepSignal.release();
		try {
			m_SleepProcessed.tryAcquire(kSleepTimeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_SleepSignal.drainPermits();

		m_musicSystem.OnPause();
		m_sfxSystem.OnPause();
		m_GLSurface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_GLSurface.onResume();
		m_sfxSystem.OnResume();
		m_musicSystem.OnResume();
		m_onlineSystem.OnResume();
	}

	@Override
	protected void onDestroy() {
		m_GLSurface.onDestroy();
		PiGameRenderer.nativeDestroy();
		m_sfxSystem.ClassDestroy();
		m_musicSystem.ClassDestroy(this);
		m_onlineSystem.OnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_onlineSystem.OnNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_onlineSystem.OnActivityResult(requestCode, resultCode, data);
	}
}

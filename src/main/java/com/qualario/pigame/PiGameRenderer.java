/*
 * Drives a native game engine from a GL surface. On each surface size that matches the resource
 * orientation, it picks a texture pack resolution. On the first such change it either asks the
 * activity's handler to start a download or resizes and, once per initialisation, collects the wad
 * files, sets up the sfx and music systems and initialises the native side. Each frame either
 * clears to black while a download runs or passes the latest accelerometer readings and two
 * one-shot flags to nativeRender. A broadcast receiver tracks the lock screen, and onDestroy
 * unregisters it.
 */
package com.qualario.pigame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PiGameRenderer extends BroadcastReceiver implements GLSurfaceView.Renderer, SensorListener{
	private PiGame m_Context;
	/**
	 * Set by ACTION_SCREEN_OFF and cleared only by ACTION_USER_PRESENT, so it stays true while the
	 * lock screen is showing.
	 */
	private Boolean m_ScreenOff = false;	
	public Boolean IsLockScreenUp() {
		return m_ScreenOff;
	}
	
	/**
	 * Acceleration per axis divided by standard gravity, so a device lying flat reads about 9.81 /
	 * 9.81 = 1 on z.
	 */
	private float m_SensorX ;
	private float m_SensorY ;
	private float m_SensorZ ;
	/**
	 * A value of 1 makes the next rendered frame pass 1 to nativeRender, after which it is reset
	 * to 0.
	 */
	private int m_ReloadHardwareResources = 0;
	SensorManager m_SensorManager;
	/**
	 * Static, so it is shared by every renderer; the constructor resets it to false, so native
	 * initialisation runs again for a new renderer.
	 */
	private static Boolean m_Initialised;
	
	//Only the first surface change may start a download; later calls (e.g. with swapped width/height) must not restart it.
	static int		m_SurfaceCreatedCount = 0;
	static Boolean	m_Downloading = false;
		
	/**
	 * Last size accepted by onSurfaceChanged; onDrawFrame renders only while these still match the
	 * resource orientation.
	 */
	int m_Width = 0;
	int m_Height = 0;
	Resolution m_TexturePackResolution = new Resolution();
	
	/**
	 * One-shot flag, consumed by the next frame that reaches nativeRender.
	 */
	boolean m_NeedToSendReturnFromOfferWallEvent;
	public static native void nativeDestroy();
	
	Boolean m_ReceiverRegistered = false;
	
	/**
	 * Registers for screen broadcasts and fastest-rate accelerometer updates; m_ReceiverRegistered
	 * lets onDestroy unregister exactly once.
	 */
	public PiGameRenderer(PiGame context) {
		m_Initialised = false;
		m_Context = context;
		m_NeedToSendReturnFromOfferWallEvent = false;
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		m_Context.registerReceiver(this, filter);
		m_ReceiverRegistered = true;

		//support the accelerometer
		m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_SensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action leaves m_ScreenOff unchanged.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
			m_ScreenOff = true;	
		else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))  m_ScreenOff = false;
		
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.e("PiGameActivity", "onSurfaceCreated");
	}
	
	
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
	   // A size that doesn't match the resource orientation is ignored, leaving the previous size
	   // and texture pack in place.
	   if(m_Context.ScreenDimensionsMatchResourceOrientation(w, h))
	   {
		  //work out what resolution texture pack to use; it must be the same for the download check below
		  Resolution bestRes = PiGameHelper.AscertainBestTexturePack(w, h);
		  m_TexturePackResolution.Width = bestRes.Width;
		  m_TexturePackResolution.Height = bestRes.Height;
	      m_Width = w;
	      m_Height = h;
	      
	      if(m_SurfaceCreatedCount==0)
	      {
		      // The download check is made only while the count is still 0, and the count grows
		      // only in the block below, so it stays 0 while a download runs.
		      if (DownloaderActivity.downloadRequired(m_Context.GetConfigVersion(), m_Context.GetDataPath())) 
		      {
		    	  //kick off the download...
		    	  m_Downloading = true;
		    	  Message msg = new Message();
				  msg.arg1 = PiGameHelper.kMsgSurfaceResizedForFirstTime;
		    	  // Packs the texture width into the high 16 bits and the height into the low 16
		    	  // bits: 1024x768 gives (1024 << 16) | 768 = 67109632.
		    	  msg.arg2 = (bestRes.Width << 16) | bestRes.Height;
		    	  m_Context.m_Handler.sendMessage(msg);
		    	  gl.glViewport(0, 0, w, h);
		      }
		      else
		      {
		    	  m_Downloading = false;
		      }
	      }
	      else
	      {
	    	  m_Downloading = false;
	      }
	      
	      // While a download runs under the downloader, nothing native is touched and onDrawFrame
	      // just clears the screen.
	      if (!m_Context.ShouldUseDownloader() || !m_Downloading)
	      {
		      // Post-increment: the first pass sees 0 and requests no reload, and every later pass
		      // flags one.
		      if (m_SurfaceCreatedCount++ > 0) {
		    	  m_ReloadHardwareResources = 1;
		      }
		      Log.e("PiGameActivity", "onSurfaceChanged " + bestRes.Width + "x" + bestRes.Height);
			      
			  gl.glViewport(0, 0, w, h);
			  
			  nativeResize(w, h);
		
			  // Wad discovery, audio setup and native file init happen once until a new renderer
			  // resets m_Initialised.
			  if (!m_Initialised)
			  {
				//Load list of filenames for Update_XX.wad:
			    Vector<String> wadFilenames = new Vector<String>();
			    
				//Add main Assets.wad:
				File file = new File(m_Context.GetDataPath(), "/Assets.wad");
				if (file.exists())
				{
					wadFilenames.add(file.getAbsolutePath());
				}
				
				//Add optional numbered update Wads:
			    final int MAX_UPDATES = 64;
				// Slots are scanned from 00 upward and stop at the first missing file, so
				// Update_00 and Update_02 without Update_01 yields only Update_00.
				for (int Slot=0; Slot<MAX_UPDATES; ++Slot) 
				{
					String fname = String.format("%s/Update_%02d.wad", m_Context.GetDataPath(), Slot);
					File wad_file = new File(fname);
					if (wad_file.exists() == true)
					{
						wadFilenames.add(fname);
						continue;
					}
					break;
			    } 
			    
			    // A positive asset wad size selects the raw resource path, with separate
			    // descriptors for sfx and music.
			    if (m_Context.m_AssetWadFileSize > 0)
			    {
				      m_Context.m_AssetWadFileDescriptorMusic = m_Context.getResources().openRawResourceFd( m_Context.GetResourceRawAssets());
				      m_Context.m_AssetWadFileDescriptorSfx = m_Context.getResources().openRawResourceFd( m_Context.GetResourceRawAssets());
	
					  m_Context.m_sfxSystem.ClassInit(m_Context.m_AssetWadFileDescriptorSfx, wadFilenames);
					  m_Context.m_musicSystem.ClassInit(m_Context.m_AssetWadFileDescriptorMusic, wadFilenames);
			    }
			    else
			    {
					  m_Context.m_sfxSystem.ClassInit(wadFilenames);
					  m_Context.m_musicSystem.ClassInit(wadFilenames);
			    }
	
			    if (m_Context.m_AssetWadFileSize > 0)
				{
						// Sixteen descriptors for the same raw resource are handed to native code,
						// along with the count, the start position and the size.
						AssetFileDescriptor[] arrAssetWadFileDescriptors = new AssetFileDescriptor[16];
			    
						for (int I = 0; I < arrAssetWadFileDescriptors.length; ++I)
						{
								arrAssetWadFileDescriptors[I] = m_Context.getResources().openRawResourceFd( m_Context.GetResourceRawAssets());
						}
						FileDescriptor[] arrAssetWadFileDescriptorFileDescriptors = new FileDescriptor[16];
		    			for (int I = 0; I < arrAssetWadFileDescriptorFileDescriptors.length; ++I)
						{
								arrAssetWadFileDescriptorFileDescriptors[I] = arrAssetWadFileDescriptors[I].getFileDescriptor();
						}
	
						nativeInitFileHandle( m_Context.GetProjectName(), m_Context.GetDataPath(), m_Context.getApplicationContext().getApplicationInfo().dataDir, arrAssetWadFileDescriptorFileDescriptors, arrAssetWadFileDescriptorFileDescriptors.length, m_Context.m_AssetWadFileStartPosition, m_Context.m_AssetWadFileSize, w, h, bestRes.Width, bestRes.Height ); 
	  		    }	
			    else 
			    {
					nativeInitFileName( m_Context.GetProjectName(), m_Context.GetDataPath(), m_Context.getApplicationContext().getApplicationInfo().dataDir, w,  h, bestRes.Width, bestRes.Height);
			    }
	
			    // Called after either native init path.
			    nativeSetLoadingScreen( m_Context.GetLoadingScreenFilename());
	
			    m_Initialised = true;
			}
	      }
	   }
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		m_SensorX = values[0]/SensorManager.GRAVITY_EARTH;
		m_SensorY = values[1]/SensorManager.GRAVITY_EARTH;
		m_SensorZ = values[2]/SensorManager.GRAVITY_EARTH;
	}
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
	   
		// While downloading, the frame is cleared to black and native rendering is skipped.
		if ( m_Context.ShouldUseDownloader()  &&  m_Downloading)
		{
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
		else
		{
			if(m_Context.ScreenDimensionsMatchResourceOrientation(m_Width, m_Height))
			{
				Boolean sendingSleepSignal = false;
				// A non-blocking check: if a sleep permit is available, this frame carries it, and
				// m_SleepProcessed is released after nativeRender to signal that it was handled.
				if (m_Context.m_SleepSignal.tryAcquire()) 
					sendingSleepSignal = true;
				
				// Copies and clears the flag so the event goes to exactly one frame.
				boolean needToSendReturnFromOfferWallEvent = m_NeedToSendReturnFromOfferWallEvent;
				if(needToSendReturnFromOfferWallEvent)
				{
					m_NeedToSendReturnFromOfferWallEvent = false;
				}
				
				if (m_ReloadHardwareResources == 1 && m_Context.ScreenDimensionsMatchResourceOrientation(m_Width, m_Height)) 
				{
					nativeRender(1, m_SensorX, m_SensorY, m_SensorZ, needToSendReturnFromOfferWallEvent ? 1 : 0);
					m_ReloadHardwareResources = 0;
				}
				else
				{
					nativeRender(0, m_SensorX, m_SensorY, m_SensorZ, needToSendReturnFromOfferWallEvent ? 1 : 0);	
				}
				if (sendingSleepSignal) m_Context.m_SleepProcessed.release();
			}
		}
	}
	private static native void nativeRender(int reloadHardwareResources, float sensorX, float sensorY, float sensorZ, int needToSendReturnFromOfferWallEvent);
	private static native void nativeInitFileName( String strProjectName, String strDataPath, String strSystemDataPath, int w, int h, int texture_width, int texture_height);
	private static native void nativeInitFileHandle( String strProjectName, String strDataPath, String strSystemDataPath, FileDescriptor[] arrFd, int nAssetFileCount, long nAssetFileStartOffset, long nAssetFileSize, int screenWidth, int screenHeight, int texture_width, int texture_height);
	private static native void nativeResize(int w, int h);
	private static native void nativeSetLoadingScreen(String filename);
	/**
	 * Lets other code force a hardware resource reload on the next rendered frame.
	 */
	public void RequestReloadHardwareResources() {
		m_ReloadHardwareResources = 1;
	}
	
	public void onDestroy()
	{
		// Each renderer's own flag, so its receiver is unregistered at most once even if
		// onDestroy is called again.
		if(m_ReceiverRegistered)
		{	
			m_Context.unregisterReceiver(this);
			m_ReceiverRegistered = false;
		}
	}


}

package com.qualario.pigame;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Sound playback called from native code. nativeSfxInit hands this instance over. Every FromNative
 * method returns -1 for a negative id or when an exception is caught.
 */
public class PiGameSfx {

	/**
	* Wrapper for the Android SoundPool object.
	* 
	* All of the functions in this class mimic functions found in the Android
	* SoundPool object. The only difference is that they all take a
	* SfxId rather than a value. SfxId is returned by SfxLoad.  For more 
	* information on specific member functions, please look at the Android 
	* documentation.
	* 
	*/
	
	
	//Constants
	//*********
    static final Boolean kPrintDebugMessage = false; //DEBUG ONLY
    
	/**
	 * Remembers when a sound was loaded.
	 * 
	 */
	private class SfxData
	{
		/**
		 * Load time is kept so an unload can be held back until the sound has been loaded for more
		 * than 5 seconds.
		 */
		private int m_SfxId;
		private long m_LoadTime = System.currentTimeMillis();
		
		SfxData(int sfxId)
		{
			m_SfxId = sfxId;
		}
		
		float GetTimeElapsedInSeconds()
		{
			return (System.currentTimeMillis()-  m_LoadTime) / 1000.0f;
		}
		int GetSfxId()
		{
			return m_SfxId;
		}
	};

	SoundPool	m_SoundPool;
	HashMap<Integer, SfxData> m_SoundPoolIdToSoundDataMap = new HashMap<Integer, SfxData>();
	List<SfxData> m_ToBeUnloaded = new ArrayList<SfxData>(); 
	/**
	 * Uses the iterator's remove so entries can be dropped while iterating. Unloaded entries also
	 * leave the id-to-data map.
	 */
	private void ProcessUnloadQueue()
	{
  	  //unload queued sounds once they have been loaded for more than 5 seconds
  	  for (Iterator<SfxData> i = m_ToBeUnloaded.iterator(); i.hasNext();) 
  	  {
  		  SfxData sfxData = i.next();
  		  // Strictly greater than 5 seconds: an entry at exactly 5.0 stays queued.
  		  if(sfxData.GetTimeElapsedInSeconds() > 5)
  		  {
  			  m_SoundPool.unload(sfxData.GetSfxId());
  			  m_SoundPoolIdToSoundDataMap.remove(sfxData.GetSfxId());
  			  i.remove();  
  		  }
  	  }
	}
	
    private int m_NumLoaded    = 0;
    private int m_NumUnloaded  = 0;
    private int m_NumPlayed    = 0;
    private int m_NumStopped   = 0;

    /**
     * Loads a byte range of an open descriptor into SoundPool at priority 1. It records the load
     * time under the returned SoundPool id. Returns -1 if the load throws.
     */
    public int SfxLoadInternal (FileDescriptor fileDescriptor, int offset, int size)
    {
        try {
            int id = m_SoundPool.load(fileDescriptor, offset, size, 1);
            m_SoundPoolIdToSoundDataMap.put(id, new SfxData(id));
            ++m_NumLoaded; //DEBUG ONLY
            if (kPrintDebugMessage) Log.d("PiGame", "SfxLoadInternal - loaded : " + Integer.toString(m_NumLoaded) + " - unloaded : " + Integer.toString(m_NumUnloaded) + " - active : " + Integer.toString(m_NumLoaded-m_NumUnloaded)); //DEBUG ONLY
            return id;

        } catch (Exception e) {
        	System.out.println(e);
        	e.printStackTrace();
   	        return -1;
        }
    }
    
    /**
     * Drains the unload queue before each file load. Returns -1 if the file can't be opened or its
     * descriptor can't be read.
     */
    public int SfxLoadInternal (File filename, int offset, int size)
    {
        ProcessUnloadQueue();
        
        FileInputStream fis = null;
		try {
			fis = new FileInputStream (filename.getAbsolutePath());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return -1;
		}
		try {
			return SfxLoadInternal(fis.getFD(), offset, size);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return -1;
    }
    
    
    HashMap<String, Integer> m_SfxWadEntryToSfxIdMap = new HashMap<String, Integer>();
    
    private Vector<String> m_WadFilenames;
    private AssetFileDescriptor m_AssetFileDescriptor;
    private boolean m_HasAssetFileDescriptor = false;
    /**
     * With an asset descriptor, wad index 0 is the raw resource and index n reads element n-1 of
     * m_WadFilenames. Without one, index n reads element n. In the raw resource nEntryOffset is
     * added to the start offset, so start 1000 plus offset 200 reads from byte 1200.
     */
    public int FromNativeSfxLoad(int nWadIndex, int nEntryOffset, int nEntrySize)
    {
    	try 
    	{

			//cache loaded entries so repeated requests for the same SFX don't load it again
			int id;
			// The cache key is the wad index with the entry offset, so the same offset in another
			// wad is loaded on its own.
			String key = nWadIndex + ":" + nEntryOffset;
			if(m_SfxWadEntryToSfxIdMap.containsKey(key))
			{
				id = m_SfxWadEntryToSfxIdMap.get(key).intValue();
			}
			else
			{				
				if(m_HasAssetFileDescriptor && nWadIndex == 0)
				{
					//load from the built-in wad
					id = SfxLoadInternal(m_AssetFileDescriptor.getFileDescriptor(), (int)m_AssetFileDescriptor.getStartOffset() + nEntryOffset, nEntrySize);	
				}
				else if(m_HasAssetFileDescriptor)
				{
					//load from one of the custom update wad files
					File fullFilename = new File(m_WadFilenames.elementAt(nWadIndex-1));
					id = SfxLoadInternal(fullFilename, nEntryOffset, nEntrySize);	
				}
				else
				{
					//load from one of the wad files in the data folder
					File fullFilename = new File(m_WadFilenames.elementAt(nWadIndex));
					id = SfxLoadInternal(fullFilename, nEntryOffset, nEntrySize);
				}
				// Failed loads are not cached, so the next request tries again.
				if(id != -1)
				{
					m_SfxWadEntryToSfxIdMap.put(key, id);	
				}
			}
			
			
			return id;
	        
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }
    
    
    public int FromNativeSfxLoad(String relativeFilename)
    {
    	int id = -1;
    	
        try 
        {

			//load from sd card
        	File fullFilename = new File(Environment.getExternalStorageDirectory(), relativeFilename);
        	// The path is relative to external storage, and offset and size are both passed as 0.
        	id = SfxLoadInternal(fullFilename, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return  id;
    }

    /**
     * Does nothing.
     * 
     */
    public void OnPause() {}

    /**
     * Does nothing.
     * 
     */
    public void OnResume() {}


	/**
	 * Wrapper for the play method of a sound pool object. Returns a unique ID
     * which identifies this instance of a playing sound.
     * 
     * @param  SfxId The SfxId to play
     * @param  nLoop Allows sounds to be looped.
     * @param  fVolume Volume at which sound is to be played, [0.0 .. 1.0]
     * @param  fPitch Rate at which sounds are played, [0.5 .. 2.0]
     * @return A unique identifier for this instance of the sound
     */
    public int FromNativeSfxPlay (int SfxId, int nLoop, float fVolume, float fPitch)
    {
        int nSoundPoolWrapperID = -1;

        // Play the sound
        try {
            if (SfxId < 0) return -1;
            
            ++m_NumPlayed; //DEBUG ONLY
            if (kPrintDebugMessage) Log.d("PiGame", "FromNativeSfxPlay - played : " + Integer.toString(m_NumPlayed) + " - stopped : " + Integer.toString(m_NumStopped) + " - active : " + Integer.toString(m_NumPlayed-m_NumStopped)); //DEBUG ONLY

	        // SoundPool loop count: -1 repeats forever, 0 plays once. The same volume goes to both
	        // channels at priority 0.
	        nSoundPoolWrapperID = m_SoundPool.play(SfxId, fVolume, fVolume, 0, (nLoop != 0) ? -1 : 0, fPitch);
        } catch (Exception e) {
        	System.out.println(e);
        	e.printStackTrace();
        	return -1;
        }
        
        return nSoundPoolWrapperID;
    }


    /**
     * Passes the id straight to SoundPool.pause, which takes a stream id. Returns 0 whenever no
     * exception is thrown.
     */
    public int FromNativeSfxPause(int SfxId) 
    {
        try {
            if (SfxId < 0) return -1;

            m_SoundPool.pause(SfxId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }

    
    
    public int FromNativeSfxResume(int SfxId) 
    {
        try {
            if (SfxId < 0) return -1;

            m_SoundPool.resume(SfxId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }

    

    /**
     * Wrapper for the stop method of a sound pool object.
     * 
     * @param  SfxId The unique SfxId of a sound instance
     * @return 0 on success, -1 on failure
     */
    public int FromNativeSfxStop (int SfxId)
    {
        try {
            if (SfxId < 0) return -1;
           
            ++m_NumStopped; //DEBUG ONLY
            if (kPrintDebugMessage) Log.d("PiGame", "FromNativeSfxStop - stopped : " + Integer.toString(m_NumStopped) + " - started : " + Integer.toString(m_NumPlayed) + " - active : " + Integer.toString(m_NumPlayed-m_NumStopped)); //DEBUG ONLY

            m_SoundPool.stop(SfxId);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }

    

    /**
     * Wrapper for the unload method of a sound pool object.
     * 
     * @param  SfxId The unique SfxId of a sound instance
     * @return 0 on success, -1 on failure
     */
    public int FromNativeSfxRemove(int SfxId)
    {
        //sounds are not actually removed for now, so just return 0 unless the sfx is bad
      Boolean do_not_unload_sfx = true;
      if( do_not_unload_sfx  )
      {
    	  return SfxId >= 0 ? 0 : -1;
      }
      else
      {
	        ProcessUnloadQueue();
	  
	        try {
	            if (SfxId < 0) return -1;
	            
	            ++m_NumUnloaded; //DEBUG ONLY
	            if (kPrintDebugMessage) Log.d("PiGame", "FromNativeSfxRemove - removed : " + Integer.toString(m_NumUnloaded) + " - loaded : " + Integer.toString(m_NumLoaded) + " - active : " + Integer.toString(m_NumLoaded-m_NumUnloaded)); //DEBUG ONLY
	
	            FromNativeSfxStop(SfxId);
	            
	            int ret = -1;
	            //make sure were not unloading to soon
	            if( m_SoundPoolIdToSoundDataMap.get(SfxId).GetTimeElapsedInSeconds() > 5)
	            {
	            	if (m_SoundPool.unload(SfxId)) ret = 0;
	            }
	            else
	            {
	            	m_ToBeUnloaded.add(m_SoundPoolIdToSoundDataMap.get(SfxId));
	            	ret = 0;//to make the game happy because we are going to unload it later, but the sound will continue
	            }
	            m_SoundPoolIdToSoundDataMap.remove(SfxId);
	            
	            return ret;
	        } catch (Exception e) {
	            e.printStackTrace();
	            return -1;
	        }
      }
    }

    /**
     * Applies volume to both channels, rate and loop mode (-1 forever, 0 once) to one stream.
     */
    public int FromNativeSfxUpdateState (int SfxId, int nLoop, float fVolume, float fPitch)
    {
        try {
            if (SfxId < 0) return -1;

            m_SoundPool.setVolume(SfxId, fVolume, fVolume);
            m_SoundPool.setRate(SfxId, fPitch);
            m_SoundPool.setLoop(SfxId, nLoop != 0 ? -1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }
    
    
    /**
     * Marks wad index 0 as the raw resource for FromNativeSfxLoad. The SoundPool allows up to 5
     * simultaneous streams on the music stream.
     */
    void ClassInit (AssetFileDescriptor AssetWadFileDescriptor, Vector<String> wadFilenames)
    {
    	m_HasAssetFileDescriptor = true;
    	m_AssetFileDescriptor = AssetWadFileDescriptor;
    	m_WadFilenames = wadFilenames;
        // Create and init our instance of SoundPool
        m_SoundPool = new SoundPool (5, AudioManager.STREAM_MUSIC, 0);
	    // Called only after m_SoundPool exists, so sound calls from native code reach a created
	    // pool.
	    nativeSfxInit(this);
    }
    
    void ClassInit (Vector<String> wadFilenames)
    {
    	m_WadFilenames = wadFilenames;
        // Create and init our instance of SoundPool
        m_SoundPool = new SoundPool (5, AudioManager.STREAM_MUSIC, 0);
	    nativeSfxInit(this);
	}
    
    /**
     * A second call does nothing, because the pool is set to null after release.
     */
    void ClassDestroy ()
    {
        if (m_SoundPool != null) {
        	m_SoundPool.release();
        	m_SoundPool = null;
        }
	}

	public static native void nativeSfxInit(PiGameSfx CallbackFuncsHolder);

};

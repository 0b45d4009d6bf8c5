/*
 * Plays music for native code through Android MediaPlayer objects kept in a slot table, whose
 * indices serve as handles. Native code receives this object through nativeMusicInit at the end of
 * either ClassInit. It then loads tracks from a wad file, from the packaged asset descriptor or
 * from external storage, and plays, pauses, stops, removes or sets the volume of a track by its
 * handle. Each FromNative call catches exceptions and returns -1 on failure, so a bad or freed
 * handle yields -1 rather than an exception. OnPause and OnResume pause and restart only tracks
 * that were playing, and ClassDestroy stops and releases every player.
 */
package com.qualario.pigame;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

class PiGameMusic {

    private static final String kPreferenceFilename = "PiGameMusicPrefsFile";

    /**
     * Slot table of loaded tracks: a null entry is a free slot, and a track's position is the
     * handle given to native code. ClassInit fills it with 32 empty slots.
     */
    Vector<MediaPlayerInternal> m_MediaPlayerInternals = new Vector<MediaPlayerInternal>();

    /**
     * Keeps a MediaPlayer together with the stream and byte range it was prepared from.
     */
    private class MediaPlayerInternal {
        private MediaPlayer m_MediaPlayer;

        private FileInputStream m_FileStream;
        private int m_FileOffset;
        private int m_FileSize;

        /**
         * Set to true only by OnPause, so OnResume restarts tracks the lifecycle paused but not
         * tracks native code paused itself.
         */
        private Boolean m_PausedByOnPause;

        public MediaPlayerInternal(FileInputStream fileInputStream, int offset, int size) {
            m_FileStream = fileInputStream;
            m_FileOffset = offset;
            m_FileSize = size;
            m_MediaPlayer = null;
            m_PausedByOnPause = false;
        }

        public void SetFileInputStream(FileInputStream fileInputStream) {
            m_FileStream = fileInputStream;
        }

        public FileInputStream GetFileInputStream() {
            return m_FileStream;
        }

        public void SetFileOffset(int offset) {
            m_FileOffset = offset;
        }

        public int GetFileOffset() {
            return m_FileOffset;
        }

        public void SetFileSize(int size) {
            m_FileSize = size;
        }

        public int GetFileSize() {
            return m_FileSize;
        }

        public void SetMediaPlayer(MediaPlayer mediaPlayer) {
            m_MediaPlayer = mediaPlayer;
        }

        public MediaPlayer GetMediaPlayer() {
            return m_MediaPlayer;
        }

        public void SetPausedByOnPause(Boolean pausedByOnPause) {
            m_PausedByOnPause = pausedByOnPause;
        }

        public Boolean GetPausedByOnPause() {
            return m_PausedByOnPause;
        }

        /**
         * Builds a new MediaPlayer over the stream's byte range and prepares it synchronously. A
         * size of 0 means from the offset up to what available() reports for the stream. Returns
         * false on any failure, leaving the player in m_MediaPlayer for the caller to release.
         */
        public Boolean SetDataAndPrepare(Boolean firstTime) {
            m_MediaPlayer = new MediaPlayer();
            try {
                m_MediaPlayer.setDataSource(m_FileStream.getFD(), m_FileOffset, m_FileSize == 0 ? m_FileStream.available() : m_FileSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // The audio stream type has to be chosen before prepare, so it is set here between
            // setDataSource and prepare.
            if (firstTime == true) {
                GetMediaPlayer().setLooping(true);
                GetMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                m_MediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

    }

    private Vector<String> m_WadFilenames;

    private AssetFileDescriptor m_AssetFileDescriptor;
    private FileInputStream m_AssetFileStream;
    private boolean m_HasAssetFileDescriptor = false;

    /**
     * Prepares the track first and only then claims a slot, so a failed load takes no slot and
     * returns -1 after releasing its player.
     */
    public int MusicLoadInternal(FileInputStream fileInputStream, int offset, int size) {
        MediaPlayerInternal mediaPlayerInternal = null;
        try {
            mediaPlayerInternal = new MediaPlayerInternal(fileInputStream, offset, size);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -1;
        }
        if (mediaPlayerInternal.SetDataAndPrepare(true)) {
            int newIndex = -1;
            // Reuses the lowest free slot, such as one emptied by FromNativeMusicRemove.
            for (int i = 0; i < m_MediaPlayerInternals.size(); i++) {
                if (m_MediaPlayerInternals.elementAt(i) == null) {
                    newIndex = i;
                    break;
                }
            }
            // With no free slot the table grows by 32 empty entries and the first new one is used:
            // a full table of 32 gives handle 32 and a size of 64.
            if (newIndex == -1) {
                newIndex = m_MediaPlayerInternals.size();
                m_MediaPlayerInternals.setSize(m_MediaPlayerInternals.size() + 32);
            }
            mediaPlayerInternal.SetFileInputStream(fileInputStream);
            mediaPlayerInternal.SetPausedByOnPause(false);
            m_MediaPlayerInternals.set(newIndex, mediaPlayerInternal);
            return newIndex;
        } else {
            mediaPlayerInternal.GetMediaPlayer().release();
            return -1;
        }
    }

    public int MusicLoadInternal(File filename, int offset, int size) {
        FileInputStream fileInputStream;
        try {
            // A file that cannot be opened yields -1 before any player is created.
            fileInputStream = new FileInputStream(filename.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        return MusicLoadInternal(fileInputStream, offset, size);
    }

    public int FromNativeMusicLoad(int whichWadFile, int offsetIntoWad, int size) {
        int retValue = -1;

        try {

            // Wad 0 is the packaged asset when a descriptor was given; the offset is relative to
            // the descriptor's start, so a start offset of 1000 and an offset of 200 read from
            // byte 1200.
            if (m_HasAssetFileDescriptor == true && whichWadFile == 0) {
                FileInputStream fileInputStream = new FileInputStream(m_AssetFileDescriptor.getFileDescriptor());
                retValue = MusicLoadInternal(fileInputStream, (int) (m_AssetFileDescriptor.getStartOffset() + offsetIntoWad), size);
            } else if (m_HasAssetFileDescriptor) {
                // Minus 1 because this is a secondary wad file
                File fullFilename = new File(m_WadFilenames.elementAt(whichWadFile - 1));
                // Secondary wads follow the asset in numbering, so wad 2 opens element 1 of
                // m_WadFilenames.
                retValue = MusicLoadInternal(fullFilename, offsetIntoWad, size);
            } else {
                // Without an asset descriptor, wad numbers index the name list directly.
                File fullFilename = new File(m_WadFilenames.elementAt(whichWadFile));
                retValue = MusicLoadInternal(fullFilename, offsetIntoWad, size);
            }
        } catch (Exception e) {
            // A wad number outside the name list ends up here and returns -1.
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicLoad(String filename) {
        int retValue = -1;

        try {
            // The name is taken relative to the external storage directory; offset 0 and size 0
            // play the whole file.
            File fullFilename = new File(Environment.getExternalStorageDirectory(), filename);
            retValue = MusicLoadInternal(fullFilename, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicPlay(int index, float musicVolume) {
        int retValue = -1;

        try {
            // Volume is applied to both channels before start, so playback begins at the requested
            // level.
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().setVolume(musicVolume, musicVolume);
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().start();
            retValue = 0;
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicPause(int index) {
        int retValue = -1;

        try {
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().pause();
            retValue = 0;
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicStop(int index) {
        int retValue = -1;

        try {
            // A stopped MediaPlayer cannot start again until it is prepared, so the track is
            // prepared and rewound to 0, ready for the next FromNativeMusicPlay.
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().stop();
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().prepare();
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().seekTo(0);
            retValue = 0;
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicRemove(int index) {
        int retValue = -1;

        try {
            // Frees the player and empties the slot so MusicLoadInternal can reuse the handle;
            // calling again with the same handle finds null and returns -1.
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().release();
            m_MediaPlayerInternals.elementAt(index).SetMediaPlayer(null);
            m_MediaPlayerInternals.set(index, null);
            retValue = 0;
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public int FromNativeMusicSetVolume(int index, float volume) {
        int retValue = -1;

        try {
            m_MediaPlayerInternals.elementAt(index).GetMediaPlayer().setVolume(volume, volume);
            retValue = 0;
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }

        return retValue;
    }

    public void ClassInit(AssetFileDescriptor assetFileDescriptor, Vector<String> wadFilenames) {
        // Marks that wad 0 is read through this descriptor, which shifts how FromNativeMusicLoad
        // numbers the remaining wads.
        m_HasAssetFileDescriptor = true;
        m_AssetFileDescriptor = assetFileDescriptor;
        try {
            m_AssetFileStream = m_AssetFileDescriptor.createInputStream();
        } catch (IOException e) {
            Log.e("PiGame", "Failed to create input stream for asset file descriptor");
            e.printStackTrace();
            m_AssetFileStream = null;
        }
        m_WadFilenames = wadFilenames;
        // Both ClassInit variants make 32 empty slots and set the wad list before passing this
        // object to native code.
        m_MediaPlayerInternals.setSize(32);
        nativeMusicInit(this);
    }

    public void ClassInit(Vector<String> wadFilenames) {
        m_WadFilenames = wadFilenames;
        m_MediaPlayerInternals.setSize(32);
        nativeMusicInit(this);
    }

    public void ClassDestroy(PiGame activity) {
        // Each step has its own try, so one failing player does not stop the others from being
        // released and their streams closed.
        for (int i = 0; i < m_MediaPlayerInternals.size(); i++) {
            if (m_MediaPlayerInternals.elementAt(i) != null && m_MediaPlayerInternals.elementAt(i).GetMediaPlayer() != null) {
                try {
                    m_MediaPlayerInternals.elementAt(i).GetMediaPlayer().stop();
                } catch (Exception e) {
                }
                try {
                    m_MediaPlayerInternals.elementAt(i).GetMediaPlayer().release();
                } catch (Exception e) {
                }
                m_MediaPlayerInternals.elementAt(i).SetMediaPlayer(null);
                try {
                    m_MediaPlayerInternals.elementAt(i).GetFileInputStream().close();
                } catch (Exception e) {
                }
            }
        }
        m_MediaPlayerInternals.clear();
        // Drops the table itself, so handles issued before this call no longer refer to anything.
        m_MediaPlayerInternals = null;
    }

    public void OnPause() {
        for (int i = 0; i < m_MediaPlayerInternals.size(); i++) {
            // Only players that are playing are paused and marked, leaving tracks already paused
            // or stopped by native code as they are on resume.
            if (m_MediaPlayerInternals.elementAt(i) != null && m_MediaPlayerInternals.elementAt(i).GetMediaPlayer() != null && m_MediaPlayerInternals.elementAt(i).GetMediaPlayer().isPlaying()) {
                m_MediaPlayerInternals.elementAt(i).GetMediaPlayer().pause();
                m_MediaPlayerInternals.elementAt(i).SetPausedByOnPause(true);
            }
        }
    }

    public void OnResume() {
        for (int i = 0; i < m_MediaPlayerInternals.size(); i++) {
            // Clears the mark after restarting, so a later resume does not restart the track
            // again.
            if (m_MediaPlayerInternals.elementAt(i) != null && m_MediaPlayerInternals.elementAt(i).GetMediaPlayer() != null && m_MediaPlayerInternals.elementAt(i).GetPausedByOnPause() == true) {
                m_MediaPlayerInternals.elementAt(i).GetMediaPlayer().start();
                m_MediaPlayerInternals.elementAt(i).SetPausedByOnPause(false);
            }
        }
    }

    /**
     * Declared native; both ClassInit variants call it last, passing this object.
     */
    public static native void nativeMusicInit(PiGameMusic musicObject);

}

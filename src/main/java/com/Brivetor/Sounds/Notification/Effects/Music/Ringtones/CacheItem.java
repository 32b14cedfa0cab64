package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One url's entry in the audio cache: its state, whether its file is saved offline, where that
 * file is and how large it is.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public String path = "";
    public int size;
    /** Where playback of this url last stopped, in milliseconds. */
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}

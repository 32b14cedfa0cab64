package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track's metadata or its stream server tells about it. empty() is the one shared
 * instance that stands for no information.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    String songTitle = "";
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

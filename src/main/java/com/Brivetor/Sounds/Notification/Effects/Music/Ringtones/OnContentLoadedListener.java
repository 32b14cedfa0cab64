package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives a track info loader's result, TrackInfo.empty() when nothing was found.
 */
public interface OnContentLoadedListener {
    void onContentLoaded(TrackInfo trackInfo);
}

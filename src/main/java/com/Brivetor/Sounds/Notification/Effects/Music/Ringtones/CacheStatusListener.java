package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told of every state change of an audio cache entry.
 */
public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}

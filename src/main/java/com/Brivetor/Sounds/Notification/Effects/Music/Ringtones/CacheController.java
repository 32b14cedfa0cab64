package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a screen may ask of the audio cache: download, delete and the state of each url's entry.
 */
public interface CacheController {
    boolean download(String url);

    boolean downloadFile(String url, boolean upload, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    void setItemSize(String url, int size);

    void setItemState(String url, CacheItem.CacheState state);

    void setItemSizeAndState(String url, int size, CacheItem.CacheState state);

    void setItemFlag(String url, boolean flag);

    String getFilePath(String url);

    String getFileName(String url);

    String getCacheDirectory();
}

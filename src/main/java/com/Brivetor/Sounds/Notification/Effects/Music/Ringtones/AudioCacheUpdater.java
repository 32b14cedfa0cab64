/*
 * Handles only the SET_DOWNLOADED action: it takes the cache for the named file from the registry,
 * else from disk, else a new empty map, marks the key as saved and downloaded at the given path,
 * and writes the file through AudioCacheSaver.save. It stays in the foreground with the saver's
 * notification for the length of the request.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the service's current one, and
 * saves that file. Broadcasts SAVED, CANCELLED (the service was stopped meanwhile) or ERROR with
 * the request's extras: key, path and the autoplay extras among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        // The file name comes from EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_FILENAME that the
        // loader and saver use.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        try {
            // A registered cache is changed in place, so its status listener, if set, hears the
            // DOWNLOADED change.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record starts a fresh map, while other
                    // read failures end as ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // When stopped, the in-memory change stands but nothing is written to disk.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.save(this, filename, cache);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so a receiver can match the result to its key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}

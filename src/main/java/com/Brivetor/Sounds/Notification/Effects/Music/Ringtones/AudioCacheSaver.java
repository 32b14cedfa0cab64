/*
 * Saves a registered audio cache to app-private storage as a foreground IntentService: each
 * request names a file, the cache registered under that name in AudioCacheService is written
 * beside it and renamed into place, and the outcome is broadcast locally with the file name. The
 * notification built here is shared with AudioCacheUpdater under the same id.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache registered under a file name to the app's private file of that name.
 * Broadcasts SAVED, CANCELLED (the service was stopped while saving) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
    static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of a cache service that runs in the foreground. */
    static Notification notification(Context context) {
        // The builder names the channel audio_cache, and the ongoing flag keeps the notification
        // from being swiped away while it is shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    /** Writes beside the file first, so an interrupted save leaves the old file whole. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Example: a cache named state.json is written to state.json.tmp, which is then renamed
        // over state.json.
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            cache.write(out);
        }
        // A failed rename becomes an IOException, which onHandleIntent reports as ERROR.
        if (!temporary.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    @Override
    public void onDestroy() {
        // onHandleIntent runs on a worker thread, so this volatile flag is how it learns of the
        // stop.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Foreground status is held only while this request runs and is dropped after the
        // broadcast.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            save(this, filename, cache);
            // The check comes after the save, so CANCELLED still means the file was written.
            if (cancelled) {
                result = "CANCELLED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // The default category means a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}

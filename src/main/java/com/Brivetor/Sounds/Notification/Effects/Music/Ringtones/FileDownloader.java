/*
 * Runs download requests one at a time on the IntentService worker thread. Each url's body goes to
 * a temporary .part file, which is renamed to the target path only once it is complete. Cancel
 * requests are recorded with their timestamp in onStartCommand, in a map the worker checks before
 * connecting, after each read and after the read loop. Each outcome is a local broadcast whose
 * action is the BROADCAST prefix plus the outcome name and whose extras copy the request's, so a
 * receiver can match it to its request.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time to a file over HTTP(S). Each broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) carries the request's extras. CANCEL stops the download of its url
 * that was asked for before it, whether running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";

    /** When each url's download was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // runs on the main thread at once, so a running download sees it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The map is concurrent because it is written here and read by the worker thread. A
            // cancel without a timestamp takes the current time. The cancel intent is still passed
            // to super, so it is also queued, and onHandleIntent returns at once for it.
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel covers every request for the url made at or before it. Example: a request at 1000
     * and a cancel at 1500 give cancelled; a later request at 2000 is not, since 1500 < 2000. A
     * request without a timestamp reads 0, so any cancel recorded for its url stops it.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing target counts as done unless the request asks to overwrite, so no connection
        // is made.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // Writing into the .part file means the target path never holds a partial body.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only 200 counts as success; any other status becomes an ERROR broadcast carrying the
            // status line.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are dropped and the type is lowercased before the lookup, so "Text/HTML;
            // charset=UTF-8" is checked as "text/html". The list must therefore hold lowercase
            // types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is sent as
            // the total.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Breaking here stops writing; the check after the loop then deletes the part
                    // file and reports CANCELLED.
                    if (isCancelled(url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most every 250 ms. lastReport starts at 0, so the
                    // first chunk is always reported.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent report = new Intent(intent);
                        report.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
                        report.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        broadcast(report, "PROGRESS", null);
                    }
                }
            }
            if (isCancelled(url, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (part.renameTo(file)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            // Any I/O failure, including a refused rename, deletes the part file and sends the
            // exception message with ERROR.
            part.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

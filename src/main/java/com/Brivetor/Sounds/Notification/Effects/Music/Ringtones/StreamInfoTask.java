/*
 * Fetches a stream server's status page, strips its markup and parses the one comma-separated line
 * into a TrackInfo. TrackInfoLoader runs load off the main thread and hands the listener
 * TrackInfo.empty() whenever load returns null or throws.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html: one comma-separated line of current
 * listeners, status, peak, max and unique listeners, bitrate and the song title.
 */
public class StreamInfoTask extends TrackInfoLoader<String> {
    public StreamInfoTask(OnContentLoadedListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        // the server answers its status page only to a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A stalled connect or read throws, and doInBackground turns that into an empty result.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            // A cancelled task stops reading early and parses whatever arrived.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                body.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // The limit of 7 keeps commas in the title inside the last field, so
        // "5,1,9,100,7,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo trackInfo = new TrackInfo();
        // A field that is not a number throws NumberFormatException, which also ends as an empty
        // result.
        trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
        trackInfo.onlineStatus = Integer.parseInt(fields[1].trim());
        trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
        trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
        trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
        trackInfo.bitrate = Integer.parseInt(fields[5].trim());
        trackInfo.songTitle = fields[6].trim();
        return trackInfo;
    }
}

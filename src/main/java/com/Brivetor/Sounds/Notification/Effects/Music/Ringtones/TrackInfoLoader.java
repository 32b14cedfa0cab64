package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's info off the main thread and hands it to the listener, TrackInfo.empty() when
 * it finds none or fails. A cancelled loader hands over nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
    private final OnContentLoadedListener listener;

    protected TrackInfoLoader(OnContentLoadedListener listener) {
        this.listener = listener;
    }

    /** Returns null when nothing was found. */
    protected abstract TrackInfo load(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final TrackInfo doInBackground(P... sources) {
        try {
            return load(sources[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onContentLoaded(trackInfo != null ? trackInfo : TrackInfo.empty());
    }

    /** The title and bitrate that the retriever, its data source set, reads; null when neither. */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) throws IOException {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return null;
            }
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.songTitle = title != null ? title : "";
            trackInfo.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return trackInfo;
        } finally {
            retriever.release();
        }
    }
}

/*
 * Supplies the url-reading step of a TrackInfoLoader by filling a MediaMetadataRetriever from the
 * network.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a sound on a web server.
 */
public class HttpInfoTask extends TrackInfoLoader<String> {
    public HttpInfoTask(OnContentLoadedListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The header map is empty, so the request carries no extra headers; readMetadata turns the
        // filled retriever into the TrackInfo.
        retriever.setDataSource(url, new HashMap<String, String>());
        return readMetadata(retriever);
    }
}

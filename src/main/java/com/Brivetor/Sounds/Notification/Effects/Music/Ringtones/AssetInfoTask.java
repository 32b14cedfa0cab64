/*
 * Extracts track metadata from a sound packaged in the app's assets: the asset's descriptor, start
 * offset and length feed a MediaMetadataRetriever, and TrackInfoLoader's readMetadata turns it
 * into a TrackInfo.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a sound shipped in the app's assets.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    public AssetInfoTask(OnContentLoadedListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor asset) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readMetadata(retriever);
        } finally {
            // The descriptor is closed whether reading succeeds or throws.
            asset.close();
        }
    }
}

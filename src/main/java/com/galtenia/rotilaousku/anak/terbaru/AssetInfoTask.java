/*
 * Tag-reading task for bundled assets: it only changes how the retriever is fed, passing the
 * descriptor's start offset and length so that only the asset's span of the shared file is read.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, run with its AssetFileDescriptor, which it closes.
 */
class AssetInfoTask extends FileTrackInfoTask {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor asset = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
        } finally {
            // In finally, so the descriptor is closed whether setDataSource succeeds or throws.
            asset.close();
        }
    }
}

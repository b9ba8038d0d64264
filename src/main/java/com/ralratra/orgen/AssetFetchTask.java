/*
 * Hands a bundled track's asset descriptor to the metadata retriever, so the inherited background
 * read can fill title, artist, album and year.
 */
package com.ralratra.orgen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a bundled track.
 */
class AssetFetchTask extends AudioItemInfoTask<AssetFileDescriptor> {

    AssetFetchTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        // The offset and length limit reading to this asset's own slice of the package file.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
    }
}

/*
 * Supplies the data source for a metadata lookup: the url goes to MediaMetadataRetriever with an
 * empty header map, so no extra request headers are sent.
 */
package com.ralratra.orgen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track.
 */
class ShoutcastLookupTask extends AudioItemInfoTask<String> {

    ShoutcastLookupTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}

/*
 * Runs metadata extraction off the main thread. A subclass only supplies the data source; this
 * class fills a new item and passes it, with an empty Shoutcast info, to the callback when the
 * task ends.
 */
package com.ralratra.orgen;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's metadata into an AudioItem and hands it on the main thread to the callback,
 * with no stream data.
 */
abstract class AudioItemInfoTask<P> extends TrackInfoTask<P, AudioItem> {

    interface InfoTaskCallback {
        void callback(AudioItem infoItem, ShoutcastInfo shoutcastInfo);
    }

    private final InfoTaskCallback callback;

    AudioItemInfoTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Gives the retriever its data source.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @SafeVarargs
    @Override
    protected final AudioItem doInBackground(P... sources) {
        // A fresh item is returned even when reading fails, so the callback gets an item whose
        // fields may be null.
        AudioItem item = new AudioItem();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; any others are ignored.
            setDataSource(retriever, sources[0]);
            item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        callback.callback(item, ShoutcastInfo.empty());
    }
}

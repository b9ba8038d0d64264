package com.ralratra.orgen;

/**
 * The cache record of one url: whether a copy is on storage, where, its status and the stored
 * playback position.
 */
class CacheItem {

    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The one instance empty() returns, shared by every caller, so a change to its fields reaches
     * them all.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The url the item is kept under.
     */
    final String filename;
    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}

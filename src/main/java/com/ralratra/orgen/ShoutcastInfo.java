package com.ralratra.orgen;

/**
 * What a SHOUTcast server's status page tells of a live stream.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    boolean online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string rather than null, so getName on a fresh instance or on EMPTY gives
     * a usable string.
     */
    String name = "";

    /**
     * The one instance that means "no stream data"; compared by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}

/*
 * Callback that receives an AudioItem holding the details found for a track.
 */
package com.ralratra.orgen;

interface TrackDetailsListener {
    void onTrackDetails(AudioItem details);
}

package com.ralratra.orgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the registered map of a cache file to that file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.ralratra.orgen.extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, under the cache
     * service's download notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start repeats this call with the same notification id, which updates the one
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.status_downloading)).build());
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered for the file, and then nothing is written.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Utils.sendLocalBroadcast(this, new Intent("com.ralratra.orgen.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename));
    }
}

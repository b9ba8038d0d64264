/*
 * Marks one url as downloaded in a named cache file and rewrites that file. It then broadcasts
 * SAVED or ERROR, echoing the key, path and autoplay extras of the request.
 */
package com.ralratra.orgen;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA = "com.ralratra.orgen.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.ralratra.orgen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // The registered map is used when the service holds one, so the map in memory and the
            // file keep the same state. Otherwise a map is built from the file, or left empty if
            // the file does not exist yet.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setItemPath(key, path);
            map.setItemCached(key, true);
            // Status is set last, so a status listener on a registered map is told only after the
            // path and cached flag are in place.
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Utils.sendLocalBroadcast(this, new Intent("com.ralratra.orgen.AudioCacheUpdater.broadcast." + result)
                .putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }
}

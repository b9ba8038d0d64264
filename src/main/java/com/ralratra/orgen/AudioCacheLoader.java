/*
 * Loads one cache file in the background into a fresh map and registers that map with the cache
 * service under the file's name. It then broadcasts the outcome so receivers can act on it.
 */
package com.ralratra.orgen;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it under the file's name and reports LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralratra.orgen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralratra.orgen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result starts as success and only the catch blocks change it. Malformed lines reach
        // the IOException branch through readFrom's wrapping, so they give ERROR, not
        // FILE_NOT_FOUND.
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(getFileStreamPath(filename));
            // Registration comes only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, as in ...broadcast.LOADED, and the merge flag from the
        // request is passed back unchanged.
        Utils.sendLocalBroadcast(this, new Intent("com.ralratra.orgen.AudioCacheLoader.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

package com.ralratra.orgen;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, by url. Items are made when first set; every status change
 * is reported to the status listener. Saved as one line an item: url, cached, status, path and
 * progress, separated by tabs.
 */
class AudioCacheMap {

    interface ItemDeleteCallback {
        void onItemDeleted(String filename, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The application, set by the cache service; the cache directory lies in its storage.
     */
    static Context context;

    CacheListener.StatusListener statusListener;
    ItemDeleteCallback deleteCallback;
    /**
     * ConcurrentHashMap takes no null keys, so every lookup with a null url throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(ItemDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The path of the url's copy in the shared cache file, audio_cache.dat, or null without one.
     */
    static String getCachedPath(String url) {
        AudioCacheMap shared = AudioCacheService.getCacheMap("audio_cache.dat");
        // Null while audio_cache.dat has no registered map or the url is not marked cached.
        return shared != null && shared.isCached(url) ? shared.getItemPath(url) : null;
    }

    private CacheItem item(String url) {
        // Setters create and store an item on first use. getItem, by contrast, never adds one.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    boolean hasItem(String url) {
        return items.containsKey(url);
    }

    CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A missing url yields the shared empty item, so readers never see null and never add
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    boolean isCached(String url) {
        return getItem(url).cached;
    }

    void setItemCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    void setItemStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = item(url);
        // The listener hears only real changes. Setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    void setItemProgress(String url, int progress) {
        item(url).progress = progress;
    }

    String getItemPath(String url) {
        return getItem(url).path;
    }

    void setItemPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * The cache folder in the app's external files, or in its internal files without external
     * storage.
     */
    String getDirectory() {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "cache").getPath();
    }

    /**
     * A path in the cache folder named after the url's hash and its last segment, so each url gets
     * its own file.
     */
    String generateItemPath(String url) {
        // This keeps the text after the last slash and turns any character other than a letter,
        // digit, dot, underscore or dash into an underscore: "song 1.mp3" becomes "song_1.mp3". A
        // url without a slash is used whole.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash prints as unsigned hex, so -1 becomes "ffffffff".
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's items; where both hold a url, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects then sit in both maps, so a later change through either map
        // shows in both.
        items.putAll(other.items);
    }

    void writeTo(File file) throws IOException {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            for (CacheItem item : items.values()) {
                // A null path is written as the text "null" and reads back as that text. A tab
                // inside any field makes more than five fields, and readFrom then rejects the
                // file.
                out.println(item.filename + "\t" + item.cached + "\t" + item.status + "\t" + item.path + "\t" + item.progress);
            }
            // PrintWriter hides write errors, so they are checked here, before close.
            if (out.checkError()) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    void readFrom(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so an empty last field still counts
                // toward the five.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not a cache file: " + file);
                }
                // Lines add to or overwrite existing items. Items read before a bad line stay in
                // the map.
                CacheItem item = item(fields[0]);
                item.cached = Boolean.parseBoolean(fields[1]);
                item.status = CacheItem.CacheStatus.valueOf(fields[2]);
                item.path = fields[3];
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

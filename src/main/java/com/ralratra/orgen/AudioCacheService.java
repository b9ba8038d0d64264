/*
 * Keeps the in-memory audio cache map for the current cache file and turns requests into work for
 * helper services started by intent: AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Their local broadcasts come back to the four inner receivers, which update
 * item statuses, adjust shared bookkeeping and re-announce results as AudioCache broadcasts. Start
 * commands and bound clients drive it through download, deleteItem and the item accessors. A
 * download adds its URL to pendingUrls, raises activeDownloads and puts the service in the
 * foreground, and each terminal broadcast for a tracked URL undoes that and saves if dirty.
 * loadingFilename, savingFilename and queuedFilename let only one load and one save run per
 * filename, and a queued load waits until the running save ends. A static filename-to-map registry
 * lets the helpers reach maps by name.
 */
package com.ralratra.orgen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Counts downloads that hold the foreground notification. Each download() that starts the
     * downloader adds one, and each DOWNLOADED, CANCELLED or ERROR for a tracked URL takes one
     * away. The count is clamped at 0, and stopForeground runs only when it gets back to 0.
     */
    private int activeDownloads;
    /**
     * Each receiver field is set and registered with the local broadcast manager in onCreate, and
     * unregistered and set to null in onDestroy, so null means not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used by progress updates, which post under the same id as the foreground notification and so
     * change that notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so each progress update only changes the text and
     * bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them work before
     * onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs whose download this service started or saw as downloading. It is created on first add
     * and set back to null when its last entry is removed, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Given to every map this service creates or adopts; a delete result becomes a DELETED
     * broadcast on success or an ERROR broadcast with the unable_to_delete_file message on
     * failure.
     */
    private AudioCacheMap.ItemDeleteCallback deleteCallback =
            new AudioCacheMap.ItemDeleteCallback() {
                @Override
                public final void onItemDeleted(String filename, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(filename, path);
                    } else {
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,
                                path));
                    }
                }
            };
    /**
     * The map of the current cache file. setCurrentFile and a merge load replace it, onDestroy
     * sets it to null, and the public accessors fall back to empty results when it is null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Optional outside listener; each status change is passed to it after the STATUS_CHANGE
     * broadcast when it is not null.
     */
    private CacheListener.StatusListener listener;
    /**
     * Static registry shared by every instance, created on the first registerCacheMap. It is a
     * ConcurrentHashMap, so readers on other threads can look maps up by filename while this
     * service puts and removes entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file a loader is working on, or "" when none. startLoader refuses a second start
     * for the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts for other names
     * are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved, or "" when none; startSaver drops a second save of this name
     * and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * lastActivityMillis and lastSavedMillis together make up the dirty flag. A status change,
     * load or merge moves activity forward, and a confirmed save moves saved forward to the time
     * that save started.
     */
    private long lastActivityMillis;
    private long lastSavedMillis;
    /**
     * Start time of the running save, copied into lastSavedMillis only when that save reports
     * SAVED.
     */
    private long savingStartedMillis;
    /**
     * Cache file that cacheMap belongs to, "" until setCurrentFile runs. SAVE_CACHE and LOAD_CACHE
     * fall back to it, and each download is tagged with it so the downloader receiver can tell
     * which cache owns the result.
     */
    String currentFilename = "";
    /**
     * A file to load once the running save ends; every saver outcome starts it and clears it, and
     * startLoader clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Attached to the current map. Each status change marks the cache dirty by moving
     * lastActivityMillis, then broadcasts STATUS_CHANGE carrying the status enum name and the item
     * key.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastActivityMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ralratra.orgen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralratra.orgen.extra.STATUS", status.name());
            intent.putExtra("com.ralratra.orgen.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Empty or null names are ignored. A null map removes the entry, so registerCacheMap("a",
     * null) unregisters "a"; a non-null map replaces whatever was registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the boolean "notfound_" + filename from the private preferences file
     * "AudioCacheService", which markFileNotFound writes. Returns false for an empty name or when
     * the flag was never set; filename must not be null, since its length is read first.
     */
    static boolean isFileNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Starts a save of the current file only when the cache is dirty; startSaver still skips it
     * when that file is already being saved or the name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag read by isFileNotFound. apply commits the edit in the background, so a read
     * right after sees the in-memory value even before the write reaches storage.
     */
    private static void markFileNotFound(Context context, String filename) {
        SharedPreferences prefs;
        if (filename == null || filename.length() <= 0) {
            return;
        }
        prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The save intent carries only the filename, so the map is registered under that name first.
     * Requests with no name or no map are dropped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // One save per filename at a time; a repeat request while it runs is dropped, not queued.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent startIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        startIntent.putExtra("com.ralratra.orgen.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken before the saver starts, so any change after this moment stays newer than the
        // saved time and keeps the cache dirty.
        savingStartedMillis = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(this, startIntent);
    }

    /**
     * Dirty when the last activity is newer than the last confirmed save. Example: activity 1000
     * and saved 900 gives true; a save started at 1200 that reports SAVED sets saved to 1200,
     * giving false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityMillis > lastSavedMillis);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate for API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set keeps each URL once, so adding a URL already pending changes nothing.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, unlike
     * broadcastErrorMessage, which names the item and the message.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Detaches this service from the map of filename, which stays registered, since a saver just
     * started may still read it.
     */
    final void closeCache(String filename) {
        // Clearing both callbacks stops this map's status changes and delete results from reaching
        // this service's listeners and broadcasts.
        AudioCacheMap oldCacheMap = getCacheMap(filename);
        if (oldCacheMap != null) {
            oldCacheMap.statusListener = null;
            oldCacheMap.deleteCallback = null;
        }
    }

    /**
     * No dirty check here; startSaver still drops the request when the name is empty or that file
     * is already saving.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Passes through to the current map and does nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * Announces a finished download with its source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralratra.orgen.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for filename, a fresh empty map is registered and a loader started,
     * and the loaded data lands when LOADED arrives. Otherwise the registered map is adopted; with
     * mergeAndDelete the current map's items are merged into it first. Example: current map A,
     * switching to "y" registered as B, with mergeAndDelete: B.mergeFrom(A), then cacheMap is B.
     */
    final void setCurrentFile(String filename, boolean mergeAndDelete) {
        AudioCacheMap oldCacheMap;
        oldCacheMap = AudioCacheService.getCacheMap(filename);
        if (oldCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // The map is registered before the load starts, so the LOADED handler's setCurrentFile
            // finds this same map and keeps it without merging.
            startLoader(filename);
        } else {
            oldCacheMap.deleteCallback = deleteCallback;
            oldCacheMap.statusListener = statusListener;
            if (mergeAndDelete && cacheMap != null && oldCacheMap != cacheMap) {
                oldCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = oldCacheMap;
        }
        // Set after the map is switched so currentFilename and cacheMap always name the same cache
        // once this method returns.
        currentFilename = filename;
    }

    /**
     * Null or empty names are ignored, and a file already loading is not started twice. Unlike the
     * saver, the loader is started with startService.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent startIntent = new Intent(this, AudioCacheLoader.class);
        startIntent.putExtra("com.ralratra.orgen.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(startIntent);
        // Starting the queued file directly makes its queue entry obsolete, so the saver receiver
        // will not start it a second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the URI is null or empty, or the network
     * is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // Checked first, so a second request for a URL in flight neither starts another download
        // nor raises the counter again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true the cache lookup is skipped and a new download always starts.
            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getItemPath(fromUri);
                    File cacheFile = new File(path);

                    // A cached entry whose file has gone missing falls through to a fresh
                    // download.
                    if (cacheFile.exists()) {
                        // The item is reset to READY and ALREADY_IN_CACHE carries the existing
                        // path, so callers can use the file without waiting.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ralratra.orgen.extra.FROM_URI", fromUri);
                        intent.putExtra("com.ralratra.orgen.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // Network is checked only when a download is needed, so cache hits work offline.
            if (!NetworkChecker.isAvailable()) {
                return false;
            }

            // Setting QUEUED goes through statusListener, which marks the cache dirty and
            // broadcasts STATUS_CHANGE.
            cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            File cacheDirectory = new File(cacheMap.getDirectory());
            // mkdirs creates the directory and any missing parents and does nothing when they
            // already exist.
            cacheDirectory.mkdirs();
            // The generated path is stored on the item, and the intent reads it back from the map.
            String path = cacheMap.generateItemPath(fromUri);

            cacheMap.setItemPath(fromUri, path);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.ralratra.orgen.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.ralratra.orgen.extra.TO_PATH", cacheMap.getItemPath(fromUri));
            downloadIntent.putExtra("com.ralratra.orgen.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.ralratra.orgen.extra.AUTOPLAY", autoplay);
            // The current cache file is passed along and echoed in the downloader's broadcasts,
            // where the receiver compares it with currentFilename to decide whether the result
            // belongs to this map or goes to AudioCacheUpdater.
            downloadIntent.putExtra("com.ralratra.orgen.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.ralratra.orgen.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.ralratra.orgen.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("com.ralratra.orgen.extra.OVERWRITE", false);
            // Responses of type text/html are listed as unacceptable for the downloader.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.ralratra.orgen.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);
            // The counter goes up and the service enters the foreground only for a download that
            // starts, since only such a download ends with a terminal broadcast that brings it down.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // Uses the same notification id that progress updates post under, so they refresh this
            // foreground notification.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // Marked pending only after the downloader is started, which keeps pendingUrls and
            // activeDownloads moving together for downloads started here.
            addPendingUrl(fromUri);
            return true;
        }
        return false;
    }

    /**
     * False when no map is loaded.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the item
     * is not cached. Otherwise it returns true at once, even though a file delete runs
     * asynchronously and reports its result later as DELETED or ERROR.
     */
    public final boolean deleteItem(final String fromUri) {
        String path;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        path = cacheMap.getItemPath(fromUri);
        if (path != null && path.length() > 0) {
            File cacheFile = new File(path);
            if (cacheFile.exists()) {
                final String filePath = path;
                // Runs when the deleter finishes; success marks the item uncached and READY before
                // broadcasting DELETED, and failure broadcasts ERROR with the
                // unable_to_delete_file message.
                CacheFileDeleter.DeleteResultListener resultListener =
                        new CacheFileDeleter.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean status) {
                                if (status) {
                                    cacheMap.setItemCached(fromUri, false);
                                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                    return;
                                }
                                broadcastErrorMessage(fromUri, getString(
                                        R.string.unable_to_delete_file, filePath));
                            }
                        };
                CacheFileDeleter deleter = new CacheFileDeleter(resultListener);
                deleter.execute(path);
                return true;
            } else {
                // The file is already gone, so the entry is just marked uncached and READY without
                // a deleter or a broadcast.
                cacheMap.setItemCached(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadUrl(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is loaded.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setItemCached(fromUri, cached);
        }
    }

    /**
     * False when no map is loaded.
     */
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Returns "" when no map is loaded.
     */
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * Announces that the named cache file has been loaded into, or merged into, the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for item deletes started here and for deletes reported by the map's delete
     * callback.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralratra.orgen.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra holds the item key the message refers to.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralratra.orgen.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass cache filenames, which go out under the FILENAME extra.
     */
    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.ralratra.orgen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralratra.orgen.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when the URL is in pendingUrls; null URLs and a null set give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the static AudioCacheMap context, the notification channel,
     * the current map and the four receivers before any command or bind is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration, so download notifications stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already supplies a map; it is replaced only when null or the
        // shared EMPTY instance, and then gets the status listener either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.ralratra.orgen.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralratra.orgen.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralratra.orgen.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralratra.orgen.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralratra.orgen.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.ralratra.orgen.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralratra.orgen.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralratra.orgen.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save or load can be in flight for a freshly created service, so both names
                // start empty.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.ralratra.orgen.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralratra.orgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralratra.orgen.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralratra.orgen.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.ralratra.orgen.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralratra.orgen.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralratra.orgen.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no helper broadcast changes the map during teardown.
     * savingFilename is reset to "" before saveIfChanged, so an earlier save of the same file does
     * not block this final one, and the save starts while cacheMap is still set, since startSaver
     * drops a null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing, so they only make sure the service
     * is running. It expects a non-null intent with an action. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ralratra.orgen.AudioCache.action.START")) {

        } else if (action.equals("com.ralratra.orgen.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
            // An empty filename falls back to the current file; if both are empty, startSaver
            // drops the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the cache is dirty; without it
            // every request saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralratra.orgen.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ralratra.orgen.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores a name that is empty or already loading.
            startLoader(filename);
        } else if (action.equals("com.ralratra.orgen.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ralratra.orgen.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralratra.orgen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralratra.orgen.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and later sent for
            // autoplay.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.ralratra.orgen.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ralratra.orgen.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
            // deleteItem's result is ignored here; any outcome reaches listeners through
            // broadcasts.
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the superclass.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Handles loader results. A LOADED with MERGE_AND_DELETE folds the loaded file into the
     * current cache, a plain LOADED for the current file completes a load, and CANCELLED,
     * FILE_NOT_FOUND and ERROR are reported only for the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralratra.orgen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // In merge mode the loaded file is folded into the current cache. Example: current
                // "a" with map A, loaded "b" registered as map B: B.mergeFrom(A), cacheMap becomes
                // B and is registered under "a", file "b" is deleted and flagged not found, and
                // "b" leaves the registry.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.ralratra.orgen.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A file never merges into itself, and a merge load with no registered map for
                    // the file does nothing.
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                        AudioCacheMap oldCacheMap = AudioCacheService.getCacheMap(filename);
                        if (oldCacheMap != null) {
                            if (oldCacheMap != null) {
                                oldCacheMap.deleteCallback = deleteCallback;
                                oldCacheMap.statusListener = statusListener;
                                if (oldCacheMap != cacheMap && cacheMap != null) {
                                    oldCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = oldCacheMap;

                                // Registering under currentFilename makes later lookups of the
                                // current file return the merged map.
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                CacheFileDeleter.DeleteResultListener resultListener =
                                        new CacheFileDeleter.DeleteResultListener() {
                                            @Override
                                            public final void onDeleteResult(boolean status) {

                                            }
                                        };
                                CacheFileDeleter deleter = new CacheFileDeleter(resultListener);
                                deleter.execute(path);
                            }
                            // Flagged at once, so isFileNotFound reports the file gone before the
                            // asynchronous delete finishes.
                            AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                            merged = true;
                        }
                    }
                    // Only a completed merge marks the cache dirty and broadcasts LOADED, so the
                    // merged result is written by the next saveIfChanged.
                    if (merged) {
                        lastActivityMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // The map registered before the load is found again; the merge only runs if
                    // the registered map differs from cacheMap.
                    setCurrentFile(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    // Marks the cache dirty after loading.
                    lastActivityMillis = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // A file loaded for another cache is left in the registry, and its load is done.
                    loadingFilename = "";
                }
            } else if ("com.ralratra.orgen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the file being loaded is reported, and it frees the loader
                // slot.
                String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.ralratra.orgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    // A missing file in merge mode is only flagged; otherwise it becomes a generic
                    // error when it matches the file being loaded.
                    String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.ralratra.orgen.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                    } else {
                        if (filename == null || !filename.equals(loadingFilename)) {
                            return;
                        }
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                } else if ("com.ralratra.orgen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    // Errors in merge mode are dropped; for a normal load of the current loading
                    // file they become a generic error and free the loader slot.
                    String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.ralratra.orgen.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        if (filename == null || !filename.equals(loadingFilename)) {
                            return;
                        }
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }

    /**
     * Handles saver results for the file in savingFilename only. Each outcome clears
     * savingFilename before starting any queued load, so that load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralratra.orgen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Save time is taken when the save started, so changes made while the save ran
                // still count as unsaved.
                lastSavedMillis = savingStartedMillis;

                // The saver's result is re-announced as an AudioCache SAVED broadcast for the same
                // filename.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ralratra.orgen.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.ralratra.orgen.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";

                // A load that was waiting for this save starts now and is removed from the queue.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.ralratra.orgen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A cancelled save leaves lastSavedMillis unchanged, so the cache stays dirty.
                broadcastCancelled(filename);
                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.ralratra.orgen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralratra.orgen.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A failed save also leaves lastSavedMillis unchanged, so the next saveIfChanged
                // tries again.
                broadcastGenericError();
                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralratra.orgen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.ralratra.orgen.extra.PATH");
                boolean isAutoplay = intent.getBooleanExtra("com.ralratra.orgen.extra.AUTOPLAY", false);
                // When autoplay was requested, the PendingIntent is sent; a cancelled
                // PendingIntent is ignored.
                if (isAutoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.ralratra.orgen.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // Only a URL this service is tracking releases its pending entry and a unit of
                // activeDownloads; an untracked one is still announced as DOWNLOADED.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, path);

                    // Example: two downloads running gives 2; the first finish leaves 1 and the
                    // service stays in the foreground; the second gives 0, which saves if dirty
                    // and calls stopForeground(true), which also removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if ("com.ralratra.orgen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.KEY");
                // Cancels and errors for URLs that are not pending are ignored, so they never
                // lower the counter.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ralratra.orgen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as associated when its
     * AUDIO_CACHE_FILENAME equals currentFilename; any other download is acted on here only if the
     * current map already has the URL. Terminal events for associated or pending URLs lower
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean associated = false;
            String audioCacheFilename = intent.getStringExtra("com.ralratra.orgen.extra.AUDIO_CACHE_FILENAME");
            // The download belongs to the currently loaded cache file
            associated = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename);

            if ("com.ralratra.orgen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Downloads that neither belong to the current file nor appear in the current map
                // are ignored.
                if (!associated && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                String path = intent.getStringExtra("com.ralratra.orgen.extra.TO_PATH");
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Tracked as pending even when this service did not start it; the counter is not
                // raised here, and the clamp at 0 absorbs the later decrement.
                addPendingUrl(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                        "com.ralratra.orgen.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ralratra.orgen.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ralratra.orgen.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            // Starts a new if chain, but the actions differ, so at most one branch handles a
            // broadcast.
            if ("com.ralratra.orgen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The item is marked cached before DOWNLOADED is set, so listeners told of the
                // status can already see the file as cached.
                if (associated || cacheMap.hasItem(fromUri)) {
                    String path = intent.getStringExtra("com.ralratra.orgen.extra.TO_PATH");
                    cacheMap.setItemCached(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean isAutoplay = intent.getBooleanExtra("com.ralratra.orgen.extra.AUTOPLAY",
                            false);
                    if (isAutoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ralratra.orgen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Computed before the pending entry is removed, since removal would make
                    // isPending false.
                    boolean tracked = associated || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, path);

                    if (tracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the branch above updated the current map. Example: the download
                // is tagged "b" while "a" is current, so the current map is updated if it has the
                // URL and AudioCacheUpdater is also asked to record it in "b".
                if (!associated) {
                    // Another cache file owns this download; let the updater record it there
                    String path = intent.getStringExtra("com.ralratra.orgen.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null && path.length() > 0) {
                        Intent updaterIntent = new Intent(
                                "com.ralratra.orgen.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras are copied first, then KEY, PATH and the cache
                            // filename are set so the updater finds them under the names it reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ralratra.orgen.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename);
                        updaterIntent.putExtra("com.ralratra.orgen.extra.KEY",
                                fromUri);
                        updaterIntent.putExtra("com.ralratra.orgen.extra.PATH",
                                path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.ralratra.orgen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!associated && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                // Both counts default to 0 when absent, and setProgress(0, 0, false) shows no bar.
                long progress = intent.getLongExtra("com.ralratra.orgen.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.ralratra.orgen.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.ralratra.orgen.extra.TO_PATH");
                String filename = "";
                // The notification text is the last path segment, split on '/' first and then
                // '\\'. Example: "/cache/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3",
                // and a path with no separator is used whole.
                if (path != null) {
                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }
                    if (index < 0) {
                        filename = path;
                    } else {
                        index++;
                        filename = path.substring(index);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // Posting under the foreground notification's id updates that notification rather
                // than adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.ralratra.orgen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!associated && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                // The CANCELLED status is set for any relevant item, while the counter only drops
                // for associated or pending URLs.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (associated || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ralratra.orgen.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralratra.orgen.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!associated && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                // A downloader message is forwarded with the item key; without one, a generic
                // error goes out instead.
                String message = intent.getStringExtra("com.ralratra.orgen.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.ralratra.orgen.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.ralratra.orgen.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.ralratra.orgen.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastGenericError();
                }

                // As with cancels, only associated or pending URLs release their pending entry and
                // lower the counter, which saves if dirty and leaves the foreground at 0.
                if (associated || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

/*
 * Drives the audio cache end to end through a local TestServer. The server serves a playable
 * track, an HTML page, and a track sent in two halves. The app is launched with a saved playlist
 * of those three URLs. Each test then works through the context menu or through intents sent
 * straight to AudioCacheService. Cache broadcasts and the downloader's CANCELLED broadcast are
 * recorded by the last segment of their action, so assertions compare short names such as
 * DOWNLOADED.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String CACHE = "com.ralratra.orgen.AudioCache.broadcast.";
    private static final String EXTRA = "com.ralratra.orgen.extra.";
    /**
     * Only the length matters here. The 40000 bytes are compared with the size of the downloaded
     * file and with the last progress value shown in the notification.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Handed to serveInHalves together with release. The cancel test waits on halfSent before
     * cancelling, then counts release down to let the rest of the slow track go.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private TestServer server;
    private AppHost host;
    private String track;
    private String page;
    private String slow;
    private List<String> events;
    private Audio276564 activity;
    private AudioCacheService cache;

    /**
     * The host must be built before record is called. AppHost's constructor clears the
     * LocalBroadcastManager singleton, so a receiver registered earlier would sit on the discarded
     * instance.
     */
    @Before
    public void launchWithRemoteTracks() throws IOException {
        server = new TestServer();
        track = server.serve("/track.ogg", "audio/ogg", audio);
        page = server.serve("/page", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        slow = server.serveInHalves("/slow.ogg", audio, halfSent, release);
        host = new AppHost();
        events = host.record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR",
                CACHE + "SAVED", CACHE + "LOADED", "com.ralratra.orgen.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void stopServer() {
        // Counts release down first, so a server still holding back the second half of the slow
        // track is not left blocked when it closes.
        release.countDown();
        server.close();
    }

    private void launch() throws IOException {
        // The menu indexes used by the tests follow this order: 0 is the track, 1 the HTML page
        // and 2 the slow track.
        activity = host.launchWith(new String[]{track, page, slow}, new String[]{"Track", "Page", "Slow"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        cache = host.service(AudioCacheService.class);
    }

    @Test
    public void bindingLoadsTheSharedCacheAndMergesTheOldFileOnce() throws IOException {
        File old = host.app.getFileStreamPath("Audio276564_cache.dat");
        // Written before launch so that binding finds the file under its old name. The assertions
        // then expect it merged into the shared map, deleted, and afterwards reported as not
        // found.
        Files.write(old.toPath(), (track + "\ttrue\tREADY\t/x/track.ogg\t1200\n").getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(Arrays.asList("ERROR", "LOADED"), events);
        assertTrue(cache.isCached(track));
        assertFalse(old.exists());
        assertTrue(AudioCacheService.isFileNotFound(cache, "Audio276564_cache.dat"));
    }

    @Test
    public void downloadingATrackCachesItAndSavesTheCache() throws Exception {
        launch();
        final List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ralratra.orgen.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the download notification at each progress broadcast. The last entry therefore
        // holds the value on screen when the final broadcast went out.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // Drops the broadcasts from loading, so only those of the download below remain.
        events.clear();
        host.chooseFromContextMenu(0, 12);
        String path = cache.getItemPath(track);
        assertTrue(path.startsWith(host.app.getExternalFilesDir(null) + "/cache/"));
        assertEquals(audio.length, new File(path).length());
        assertTrue(cache.isCached(track));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        assertEquals(audio.length, (int) progress.get(progress.size() - 1));
        // Choosing the same entry again, once the track is cached, is expected to end the cache
        // service's foreground state.
        host.chooseFromContextMenu(0, 12);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Drops the registered map, so getCacheMap below returns what the loader reads back from
        // audio_cache.dat. This shows the save reached the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(track));
    }

    @Test
    public void aChangeMadeWhileTheCacheSavesIsSavedLater() throws IOException {
        launch();
        // deliver hands SAVE_CACHE, and any service it starts, their intents without running their
        // queued work. Idling AudioCacheSaver's worker looper then runs the saver's work alone.
        host.app.startService(new Intent("com.ralratra.orgen.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.deliver();
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // Moves the clock 5 ms on, so the status change below comes later than the save just run.
        // The second request, made only if something changed, must still write that change.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        cache.setItemStatus(track, CacheItem.CacheStatus.QUEUED);
        host.settle();
        host.app.startService(new Intent("com.ralratra.orgen.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("\tQUEUED\t"));
    }

    @Test
    public void theDownloadIntentAndDeleteIntentWorkWithoutTheActivity() throws IOException {
        launch();
        // These intents reach AudioCacheService directly rather than through the activity's
        // context menu.
        host.app.startService(new Intent("com.ralratra.orgen.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", track));
        host.settle();
        String path = cache.getItemPath(track);
        assertTrue(new File(path).exists());
        host.app.startService(new Intent("com.ralratra.orgen.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", track));
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(track));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileLoadingThePlaylistFirst() throws IOException {
        launch();
        AudioService player = host.service(AudioService.class);
        // Clears the player's playlist, so the chosen entry must load the playlist again before
        // playing. The title check shows that it did.
        player.setPlaylist(null);
        host.chooseFromContextMenu(0, 11);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Track", player.getTitle());
        assertFalse(player.isStreaming());
        // The player's private MediaPlayer must have the cached file as its source, not the URL.
        MediaPlayer media = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(cache.getItemPath(track)), shadowOf(media).getDataSource());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndACancelRemovesThePartialFile() throws Exception {
        launch();
        // The page is served as text/html, so its download must end in ERROR with no file left
        // behind.
        host.chooseFromContextMenu(1, 12);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.cacheMap.getStatus(page));
        assertFalse(new File(cache.getItemPath(page)).exists());

        // choose and deliver start the slow download without settling, since settle would wait for
        // it to finish. The cancel entry goes in after half the bytes arrive, and only then is the
        // rest released.
        host.choose(2, 12);
        host.deliver();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        host.choose(2, 13);
        host.deliver();
        release.countDown();
        host.settle();
        // The cancel must leave CANCELLED status, delete the partial file and let FileDownloader
        // broadcast CANCELLED.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.cacheMap.getStatus(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertTrue(events.contains("CANCELLED"));
    }

    @Test
    public void deleteAndResetProgressFromTheContextMenu() throws IOException {
        launch();
        host.chooseFromContextMenu(0, 12);
        String path = cache.getItemPath(track);
        // Deleting the downloaded track through the menu must remove its file and broadcast
        // DELETED.
        host.chooseFromContextMenu(0, 19);
        assertFalse(new File(path).exists());
        assertTrue(events.contains("DELETED"));

        // A nonzero progress is set directly, so the reset entry has something to clear.
        cache.setItemProgress(track, 5000);
        host.chooseFromContextMenu(0, 18);
        assertEquals(0, cache.getItem(track).progress);
    }

    @Test
    public void theRefreshTaskMarksAnItemWithoutItsFileAsNotCached() throws IOException {
        launch();
        // Points the track at a file that does not exist while marking it cached. Stopping and
        // restarting the activity is then expected to bring the flag back in line with the missing
        // file.
        cache.cacheMap.setItemPath(track, new File(host.app.getFilesDir(), "gone.ogg").getPath());
        cache.setItemCached(track, true);
        host.activity.pause().stop();
        host.settle();
        host.activity.restart();
        host.settle();
        assertFalse(cache.isCached(track));
    }
}

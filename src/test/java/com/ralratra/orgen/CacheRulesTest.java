/*
 * Checks AudioCacheMap's rules on their own, and the broadcasts FileDownloader sends when a
 * download fails. Only the path test and the download test build an AppHost. The download test
 * uses the host so that the started service really runs.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * Key a is only in map, c is only in other, and b is in both. The expected list therefore
     * shows both maps' items kept, with other's DOWNLOADED replacing map's READY for b.
     */
    @Test
    public void mergeKeepsBothMapsItemsAndTheOthersWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemStatus("a", CacheItem.CacheStatus.READY);
        map.setItemStatus("b", CacheItem.CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        other.setItemStatus("c", CacheItem.CacheStatus.QUEUED);
        map.mergeFrom(other);
        assertEquals(Arrays.asList(CacheItem.CacheStatus.READY, CacheItem.CacheStatus.DOWNLOADED, CacheItem.CacheStatus.QUEUED),
                Arrays.asList(map.getStatus("a"), map.getStatus("b"), map.getStatus("c")));
    }

    @Test
    public void eachUrlGetsItsOwnFileInTheCacheDirectory() {
        // Made only for its constructor, which clears the static LocalBroadcastManager instance
        // and the cacheMaps left by earlier tests.
        new AppHost();
        AudioCacheMap map = new AudioCacheMap(null);
        // Both URLs end in track.ogg, so different results show the path is not taken from the
        // file name alone. Asking again for the first URL must give the same path.
        String first = map.generateItemPath("http://127.0.0.1/a/track.ogg");
        String second = map.generateItemPath("http://127.0.0.1/b/track.ogg");
        assertNotEquals(first, second);
        assertEquals(map.getDirectory(), new File(first).getParent());
        assertEquals(first, map.generateItemPath("http://127.0.0.1/a/track.ogg"));
    }

    @Test
    public void onlyRealStatusChangesReachTheListener() {
        final List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (filename, status) -> heard.add(filename + " " + status);
        // The repeated QUEUED and the change to the cached flag must both stay silent, leaving
        // only the two real status changes in heard.
        map.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setItemCached("a", true);
        map.setItemStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED"), heard);
    }

    @Test
    public void aMissingPageOrAClosedPortIsADownloadError() throws Exception {
        AppHost host = new AppHost();
        List<String> events = host.record("com.ralratra.orgen.FileDownloader.broadcast.ERROR",
                "com.ralratra.orgen.FileDownloader.broadcast.DOWNLOADED");
        // The first download asks a running server for a path it does not serve. The second reuses
        // that URL after the server is closed, so the connection is refused.
        String missing;
        try (TestServer server = new TestServer()) {
            missing = server.url("/missing.ogg");
            download(host, missing);
        }
        download(host, missing);
        assertEquals(Arrays.asList("ERROR", "ERROR"), events);
        assertFalse(new File(host.app.getFilesDir(), "out.ogg").exists());
    }

    private static void download(AppHost host, String url) {
        // Under Robolectric, startService only records the intent. settle then delivers it and
        // runs the downloader's queue to the end.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.ralratra.orgen.extra.FROM_URI", url)
                .putExtra("com.ralratra.orgen.extra.TO_PATH", new File(host.app.getFilesDir(), "out.ogg").getPath()));
        host.settle();
    }
}

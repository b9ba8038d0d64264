/*
 * Checks how the playlist manager saves, loads, expands and cancels. It judges this by the
 * manager's local broadcasts and by Audio276564_playlist.json in the app's files. Recording starts
 * before any launch, so events holds every broadcast in order, with the status after a colon where
 * one is sent. Some tests go through the activity and settle. Others call the manager,
 * Playlist.Loader or Playlist.Expander directly.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    /**
     * Action prefix shared by the manager's broadcasts and requests. The recorder keeps only the
     * part after the last dot.
     */
    private static final String PM = "com.ralratra.orgen.Audio276564.PlaylistManager.";
    private AppHost host;
    private List<String> events;

    @Before
    public void record() {
        host = new AppHost();
        events = host.record(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
    }

    /**
     * The same file that AppHost.launchWith writes.
     */
    private File saved() {
        return host.app.getFileStreamPath("Audio276564_playlist.json");
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            urls.add(item.url);
        }
        return urls;
    }

    private static Playlist shown(Audio276564 activity) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void firstStartExpandsTheBundledPlaylistAndSavesIt() throws Exception {
        Audio276564 activity = host.launch();
        // With no saved file, the first start reports NOT_FOUND, expands the bundled playlist and
        // writes it out.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(Arrays.asList("morning_tone.ogg", "evening_tone.ogg", "night_tone.ogg"), urls(shown(activity)));
        assertTrue(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8).contains("night_tone.ogg"));

        events.clear();
        // A second activity, built without the launcher intent and not kept in host.activity. It
        // must find the file just saved and load it without expanding.
        Robolectric.buildActivity(Audio276564.class).setup();
        host.settle();
        assertEquals("a later start loads the saved file", "PLAYLIST_LOADED", events.get(0));
        assertTrue(!events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void anOldFutureOrBrokenFileIsExpandedAgain() throws Exception {
        host.launch();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // json.put changes the one object and returns it, so each string is taken at once.
        // 25*3600*1000 = 90,000,000 ms puts the first stamp a day and an hour back. The second
        // stamp is an hour ahead, and the third file is not JSON.
        String[] files = {json.put("timestamp", now - 25 * 3600 * 1000L).toString(),
                json.put("timestamp", now + 3600 * 1000L).toString(), "not a playlist"};
        String[] statuses = {"STALE", "STALE", "ERROR_LOADING"};
        for (int i = 0; i < files.length; i++) {
            // Stopping saves the playlist. Settling before the write lets that save finish, so it
            // cannot overwrite the file prepared for this round.
            host.activity.pause().stop().destroy();
            host.settle();
            Files.write(saved().toPath(), files[i].getBytes(StandardCharsets.UTF_8));
            events.clear();
            host.activity = Robolectric.buildActivity(Audio276564.class).setup();
            Audio276564 activity = host.activity.get();
            host.settle();
            // Each bad file is refused with its own status, then the bundled playlist is expanded
            // and saved again with all three tracks.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:" + statuses[i], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertEquals(3, shown(activity).size());
        }
    }

    @Test
    public void refreshReExpandsWithTheSpinnerShowing() {
        Audio276564 activity = host.launch();
        events.clear();
        // The click is not settled, so the spinner is checked while the expansion is still
        // pending.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull("spinner while expanding", refresh.getActionView());
        host.settle();
        assertNull("no spinner after", refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void stopSavesTheModesAndARestartReloadsThem() throws Exception {
        Audio276564 activity = host.launch();
        // One click each is expected to set shuffle to SHUFFLE and repeat to ONE_TRACK, as the
        // JSON saved on stop shows.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.activity.pause().stop();
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        assertEquals("SHUFFLE", json.getString("shuffleMode"));
        assertEquals("ONE_TRACK", json.getString("repeatMode"));
        events.clear();
        host.activity.restart();
        host.settle();
        assertEquals("PLAYLIST_LOADED", events.get(0));
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() throws Exception {
        String[] actions = {"LOAD", "EXPAND"};
        for (String action : actions) {
            // Fetched each round, because settle may destroy and drop the manager once its queue
            // is done.
            Audio276564_PlaylistManager manager = host.service(Audio276564_PlaylistManager.class);
            final CountDownLatch hold = new CountDownLatch(1);
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            // The first message on the worker looper blocks on hold. The request sent next waits
            // behind it until the cancel has been handed over.
            new Handler(worker).post(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            // An empty current playlist is set before each request.
            Audio276564_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
            manager.onStartCommand(new Intent(PM + "action." + action)
                    .putExtra("com.ralratra.orgen.PlaylistManager.extra.FILENAME", "Audio276564_playlist.json"), 0, 1);
            manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
            hold.countDown();
            host.settle();
        }
        // The first two broadcasts must be the cancel errors for the load and then the expansion,
        // in that order.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events.subList(0, 2));
    }

    @Test
    public void savedPlaylistReadsBackWithEveryComparedField() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.folder = "Audio276564/playlist_760852_591227_276564";
        builder.ownerClass = Audio276564.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.setTracks(new String[]{"a.ogg", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"file", "stream"}).build();
        playlist.items.get(0).artist = "Artist";
        playlist.items.get(0).year = "1999";
        // Shuffling and moving to index 1 give shuffledItems and a current index that must survive
        // the write and read.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saved()))) {
            new Playlist.Loader(playlist).write(out);
        }
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, saved().getName());
        // Builds the read playlist from the loader. The assertion compares each listed field, with
        // items and shuffledItems compared by equals.
        Playlist read = new Playlist(loader, host.app);
        assertEquals(Arrays.asList(playlist.name, playlist.id, playlist.source, playlist.folder, playlist.shuffleMode,
                playlist.sourceMode, playlist.repeatMode, playlist.ownerClass, playlist.items, playlist.shuffledItems, 1),
                Arrays.asList(read.name, read.id, read.source, read.folder, read.shuffleMode, read.sourceMode,
                        read.repeatMode, read.ownerClass, read.items, read.shuffledItems, read.getCurrentIndex()));
        // The loader's timestamp must be the write time, within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void expansionPutsTheEntriesOfARemotePlaylistFileInItsPlace() throws Exception {
        try (TestServer server = new TestServer()) {
            String list = server.serve("/lists/more.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:12,Remote One\none.mp3\nhttp://127.0.0.1/two.mp3\n".getBytes(StandardCharsets.UTF_8));
            new Playlist.Builder(host.app);
            Playlist.Expander expander = new Playlist.Expander("id", "name");
            expander.source = "Audio276564/playlist_760852_591227_276564";
            Playlist expanded = expander.expand(new String[]{"morning_tone.ogg", list}, new String[]{"Morning", "More"},
                    new String[]{"m", "more"}, new String[]{"file", "playlist"}).build();
            // The relative one.mp3 resolves against the list's folder on the server, and the
            // absolute URL stays as written. Both take the playlist entry's place after the
            // bundled track.
            assertEquals(Arrays.asList("morning_tone.ogg", server.url("/lists/one.mp3"), "http://127.0.0.1/two.mp3"),
                    urls(expanded));
            assertEquals("Remote One", expanded.getItem(1).title);
            assertEquals("id", expanded.id);
        }
    }
}

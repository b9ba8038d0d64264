/*
 * Exercises the track info dialog for a bundled file, a live stream whose status page a TestServer
 * serves, and a stream at port 1 that cannot be read, and calls HtmlFetchTask directly. Before
 * each test the server answers /7.html with one comma-separated status line, and stream points at
 * /stream on the same server; the tests expect a lookup for a stream to read that page. shown()
 * reads the latest dialog, and the tests also check the activity's task, item and
 * remembered-failure fields, with recreation in between. The server is closed after each test.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TestServer server;
    private AppHost host;
    private String stream;
    private String deadStream;

    @Before
    public void serveAStatusPage() throws IOException {
        server = new TestServer();
        // The expected dialog text reads 5 as listeners, 10 as the peak, 100 as the maximum, 4 as
        // unique listeners and 128 as kbps.
        server.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Tone Radio</body></html>".getBytes(StandardCharsets.UTF_8));
        stream = server.url("/stream");
        // Nothing is expected to answer on port 1, so this stream's lookup fails; a direct fetch
        // reports -1.
        deadStream = "http://127.0.0.1:1/stream";
        host = new AppHost();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Audio276564 launchWithStreams() throws IOException {
        return host.launchWith(new String[]{"morning_tone.ogg", stream, deadStream}, new String[]{"Morning Tone", "Live", "Dead"},
                new String[]{"A bright tone.", new String(new char[100]).replace("\0", "On air.\n"), "Off air."},
                new String[]{"file", "stream", "stream"});
    }

    /**
     * Hidden views map to null, so one list comparison covers both visibility and text.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void bundledFileShowsItsTitleAndDescription() {
        host.launch();
        host.chooseFromContextMenu(0, 6);
        // The default playlist's file has no artist, album, year or status, so only title and
        // description are shown.
        assertEquals(Arrays.asList("Morning Tone", null, null, null, null, "A bright tone at 660 Hz."),
                Arrays.asList(shown(R.id.title_text), shown(R.id.artist_text), shown(R.id.album_text),
                        shown(R.id.year_text), shown(R.id.shoutcast_text), shown(R.id.description_text)));
    }

    @Test
    public void liveStreamShowsItsStatusPageAndKeepsItAcrossRecreation() throws IOException {
        launchWithStreams();
        host.chooseFromContextMenu(1, 6);
        // The title joins the item title and the station name with a blank line.
        assertEquals("Live\n\nTone Radio", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                shown(R.id.shoutcast_text));

        // The scroll offset, the title field and the dialog text must all survive recreation.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);
        Audio276564 recreated = host.recreate();
        assertEquals("Live\n\nTone Radio", recreated.trackInfoTitle);
        assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
        assertEquals("Live\n\nTone Radio", shown(R.id.title_text));
    }

    @Test
    public void anUnreadableStatusPageIsRememberedAndNotFetchedAgain() throws IOException {
        Audio276564 activity = launchWithStreams();
        host.chooseFromContextMenu(2, 6);
        assertEquals("Dead", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // The failed URL is remembered in lastBadHtml.
        assertEquals(deadStream, activity.lastBadHtml);

        host.choose(2, 6);
        // Asked again, the remembered failure starts no new task, and the dialog still shows just
        // the title.
        assertNull("no fetch", activity.trackInfoTask);
        host.settle();
        assertEquals("Dead", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
        Audio276564 activity = launchWithStreams();
        // choose does not settle, so the task is still under way when the progress dialog is
        // cancelled.
        host.choose(1, 6);
        TrackInfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertEquals(true, task.isCancelled());
        // No info dialog follows the cancel, and the pending item is cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.pendingItem);
    }

    @Test
    public void statusPageFetchReportsParseAndReadErrors() throws IOException {
        final List<String> heard = new ArrayList<>();
        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                // The empty result is compared by identity, so it records "empty" only for the
                // exact ShoutcastInfo.empty() instance.
                heard.add(info == ShoutcastInfo.empty() ? "empty" : info.getName() + " " + info.bitrate);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        };
        try (TestServer other = new TestServer()) {
            // A second server whose status page has no numbers, to reach the parse error.
            other.serve("/7.html", "text/html", "<html>no numbers</html>".getBytes(StandardCharsets.UTF_8));
            for (String url : new String[]{stream, deadStream, other.url("/stream")}) {
                new HtmlFetchTask(listener).execute(url);
                host.settle();
            }
            // Success yields only the info; an unreachable page gives -1 and an unparsable one -3,
            // and each error is followed by the empty info.
            assertEquals(Arrays.asList("Tone Radio 128", deadStream + " -1", "empty", other.url("/stream") + " -3", "empty"),
                    heard);
        }
    }
}

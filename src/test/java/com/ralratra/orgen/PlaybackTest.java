/*
 * Drives the player activity under Robolectric and checks that taps on rows, buttons, menu items
 * and context menu entries change the AudioService's playback state, position and playlist index,
 * and the title, times and seek bar on screen. launch() gives each test a host, the launched
 * activity and the service, and the tests assert on all three. The click and tapRow helpers settle
 * the host, so queued work runs before the assertions, and host.pass(ms) moves time on for
 * progress, blinking and track ends. Saved preferences and the playlist of a freshly built
 * activity show that the repeat and shuffle modes persist.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio276564 activity;
    private AudioService service;

    @Before
    public void launch() {
        host = new AppHost();
        activity = host.launch();
        // Fetched after the launch; the tests read playback state, position, repeat mode and the
        // playing playlist from this object.
        service = host.service(AudioService.class);
    }

    /**
     * Casts the view, so an id that is not a TextView throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE read as hidden.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Scrolls and settles first because a RecyclerView binds holders only for laid-out rows; for
     * an unbound row findViewHolderForAdapterPosition returns null and the click would throw
     * NullPointerException.
     */
    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        host.settle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    @Test
    public void rowPlaysThenPausesResumesAndStops() {
        tapRow(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        // Row 1 is expected to be three seconds long.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(true, shown(R.id.pause) && !shown(R.id.play));
        host.pass(1500);
        // After 1500 ms the clock shows whole seconds, so 1.5 s reads as 0:01.
        assertEquals("0:01", text(R.id.time_current));
        // With a delta the ints are compared as doubles, so any progress from 900 to 1100 passes.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(true, shown(R.id.play) && !shown(R.id.pause));
        // Samples the paused clock twice, 500 ms apart, and requires the two visibilities to
        // differ.
        host.pass(500);
        boolean hidden = !shown(R.id.time_current);
        host.pass(500);
        assertNotEquals("the paused time blinks", hidden, !shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming keeps the paused track rather than moving to another row.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // clickMenuItem does not settle the host, so the settle follows by hand.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void contextMenuPausesAndStopsThePlayingTrack() {
        // Both arguments are row 0 and a context item id; the assertions tie item 14 to Playing,
        // 16 to Paused and 17 to Stopped.
        host.chooseFromContextMenu(0, 14);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        host.chooseFromContextMenu(0, 16);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        host.chooseFromContextMenu(0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void nextAndPreviousMovePlaybackThroughTheService() {
        tapRow(0);
        click(R.id.next);
        // Trace over the three rows: start at 0, next gives 1, then prev gives 0 and prev again
        // wraps to 2.
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("the order wraps", "Night Tone", text(R.id.track_title));
    }

    @Test
    public void anotherPlaylistPlayingLeavesTheControlsAndMovesOnlyTheSelection() {
        // Builds a separate one-track playlist so the service plays something the activity's list
        // does not show.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.folder = "Audio276564/playlist_760852_591227_276564";
        Playlist other = builder.setTracks(new String[]{"night_tone.ogg"}, new String[]{"A"}, new String[]{""},
                new String[]{"file"}).build();
        service.setPlaylist(other);
        // Starts that playlist by calling onStartCommand directly with the play action and a track
        // index extra of 0, flags 0 and start id 1.
        service.onStartCommand(new android.content.Intent(service.getPlayAction()).putExtra("com.ralratra.orgen.extra.TRACK_INDEX", 0), 0, 1);
        host.settle();
        // The controls show no track while a playlist other than the list's own is playing.
        assertEquals("No track", text(R.id.track_title));
        RecyclerView list = activity.findViewById(R.id.recycler);
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        int before = shown.getCurrentIndex();
        click(R.id.next);
        assertSame(other, service.getPlaylist());
        assertEquals(0, other.getCurrentIndex());
        // Next leaves the service's playlist alone and moves only the list's selection, by one
        // modulo the three rows: a selection of 2 becomes 0.
        assertEquals((before + 1) % 3, shown.getCurrentIndex());
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, service.getPosition(), 50);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void resetProgressSeeksToTheStart() {
        tapRow(0);
        host.pass(2000);
        // Context item 18 on row 0 is expected to bring the position back to 0, within 50 ms.
        host.chooseFromContextMenu(0, 18);
        assertEquals(0, service.getPosition(), 50);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        tapRow(2);
        // Row 2 is the last row; with repeat off, 3100 ms of play is expected to leave playback
        // Stopped.
        host.pass(3100);
        assertEquals("repeat off stops after the last", AudioService.PlaybackState.Stopped, service.getState());

        // The first tap on the indicator moves repeat from off to ONE_TRACK and saves it, so row 1
        // restarts itself and the index stays at 1.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        tapRow(1);
        host.pass(3100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The second tap selects the mode in which the end of the last row wraps to row 0; a third
        // tap returns to OFF.
        click(R.id.indicator_repeat);
        tapRow(2);
        host.pass(3100);
        assertEquals("all tracks wraps", 0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        // The menu item sets the mode directly, and restart() confirms that a new activity loads
        // ALL_TRACKS.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restart().repeatMode);
    }

    @Test
    public void shuffleSharesTheListsOrderWithTheService() {
        tapRow(0);
        // Shuffle is saved under PLAYLIST_MODE, and the list and the service must hold equal
        // shuffled orders.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist playing = service.getPlaylist();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(((PlaylistAdapter) list.getAdapter()).playlist.shuffledItems, playing.shuffledItems);
        // Finds where track 0 sits in the shuffled order; with order [2, 0, 1] it is at 1, so next
        // must play get(2), track 1.
        int position = playing.shuffledItems.indexOf(0);
        click(R.id.next);
        assertEquals((int) playing.shuffledItems.get((position + 1) % 3), playing.getCurrentIndex());

        assertEquals(Playlist.ShuffleMode.SHUFFLE, restart().shuffleMode);
    }

    /**
     * The playlist a new start of the activity shows.
     */
    private Playlist restart() {
        // Builds a second activity next to the first and settles so its setup work finishes before
        // its list is read.
        Audio276564 restarted = Robolectric.buildActivity(Audio276564.class).setup().get();
        host.settle();
        return ((PlaylistAdapter) ((RecyclerView) restarted.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * The preferences the repeat and shuffle indicators write to, read back with the REPEAT_MODE
     * and PLAYLIST_MODE keys.
     */
    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("com.ralratra.orgen.AudioActivity", Context.MODE_PRIVATE);
    }
}

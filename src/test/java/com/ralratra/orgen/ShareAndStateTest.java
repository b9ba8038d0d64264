/*
 * Checks the text the share action sends, the message shown when there is no current track, and
 * how describeItem leaves out missing fields, then what survives activity recreation: the playing
 * title, the list's scroll position, the refresh spinner and a track info request still under way.
 * start() only creates the host; each test launches its own activity, with the default playlist or
 * one of its own. shared() takes the next started activity, requires it to be ACTION_SEND and
 * returns its text.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAndStateTest {
    private AppHost host;
    private Audio276564 activity;

    @Before
    public void start() {
        host = new AppHost();
    }

    private String shared() {
        // Robolectric hands out each started intent once, so every call reads the next share; with
        // none started it returns null and getAction throws.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatPlaysOrWhatIsSelectedOrTheActivity() {
        activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing or selected, the share names only the activity.
        assertEquals("Listening to Audio Player", shared());

        // Context item 14 starts row 1, and the share then names its title and file.
        host.chooseFromContextMenu(1, 14);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone evening_tone.ogg", shared());

        // Stopping, moving to the next row and stopping again leaves a selected but silent track,
        // so the share falls back to Night Tone.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        activity.findViewById(R.id.next).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Tone night_tone.ogg", shared());

        // Context item 4 shares row 0 on its own.
        host.chooseFromContextMenu(0, 4);
        assertEquals("Listening to Morning Tone morning_tone.ogg", shared());
    }

    @Test
    public void gotoCurrentTrackSaysThereIsNone() {
        activity = host.launch();
        // Nothing has played since launch, so there is no current track to scroll to.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void describeItemLeavesOutWhatIsMissing() {
        activity = host.launch();
        // Each row is title, artist, album, year and URL; the expected texts drop each missing
        // part.
        String[][] items = {{"T", "", "Al", "1999", "u"}, {"T", "Ar", "", "1999", "u"}, {"T", "Ar", "Al", "", ""},
                {"", "Ar", "Al", "1999", "u"}, {"T", "", "", "", "u"}};
        List<String> described = new ArrayList<>();
        for (String[] fields : items) {
            AudioItem item = new AudioItem(fields[4], fields[0], "", AudioItem.Type.FILE);
            item.artist = fields[1];
            item.album = fields[2];
            item.year = fields[3];
            // describeItem is private, so it is called by reflection.
            described.add(ReflectionHelpers.callInstanceMethod(activity, "describeItem", ClassParameter.from(AudioItem.class, item)));
        }
        // Without a title only the URL is left, with no parentheses, and with no artist, album or
        // year the parentheses vanish, as in "T u".
        assertEquals(Arrays.asList("Listening to T (Al, 1999) u", "Listening to T (Ar, 1999) u", "Listening to T (Ar, Al)",
                "Listening to u", "Listening to T u"), described);
    }

    @Test
    public void recreationKeepsTheStatusTheListPositionAndTheRefreshSpinner() throws IOException {
        // Twelve rows, cycling the three bundled files, so the list is long enough to scroll; the
        // descriptions array stays all null.
        String[] files = new String[12];
        String[] titles = new String[12];
        String[] types = new String[12];
        for (int i = 0; i < 12; i++) {
            files[i] = new String[]{"morning_tone.ogg", "evening_tone.ogg", "night_tone.ogg"}[i % 3];
            titles[i] = "Tone " + i;
            types[i] = "file";
        }
        activity = host.launchWith(files, titles, new String[12], types);
        host.chooseFromContextMenu(3, 14);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(9);
        host.settle();
        // Records the first fully visible row after scrolling towards row 9, to compare it after
        // recreation.
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        activity = host.recreate();
        assertEquals("Tone 3", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        list = activity.findViewById(R.id.recycler);
        assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // commit writes at once, so the recreated activity reads STATUS as EXPANDING and must show
        // the refresh item's spinner.
        host.app.getSharedPreferences("com.ralratra.orgen.Audio276564.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        activity = host.recreate();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
    }

    @Test
    public void aTrackInfoRequestUnderWayIsMadeAgainAfterRecreation() throws IOException {
        activity = host.launchWith(new String[]{"morning_tone.ogg", "http://127.0.0.1:1/live"}, new String[]{"Morning", "Live"},
                new String[]{"", ""}, new String[]{"file", "stream"});
        // Row 1 is the stream and row 0 the file; each request is recreated before it can finish.
        for (int index = 1; index >= 0; index--) {
            // Robolectric prepares a dialog only when it creates it.
            host.activity.get().removeDialog(2);
            host.choose(index, 6);
            host.recreate();
            // The dialog after recreation must name the item whose request was under way.
            assertEquals(index == 1 ? "Live" : "Morning",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }
}

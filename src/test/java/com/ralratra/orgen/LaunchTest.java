/*
 * Launches through AppHost and reads the action bar title, the text of each bound playlist row,
 * and the player's title and time fields. It compares them with the values a first start should
 * show.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its launcher does, prints what it shows and saves the window as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherStartShowsPlaylistAndControls() throws Exception {
        // launch settles, so the playlist rows are already bound when they are read.
        Audio276564 activity = new AppHost().launch();

        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println("Action bar: " + title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows attached to the RecyclerView, so any row outside the
        // laid-out area would be missing from rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.title) + " | " + text(row, R.id.description));
            System.out.println("Row " + i + ": " + rows.get(i));
        }
        String controls = text(activity.getWindow().getDecorView(), R.id.track_title) + " "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total);
        System.out.println("Controls: " + controls);

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this also relies on the window having
        // been laid out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The asserts come after the printing and the screenshot, so both are produced even when a
        // value is wrong.
        assertEquals("Audio Player", title);
        assertEquals(Arrays.asList("Morning Tone | A bright tone at 660 Hz.", "Evening Tone | A low tone at 330 Hz.",
                "Night Tone | A playlist of more tones."), rows);
        assertEquals("No track 0:00 / 0:00", controls);
    }

    private static String text(View parent, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

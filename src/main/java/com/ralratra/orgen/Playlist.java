/*
 * Holds one playlist's tracks, modes, current index and playback state, and moves the current
 * track through sequential or shuffled order. A Playlist comes from a Builder fed the bundled
 * arrays, from an Expander that also opens .m3u files and returns a Builder, or from the JSON a
 * Loader read. toJson and Loader.write produce that same JSON, plus a timestamp, for Loader.load
 * to read back. Builder's constructor sets the static appContext that Expander uses for assets, so
 * a Builder must exist before any expand call.
 */
package com.ralratra.orgen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one playlist with its play order, modes and playback state. Its id is the asset
 * folder the bundled tracks live in, unless a loaded file names another.
 */
public class Playlist {

    /**
     * Only SHUFFLE turns on shuffled order, and only while shuffledItems has one entry per item.
     */
    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Stored and saved with the playlist; step does not read it and wraps at both ends whatever
     * its value.
     */
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum SourceMode {AUTOMATIC}

    enum Advance {MANUAL}

    /**
     * Set by the Builder, so the Expander, which is given no Context, can read bundled playlist
     * files.
     */
    private static Context appContext;

    /**
     * These strings are copied in and out of JSON untouched; null ones are left out of toJson's
     * output and read back as null.
     */
    String name;
    String id;
    String source;
    String folder;
    String ownerClass;
    String category;
    String version;
    String options;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    SourceMode sourceMode = SourceMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order as indexes into items.
     */
    List<Integer> shuffledItems;
    /**
     * Read by the adapter to mark the current row; nothing in this class changes it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value, and getCurrentItem then returns
     * null for one out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist a finished loader read.
     */
    Playlist(Loader loader, Context context) {
        // Needs a Loader whose load succeeded: before that, json is null and the first optString
        // throws NullPointerException.
        JSONObject json = loader.json;
        name = json.optString("name", null);
        id = json.optString("id", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        ownerClass = json.optString("ownerClass", null);
        category = json.optString("category", null);
        version = json.optString("version", null);
        options = json.optString("options", null);
        // valueOf throws IllegalArgumentException for a saved name that is not an enum constant; a
        // missing key keeps the field's default.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        sourceMode = SourceMode.valueOf(json.optString("sourceMode", sourceMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each entry must be an object; a missing type reads as FILE.
            JSONObject object = array.optJSONObject(i);
            AudioItem item = new AudioItem(object.optString("url", null), object.optString("title", null),
                    object.optString("description", null), AudioItem.Type.valueOf(object.optString("type", "FILE")));
            item.artist = object.optString("artist", null);
            item.album = object.optString("album", null);
            item.year = object.optString("year", null);
            items.add(item);
        }
        // The saved order is taken as is; isShuffled ignores it unless its size equals the item
        // count.
        JSONArray order = json.optJSONArray("shuffledItems");
        if (order != null) {
            shuffledItems = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffledItems.add(order.optInt(i));
            }
        }
    }

    /**
     * Comparing playlists needs no set-up: matches and the field checks read the playlists alone.
     */
    static void prepare() {
    }

    /**
     * True when the bundled tracks include a playlist file, which is expanded in the background.
     */
    static boolean isExpandable(Context context) {
        // Checks for the exact lowercase type "playlist", the same string Expander.expand tests.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio276564_track_types)).contains("playlist");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isModifiable(int index) {
        return isValidIndex(index);
    }

    /**
     * Same id and the same track urls in the same order.
     */
    boolean matches(Playlist other) {
        // Titles and other track fields are not compared; Utils.equal decides how null ids or urls
        // match.
        if (other == null || !Utils.equal(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!Utils.equal(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call draws a new random permutation, for three items say [2, 0, 1]. currentIndex is
        // left where it was.
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /**
     * The Advance value is not read: every call moves one step forward, and previous moves one
     * step back.
     */
    void advance(Advance advance) {
        step(1);
    }

    void previous() {
        step(-1);
    }

    /**
     * True when the current track is the last in play order.
     */
    boolean isLast() {
        // Uses play position, not index: in shuffled order [2, 0, 1] the track at index 1 is last.
        // With no items and no current track, -1 equals 0 - 1, so an empty playlist counts as at
        // its last track.
        return position() == items.size() - 1;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size();
    }

    private int position() {
        // indexOf gives -1 when currentIndex is -1 or not in the order, which step treats as no
        // current track.
        return isShuffled() ? shuffledItems.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves through the play order, wrapping at both ends; with no current track the first or the
     * last becomes current.
     */
    private void step(int delta) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        int position = position();
        if (position < 0) {
            // No current track: forward starts from size - 1 so it wraps to position 0, and back
            // starts from 0 so it wraps to the last.
            position = delta > 0 ? size - 1 : 0;
        }
        // Adding size keeps the value non-negative when delta is -1. With 4 items, 0 back gives (0
        // - 1 + 4) % 4 = 3, and 3 forward gives (3 + 1 + 4) % 4 = 0.
        position = (position + delta + size) % size;
        // In shuffled order the position is mapped back through shuffledItems, so currentIndex
        // stays an index into items, not a position.
        currentIndex = isShuffled() ? shuffledItems.get(position) : position;
    }

    JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so unset strings are absent from the output
        // and come back as null through optString in the constructor.
        JSONObject json = new JSONObject().put("name", name).put("id", id).put("source", source)
                .put("folder", folder).put("ownerClass", ownerClass).put("category", category)
                .put("version", version).put("options", options).put("shuffleMode", shuffleMode.name())
                .put("sourceMode", sourceMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // Items are written in the fields the constructor reads; a null artist, album or year
            // is left out.
            array.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("url", item.url).put("description", item.description)
                    .put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffledItems != null) {
            // Saved only when a shuffle order exists, so a playlist never shuffled reads back with
            // shuffledItems null.
            json.put("shuffledItems", new JSONArray(shuffledItems));
        }
        return json;
    }

    static class Builder {

        enum Origin {RESOURCES}

        String folder;
        SourceMode sourceMode = SourceMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        Origin origin;
        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
            // Sets the static appContext that Expander uses, keeping the application context
            // rather than the one given.
            appContext = context.getApplicationContext();
        }

        /**
         * Adds one item for each entry of the parallel arrays, as they are.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types need at least files.length entries. A type is
            // upper-cased in Locale.US, so "file" becomes FILE, and a name matching no
            // AudioItem.Type throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // id and name fall back to folder when unset, and source is set to the folder.
            playlist.id = id != null ? id : folder;
            playlist.name = name != null ? name : folder;
            playlist.folder = folder;
            playlist.source = folder;
            playlist.sourceMode = sourceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // The items are copied into the playlist's own list, so later setTracks calls on this
            // Builder do not change a built playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON, or reads one back with the time it was saved.
     */
    static class Loader {

        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * volatile so a state set on one thread, such as CANCELLED, is seen by another thread
         * calling isCancelled.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        Loader() {
            // A Loader made without a playlist can load but not write, because write calls toJson
            // on the playlist.
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing, and IOException when it is not
         * a saved playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            // The buffer is sized from the file length; readFully throws EOFException, an
            // IOException, if the stream holds fewer bytes.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                in.readFully(data);
                json = new JSONObject(new String(data, "UTF-8"));
                // A file without a timestamp fails here too, since getLong throws JSONException
                // when the key is missing.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // Moves to FINISHED only from RUNNING, so a CANCELLED stored in state during the read
            // is kept.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                // The timestamp goes into the same JSON that load reads back with getLong, and the
                // field keeps the value just written.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the bundled arrays, putting the entries of each playlist file (.m3u,
     * bundled in the source folder or remote) in its place.
     */
    static class Expander {

        enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        final String id;
        final String name;
        String source;
        String category;
        String version;
        String options;
        /**
         * volatile so a cancel from another thread stops the loops in expand and readPlaylistFile
         * at their next check.
         */
        volatile State state = State.PENDING;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // appContext must already hold a context from an earlier Builder, since Builder's
            // constructor calls getApplicationContext on it.
            Builder builder = new Builder(appContext);
            builder.id = id;
            builder.name = name;
            // The built playlist's folder and source come from source, and its id and name come
            // from this Expander, falling back to that folder when null.
            builder.folder = source;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Only the exact lowercase type expands; every other entry becomes one track
                // through setTracks, which upper-cases its type.
                if ("playlist".equals(types[i])) {
                    try {
                        readPlaylistFile(builder, files[i], descriptions[i]);
                    } catch (IOException e) {
                        // A playlist file that cannot be read is skipped, and expansion goes on
                        // with the next entry.
                        e.printStackTrace();
                    }
                } else {
                    builder.setTracks(new String[]{files[i]}, new String[]{titles[i]},
                            new String[]{descriptions[i]}, new String[]{types[i]});
                }
            }
            // A cancelled expansion still returns the builder with the tracks gathered so far.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }

        private void readPlaylistFile(Builder builder, String file, String description) throws IOException {
            // Any entry containing :// is fetched as a URL; others are read from the assets under
            // the source folder.
            boolean remote = file.contains("://");
            InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(source + "/" + file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:210,Band -
                        // Song" gives "Band - Song". With no comma, indexOf is -1 and the whole
                        // line is kept.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Remote entries are resolved against the playlist file's own URL, so a
                        // relative name lands beside that file; local entries are kept as written.
                        String url = remote ? new URL(new URL(file), line).toString() : line;
                        builder.items.add(new AudioItem(url, title != null ? title : line, description, AudioItem.Type.FILE));
                        // Reset so an #EXTINF title names only the next entry; an entry without
                        // one uses its own line as title.
                        title = null;
                    }
                }
            }
        }
    }
}

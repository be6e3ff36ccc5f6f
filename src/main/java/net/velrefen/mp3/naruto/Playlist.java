/*
 * Holds an ordered list of audio tracks with a current position and repeat and shuffle modes, and
 * moves through them for the player. Two nested helpers produce instances: PlaylistExpander builds
 * one from parallel track arrays, and PlaylistLoader reads one from a JSON file in the app's files
 * dir or writes it out. The Playlist(PlaylistLoader, Context) constructor then takes over the
 * loaded state. movePrevious and moveNext move through step, which follows shuffleOrder in SHUFFLE
 * mode and item order otherwise, and currentIndex is -1 when there is no current track.
 */
package net.velrefen.mp3.naruto;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

class Playlist {

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum LoadMode {AUTOMATIC, MANUAL}

    /**
     * moveNext treats AUTOMATIC under ONE_TRACK as staying on the current track, while MANUAL
     * steps on even under ONE_TRACK.
     */
    enum Advance {MANUAL, AUTOMATIC}

    private static final Random RANDOM = new Random();

    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order for SHUFFLE mode, as made by shuffle().
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The loader constructor does not copy it, so a playlist taken over from a loader starts at
     * Stopped; PlaylistAdapter reads it to pick the current row's mark.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    String playlistId;
    String name;
    String baseUrl;
    String description;
    String sourceName;
    String category;
    String folder;
    /**
     * setCurrentIndex ignores invalid indices, and the JSON constructor maps an out-of-range
     * stored value to -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // Takes over the playlist that loader.load() read.
    Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, from a successful load() or the
        // PlaylistLoader(Playlist) constructor; otherwise loaded is null and the next line throws
        // NullPointerException.
        Playlist loaded = loader.playlist;
        // The lists are shared, not copied, so later changes to this playlist's items or
        // shuffleOrder also show in the loader's playlist.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        playlistId = loaded.playlistId;
        name = loaded.name;
        baseUrl = loaded.baseUrl;
        description = loaded.description;
        sourceName = loaded.sourceName;
        category = loaded.category;
        folder = loaded.folder;
        currentIndex = loaded.currentIndex;
    }

    static boolean isExpandable(Context context) {
        // A playlist counts as expandable whenever a network is connected; as a side effect this
        // records the application context for NetworkPolicy's context-free checks.
        return NetworkPolicy.isConnected(context);
    }

    // Playlists are built or read in full before anyone sees them, so there is nothing left to
    // load; calling this only makes sure the class is initialized.
    static void ensureLoaded() {
    }

    boolean isSame(Playlist other) {
        // Two playlists match by playlistId alone, so two null ids also count as the same.
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        // Null for an out-of-range index, including -1, which lets getCurrentItem and getItemUri
        // return null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean movePrevious() {
        // Wraps from the first track to the last only under ALL_TRACKS; under OFF and ONE_TRACK it
        // stops at the start and returns false.
        return step(-1, repeatMode == RepeatMode.ALL_TRACKS);
    }

    boolean moveNext(Advance advance) {
        // A track that ended under ONE_TRACK plays again.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // The index is left unchanged and success is reported only if there is a current
            // track; with currentIndex -1 this returns false instead of starting at the first
            // track.
            return isValidIndex(currentIndex);
        }
        // A MANUAL advance under ONE_TRACK falls through to here and moves on without wrapping.
        return step(1, repeatMode == RepeatMode.ALL_TRACKS);
    }

    // A new random order of all items with the current track first, so shuffling does not jump.
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // All shuffles share the one static Random.
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), so the current index is removed by value
            // rather than by position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // Moves by delta in the play order (shuffleOrder in SHUFFLE mode, else item order).
    private boolean step(int delta, boolean wrap) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is rebuilt only when it is missing or its length no longer matches items;
            // an order of the right length is kept as it stands.
            if (shuffleOrder == null || shuffleOrder.size() != size) {
                shuffle();
            }
            order = shuffleOrder;
        }
        // In SHUFFLE mode the current track's place in the order is found first; if currentIndex
        // is -1, indexOf gives -1, so moving forward lands on the first entry of the order.
        int position = (order != null ? order.indexOf(currentIndex) : currentIndex) + delta;
        if (position < 0 || position >= size) {
            if (!wrap) {
                return false;
            }
            // Example with three items and order [2, 0, 1] while item 1 is current: its place is
            // 2, plus one gives 3, which wraps to 0 and selects item 2; without wrap the call
            // returns false and currentIndex is unchanged.
            position = position < 0 ? size - 1 : 0;
        }
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    // The playerState is left out: a playlist read back from a file is not playing.
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null value leaves the key out, and reading gives null back.
        json.put("playlistId", playlistId);
        json.put("name", name);
        json.put("baseUrl", baseUrl);
        json.put("description", description);
        json.put("sourceName", sourceName);
        json.put("category", category);
        json.put("folder", folder);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("album", item.album);
            o.put("artist", item.artist);
            o.put("year", item.year);
            // The track type is stored by enum name and read back through TrackType.fromString.
            o.put("trackType", item.trackType.name());
            array.put(o);
        }
        json.put("items", array);
        json.put("currentIndex", currentIndex);
        // Saving the shuffle order and the current index lets a reloaded playlist resume at the
        // same track in the same shuffled order.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        return json;
    }

    private Playlist(JSONObject json) throws JSONException {
        playlistId = json.optString("playlistId", null);
        name = json.optString("name", null);
        baseUrl = json.optString("baseUrl", null);
        description = json.optString("description", null);
        sourceName = json.optString("sourceName", null);
        category = json.optString("category", null);
        folder = json.optString("folder", null);
        // A missing items or shuffleOrder array, or a missing repeatMode, shuffleMode or
        // currentIndex, throws JSONException, and an unknown mode name throws
        // IllegalArgumentException from valueOf; PlaylistLoader.load turns both into IOException.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = o.optString("uri", null);
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            item.trackType = TrackType.fromString(o.optString("trackType", null));
            items.add(item);
        }
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            // Entries are taken as stored; step only replaces the order when its length differs
            // from items.
            shuffleOrder.add(order.getInt(i));
        }
        repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        int index = json.getInt("currentIndex");
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Builds a playlist from the track resource arrays. */
    static class PlaylistExpander {

        /**
         * build moves every state except FIXED and CANCELLED to RUNNING and then FINISHED; FIXED
         * is left as is, CANCELLED makes build return null, and build itself never sets FAILED.
         */
        enum ExpanderState {FIXED, PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Becomes the built playlist's playlistId and the source of its folder.
         */
        String path;
        /**
         * Volatile so that a cancel() made on another thread is seen by build.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String baseUrl;
        String description;
        String sourceName;
        String category;
        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        // The tracks come from the caller's arrays, so the context is not needed.
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String name) {
            this.path = playlistId;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // Replaces the tracks, where addTracks appends to them.
            addTracks(files, titles, descriptions, types);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the track count; a shorter or null titles, descriptions or types array
            // gives null for the missing entries. For example, three files and two titles leave
            // the third title null. The method returns this so calls can be chained.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                item.trackType = TrackType.fromString(at(types, i));
                tracks.add(item);
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        // Returns null when cancelled before it starts. A FIXED expander stays FIXED.
        Playlist build() {
            // A cancel that lands after this check does not stop the build; it only keeps state
            // from becoming FINISHED, because the RUNNING check below then fails.
            if (isCancelled()) {
                return null;
            }
            if (state != ExpanderState.FIXED) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            // The asset folder is the id's part before its last '/' ("Audio329150/playlist_1" ->
            // "Audio329150"), or "" when there is none.
            int slash = path != null ? path.lastIndexOf('/') : -1;
            // Because the test is slash > 0, an id whose only '/' is its first character also
            // gives an empty folder.
            playlist.folder = slash > 0 ? path.substring(0, slash) : "";
            playlist.name = name;
            playlist.baseUrl = baseUrl;
            playlist.description = description;
            playlist.sourceName = sourceName;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A new list holding the same AudioItem objects, so later setTracks or addTracks calls
            // do not change a playlist that is already built.
            playlist.items = new ArrayList<>(tracks);
            // The playlist starts on the first track, or on -1 when the list is empty.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files dir. */
    static class PlaylistLoader {

        enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that a state change made on another thread during load is seen by its
         * finally block.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch: write sets it to the time of saving, and load sets it to
         * the value stored in the file.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // FileNotFoundException when the file is missing; IOException when it is not a playlist.
        void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            boolean ok = false;
            // Read errors pass through unchanged, and the finally block still marks the load
            // FAILED.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read into memory and decoded as UTF-8, which is how write
                // encodes it.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = new Playlist(json);
                // A file without a timestamp key fails through the JSONException from getLong.
                timestamp = json.getLong("timestamp");
                ok = true;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + fileName, e);
            } finally {
                // A cancel that arrived meanwhile is kept.
                if (state == LoaderState.RUNNING) {
                    state = ok ? LoaderState.FINISHED : LoaderState.FAILED;
                }
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The save time is stored in the JSON next to the playlist, for load to read back.
            timestamp = System.currentTimeMillis();
            try {
                // A playlist is required, from the PlaylistLoader(Playlist) constructor or an
                // earlier load. The stream is neither flushed nor closed here, so the caller owns
                // it.
                JSONObject json = playlist.toJson();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}

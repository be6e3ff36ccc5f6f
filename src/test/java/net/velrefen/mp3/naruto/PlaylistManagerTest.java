/*
 * Checks how the screen gets its playlist through Audio329150_PlaylistManager. On start the
 * manager loads a saved JSON file or, when none is usable, expands the built-in track arrays and
 * saves the result. A local broadcast receiver registered in setUp records each manager broadcast
 * as its action suffix plus ":" and the STATUS extra, so tests compare the whole event sequence as
 * one string. start, close and edit drive the activity and rewrite the saved file between starts.
 * The last two tests use Playlist directly: moves under each repeat mode, the shuffle order, and a
 * write and load round trip.
 */
package net.velrefen.mp3.naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J10 (the playlist survives restarts) through the activity and the real manager, and the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix cut from each received action, so events read as "PLAYLIST_LOADED" and the like.
     */
    private static final String P = "net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.";
    /**
     * What rows() returns for the three built-in tracks: each title followed by "|".
     */
    private static final String TRACKS = "Opening Theme|Battle Theme|Ending Theme|";
    private final List<String> events = new ArrayList<>();
    private Host host;
    /**
     * The file the manager saves to, in the app's files directory; edit() rewrites it and tests
     * check its presence.
     */
    private File file;
    private ActivityController<Audio329150> controller;

    @Before
    public void setUp() {
        // The manager's playlist slot is static and outlives a test's application.
        Audio329150_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        file = new File(host.app.getFilesDir(), "Audio329150_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + a);
        }
        // An intent that carries the default category matches only a filter listing that category,
        // so the filter lists it to catch broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.STATUS");
                // For example, a NOT_LOADED broadcast with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(i.getAction().substring(P.length()) + (s != null ? ":" + s : ""));
            }
        }, filter);
    }

    /** Starts the activity and runs what it asks of the manager. */
    private Audio329150 start() throws Exception {
        events.clear();
        controller = Robolectric.buildActivity(Audio329150.class).setup();
        host.runServices();
        return controller.get();
    }

    private static String rows(Audio329150 activity) {
        ListView list = activity.findViewById(R.id.recycler);
        StringBuilder s = new StringBuilder();
        // Reads through the adapter rather than the laid-out children, so every item is counted;
        // with no adapter the result is "".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText()).append('|');
        }
        return s.toString();
    }

    /** Closes the activity; it saves the playlist on stop. */
    private void close() throws Exception {
        controller.pause().stop().destroy();
        host.runServices();
    }

    /** Gives the saved file a new first title and an age. */
    private void edit(String firstTitle, long age) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // The timestamp is set age ms into the past: 0 keeps the file fresh, while two days makes
        // the manager report it STALE.
        json.put("timestamp", System.currentTimeMillis() - age);
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        Files.write(file.toPath(), json.toString().getBytes());
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        Audio329150 activity = start();
        // With no file the manager reports NOT_FOUND, expands the arrays and saves them, in that
        // order.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(TRACKS, rows(activity));
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio329150_PlaylistManager.getStatus(activity));
        // A refresh that ends while the screen is stopped keeps the playing track current.
        ((ListView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.runServices();
        activity.invalidateOptionsMenu();
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        host.runServices();
        assertEquals(2, Audio329150_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void nextStartAndReturnLoadTheSavedFile() throws Exception {
        start();
        close();
        // The saved first title is changed so the next start shows whether rows came from the file
        // or from the arrays.
        edit("Saved Theme", 0);
        Audio329150 activity = start();
        // A successful load is still followed by a save.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Saved Theme|Battle Theme|Ending Theme|", rows(activity));
        // Back from the background (onRestart after a save): the file is read again.
        controller.pause().stop();
        host.runServices();
        edit("Back Theme", 0);
        events.clear();
        // Restart after the save: the file is read again, so the edited title shows without a new
        // activity.
        controller.restart().resume();
        host.runServices();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Back Theme|Battle Theme|Ending Theme|", rows(activity));
    }

    @Test
    public void staleOrCorruptFileFallsBackToExpansion() throws Exception {
        start();
        close();
        // Two days old: the manager rejects the file as STALE and expands the arrays instead.
        edit("Old Theme", 2 * 86400000L);
        Audio329150 activity = start();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(TRACKS, rows(activity));

        close();
        // Text that is not valid JSON gives ERROR_LOADING, and the expansion then saves a good
        // file over it.
        Files.write(file.toPath(), "{corrupt".getBytes());
        activity = start();
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(TRACKS, rows(activity));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Opening Theme"));
    }

    @Test
    public void expandErrorIsBroadcastAndStopsTheSpinner() throws Exception {
        // Built without start() so started services can be run one at a time.
        Audio329150 activity = Robolectric.buildActivity(Audio329150.class).setup().get();
        activity.invalidateOptionsMenu();
        Host.idle();
        host.run(shadowOf(host.app).getNextStartedService()); // LOAD: no file, so the activity asks to EXPAND
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // With the playlist slot cleared, the pending expansion finds nothing to expand,
        // broadcasts ERROR_EXPANDING and removes the spinner.
        Audio329150_PlaylistManager.setCurrentPlaylist(null);
        host.runServices();
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_EXPANDING]", events.toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio329150_PlaylistManager.getStatus(activity));
        assertNull(refresh.getActionView());
    }

    @Test
    public void withoutNetworkTheFixedListIsBuiltWithoutTheManager() throws Exception {
        // No active network: the list is built from the arrays without the manager, so there are
        // no broadcasts, no file and no current playlist.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio329150 activity = start();
        assertEquals(TRACKS, rows(activity));
        assertEquals("[]", events.toString());
        assertFalse(file.exists());
        assertNull(Audio329150_PlaylistManager.getCurrentPlaylist());
    }

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        // Three tracks, the third a remote URL, with the repeat mode set on the expander before
        // build().
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio329150/list", "List");
        String[] three = {"a.mp3", "b.mp3", "http://127.0.0.1/c.mp3"};
        expander.setTracks(three, new String[]{"A", "B", "C"}, new String[]{"da", "db", "dc"}, new String[]{"asset", "asset", "remote"});
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void movesFollowTheRepeatMode() {
        // Starting at index 0 for each mode, previous wraps to 2 only with ALL_TRACKS. A manual
        // next from 2 wraps to 0 only with ALL_TRACKS. An automatic next from 2, as at a track's
        // end, returns true under ONE_TRACK too, but stays on 2 to replay it.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = playlist(mode);
            assertEquals(0, p.getCurrentIndex());
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(mode + " previous", wraps, p.movePrevious());
            assertEquals(wraps ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(mode + " next", wraps, p.moveNext(Playlist.Advance.MANUAL));
            assertEquals(wraps ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertEquals(mode + " ended", mode != Playlist.RepeatMode.OFF, p.moveNext(Playlist.Advance.AUTOMATIC));
            assertEquals(wraps ? 0 : 2, p.getCurrentIndex());
        }
        // In the middle of the list, moves succeed even with repeat off.
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        assertTrue(p.moveNext(Playlist.Advance.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderAndSavedFileRoundTrip() throws Exception {
        Playlist p = playlist(Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Ten reshuffles with index 1 current. Each one keeps the current track first and is a
        // permutation of 0 to 2, checked through its sorted distinct values.
        for (int i = 0; i < 10; i++) {
            p.shuffle();
            assertEquals(Integer.valueOf(1), p.shuffleOrder.get(0));
            assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(p.shuffleOrder)));
        }
        assertTrue(p.moveNext(Playlist.Advance.MANUAL));
        assertEquals(p.shuffleOrder.get(1).intValue(), p.getCurrentIndex());

        // Writes the playlist through PlaylistLoader, then loads the file into a new loader and
        // builds a Playlist from it.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("t.json", 0))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "t.json");
        Playlist back = new Playlist(loader, host.app);
        assertEquals(p.items, back.items);
        // Every saved field comes back. The expected folder is the id's part before "/", and track
        // 2 keeps its remote type.
        assertEquals(Arrays.asList("Audio329150/list", "List", "Audio329150", p.getCurrentIndex(), p.shuffleOrder, p.repeatMode, p.shuffleMode),
                Arrays.asList(back.playlistId, back.name, back.folder, back.getCurrentIndex(), back.shuffleOrder, back.repeatMode, back.shuffleMode));
        assertEquals(TrackType.REMOTE, back.getItem(2).trackType);
        // The timestamp is set when the file is written, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }
}

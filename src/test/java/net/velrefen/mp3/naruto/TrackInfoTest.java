/*
 * Tests the track-info context menu and the ringtone service of Audio329150 under Robolectric.
 * Each test first arranges its inputs: tags faked through ShadowMediaMetadataRetriever, a saved
 * playlist file, or a local HTTP server that answers status pages. It then calls open(),
 * long-presses a row, picks Track info and reads the dialog's fields. After open, the AsyncTask
 * executor is overridden either to run tasks inline or to queue them, so that cancellation can be
 * observed. JUnit makes a new instance per test, so the server, counter and Host are per test, and
 * stopServer shuts the server after each one.
 */
package net.velrefen.mp3.naruto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** J9 (track info from the context menu) and J12 (ringtone service). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts every hit on /7.html, including 404 answers; tests use it to prove that a status page
     * was fetched exactly once, or not at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by open(); setRingtone dereferences it, so open must run before any ringtone request.
     */
    private Host host;

    @After
    public void stopServer() {
        // Tests that never start a server leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio329150 open() throws Exception {
        host = new Host();
        Audio329150 activity = Robolectric.buildActivity(Audio329150.class).setup().get();
        // The services run only after setup has finished, and tests override the AsyncTask
        // executor only after this returns.
        host.runServices();
        return activity;
    }

    /** Runs the main looper, past the frame that holds back what dialogs post. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Long-presses a row of the list and gives the list of the context menu that opens. */
    private static ListView longPress(Audio329150 activity, int row) {
        ListView list = activity.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so the row must be on screen; the assert fails when
        // no handler consumed the long click.
        assertTrue(list.getChildAt(row).performLongClick());
        idle();
        // The context menu must come up as an AlertDialog; any other dialog type throws
        // ClassCastException here.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each adapter item is cast to MenuItem, so this helper only works on a context-menu
            // list.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-press, "Track info", and the looper runs: gives the dialog shown last. */
    private static Dialog trackInfo(Audio329150 activity, int row) {
        ListView menu = longPress(activity, row);
        // The entry is found by its title rather than a fixed position, so the test does not
        // depend on the order of the menu.
        shadowOf(menu).performItemClick(titles(menu).indexOf("Track info"));
        idle();
        // While a fetch is still queued, this is the progress dialog rather than the info dialog;
        // cancellingTheProgressCancelsTheFetch relies on that.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps OK. Android prepares a managed dialog on every show, Robolectric only when it creates
     * one: removing it lets the next show prepare it as Android would. */
    private static void close(Audio329150 activity, Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // idle() lets the work queued by the click run before the dialog is checked as closed.
        assertFalse(info.isShowing());
        activity.removeDialog(2);
    }

    /** A shown field's text, or null when the field is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Example: a hidden artist field gives null even if it still holds text, so assertNull
        // checks visibility, not emptiness.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A stream server on 127.0.0.1 whose /7.html gives the next queued page ("404": not found). */
    private String startServer(String... pages) throws Exception {
        List<String> queue = new ArrayList<>(Arrays.asList(pages));
        // Port 0 lets the system pick a free port; the returned base URL carries the real port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // Each request consumes one queued page; a request beyond the queue makes the handler
            // throw before any response, so each test queues exactly the pages it expects.
            String page = queue.remove(0);
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only the literal page "404" changes the status, and its body is still those three
            // bytes; the length is counted in UTF-8 bytes, not characters.
            exchange.sendResponseHeaders(page.equals("404") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves "type url" tracks as the playlist manager saves a playlist, for the activity to LOAD. */
    private void saveTracks(String... tracks) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio329150/playlist_809872_734430_329150", "Radio");
        for (int i = 0; i < tracks.length; i++) {
            String[] track = tracks[i].split(" ");
            expander.addTracks(new String[]{track[1]}, new String[]{"Radio " + i}, new String[]{"Live set " + i}, new String[]{track[0]});
        }
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file; each test writes it
        // before open().
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio329150_playlist.json", 0))) {
            new Playlist.PlaylistLoader(expander.build()).write(out);
        }
    }

    @Test
    public void assetTrackInfoShowsTheTagsReadFromTheFile() throws Exception {
        // Any file descriptor becomes the key "asset@" plus its offset, so the key built below
        // from the asset's start offset equals the one the retriever gets from a descriptor and
        // offset pointing at that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource track;
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio329150/track_01.mp3")) {
            track = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        // Only the first track is tagged; the second is left bare to show the fallbacks.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Opening");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio329150 activity = open();
        // Runnable::run executes each task as soon as it is submitted, so its result is ready by
        // the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Dialog info = trackInfo(activity, 0);
        assertTrue(info.isShowing());
        assertEquals("Tagged Opening", field(info, R.id.title_text));
        assertEquals("Tone Maker", field(info, R.id.artist_text));
        assertEquals("Tones", field(info, R.id.album_text));
        assertEquals("2001", field(info, R.id.year_text));
        assertEquals("A short tone that opens the set.", field(info, R.id.description_text));
        // An asset track shows no status field.
        assertNull(field(info, R.id.shoutcast_text));
        // No task is left pending once the info dialog is up.
        assertNull(activity.pendingTask);

        // A file without tags: the playlist's title stands in, the empty fields are hidden.
        close(activity, info);
        info = trackInfo(activity, 1);
        assertEquals("Battle Theme", field(info, R.id.title_text));
        assertNull(field(info, R.id.artist_text));
        assertNull(field(info, R.id.album_text));
        assertNull(field(info, R.id.year_text));
        assertEquals("A higher tone for the fights.", field(info, R.id.description_text));
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageAndRemoteTrackItsTags() throws Exception {
        // Traced through the asserts below: the fields 5,1,9,100,4,128 give 5 listeners, 9 peak,
        // 100 max, 4 unique and 128 kbps, and everything after the sixth comma, "Song, Title",
        // stays whole as the song, comma included.
        String base = startServer("<html><body>5,1,9,100,4,128,Song, Title</body></html>");
        saveTracks("stream " + base + "/stream", "remote " + base + "/song.mp3");
        // The shadow retriever is keyed by the URL string, so these tags reach the dialog without
        // the server having to serve /song.mp3.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
        Audio329150 activity = open();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Dialog info = trackInfo(activity, 0);
        assertTrue(info.isShowing());
        // The playlist title and the song from the page are joined with a blank line between them.
        assertEquals("Radio 0\n\nSong, Title", field(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                field(info, R.id.shoutcast_text));
        assertEquals("Live set 0", field(info, R.id.description_text));
        assertEquals(1, requests.get());

        // A remote (non-stream) track: its tags are read from the URL, no status page is asked.
        close(activity, info);
        info = trackInfo(activity, 1);
        assertEquals("Remote Song", field(info, R.id.title_text));
        assertEquals("Far Band", field(info, R.id.artist_text));
        assertNull(field(info, R.id.shoutcast_text));
        // Still 1: the remote track added no request to /7.html.
        assertEquals(1, requests.get());
    }

    @Test
    public void failedStatusPageGivesBasicInfoAndIsNotFetchedAgain() throws Exception {
        // The first page answers row 0 with a 404; the second is a malformed page for row 1.
        String base = startServer("404", "<html><body>n/a,1,9,100,4,128,Song</body></html>");
        saveTracks("stream " + base + "/stream", "stream " + base + "/other");
        Audio329150 activity = open();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Two rounds on row 0: the failure is remembered, so the second opening shows the same
        // basic info and the counter stays at 1.
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(activity, 0);
            assertEquals("Radio 0", field(info, R.id.title_text));
            assertNull(field(info, R.id.shoutcast_text));
            assertEquals("Live set 0", field(info, R.id.description_text));
            assertEquals(1, requests.get());
            close(activity, info);
        }
        // A page that is not a status line (a field is not a number) counts as failed as well.
        Dialog info = trackInfo(activity, 1);
        // Row 1 is another stream and triggers its own fetch, the second request; "n/a" in the
        // first field makes it fail.
        assertEquals(2, requests.get());
        assertEquals("Radio 1", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        saveTracks("stream " + startServer("<html><body>5,1,9,100,4,128,Song</body></html>") + "/stream");
        Audio329150 activity = open();
        List<Runnable> queued = new ArrayList<>();
        // Queuing instead of running keeps the progress dialog up while the task has not executed
        // yet.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);

        Dialog progress = trackInfo(activity, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Read before cancel, because cancelling clears activity.pendingTask.
        LoadTask<?, ?> task = activity.pendingTask;
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        // Running the queued work after the cancel must reach neither the server nor a new dialog:
        // there are zero requests, and the latest dialog is still the dismissed progress.
        queued.forEach(Runnable::run);
        idle();
        assertEquals(0, requests.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private void setRingtone(AudioItem item) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio329150");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        host.run(intent);
    }

    @Test
    public void ringtoneServiceSetsTheDefaultRingtoneWhileTheMenuOffersNone() throws Exception {
        Audio329150 activity = open();
        // The context menu offers only Track info, so the ringtone is set by starting the service
        // directly.
        assertEquals(Arrays.asList("Track info"), titles(longPress(activity, 0)));

        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // IntentFilter.match rejects an intent that carries a category the filter lacks, so
        // CATEGORY_DEFAULT here also admits results sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The local broadcast manager posts delivery to the main looper, so results fill
                // only after idle().
                results.add(intent);
            }
        }, filter);
        AudioItem item = new AudioItem();
        // The uri is taken relative to the folder extra; the copy is later compared byte for byte
        // with the asset Audio329150/track_01.mp3.
        item.uri = "track_01.mp3";
        item.title = "Opening Theme";
        setRingtone(item);
        idle();

        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        // The default ringtone is the media row of the copy in the shared Ringtones folder.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE};
        try (Cursor row = app.getContentResolver().query(ringtone, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // A trailing slash in RELATIVE_PATH is removed before it is compared with the bare
            // folder name.
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(0).replaceAll("/$", ""));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream asset = app.getAssets().open("Audio329150/track_01.mp3");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // A file that is not in the folder makes the service broadcast ERROR, the second result.
        item.uri = "missing.mp3";
        setRingtone(item);
        idle();
        assertEquals(2, results.size());
        assertEquals(SetRingtoneService.ERROR, results.get(1).getAction());
    }
}

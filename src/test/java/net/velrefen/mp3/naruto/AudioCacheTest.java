/*
 * Exercises AudioCacheService against a local HttpServer that answers paths starting with "/page"
 * with a small HTML page and every other path with SIZE zero bytes as audio/mpeg. Each test starts
 * from an empty static cache registry, a Host that binds the app's services, and a local receiver
 * that records every cache broadcast in sent. Tests drive the service through intents or direct
 * calls and run FileDownloader by hand where the order of queued requests matters. They open the
 * Audio329150 activity on a playlist written to its saved file, then check item status and flags,
 * files on disk, notifications and broadcast extras.
 */
package net.velrefen.mp3.naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J11: the audio cache, its helper services and the activity's joins to it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for extra names and broadcast actions; tests append the suffix, as in B +
     * "DOWNLOADED".
     */
    private static final String X = "net.velrefen.mp3.naruto.extra.";
    private static final String B = "net.velrefen.mp3.naruto.AudioCache.broadcast.";
    /**
     * The cache file names tests may open; forgetCaches clears each of them from the static
     * registry.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio329150_cache.dat", "other.dat"};
    /**
     * Body length of every audio answer, compared later with file sizes and the progress maximum.
     */
    private static final int SIZE = 40000;

    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private String track, page;
    /**
     * Every recorded cache broadcast in arrival order; sent(action) returns the first match.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work inline on the calling thread; the results still reach the
        // main looper, which the tests idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        forgetCaches();
        // Port 0 lets the system pick a free port, which is read back for the two URLs below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            // The check is on the path prefix, so /page.mp3 still gets HTML despite its suffix.
            byte[] body = html ? "<html>moved</html>".getBytes() : new byte[SIZE];
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body size, which matches the EXTRA_PROGRESS_MAX the
            // first test expects.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Listens for the four outcome actions under prefix B, with the default category.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) filter.addAction(B + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the port; the static registry is emptied at the next setUp instead.
        server.stop(0);
    }

    // The registry of open cache maps is static: empty it as a new process would find it.
    private static void forgetCaches() {
        // Registering null for each name empties its slot in the static registry.
        for (String name : FILES) AudioCacheService.registerCache(name, null);
    }

    @Test
    public void downloadIntentCachesTrackWithProgressNotificationAndAutoplays() throws Exception {
        // AUTOPLAY with a PendingIntent asks for playback once the file is in place. The queued
        // status and the foreground notification already hold before any download runs.
        host.run(cacheIntent("DOWNLOAD", track).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", playIntent()));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(track).status);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // A second on the clock, so the first chunk is reported as progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The service queued a start of the downloader; running it here performs the HTTP fetch on
        // the downloader's own worker looper.
        runDownloader(shadowOf(host.app).getNextStartedService());
        File file = new File(cache.getItemPath(track));
        // Each runOneTask handles one message the downloader posted to the main looper, in the
        // order the comments name.
        shadowOf(Looper.getMainLooper()).runOneTask(); // DOWNLOADING
        shadowOf(Looper.getMainLooper()).runOneTask(); // PROGRESS
        Notification progress = notifications().getNotification(R.id.audio_download_notification);
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Host.idle();
        assertEquals(SIZE, file.length());
        assertTrue(cache.getItem(track).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
        assertEquals(file.getPath(), sent(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // After its only download the service has left the foreground and removed the progress
        // notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The autoplay PendingIntent was fired as the next started service.
        assertEquals("net.velrefen.mp3.naruto.audio.action.PLAY", shadowOf(host.app).getNextStartedService().getAction());
        // Asked again: the file is there, so nothing is fetched and no download stays counted.
        host.run(cacheIntent("DOWNLOAD", track));
        assertEquals(track, sent(B + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With OVERWRITE the server's copy replaces the old bytes.
        Files.write(file.toPath(), new byte[1]);
        host.run(cacheIntent("DOWNLOAD", track).putExtra(X + "OVERWRITE", true));
        host.runServices();
        assertEquals(SIZE, file.length());
    }

    @Test
    public void htmlAnswerIsRefusedAndNothingIsFetchedOffline() throws Exception {
        // The /page URL answers 200 with text/html, which the download must reject.
        host.run(cacheIntent("DOWNLOAD", page));
        // The path is read before the run so that afterwards neither it nor its .part file can be
        // checked as absent.
        String path = cache.getItemPath(page);
        host.runServices();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.getItem(page).cached);
        // The FILE extra of the ERROR broadcast names the refused content type.
        assertTrue(sent(B + "ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, download returns false, adds no record and starts no downloader.
        connectivity().setActiveNetworkInfo(null);
        assertFalse(cache.download(track, false, false, null));
        assertFalse(cache.hasItem(track));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void contextMenuDownloadsCancelsPlaysAndDeletes() throws Exception {
        Audio329150 activity = startActivity(track).get();
        // Group 12 queues the download, as the QUEUED status shows.
        contextItem(activity, 12);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(track).status);
        Intent download = shadowOf(host.app).getNextStartedService();
        // Group 13 asks for a cancel while the download is still unhandled.
        contextItem(activity, 13);
        // The system hands the cancel to the downloader that holds the queued request.
        runDownloader(download, shadowOf(host.app).getNextStartedService());
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(track).status);
        assertFalse(new File(cache.getItemPath(track)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 11 fetches the track and then plays it, as the player's current item and running
        // state show.
        contextItem(activity, 11);
        host.runServices();
        File file = new File(cache.getItemPath(track));
        assertTrue(file.exists());
        assertTrue(cache.getItem(track).cached);
        AudioService player = host.service(AudioService.class);
        assertEquals(track, player.getCurrentItem().uri);
        assertFalse(player.isStopped());

        // Group 19 deletes the file, clears the cached flag and resets the status to READY.
        contextItem(activity, 19);
        Host.idle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(track).cached);
        assertEquals(CacheItem.Status.READY, cache.getItem(track).status);
        assertEquals(file.getPath(), sent(B + "DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() throws Exception {
        // A second service instance outside Host writes the cache file, so the bound instance has
        // to load it from storage.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService old = first.get();
        old.cacheMap.setPath(track, "/any/abc.mp3");
        old.setItemFlag(track, true);
        old.setItemStatus(track, CacheItem.Status.DOWNLOADED);
        old.setPosition(track, 1234);
        // page gets only a status and no file, to show that records without a file are saved too.
        old.setItemStatus(page, CacheItem.Status.QUEUED);
        old.onStartCommand(new Intent("net.velrefen.mp3.naruto.AudioCache.action.SAVE_CACHE")
            .putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
        host.runServices();
        first.destroy();
        // Emptying the registry stops the bound instance from reusing the saved map from memory.
        forgetCaches();
        // Mounted external storage plus an existing abc.mp3 let the cache sync keep the cached
        // flag.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), "abc.mp3"); // the sync keeps its flag
        file.getParentFile().mkdirs();
        file.createNewFile();

        // The activity opens audio_cache.dat in the other instance, which loads it.
        startActivity(track);
        CacheItem item = cache.getItem(track);
        assertEquals("abc.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(1234, item.position);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(page).status);
        // LOAD_CACHE reads the current file again.
        cache.setPosition(track, 0);
        host.run(new Intent("net.velrefen.mp3.naruto.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertEquals(1234, cache.getItem(track).position);
        // A file that is not there is reported as an error.
        sent.clear();
        host.run(new Intent("net.velrefen.mp3.naruto.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(X + "FILENAME", "missing.dat"));
        host.runServices();
        assertEquals("", sent(B + "ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void oldActivityCacheIsMergedIntoSharedCacheAndDeletedOnce() throws Exception {
        // A query suffix gives a distinct uri on the same server.
        String shared = track + "?shared";
        // Each uri here is followed by its file name, and seedFile flags every record cached with
        // status DOWNLOADED.
        seedFile("Audio329150_cache.dat", page, "old.mp3", track, "older.mp3");
        seedFile("audio_cache.dat", shared, "shared.mp3", track, "new.mp3");
        // new.mp3 exists on disk so its deletion can be observed.
        File replaced = new File(AudioCacheMap.EMPTY.getDirectory(), "new.mp3");
        replaced.getParentFile().mkdirs();
        replaced.createNewFile();
        ActivityController<Audio329150> controller = startActivity(track);
        // Opening the activity merged the old per-activity file into audio_cache.dat and removed
        // the old file.
        assertFalse(host.app.getFileStreamPath("Audio329150_cache.dat").exists());
        // Where both name a file for one track, the old record stays and the other file goes.
        assertFalse(replaced.exists());
        assertEquals(track, sent(B + "DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(replaced.getPath(), sent(B + "DELETED").getStringExtra(X + "TO_PATH"));
        // The merge counts as a change: a save of changes only writes the merged records.
        host.run(new Intent("net.velrefen.mp3.naruto.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(X + "ONLY_IF_CHANGED", true));
        host.runServices();
        // Loading straight from storage shows what the save wrote, apart from the in-memory map.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat", null);
        assertEquals("old.mp3", saved.getItem(page).fileName);
        assertEquals("shared.mp3", saved.getItem(shared).fileName);
        assertEquals("older.mp3", saved.getItem(track).fileName);

        // Once only: a file of that name found on a later start is left alone.
        seedFile("Audio329150_cache.dat", page, "again.mp3");
        // Restarting the activity reruns its start path; page keeps old.mp3, so the reseeded file
        // was not read.
        controller.stop().start();
        host.runServices();
        assertEquals("old.mp3", cache.getItem(page).fileName);
        assertTrue(host.app.getFileStreamPath("Audio329150_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        // Another screen had other.dat open and queued a download, then this activity took over.
        cache.switchToFile("other.dat", false);
        host.runServices();
        cache.setItemFlag(page, true);
        // Queues the track with a play intent while other.dat is current.
        cache.download(track, false, true, playIntent());
        startActivity(track);
        // Opening the activity switched the service to audio_cache.dat, where the track is not
        // cached.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertFalse(cache.getItem(track).cached);
        // Record and file are checked in other.dat as loaded from storage.
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat", null);
        assertTrue(other.getItem(track).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(track).status);
        assertEquals(other.getItemPath(track), sent(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(other.getItemPath(track)).exists());
        assertFalse(host.service(AudioService.class).isStopped()); // autoplay, sent once the updater saved
        // The records other.dat held before the switch are kept.
        assertTrue(other.getItem(page).cached);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSyncOnStartClearsFlagOfMissingFile() throws Exception {
        // Mounted storage and an unmetered Wi-Fi connection, so the sync can check files and fetch
        // queued tracks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // not metered
        String kept = track + "?kept";
        String found = track + "?found";
        String queued = track + "?queued";
        String played = track + "?played";
        // Five records: track and kept are flagged, but only kept has a file. found has a file and
        // a DOWNLOADED status but no flag. queued and played have statuses only.
        AudioCacheMap map = new AudioCacheMap(null);
        // Each file name is the uri's hashCode followed by .mp3.
        for (String uri : new String[] {track, kept, found}) map.setPath(uri, uri.hashCode() + ".mp3");
        map.setFlag(track, true);
        map.setFlag(kept, true);
        map.setStatus(found, CacheItem.Status.DOWNLOADED);
        map.setStatus(queued, CacheItem.Status.QUEUED);
        map.setStatus(played, CacheItem.Status.PLAYING);
        // Saved under the name the activity opens, so the start has to read it from storage.
        map.save(host.app, "audio_cache.dat"); // a new process loads it from storage
        new File(map.getDirectory()).mkdirs();
        new File(map.getItemPath(kept)).createNewFile();
        new File(map.getItemPath(found)).createNewFile();
        // One start: the cache file finishes loading after the playlist arrives.
        startActivity(track, kept, found, queued, played);
        assertFalse(cache.getItem(track).cached);
        assertTrue(cache.getItem(kept).cached);
        assertTrue(cache.getItem(found).cached);
        assertTrue(cache.getItem(queued).cached); // queued again and fetched
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(played).status); // nothing plays it
    }

    /**
     * Builds an explicit cache-service intent from an action suffix and a source uri.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent("net.velrefen.mp3.naruto.AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(X + "FROM_URI", uri);
    }

    /**
     * Immutable PendingIntent that starts AudioService with the PLAY action, used as the autoplay
     * step.
     */
    private PendingIntent playIntent() {
        Intent play = new Intent("net.velrefen.mp3.naruto.audio.action.PLAY", null, host.app, AudioService.class);
        return PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent sent(String action) {
        for (Intent intent : sent) {
            if (intent.getAction().equals(action)) return intent;
        }
        // Fails with the recorded list when no broadcast has that action.
        throw new AssertionError("no broadcast " + action + " in " + sent);
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts one downloader with the given requests and lets its worker handle them. */
    private void runDownloader(Intent... requests) throws Exception {
        // A fresh downloader outside Host, so several requests can be queued before any is
        // handled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Start ids 1, 2 and so on in order; the IntentService queues each intent on its looper.
        for (int i = 0; i < requests.length; i++) downloader.onStartCommand(requests[i], 0, i + 1);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // Idling the private looper, reached through the reflected mServiceLooper field, runs
        // onHandleIntent for each queued request in order.
        shadowOf((Looper) looper.get(downloader)).idle();
    }

    /** Opens the activity on a saved playlist of remote tracks. */
    private ActivityController<Audio329150> startActivity(String... uris) throws Exception {
        StringBuilder items = new StringBuilder();
        // Comma-joins one JSON object per uri, each a REMOTE track titled T.
        for (String uri : uris) items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(uri).append("\",\"title\":\"T\",\"trackType\":\"REMOTE\"}");
        try (OutputStream out = host.app.openFileOutput("Audio329150_playlist.json", Context.MODE_PRIVATE)) {
            // The playlist file the activity reads on start, with the current time as its
            // timestamp.
            out.write(("{\"playlistId\":\"Audio329150/playlist_809872_734430_329150\",\"items\":[" + items
                + "],\"currentIndex\":0,\"shuffleOrder\":[],\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"timestamp\":"
                + System.currentTimeMillis() + "}").getBytes());
        }
        // setup runs create, start and resume; runServices then handles what the activity started.
        ActivityController<Audio329150> controller = Robolectric.buildActivity(Audio329150.class).setup();
        host.runServices();
        return controller;
    }

    private static void contextItem(Audio329150 activity, int group) {
        // Only the group id is set, and it is what the test varies to choose the action.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Writes a cache file from uri and file-name pairs, each record flagged cached with status
     * DOWNLOADED.
     */
    private void seedFile(String name, String... uriAndFileNames) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < uriAndFileNames.length; i += 2) {
            map.setPath(uriAndFileNames[i], uriAndFileNames[i + 1]);
            map.setFlag(uriAndFileNames[i], true);
            map.setStatus(uriAndFileNames[i], CacheItem.Status.DOWNLOADED);
        }
        map.save(host.app, name);
    }
}

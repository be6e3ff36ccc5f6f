/*
 * Handles the SET_DOWNLOADED action on the IntentService worker thread. It takes the registered
 * map for the named cache file, else loads the map from disk, else starts an empty one. It then
 * records KEY's file name, cached flag and DOWNLOADED status, saves and registers the map, and
 * broadcasts SAVED or ERROR with the request's extras.
 */
package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (a file other than the
 * current one), writes that file and registers its map.
 */
public class AudioCacheUpdater extends IntentService {
    // Apart from the download notification (an R.id) and the saver's.
    private static final int NOTIFICATION_ID = 7002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Runs for each start before the intent is queued, so the notification is up even for requests
     * that onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start promotes the service at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action returns without sending a broadcast.
        if (!"net.velrefen.mp3.naruto.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) return;
        String filename = request.getStringExtra("net.velrefen.mp3.naruto.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("net.velrefen.mp3.naruto.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Only a missing file starts an empty map; any other read error ends in the ERROR
            // broadcast.
            if (cache == null) cache = loadOrCreate(filename);
            cache.setPath(key, request.getStringExtra("net.velrefen.mp3.naruto.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The save comes before registering, so a map loaded here and then failing to save
            // stays unregistered.
            cache.save(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "SAVED";
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private AudioCacheMap loadOrCreate(String filename) throws IOException {
        try {
            return AudioCacheMap.load(this, filename, null);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue of intents is done.
        stopForeground(true);
        super.onDestroy();
    }
}

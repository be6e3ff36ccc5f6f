package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the registered cache map of FILENAME to the app's file of that name. */
public class AudioCacheSaver extends IntentService {
    // Apart from the download notification (an R.id) and the updater's.
    private static final int NOTIFICATION_ID = 7001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start promotes the service at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
        // Only a map registered with the service can be saved; an unregistered name gives ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // A failed write leaves the result at ERROR.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        // The extras echo the request, so receivers learn which FILENAME the result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty; true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}

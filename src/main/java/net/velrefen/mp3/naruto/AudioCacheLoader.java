package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map and registers it under that name. The
 * result echoes FILENAME and MERGE_AND_DELETE; the cache service does the merging.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The filename is taken as given and becomes both the file read and the registration key.
        String filename = request.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename, null));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies the request's extras, so receivers get FILENAME and MERGE_AND_DELETE
        // back. The action ends in LOADED, FILE_NOT_FOUND or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}

package net.velrefen.mp3.naruto;

import android.app.PendingIntent;

/** What clients of the audio cache service call on it. */
interface AudioCacheApi {
    /**
     * Every method is keyed by the track's uri string.
     */
    CacheItem getItem(String uri);

    boolean isLoaded(String uri);

    boolean hasItem(String uri);

    String getItemPath(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}

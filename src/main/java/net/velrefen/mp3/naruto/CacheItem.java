package net.velrefen.mp3.naruto;

/**
 * One record of the audio cache: the downloaded file (by name, inside the cache directory) and the
 * last known state of the track.
 */
class CacheItem {
    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean cached;
    String fileName = "";
    Status status = Status.NONE;
    int progress;
    int position;

    /**
     * Not cached, no file name, status NONE, progress and position 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

package net.velrefen.mp3.naruto;

/**
 * Receives a track's tags on the main thread; a field is null when it could not be read.
 */
interface MetadataListener {
    /**
     * Called by RemoteMetadataTask.deliver in this order: title, album, artist, year.
     */
    void onMetadataLoaded(String title, String album, String artist, String year);
}

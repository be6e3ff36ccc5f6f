package net.velrefen.mp3.naruto;

/**
 * A stream server's status as its "/7.html" page reports it.
 */
class StreamStatus {
    // Shared so the activity can tell "no status" apart by identity.
    private static final StreamStatus EMPTY = new StreamStatus();

    /**
     * Zero, and an empty title, until parse fills them; EMPTY keeps these defaults.
     */
    int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    static StreamStatus empty() {
        return EMPTY;
    }
}

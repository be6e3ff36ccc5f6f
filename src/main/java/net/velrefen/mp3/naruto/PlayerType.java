package net.velrefen.mp3.naruto;

/** The kinds of player the audio screens can use; this build has the streaming one only. */
enum PlayerType {
    /**
     * PodcastPreferences falls back to this name when nothing is stored.
     */
    STREAM
}

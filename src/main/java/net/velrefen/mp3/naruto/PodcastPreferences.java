/*
 * Reads the chosen player type from private shared preferences, defaulting to STREAM.
 */
package net.velrefen.mp3.naruto;

import android.content.Context;

/** User choices shared by the audio screens. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("net.velrefen.mp3.naruto.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}

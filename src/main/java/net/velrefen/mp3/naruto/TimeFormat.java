package net.velrefen.mp3.naruto;

import java.util.Locale;

/** Playback times as "m:ss", or "h:mm:ss" from an hour on. */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 only for the hour form: 3725000 ms gives "1:02:05", 125000 ms gives
        // "2:05"; milliseconds are truncated.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

package net.velrefen.mp3.naruto;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call. */
final class RequestIds {
    // Seeded from the clock so codes of a new process do not match PendingIntents left by an
    // earlier one (a matching PendingIntent would be reused with its old extras).
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestIds() {
    }

    static int next() {
        // Atomic, so callers on any thread get different codes; past Integer.MAX_VALUE it wraps to
        // negative values.
        return last.incrementAndGet();
    }
}

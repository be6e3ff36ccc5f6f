package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one uri per request to TO_PATH (through TO_PATH + ".part") and reports each step as a
 * local broadcast that echoes the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "net.velrefen.mp3.naruto.extra.";
    /**
     * Result actions are BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "net.velrefen.mp3.naruto.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "net.velrefen.mp3.naruto.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast per half second, however fast the copy runs.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // Uris marked on the main thread and polled by the worker.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is marked here, on the main thread, because onHandleIntent reaches it only after
        // the running download and the requests queued before it.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Every request queued before this cancel has been skipped or stopped by now, so a
            // later request for the same uri runs again.
            cancelled.remove(fromUri);
            return;
        }
        // A uri cancelled before its request was reached is reported without opening a connection.
        if (cancelled.contains(fromUri)) {
            send(result("CANCELLED", request));
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A file only appears at TO_PATH through the rename of a finished download, so it is kept.
        if ( target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false) ) {
            send(result("DOWNLOADED", request));
            return;
        }
        // Sent before connecting, so receivers see it even when the connection then fails.
        send(result("DOWNLOADING", request));
        // Bytes go to the part file first, so TO_PATH only ever holds a finished download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // In milliseconds: 15 s to connect and 30 s per read; a timeout is an IOException and
            // ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Only 2xx responses are copied; any other code is reported with its message.
            if ( (code < 200) || (code >= 300) ) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
            } else if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                sendError(request, "Unacceptable content type " + contentType);
            } else if (!copy(connection.getInputStream(), part, connection.getContentLength(), request, fromUri)) {
                // A cancelled copy leaves no part file behind.
                part.delete();
                send(result("CANCELLED", request));
            } else if (!part.renameTo(target)) {
                part.delete();
                sendError(request, "Unable to rename " + part.getPath());
            } else {
                send(result("DOWNLOADED", request));
            }
        } catch (IOException e) {
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Case-insensitive prefix match, so "text/html" also rejects "text/html; charset=utf-8". A
     * missing header or list accepts.
     */
    private static boolean isUnacceptable(String contentType, List<String> types) {
        if ( (contentType == null) || (types == null) ) return false;
        String type = contentType.toLowerCase(Locale.ROOT);
        for (String unacceptable : types) {
            if (type.startsWith(unacceptable.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Copies the body to the part file; false when the uri was cancelled midway. */
    private boolean copy(InputStream body, File part, long total, Intent request, String fromUri) throws IOException {
        // Both streams are closed here, also on a cancel return or an IOException.
        try (InputStream in = body; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long lastReport = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked after each read and before writing, so the chunk just read is dropped
                // and the cancel takes effect within one read.
                if (cancelled.contains(fromUri)) return false;
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    // An unknown length goes out as 0, which the receiver's notification shows
                    // without a bar.
                    send(result("PROGRESS", request)
                        .putExtra(EXTRA + "PROGRESS_BYTES", done)
                        .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                }
            }
        }
        return true;
    }

    private static Intent result(String name, Intent request) {
        // Every result carries all extras of its request, so receivers can tell which download it
        // is about.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }
}

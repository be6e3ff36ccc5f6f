/*
 * Builds a stream's status page URL by keeping the protocol, host and port and replacing the path
 * with "/7.html". It fetches that page on the LoadTask background thread and parses its
 * comma-separated text into a StreamStatus. The result is handed to the listener in onPostExecute;
 * it is null on a non-200 answer, a too-short page or any exception.
 */
package net.velrefen.mp3.naruto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page of a stream's server. Executed with the stream URL; gives null on any
 * failure.
 */
class StreamStatusTask extends LoadTask<String, StreamStatus> {
    /**
     * Receives the parsed status, or null, from onPostExecute.
     */
    interface Listener {
        void onStatusLoaded(StreamStatus status);
    }

    private final Listener listener;

    StreamStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // These servers answer browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks and none are added back, so the whole body
                        // becomes one string.
                        body.append(line);
                    }
                }
                return parse(body.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The page's text is "current,status,peak,max,unique,bitrate,song title"; the title may hold
     * commas. Null when a field is missing; a non-number throws NumberFormatException.
     */
    private static StreamStatus parse(String html) {
        // Tags are stripped first. For example, "<body>5,1,9,100,7,128,A, B</body>" gives seven
        // fields with "A, B" last, because the limit of 7 leaves later commas inside the title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamStatus status = new StreamStatus();
        status.currentListeners = Integer.parseInt(fields[0].trim());
        status.online = Integer.parseInt(fields[1].trim());
        status.peakListeners = Integer.parseInt(fields[2].trim());
        status.maxListeners = Integer.parseInt(fields[3].trim());
        status.uniqueListeners = Integer.parseInt(fields[4].trim());
        status.bitrate = Integer.parseInt(fields[5].trim());
        status.songTitle = fields[6].trim();
        return status;
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        listener.onStatusLoaded(status);
    }
}

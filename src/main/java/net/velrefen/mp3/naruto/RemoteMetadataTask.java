package net.velrefen.mp3.naruto;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. Executed with the URL.
 */
class RemoteMetadataTask extends LoadTask<String, String[]> {
    private final MetadataListener listener;

    RemoteMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // Closing the retriever releases it.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The empty map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any failure gives four nulls, so the listener is still called, with every field
            // null.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // A cancelled task skips this, so the listener is not called.
        deliver(listener, tags);
    }

    /** Title, album, artist and year of the retriever's source (shared with AssetMetadataTask). */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag; the order is the one deliver unpacks.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void deliver(MetadataListener listener, String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}

package net.velrefen.mp3.naruto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. Executed with the opened asset, which it closes.
 */
class AssetMetadataTask extends LoadTask<AssetFileDescriptor, String[]> {
    private final MetadataListener listener;

    AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        // Closing the retriever releases it.
        try (AssetFileDescriptor fd = fds[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteMetadataTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any failure yields four null tags rather than null, so onPostExecute always passes
            // an array on.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        RemoteMetadataTask.deliver(listener, tags);
    }
}

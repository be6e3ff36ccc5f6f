/*
 * Keeps one CacheItem per uri key for the audio cache. Its setters create a record on first use,
 * while its getters never add one. The JSON that save writes is read back by load into a fresh
 * map, and mergeFrom folds a second map into this one. Status changes go to cacheItemListener and
 * file deletions during a merge go to cacheMapListener; each listener is read once into a local
 * before it is called.
 */
package net.velrefen.mp3.naruto;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records by uri. Methods lock the map because the helper services read and write it
 * from their worker threads; listeners are called outside the lock.
 */
class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String key, String filePath, boolean ok);
    }

    /**
     * A shared instance with no deletion listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Guarded by this object's monitor; mergeFrom locks the other map and then this one, one after
     * the other and never nested.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Read without the lock by setStatus; null means status changes go unreported.
     */
    StatusListener cacheItemListener;
    /**
     * Null means files deleted in mergeFrom go unreported.
     */
    CacheMapListener cacheMapListener;

    AudioCacheMap(CacheMapListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * Callers must hold the lock; it returns the existing record or stores a new empty one, which
     * is how each setter creates the key on first use.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The compare and write happen under the lock, but the listener runs after the lock is
     * released, so it may call back into this map; setting the same status again sends no
     * callback.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }
        // Copied to a local so a concurrent reassignment cannot slip in between the null check and
        // the call.
        StatusListener listener = cacheItemListener;
        if (changed && (listener != null)) listener.onStatusChanged(key, status);
    }

    synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    /**
     * Only the file's name is kept, for example abc.mp3 from /x/y/abc.mp3; getItemPath rebuilds
     * the full path from getDirectory.
     */
    synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * An unknown key gets a new empty record that is not stored, so changes to it do not reach the
     * map.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    // Loaded: a record exists and something has set its status.
    synchronized boolean isLoaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && (item.status != CacheItem.Status.NONE);
    }

    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // Empty string when the key is unknown or has no file name yet.
        if ( (item == null) || TextUtils.isEmpty(item.fileName) ) return "";
        return getDirectory() + "/" + item.fileName;
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Reads no map state, so it needs no lock.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.velrefen.mp3.naruto/files/audio_cache").getPath();
    }

    /** The hash of the uri names the file, so one uri always maps to one file; its extension stays. */
    String createPath(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) name += segment.substring(dot);
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies in the records of other that this map lacks. Where both hold a key with different
     * files, this map's record wins and the other's file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and then processed without it; the CacheItem
        // objects themselves are put into this map as they are, so both maps then hold the same
        // records.
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String key = entry.getKey();
            String theirFile = entry.getValue().fileName;
            CacheItem ours;
            synchronized (this) {
                ours = items.get(key);
                if (ours == null) items.put(key, entry.getValue());
            }
            // Runs outside the lock, and only when both records name a file and the names differ;
            // equal names mean both records point to one file, which is kept.
            if ( (ours != null) && !TextUtils.isEmpty(ours.fileName) && !TextUtils.isEmpty(theirFile)
                    && !ours.fileName.equals(theirFile) ) {
                // The other map's file is resolved against this map's directory, the same fixed
                // directory for every map.
                File file = new File(getDirectory(), theirFile);
                // A file already gone is skipped without a callback; a failed delete is still
                // reported, with ok false.
                if (file.exists()) {
                    boolean ok = file.delete();
                    CacheMapListener listener = cacheMapListener;
                    if (listener != null) listener.onFileDeleted(key, file.getPath(), ok);
                }
            }
        }
    }

    /** Writes the records as JSON to the app's private file of that name. */
    void save(Context context, String fileName) throws IOException {
        // The records are copied into JSON under the lock, and the file is written only after the
        // lock is released.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("position", item.position));
                }
            }
        } catch (JSONException e) {
            // JSON errors come out as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName, CacheMapListener listener) throws IOException {
        // The whole file is read into memory before it is parsed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(listener);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that is not a JSON object throws JSONException, which is reported as
                // IOException and fails the whole load.
                JSONObject record = json.getJSONObject(key);
                CacheItem item = CacheItem.empty();
                item.cached = record.optBoolean("cached");
                // Missing fields fall back to defaults: cached false, fileName "", status NONE,
                // progress and position 0.
                item.fileName = record.optString("fileName", "");
                // An unknown status name makes valueOf throw IllegalArgumentException, which also
                // becomes IOException.
                item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
                item.progress = record.optInt("progress");
                item.position = record.optInt("position");
                // Written straight into items without the lock, since no other thread can see the
                // new map yet.
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

/*
 * Keeps the active AudioCacheMap of downloaded audio items inside an Android service that can be
 * both bound and started. It hands downloading, saving, loading and cross-file updates to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent, and
 * reacts to their local broadcasts through four inner receivers. Every item status change goes
 * through cacheItemListener, which stamps lastChangeTime; hasPendingChanges compares that stamp
 * with lastSaveTime to decide whether a save is due. Starting a download raises activeDownloads
 * and puts the service in the foreground. Finish, cancel or error broadcasts for a tracked item
 * lower the count, and at zero the service saves any pending changes and leaves the foreground. A
 * static registry lets code look up a map by cache file name, and savingFilename and
 * loadingFilename make repeat requests for a file already in flight do nothing.
 */
package net.velrefen.mp3.naruto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients get this instance through the LocalBinder returned from onBind, so the AudioCacheApi
 * queries run directly against whichever map cacheMap points to at the time of the call.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {
    /**
     * saveStartTime is stamped when a save begins and copied into lastSaveTime only when that
     * save's SAVED broadcast arrives. If a save starts at 1000 and an item changes at 1500,
     * lastSaveTime becomes 1000 and 1500 > 1000 keeps the change pending.
     */
    private long lastSaveTime, saveStartTime;
    /**
     * Set on every item status change and after a load or merge, so the next save check sees the
     * map as dirty.
     */
    private long lastChangeTime;
    /**
     * Empty when nothing is in flight. A non-empty name makes a second request for the same file a
     * no-op until the matching result broadcast clears it again.
     */
    private String savingFilename, loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-visible and assigned in onCreate; every broadcast helper below depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through download() that have not yet reported an end; the
     * receivers clamp it at zero before saving and leaving the foreground.
     */
    private int activeDownloads;
    /**
     * Source URIs whose end result has not been seen yet. The field is reset to null whenever its
     * last entry is removed, so every reader must allow for null, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so one registry is shared by every instance in the process and outlives a destroyed
     * service; it is created lazily in registerCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores a null or empty file name. ConcurrentHashMap rejects null values, so a null cache is
     * turned into a removal of that name instead of a put.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ( (filename != null) && (filename.length() > 0) ) {
            if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ( (filename != null) && (filename.length() > 0) && (caches != null) ) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes into the private "AudioCacheService"
     * preferences. The name is dereferenced without a null check, so callers must pass a non-null
     * name. An empty name always gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) notFound = sp.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Only ever writes true, and no code in this class clears the flag. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a following
     * isMarkedNotFound call already sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ( (filename != null) && (filename.length() > 0) ) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A file load deferred until the running save ends. Whichever of SAVED, CANCELLED or ERROR
     * arrives from the saver starts it and then clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Turns the map's file-deletion results into DELETED or ERROR broadcasts. onDestroy detaches
     * it so a dropped map stops reporting through this service.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String path, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(path, filePath);
            } else {
                broadcastErrorFor(path, getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * Built at construction with the deletion listener attached. onCreate adds the status
     * listener, and switchToFile or a merge load may later replace the whole map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Stamps lastChangeTime before broadcasting, so any status change, including one made by the
     * receivers below, marks the map as needing a save.
     */
    private StatusListener cacheItemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(path, status);
            if (listener != null) listener.onStatusChanged(path, status);
        }
    };

    /**
     * Called when the download count drains to zero and from onDestroy, so the map is written only
     * when something changed since the last finished save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Name of the cache file the active map belongs to. It is the default target for SAVE_CACHE
     * and LOAD_CACHE and is stamped on each download so results can be matched to the map that
     * asked for them.
     */
    String currentFilename = "";

    /**
     * Saves unconditionally, unlike saveIfChanged; an empty or null name is dropped inside
     * startSaving.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Registers the map under the file name before starting the saver, so the registry already
     * holds it when the saver runs. A request for the file already being saved is dropped, while a
     * different name replaces savingFilename, so the earlier save's result broadcast is then
     * ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ( (filename != null) && (filename.length() > 0) && (cacheMap != null) ) {
            if (!filename.equals(savingFilename)) {
                Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                saveCacheIntent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat chooses startForegroundService on Android O and later and plain
                // startService before it.
                ContextCompat.startForegroundService(this, saveCacheIntent);
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true onRebind() will be called when new clients bind
        return true;
    }

    /**
     * Creates the notification channel and registers the four local receivers. Each registration
     * is guarded by its null field so a repeated onCreate does not register twice, and the saver
     * and loader guards also reset their in-flight names.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkPolicy.isConnected(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" has to match the one
        // getNotificationBuilder uses, and the channel is created with low importance, no badge,
        // lights or vibration, and hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map if it is missing or is the shared EMPTY instance, so status listeners
        // are never attached to EMPTY.
        if ( (cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY) ) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // Attaching the listener here makes every status change from now on stamp lastChangeTime
        // and emit a STATUS_CHANGE broadcast.
        cacheMap.cacheItemListener = cacheItemListener;
        // Listens for every outcome the downloader reports; the category must match the one the
        // downloader's broadcasts carry for LocalBroadcastManager to deliver them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.velrefen.mp3.naruto.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.velrefen.mp3.naruto.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.velrefen.mp3.naruto.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.velrefen.mp3.naruto.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.velrefen.mp3.naruto.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Clearing savingFilename on registration means no save counts as in flight when the
        // service starts.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Same reset for loads, so the first LOAD_CACHE after creation is never treated as a
        // repeat.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Receives the results of updateOtherCache requests, which finish downloads that belong to
        // a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM are accepted but do nothing. START_NOT_STICKY keeps the system from
     * recreating the service with a null intent after it kills the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.START")) {

        } else if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
            // An absent name falls back to currentFilename. If both are empty, saveCache receives
            // an empty name and startSaving ignores it.
            if ( (filename == null || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ) filename = currentFilename;
            // With ONLY_IF_CHANGED set, a save starts only when lastChangeTime is later than
            // lastSaveTime.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.ONLY_IF_CHANGED", false);
            if ( !saveOnlyIfChanged || hasPendingChanges() ) saveCache(filename);
        } else if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache then ignores an empty name or one that is
            // already loading.
            if ( (filename == null || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ) filename = currentFilename;
            loadCache(filename);
        } else if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.DOWNLOAD")) {
            // The source URI is also the item's key in the map and in pendingDownloads.
            String downloadFrom = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY_INTENT");
            download(downloadFrom, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.velrefen.mp3.naruto.AudioCache.action.DELETE")) {
            String downloadFrom = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
            // The FROM_URI extra is used as the item key to delete.
            deleteItem(downloadFrom);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before cacheMap is set to null, so no late broadcast reaches a
     * receiver that would read the null map. savingFilename is cleared before saveIfChanged, so a
     * save still running for the current file does not block this final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching both listeners stops a map that stays in the static registry from calling back
        // into a destroyed service.
        if (cacheMap != null) {
            cacheMap.cacheItemListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Strict comparison: both stamps start at 0, so a new service has nothing pending until its
     * first status change.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Skips null, empty and already-loading names. The loader runs as a plain started service, and
     * a deferred load for the same file is cleared because it is now under way.
     */
    void loadCache(String filename) {
        if ( (filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename)) ) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadCacheIntent);
            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * With no registered map for the name, a fresh map is registered and filled later by a load.
     * Otherwise the registered map adopts this service's listeners and, when cloneCurrent is set,
     * absorbs the current items through mergeFrom. currentFilename changes in both branches.
     */
    void switchToFile(String filename, boolean cloneCurrent) {
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.cacheItemListener = cacheItemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            existingCache.cacheMapListener = cacheMapListener;
            existingCache.cacheItemListener = cacheItemListener;
            if ( cloneCurrent && (cacheMap != null) && (existingCache != cacheMap) ) {
                existingCache.mergeFrom(cacheMap);
            }
            cacheMap = existingCache;
        }
        currentFilename = filename;
    }

    /**
     * The item setters check cacheMap because onDestroy sets it to null; calls after that do
     * nothing.
     */
    public void setItemProgress(String path, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(path, progress);
        }
    }

    public void setItemStatus(String path, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    public void setItemFlag(String path, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(path, flag);
        }
    }

    public void setPosition(String path, int millis) {
        if (cacheMap != null) {
            cacheMap.setPosition(path, millis);
        }
    }

    /**
     * Resolves against the directory of the shared EMPTY map, not the current one, so the result
     * does not depend on which cache file is active.
     */
    String getCachePath(String fileName) {
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    /**
     * With no map the lookups fall back to CacheItem.empty(), false or an empty path, never to
     * null.
     */
    @Override
    public CacheItem getItem(String path) {
        if (cacheMap != null) return cacheMap.getItem(path);
        return CacheItem.empty();
    }

    @Override
    public boolean isLoaded(String path) {
        if (cacheMap != null) return cacheMap.isLoaded(path);
        return false;
    }

    @Override
    public boolean hasItem(String path) {
        if (cacheMap != null) return cacheMap.hasItem(path);
        return false;
    }

    @Override
    public String getItemPath(String path) {
        if (cacheMap != null) return cacheMap.getItemPath(path);
        return "";
    }

    /**
     * Plain queueing: no overwrite, no autoplay, no callback intent.
     */
    public boolean enqueueDownload(String downloadFrom) {
        return download(downloadFrom, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file on
     * disk, or when a download starts. Returns false for a null or empty URI, a missing map, or
     * when NetworkPolicy refuses. A cached item whose file is gone falls through to a new
     * download.
     */
    @Override
    public boolean download(String downloadFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(downloadFrom)) return true;
        if ( (cacheMap != null) && (downloadFrom != null) && (downloadFrom.length() > 0) ) {
            if ( !overwrite && cacheMap.hasItem(downloadFrom) ) {
                String path = cacheMap.getItemPath(downloadFrom);
                File file = new File( path );
                // For an item whose file exists, no downloader is started: the status becomes
                // READY and ALREADY_IN_CACHE carries the existing path.
                if ( file.exists() ) {
                    cacheMap.setStatus(downloadFrom, CacheItem.Status.READY);

                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT );
                    alreadyInCacheIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", downloadFrom);
                    alreadyInCacheIntent.putExtra("net.velrefen.mp3.naruto.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }
            // Without permission from NetworkPolicy, nothing is queued and the method returns
            // false with no status change.
            if (NetworkPolicy.isAllowed()) {
                //Download Item
                cacheMap.setStatus(downloadFrom, CacheItem.Status.QUEUED);

                //ensure directory exists
                File dirFile = new File( cacheMap.getDirectory() );
                // The return value is ignored; mkdirs also returns false when the directory
                // already exists.
                dirFile.mkdirs();

                //generate path
                String path = cacheMap.createPath(downloadFrom);
                // The path is stored in the map first and then read back for TO_PATH, so the
                // downloader writes exactly where the map expects the file.
                cacheMap.setPath(downloadFrom, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", downloadFrom);
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.TO_PATH", cacheMap.getItemPath(downloadFrom));
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", autoplay);
                // If the service has switched files by the time this download ends, the receiver
                // sees a name other than currentFilename and hands the result to updateOtherCache.
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.OVERWRITE", overwrite);
                ArrayList<String > mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("net.velrefen.mp3.naruto.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The shared builder keeps the last file name it showed, so the text is reset
                // before a new download starts. The count is raised only here, where the
                // downloader is started, and only download broadcasts lower it again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++activeDownloads;
                // Uses the same notification id each time, so a second download replaces the one
                // foreground notification, and PROGRESS updates target that id too.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Added after the start, so a second call for the same URI returns true at the
                // first check without starting another downloader.
                addPendingDownload(downloadFrom);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a known item and permission from NetworkPolicy. An existing file is deleted on a
     * background task; a missing file has its item reset to unflagged and READY at once, with no
     * broadcast. Returns true for any known item, even one with an empty path.
     */
    public boolean deleteItem(final String path) {
        if ( (cacheMap != null) && (path != null) && (path.length() > 0) && (NetworkPolicy.isAllowed()) ) {
            if (cacheMap.hasItem(path)) {
                final String filePath = cacheMap.getItemPath(path);
                // Captured so the callback updates the map that owned the item when the delete was
                // requested, even if cacheMap has been replaced since.
                final AudioCacheMap map = cacheMap;
                if ( (filePath != null) && (filePath.length() > 0) ) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setFlag(path, false);
                                    map.setStatus(path, CacheItem.Status.READY);
                                    broadcastDeleted(path, filePath);
                                } else {
                                    broadcastErrorFor(path, getString(R.string.unable_to_delete_file,filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                        return true;
                    } else {
                        cacheMap.setFlag(path, false);
                        cacheMap.setStatus(path, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * ArraySet is created lazily and recreated after the field is reset to null; adding a URI
     * twice leaves one entry.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }

    /**
     * A null set or a null path both give false.
     */
    boolean isPendingDownload(String path) {
        boolean result = false;
        if ( (pendingDownloads != null) && (path != null) ) result = pendingDownloads.contains(path);
        return result;
    }

    /**
     * Built once and shared by download starts and PROGRESS updates, so text and progress persist
     * between builds. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Asks the updater to mark the item as downloaded in another cache file
    private void updateOtherCache(String audioCacheFilename, String key, String path, Intent downloadedIntent) {
        // Does nothing unless the target file name, key and path are all non-empty; a download
        // tagged with no cache file name is therefore never forwarded. Extras copied from the
        // DOWNLOADED broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, reach the updater, and the
        // three explicit extras are put afterwards so they override any copied values with the
        // same keys.
        if ( (audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0) ) {
            Intent updateIntent = new Intent("net.velrefen.mp3.naruto.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (downloadedIntent != null) updateIntent.putExtras(downloadedIntent.getExtras());
            updateIntent.putExtra("net.velrefen.mp3.naruto.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updateIntent.putExtra("net.velrefen.mp3.naruto.extra.KEY", key);
            updateIntent.putExtra("net.velrefen.mp3.naruto.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * The status travels as its enum name, so receivers have to map it back by name.
     */
    private void broadcastStatusChange(String path, CacheItem.Status status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT );
        statusChangeIntent.putExtra("net.velrefen.mp3.naruto.extra.STATUS", status.name());
        statusChangeIntent.putExtra("net.velrefen.mp3.naruto.extra.FILE", path);
        localBroadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED broadcasts all carry the item key in FROM_URI and the
     * local file path in TO_PATH.
     */
    void broadcastDownloadingFor(String path, String filename) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT );
        downloadingIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", path);
        downloadingIntent.putExtra("net.velrefen.mp3.naruto.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    void broadcastDownloaded(String path, String filename) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT );
        downloadedIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", path);
        downloadedIntent.putExtra("net.velrefen.mp3.naruto.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Here the message goes into FILE, whereas broadcastErrorFor puts the item key in FILE and the
     * message in ERROR_MESSAGE; listeners have to tell the two forms apart.
     */
    void broadcastError(String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra("net.velrefen.mp3.naruto.extra.FILE", message);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The generic error sends an empty FILE, which is used for loader and saver failures that have
     * no item.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra("net.velrefen.mp3.naruto.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastDeleted(String path, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT );
        deletedIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", path);
        deletedIntent.putExtra("net.velrefen.mp3.naruto.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastErrorFor(String path, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra("net.velrefen.mp3.naruto.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("net.velrefen.mp3.naruto.extra.FILE", path);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * SAVED, LOADED and CANCELLED carry only the cache file name.
     */
    void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT );
        loadedIntent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.velrefen.mp3.naruto.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT );
        cancelledIntent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    //---- Listeners ----//
    private StatusListener listener;

    //----- Receivers -----//
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * An event counts for the current cache when its AUDIO_CACHE_FILENAME equals
         * currentFilename. Failing that, it is still applied when the current map has the item
         * loaded. Each action is tested with its own if, and the extra checks keep null or empty
         * URIs out.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentCache = false;
            String audioCacheFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.AUDIO_CACHE_FILENAME");
            if ( (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename)) ) isCurrentCache = true;
            if ("net.velrefen.mp3.naruto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
                if ( (downloadingPath != null) && (downloadingPath.length() > 0) ) {
                    if ( isCurrentCache || cacheMap.isLoaded(downloadingPath) ) {
                        String downloadingFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.TO_PATH");
                        cacheMap.setStatus(downloadingPath, CacheItem.Status.DOWNLOADING);
                        // The pending set ignores duplicates, so re-adding a URI already queued by
                        // download() changes nothing.
                        addPendingDownload(downloadingPath);
                        broadcastDownloadingFor(downloadingPath, downloadingFilename);
                    }
                }
            }
            if ("net.velrefen.mp3.naruto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
                if ( (downloadedPath != null) && (downloadedPath.length() > 0) ) {
                    if ( isCurrentCache || cacheMap.isLoaded(downloadedPath) ) {
                        String downloadedFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.TO_PATH");
                        // Flag and status are set before autoplay fires, so a player started by
                        // the PendingIntent finds the item already DOWNLOADED. A cancelled
                        // PendingIntent is ignored.
                        cacheMap.setFlag(downloadedPath, true);
                        cacheMap.setStatus(downloadedPath, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because removal would make
                        // isPendingDownload false. For a pending download from another file that
                        // the current map has loaded, isCurrentCache is false but pending is true,
                        // so the count still drops.
                        boolean decrementCount = isCurrentCache || isPendingDownload(downloadedPath);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadedPath);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(downloadedPath, downloadedFilename);
                        if (decrementCount) {
                            --activeDownloads;
                            // Once no tracked download remains, unsaved changes are saved and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map also took the result, so the cache file
                    // that started the download is updated too. A missing cache file name makes
                    // updateOtherCache do nothing.
                    if (!isCurrentCache) {
                        String downloadedFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.TO_PATH");
                        updateOtherCache(audioCacheFilename, downloadedPath, downloadedFilename, intent);
                    }
                }
            }
            if ("net.velrefen.mp3.naruto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadingPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
                if ( (downloadingPath != null) && (downloadingPath.length() > 0) ) {
                    if ( isCurrentCache || cacheMap.isLoaded(downloadingPath) ) {
                        long progressBytes = intent.getLongExtra("net.velrefen.mp3.naruto.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.velrefen.mp3.naruto.extra.TOTAL_BYTES", 0);
                        String downloadingFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.TO_PATH");
                        if (downloadingFilename != null) {
                            // Keeps only the last path segment for the notification text, trying
                            // '/' first and then '\\'. For example, "/data/cache/song.mp3" shows
                            // as "song.mp3".
                            int ix = downloadingFilename.lastIndexOf('/');
                            if (ix < 0) ix = downloadingFilename.lastIndexOf('\\');
                            if (ix >= 0) {
                                downloadingFilename = downloadingFilename.substring(ix + 1);
                            }
                        } else {
                            downloadingFilename = "";
                        }
                        // Byte counts are cast to int for the progress bar: 1,250,000 of 5,000,000
                        // shows a quarter-full bar. Notifying with the foreground id updates that
                        // same notification.
                        Notification notification = getNotificationBuilder().setContentText(downloadingFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED and, for a tracked download, removes it from the pending
            // set and lowers the count, in the same way as DOWNLOADED.
            if ("net.velrefen.mp3.naruto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
                if ( (cancelledPath != null) && (cancelledPath.length() > 0) ) {
                    if ( isCurrentCache || cacheMap.isLoaded(cancelledPath) ) {
                        cacheMap.setStatus(cancelledPath, CacheItem.Status.CANCELLED);
                        if ( isCurrentCache || isPendingDownload(cancelledPath) ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(cancelledPath);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Uses the downloader's ERROR_MESSAGE when one is present, otherwise the generic error
            // with an empty FILE, then releases the download exactly as CANCELLED does.
            if ("net.velrefen.mp3.naruto.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FROM_URI");
                if ( (errorPath != null) && (errorPath.length() > 0) ) {
                    if ( isCurrentCache || cacheMap.isLoaded(errorPath) ) {
                        cacheMap.setStatus(errorPath, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("net.velrefen.mp3.naruto.extra.ERROR_MESSAGE");
                        if ( (errorMessage != null) && (errorMessage.length() > 0) ) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if ( isCurrentCache || isPendingDownload(errorPath) ) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(errorPath);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. With MERGE_AND_DELETE set, the loaded file is folded into the
     * current map and then retired; without it, the loaded file becomes the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Inside the LOADED branch the local loadingFilename shadows the service field of the same
         * name, so the field is changed there only through AudioCacheService.this. The other
         * branches use the field.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadingFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                if ( (loadingFilename != null) && (loadingFilename.length() > 0) ) {
                    boolean mergeDeleteAndNotify = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.MERGE_AND_DELETE", false);
                    // Merge mode applies only to a file other than the current one that has a
                    // registered map. That map absorbs the current items, becomes cacheMap and is
                    // registered under currentFilename. The old file in the app's private files
                    // directory is deleted in the background, marked not found, and dropped from
                    // the registry.
                    if (mergeDeleteAndNotify) {
                        if ((loadingFilename != null) && (loadingFilename.length() > 0) && (!loadingFilename.equals(currentFilename))) {
                            AudioCacheMap otherMap = getCache(loadingFilename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    otherMap.cacheMapListener = cacheMapListener;
                                    otherMap.cacheItemListener = cacheItemListener;
                                    if (otherMap != cacheMap) {
                                        if (cacheMap != null) {
                                            otherMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = otherMap;
                                    // Registering under currentFilename before removing the loaded
                                    // name is safe because the guard above ensures the two names
                                    // differ.
                                    registerCache(currentFilename, cacheMap);
                                }
                                File file = getFileStreamPath(loadingFilename);
                                final String path = file.getAbsolutePath();
                                //Delete stale cache file
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {}
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadingFilename);
                                if ((loadingFilename != null) && (loadingFilename.length() > 0)) {
                                    if (caches != null) caches.remove(loadingFilename);
                                }
                                // The merged map exists only in memory, so stamping lastChangeTime
                                // makes the next save check write it under the current file name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadingFilename);
                            }
                        }
                    } else {
                        // A plain load is accepted only for the current file. The result of a load
                        // for a file the service has since left is dropped, and the field stays
                        // set for that name.
                        if (loadingFilename.equals(currentFilename)) {
                            // cloneCurrent is true, so items changed while the load ran are merged
                            // into the loaded map rather than lost.
                            switchToFile(loadingFilename, true);
                            if (loadingFilename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadingFilename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledPath = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                if ( (cancelledPath != null) && (cancelledPath.equals(loadingFilename)) ) {
                    broadcastCancelled(cancelledPath);
                    loadingFilename = "";
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                boolean mergeDeleteAndNotify = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded so isMarkedNotFound reports it later;
                // otherwise only the file currently loading produces a generic error.
                if (mergeDeleteAndNotify) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ( (filename != null) && (filename.equals(loadingFilename)) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                boolean mergeDeleteAndNotify = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are ignored; errors for the file currently loading
                // produce a generic error and free the loading slot.
                if (!mergeDeleteAndNotify) {
                    if ((errorFilename != null) && (errorFilename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles saver results for the file in savingFilename. Every outcome frees the save slot and
     * then starts any load deferred in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                // Results for a file other than the one being saved are ignored, so stale saver
                // broadcasts cannot move lastSaveTime. Changes made during the save stay pending.
                if ( (filename != null) && (filename.equals(savingFilename)) ) {
                    // Saving started at saveStartTime, so any change stamped after that stays
                    // pending for the next save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                        loadCache(pendingLoadFilename);
                        // Cleared explicitly because loadCache leaves it set when that file is
                        // already loading.
                        pendingLoadFilename = "";
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                if ( (filename != null) && (filename.equals(savingFilename)) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.velrefen.mp3.naruto.extra.FILENAME");
                if ( (filename != null) && (filename.equals(savingFilename)) ) {
                    broadcastError();
                    savingFilename = "";
                    if ( (pendingLoadFilename != null) && (pendingLoadFilename.length() > 0) ) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results of updateOtherCache requests, finishing downloads whose results belonged to
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * The pending set keeps the count from dropping twice for one download. When
         * FileDownloaderReceiver already released the key because the current map had it loaded,
         * SAVED here only sends DOWNLOADED. Otherwise the key is released and the count lowered
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.velrefen.mp3.naruto.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {
                    String path = intent.getStringExtra("net.velrefen.mp3.naruto.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", false);
                    // The autoplay extras arrive copied from the downloader's broadcast by
                    // updateOtherCache. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.velrefen.mp3.naruto.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.velrefen.mp3.naruto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.velrefen.mp3.naruto.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}

/*
 * Runs one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous, next and seek requests to a bound AudioService, while a bound
 * AudioCacheService keeps records of downloaded copies. Both services are bound and three local
 * broadcast receivers are registered in onStart, and all are released in onStop. Player and
 * playlist-manager broadcasts then update the seek bar, time labels, title, play/pause buttons and
 * list rows. An expandable playlist comes back asynchronously from the playlist manager service,
 * while a fixed one is built from string-array resources in onCreate. CacheSyncTask reconciles
 * cache records with files on disk whenever the cache service, a playlist or the cache file
 * becomes ready. Per-track context menu actions cover sound settings behind permission prompts,
 * sharing, downloads and a track info dialog filled by background tasks.
 */
package net.velrefen.mp3.naruto;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a track index that is then used as both menu item id and playlist
 * index.
 */
public class Audio329150 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one navigator is shared by every instance of this screen; isParentReachable asks
     * it whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Kept as a field because savePlaybackState reads the first fully visible row from it and
     * refreshPlaylistAdapter scrolls back to the saved row through it.
     */
    protected LinearLayoutManager layoutManager;

    // Current playlist being played in this activity
    private Playlist playlist;
    /**
     * Play and pause buttons are found lazily and shown one at a time by updatePlayPauseButtons;
     * they are re-found whenever the field is still null.
     */
    private ImageButton playButton;
    /**
     * Counterpart of the play button: visible only while the service is playing this screen's
     * playlist, hidden otherwise.
     */
    private ImageButton pauseButton;

    // Music service references
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called for the player until onStop unbinds; together
     * with serviceBound it stops onStart from binding a second time while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by playerConnection when the bind succeeds and cleared in onDestroy; nearly every player
     * action checks it for null first, since the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * Track index waiting for a permission answer, paired with pendingPermissionRequest; -1 means
     * nothing is waiting. Every outcome path (grant, refusal, dialog cancel) resets it to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart; the intents built in this class pass player
     * type 0 explicitly rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only between cacheConnection connecting and onStop unbinding or an unexpected
     * disconnect; the playlist receiver uses it to decide whether a cache sync can run yet.
     */
    private boolean cacheBound;
    /**
     * Bound cache service reference; when it is null, context menu actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // Media state variables
    private String statusText;
    /**
     * Set to true when the activity hands over a non-configuration instance and back to false on
     * every onPause.
     */
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Cached seek bar; onStop sets it to null and updatePlayerUi or the Stopped broadcast looks it
     * up again, so code that uses it must allow for null.
     */
    private SeekBar seekBar;
    /**
     * Current-position label, found lazily by setCurrentTimeText; the pause blinker toggles its
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Total-duration label, found lazily by setTotalTimeText.
     */
    private TextView totalTimeView;
    /**
     * Track title label; set to null in onStop and playTrack so the next updatePlayerUi treats the
     * title as not yet shown and writes it again.
     */
    private TextView trackTitleView;
    /**
     * Present only when the refresh action is kept in the menu; its action view is swapped for a
     * ProgressBar while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
     * set, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than from fixed
     * resources; onRestart and onStop only touch the manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and a connected service exist;
     * refreshPlaylistAdapter or playerConnection consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner should start but the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean progressStartPending;
    /**
     * Feature switch for the alarm-sound context menu entry and its handler; it starts false.
     */
    private boolean alarmEnabled = false;
    /**
     * Feature switch for the ringtone entry, which also needs hasPhoneService to be true before it
     * is shown.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Feature switch for the notification-sound entry and its handler.
     */
    private boolean notificationEnabled = false;
    /**
     * Feature switch for the per-track share entry in the context menu.
     */
    private boolean shareEnabled = false;
    /**
     * Controls whether the toolbar share action is kept and shown as an icon, or removed from the
     * options menu.
     */
    private boolean showShareAction = false;
    /**
     * LocalBroadcastManager, so the receivers below only see broadcasts sent inside this app
     * process; it is obtained in onCreate before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are created and registered in onStart only while their field is null, and
     * unregistered and nulled in onStop, so each start registers them exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Colour for active controls and labels until applyToolbarTheme resolves one from the toolbar
     * theme or from onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators, derived from the text colour by
     * ThemeUtils.getInactiveColor when a toolbar theme exists.
     */
    private int toolbarTintColor = -536870913;
    /**
     * Background colour given to the music control bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Holds only the latest sync run; onStop cancels it so no background pass keeps reading the
     * services after they are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused by showToast so rapid shuffle and repeat messages replace one
     * another instead of queueing.
     */
    private Toast toast = null;

    // Alertdialog GUI variables
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track info dialog; saved on recreation and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; both the OK button and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo = false;
    /**
     * These strings are the values the info dialog shows; they are filled by the metadata listener
     * or fillTrackInfo and round-tripped through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // AsyncTask variable for getting track info
    AudioItem pendingItem;
    /**
     * The running metadata or stream status task, cancelled when the progress dialog is cancelled
     * or the activity is destroyed. The item it works on is pendingItem, which is saved under the
     * "GettingTrackInfo" key.
     */
    LoadTask pendingTask;
    /**
     * Uri whose stream status fetch last returned null; hasNewHtml rejects it, so asking for that
     * track's info again shows only basic details instead of fetching again.
     */
    volatile String lastBadHtmlUri;
    /**
     * Which sound type is waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same numbers serve as the permission request codes and as context menu group ids.
     */
    private int pendingPermissionRequest = -1;


    /**
     * Background pass that checks each playlist item's cache record against the file on disk and
     * against the player's current state, returning whether any record changed so the list can be
     * redrawn on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background work reads the activity's playlist
         * and both services through it.
         */
        Audio329150 activity;

        /**
         * Returns a Boolean: true when at least one cache record was changed. With a connected
         * player it also rewrites playing, streaming, paused and stopped statuses; without one it
         * only fixes file flags.
         */
        protected final Object doInBackground(Object[] parameters) {

            // This local copy is used only for the null check; the loops below read
            // activity.playlist again.
            Playlist playlist = activity.playlist;

            boolean canSync = true;
            // With no playlist or no bound cache service there is nothing to compare, so the task
            // reports no change.
            if (playlist == null || activity.audioCacheService == null) {
                canSync = false;
            }

            boolean delayedSave = false;
            if (!canSync) {
                return delayedSave;
            }

            boolean isStorageMounted = false;
            String storageState = Environment.getExternalStorageState();
            // Read-only storage also counts as mounted, because this pass only checks whether
            // cached files exist and never writes them.
            if ("mounted".equals(storageState)) {
                isStorageMounted = true;
            } else if ("mounted_ro".equals(storageState)) {
                isStorageMounted = true;
            }

            // Checked once per pass; it decides whether items stuck in QUEUED are handed to the
            // downloader again.
            boolean isDownloadAllowed = NetworkPolicy.isDownloadAllowed();

            // The player branch below also reconciles playback statuses; the else branch only
            // reconciles files.
            if (activity.audioService != null) {
                AudioItem playingItem;
                // Here isPlaying means "the service holds this activity's playlist", not that
                // sound is coming out; actual playback is checked later with
                // audioService.isPlaying().
                boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                if (isPlaying) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, so no item of this playlist is treated as the current one unless
                    // its uri matches.
                    playingItem = AudioItem.empty();
                }

                int playlistSize = activity.playlist.size();
                // The loop also stops as soon as the task is cancelled, which onStop does before
                // unbinding the services.
                for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    boolean isCurrentAudioItem = false;
                    // Uris are compared after normalizeUri and without case, so two spellings of
                    // the same address still match; a null uri on either side never matches.
                    if (playingItem != null && audioItem.uri != null && playingItem.uri != null) {
                        isCurrentAudioItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                    }

                    // Items that have no cache record are left untouched.
                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem audioCacheItem = activity.audioCacheService.getItem(fromUri);
                        // A record marked cached whose file cannot be found (storage unavailable,
                        // empty file name or file deleted) loses its cached flag. For example,
                        // cached = true with storage state "removed" gives cacheFileExists =
                        // false, so setItemFlag(uri, false).
                        if (audioCacheItem.cached) {
                            boolean cacheFileExists = false;
                            if (isStorageMounted && activity.audioCacheService != null) {
                                if (audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                    String audioCacheFilename = activity.audioCacheService.getCachePath(audioCacheItem.fileName);
                                    File cachedFile = new File(audioCacheFilename);
                                    if (cachedFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (!cacheFileExists) {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                delayedSave = true;
                            }
                        } else if (audioCacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean cacheFileExists = false;
                            if (isStorageMounted && activity.audioCacheService != null) {
                                if (audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                    String audioCacheFilename = activity.audioCacheService.getCachePath(audioCacheItem.fileName);
                                    File cachedFile = new File(audioCacheFilename);
                                    if (cachedFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (cacheFileExists) {
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                            }
                            delayedSave = true;
                        }
                        // Reads the status from the record fetched before the updates above.
                        CacheItem.Status itemState = audioCacheItem.status;
                        // Re-queues only when downloads are allowed and the item is cacheable and
                        // not a live stream; other QUEUED items are left as they are.
                        if (isDownloadAllowed && itemState == CacheItem.Status.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.trackType.isStream()) {
                                // Resend the queued item
                                activity.audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        } else if (itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING) {
                            if (!isPlaying || !isCurrentAudioItem) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                delayedSave = true;
                            }
                        }
                    }

                    // The current item receives its live status: STREAMING or PLAYING while
                    // sounding, PAUSED while paused; in any other player state its record is left
                    // alone.
                    if (isPlaying && isCurrentAudioItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                            }
                            delayedSave = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                            delayedSave = true;
                        }
                    }
                }
            } else {
                // Without a player, only file flags are fixed; the continue statements skip
                // marking a change when a cached file is present or the status is neither cached
                // nor DOWNLOADED.
                int playlistSize = activity.playlist.size();
                for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem audioCacheItem = activity.audioCacheService.getItem(fromUri);
                        if (audioCacheItem.cached) {
                            boolean cacheFileExists = false;
                            if (isStorageMounted && activity.audioCacheService != null) {
                                if (audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                    String audioCacheFilename = activity.audioCacheService.getCachePath(audioCacheItem.fileName);
                                    File cachedFile = new File(audioCacheFilename);
                                    if (cachedFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (!cacheFileExists) {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                continue;
                            }
                        } else if (audioCacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean cacheFileExists = false;
                            if (isStorageMounted && activity.audioCacheService != null) {
                                if (audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                    String audioCacheFilename = activity.audioCacheService.getCachePath(audioCacheItem.fileName);
                                    File cachedFile = new File(audioCacheFilename);
                                    if (cachedFile.exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                            }
                            if (cacheFileExists) {
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                            }
                        } else {
                            continue;
                        }
                        delayedSave = true;
                    }
                }
            }

            return delayedSave;
        }

        /**
         * Nothing to undo on cancel; a cancelled task never reaches onPostExecute, so the list is
         * simply not redrawn.
         */
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; it redraws the rows only when the pass changed something, was not
         * cancelled, and the list still exists.
         */
        protected final void onPostExecute(Object result) {
            boolean delayedSave = (Boolean)result;
            if (!isCancelled() && delayedSave && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Stores the request type and track before doing anything, because the permission result
     * arrives later in onRequestPermissionsResult and reads them there. If storage writing is
     * already granted, startSetRingtone runs at once and both fields are reset.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first; its
            // positive button issues the real request using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative, positive and any other button share this listener, so
                                // it tells them apart by which; everything except positive drops
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio329150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale with back or an outside touch drops the
                            // pending request the same way as the negative button.
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The pending fields stay set here because onRequestPermissionsResult needs them and
            // clears them itself.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to a RingtoneManager type; for example code 2 calls
        // startSetRingtone(index, TYPE_NOTIFICATION). Codes outside 1 to 3 do nothing.
        switch (requestCode) {
            case 1:
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only on the already-granted path; the other paths return early and leave the
        // fields for the callbacks.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the maximum age in
     * milliseconds the manager is told to accept. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.LOAD",
                null, this, Audio329150_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so a load reads what they
        // wrote.
        intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", "Audio329150_playlist.json");
        intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share and status text as title, then a bracketed list of the non-empty album,
     * artist and year joined by ", ", then the uri for URL items, all wrapped in the listening_to
     * string. For example title "Intro", album "Live", artist "Band", no year gives "Intro (Live,
     * Band)". A null item gives the wrapper around an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                status = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one detail is present; a title alone
                // is left as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String status2 = status + " (";
                    if (hasAlbum) {
                        status2 = status2 + album;
                        if (hasArtist) {
                            status2 = status2 + ", " + artist;
                        }
                        if (hasYear) {
                            status2 = status2 + ", " + year;
                        }
                    } else if (hasArtist) {
                        status2 = status2 + artist;
                        if (hasYear) {
                            status2 = status2 + ", " + year;
                        }
                    } else if (hasYear) {
                        status2 = status2 + year;
                    }
                    status = status2 + ")";
                }
                // URL items also get their uri appended after a space, so a shared message carries
                // a link to the stream or file.
                if (item.isUrl()) {
                    if (status.length() > 0) {
                        status = status + " ";
                    }
                    status = status + item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }


    // This nested BroadcastReceiver class is for events broadcast by the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    // This nested BroadcastReceiver class is for events broadcast by the audio media player
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * playback started from another screen does not change this UI.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("net.velrefen.mp3.naruto.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("net.velrefen.mp3.naruto.extra.STATE");
                    intent.getIntExtra("net.velrefen.mp3.naruto.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name an AudioService.State constant; a
                    // missing or unknown name throws.
                    switch (AudioService.State.valueOf(playerState)) {
                        // A full UI refresh also restarts the once-per-second progress updates,
                        // which stop on their own while not playing.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Pausing starts the blinking time label; the running flag keeps the blink
                        // task from being posted twice.
                        case Paused:
                            updatePlayPauseButtons(false);
                            TimedBlinker timedBlinker = blinker;
                            if (timedBlinker != null && !timedBlinker.running) {
                                timedBlinker.handler.postDelayed(timedBlinker.task, timedBlinker.intervalMillis);
                                timedBlinker.running = true;
                                break;
                            }
                            break;
                        // The seek bar may have been set to null by onStop, so it is looked up
                        // again before being reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        // While preparing, the pause button is shown and the position reset, so
                        // the controls match the track about to start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Every state change redraws the rows so their play state marks follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.velrefen.mp3.naruto.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored while no seek bar is cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.velrefen.mp3.naruto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("net.velrefen.mp3.naruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.velrefen.mp3.naruto.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. If the player is stopped and the
                    // title is something else, the title is cleared instead of showing stale text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"net.velrefen.mp3.naruto.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("net.velrefen.mp3.naruto.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("net.velrefen.mp3.naruto.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.velrefen.mp3.naruto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.velrefen.mp3.naruto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // This nested BroadcastReceiver class is for events broadcast by the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // shouldPlayMedia is worked out before the playlist is replaced: it is true when a
            // service exists and either holds no playlist or holds one that isSame as the old
            // playlist. Because && binds tighter than ||, a null service alone makes it false.
            if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlayMedia = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    shouldPlayMedia = false;
                }
                // The user's current repeat and shuffle settings from preferences override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through a static accessor rather than
                // through the broadcast.
                Playlist loadedPlaylist = Audio329150_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging into the service before the adapter is refreshed keeps the playing
                    // track selected in the new playlist.
                    mergePlaylistIntoService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist, with its modes applied, is written straight back to the
                    // playlist file.
                    savePlaylist();
                    if (shouldPlayMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // The double negative reads as: service connected, playing this playlist and
                    // paused; only then does the blinker start.
                    if (!(audioService == null || !isPlayingCurrentPlaylist()  || audioService.getState() != AudioService.State.Paused)) {
                        TimedBlinker timedBlinker = blinker;
                        if (timedBlinker != null && !timedBlinker.running) {
                            timedBlinker.handler.postDelayed(timedBlinker.task, timedBlinker.intervalMillis);
                            timedBlinker.running = true;
                        }
                    }
                    // Sync waits for the cache connection; if it is not bound yet, cacheConnection
                    // starts the sync itself once it connects.
                    if (cacheBound) startCacheSync();
                }
            } else if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so a fresh one is expanded from
                // resources and the refresh spinner starts.
                expandPlaylist();
            } else if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the expand request already asked the manager to
                // save, so no save is sent, and the spinner is stopped even when no playlist came
                // back.
                boolean shouldPlayMedia = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    shouldPlayMedia = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio329150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistIntoService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlayMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    if (cacheBound) startCacheSync();
                }
                stopRefreshAction();
            } else if ("net.velrefen.mp3.naruto.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache file finished loading after a sync may already have run, so records
                // are reconciled again.
                if (cacheBound) startCacheSync();
            } else if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything (it stops the spinner); other errors and a
                // missing status are ignored. A status name that is not a PlaylistStatus constant
                // makes valueOf throw.
                String playlistManagerStatusString= intent.getStringExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.STATUS");

                if (playlistManagerStatusString != null) {
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistManagerStatusString);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio329150_activity_title);

        // Initialize the player controls
        ViewStub musicControlStub = findViewById(R.id.music_controls);
        // The player controls are inflated from a ViewStub; setInflatedId(View.NO_ID) keeps the
        // layout's own id, which onToolbarSwatchReady looks up as R.id.music_controls. If inflate
        // returns null the stub is hidden.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because their visibility is toggled often; the other
        // buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recyclerview
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the current activity index value
        if (activityIndex == -1) {
            // The index is found by comparing this class name with each array entry prefixed by
            // the package name; it stays -1 when no entry matches. It is used later for the share
            // fallback title.
            String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";

            activityIndex = -1;
            for (int i = 0; i < parentClassNamesArray.length; ++i) {
                if (className.equals(packageName + parentClassNamesArray[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when a track-info fetch was in progress at recreation; it only affects which maximum
        // age the playlist load allows.
        boolean playlistLoaded = false;

        // Load saved settings that have to be ready before audioService or recyclerview adapter is initialized
        if (savedInstanceState != null) {

            // Restore the state of the activity GUI
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the lastBad7Html String value
            lastBadHtmlUri = savedInstanceState.getString("LastBad7Html");

            // Restore the GettingTrackInfo AudioItem value
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means the progress dialog will be shown again, so this start
            // is not treated as a first load.
            if (pendingItem != null) {
                // Used to determine whether the playlist should be reloaded or not
                playlistLoaded = true;
            }

            // Restore the track info strings for redisplaying the track info alertdialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // The dialog strings are restored so the info dialog can be rebuilt with the same
            // content after recreation.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the trackInfo ScrollY position for redisplaying the track info alertdialog
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the statusText value
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also stores it back into statusText through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored here because later steps in onCreate and
            // onCreateOptionsMenu read them.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track ID(s) from the activity's Intent. A recreation has handled them already.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity has already acted on
        // them.
        int trackID = -1;
        if (intent != null && savedInstanceState == null) {
            trackID = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoplay flags
        autoPlayTrack = trackID;
        // Autoplay of the first track starts off; only an explicit track index from the intent can
        // trigger playback.
        autoPlayPending = false;

        // Initialize the playlist
        if (!Audio329150_PlaylistManager.isLoading(this)) {

            // Create the playlist
            this.playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is requested from the manager and arrives later through
            // PlaylistManagerReceiver, which onStart registers.
            if (this.playlistExpandable) {
                // Use the playlist expander if the playlist is expandable
                this.needRefreshAction = true;
                // It counts as a first load only when neither the info dialog nor an info fetch is
                // being restored.
                boolean isPlaylistFirstLoad = false;
                if (!this.showingTrackInfo && !playlistLoaded) {
                    isPlaylistFirstLoad = true;
                }
                // Only a genuine first load accepts a saved playlist one day old. A recreation
                // passes 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (!isPlaylistFirstLoad) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same path is used by expandPlaylist, so fixed and expanded playlists of this
                // screen share one identity.
                playlistExpander.path = "Audio329150/playlist_809872_734430_329150";
                // FIXED marks a playlist built entirely from the bundled arrays, with no expansion
                // step.
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FIXED;
                Resources res = getResources();
                // The four arrays are parallel: entry i of each describes track i.
                String[] fileNames = res.getStringArray(R.array.Audio329150_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio329150_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio329150_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio329150_track_types);
                playlistExpander.setTracks(fileNames, trackTitles, trackDescriptions, trackTypes);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                // The playlist exists now, before any service connects; the adapter is filled
                // right away, and any autoplay waits for the player connection.
                this.playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading: the flags are computed only on a fresh start, since
            // a recreation restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, the spinner is shown again or marked pending until the
            // menu exists.
            if (Audio329150_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement if one is available
        LinearLayout adWrapperLayout = findViewById(R.id.contentAdLayout);
        // The content ad is placed in its wrapper layout; onDelayedAdLoad repeats this call later.
        AdHelper.loadContentAd(this, adWrapperLayout);

        // Get the initial display rotation value
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display rotation is recorded when the screen is created.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the toolbar colors to the player controls
        applyToolbarTheme(-1);
    }

    /**
     * From API 23 changing system sounds needs the special WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; older versions have it with the install-time permission, so they
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means the device has no voice radio, so it cannot use a ringtone. A
        // missing TelephonyManager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The context menu item id carries the track index and the group id carries the action,
     * matching how onCreateItemContextMenu adds the entries. An id of -1 goes straight to the base
     * class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Sound settings first need the write-settings grant and then storage permission;
            // without the grant, requestWriteSettingsPermission sends the user to the system
            // screen, and onActivityResult continues from there.
            case 1:
                // Set this track as the default ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                return true;
            case 2:
                // Set this track as the default notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                return true;
            case 3:
                // Set this track as the default alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                return true;
            case 4:
                // Share this track
                if (shareEnabled) {
                    // The share text is built with buildTrackLabel; an invalid index or a missing
                    // playlist shows a toast instead of starting the chooser.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {

                            // Build the song description/share text
                            String trackDescription = buildTrackLabel(audioItem);
                            // An empty label falls back to "listening to" plus this screen's
                            // title.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Info for the track is requested by setting pendingItem and showing the progress
            // dialog; onPrepareDialog starts the background fetch when that dialog appears.
            case 6:
                // Show this track's info (show progress while pending)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioItem.trackType.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: a PLAY PendingIntent for this track is built and handed to the
            // cache service, which fires it once the download is done. It carries the playlist id,
            // the manager action prefix, the title and a PendingIntent that reloads the saved
            // playlist.
            case 11:
                // Download this track and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
                        // Each PendingIntent takes its own request code from RequestIds.next(), so
                        // the load and play intents do not overwrite each other.
                        int requestCode = RequestIds.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("net.velrefen.mp3.naruto.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("net.velrefen.mp3.naruto.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("net.velrefen.mp3.naruto.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("net.velrefen.mp3.naruto.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("net.velrefen.mp3.naruto.extra.PLAYLIST_MANAGER_PREFIX", Audio329150_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.velrefen.mp3.naruto.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio329150_PlaylistManager.createLoadIntent(this, "Audio329150_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);
                        playIntent.putExtra("net.velrefen.mp3.naruto.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // an intent starts AudioCacheService with the same uri and autoplay
                        // intent.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.velrefen.mp3.naruto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // break rather than return, so this path reaches the trailing
                            // getEventName and getActivityTitleForAnalytics calls before returning
                            // true.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // A plain download only queues the file; it never starts playback, and streams or
            // items that cannot be cached are ignored.
            case 12:
                // Download this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.velrefen.mp3.naruto.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.velrefen.mp3.naruto.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling is only sent for QUEUED or DOWNLOADING records; the request goes to
            // FileDownloader with the uri, the current time and the cache file name.
            case 13:
                // Cancel a queued or running download of this track
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status state = audioCacheService.cacheMap.getStatus(fromUri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("net.velrefen.mp3.naruto.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("net.velrefen.mp3.naruto.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("net.velrefen.mp3.naruto.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both play groups start the track and break out to the trailing calls.
            case 14:
            case 15:
                // Play this track
                playTrack(menuId);
                break;
            // Pause and stop only apply when the service holds this playlist and the chosen row is
            // its current track; autoplay is turned off so the service does not move on by itself.
            case 16:
                // Pause this track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop this track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewinding the current track seeks the player to 0 and also resets its saved
            // position. For any other track only the saved cache position is reset. The list is
            // redrawn only if something was changed.
            case 18:
                // Rewind this track to the start
                if (audioService != null && playlist != null) {
                    boolean isUpdated = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(menuId), 0);
                        }
                        isUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(menuId), 0);
                        isUpdated = true;
                    }
                    if (isUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case 19:
                // Delete the cached copy of this track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.velrefen.mp3.naruto.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.velrefen.mp3.naruto.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the break paths (download-and-play and play) arrive here.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; refreshPlaylistAdapter or
     * playerConnection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * With -1 the text colour is taken from the toolbar theme; otherwise the given colour is used.
     * The inactive tint is then derived from it. Active controls and labels get the text colour,
     * the shuffle and repeat indicators the tint.
     */
    private void applyToolbarTheme(int tintColor) {

        // If the theme attribute is not found, toolbarTextColor keeps its previous value.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = tintColor;
            }
        } else {
            toolbarTextColor = tintColor;
        }

        toolbarTintColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        ImageView playIv = findViewById(R.id.play);
        if (playIv != null) {
            playIv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTv = findViewById(R.id.track_title);
        if (trackTitleTv != null) {
            trackTitleTv.setTextColor(toolbarTextColor);
        }
        TextView currentTimeTv = findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(toolbarTextColor);
        }
        ImageView prevIv = findViewById(R.id.prev);
        if (prevIv != null) {
            prevIv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIv = findViewById(R.id.next);
        if (nextIv != null) {
            nextIv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIv = findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) {
            shuffleIv.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIv = findViewById(R.id.indicator_repeat);
        if (repeatIv != null) {
            repeatIv.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTv = findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Entries are added with the action as the group id and the track index as the item id, which
     * onContextItemSelected decodes. An invalid index gives an empty menu. The ringtone entry also
     * needs a device that has a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int menuID) {
        if (playlist != null && playlist.isValidIndex(menuID)) {
            AudioItem audioItem = playlist.getItem(menuID);
            int subID = 0;
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, menuID, subID, R.string.audio_context_menu_track_info);

            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, menuID, subID, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, menuID, subID, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, menuID, subID, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, menuID, subID, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called on return from the system write-settings screen. If the grant is now present, the
     * stored request moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info loads.
     * Managed dialogs are created once and prepared on each show, and removeDialog(3) discards the
     * progress dialog so the next request builds and prepares it afresh.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);


                // Cancelling the progress dialog stops the background fetch and clears the pending
                // item, so a late result is ignored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is kept only when showShareAction is set, and the refresh item only when
     * needRefreshAction is set. A spinner request made before the menu existed is applied now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        // Ads that load later use the same wrapper layout as the first load in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adWrapperLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adWrapperLayout);
    }

    /**
     * Nulling pendingItem makes a late metadata callback return early, since the listener compares
     * its item against this field.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // This action always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.share:
                String status = "";
                // Before the service is prepared, the share text describes the playlist's current
                // item; once prepared, it uses the now-playing text plus the uri for URL tracks.
                if (audioService == null || !this.audioService.isPrepared()) {
                    if (playlist != null && this.playlist.getCurrentIndex() != -1) {
                        status = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        boolean isTrackTitle = false;
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            isTrackTitle = true;
                        }
                        if (isTrackTitle) {
                            status = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + currentTrack.uri;
                    }
                }
                // An empty status falls back to "listening to" plus the screen title, so the share
                // intent always carries text.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", status);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                isHandled = true;
                break;
            // The scroll position and current track are saved before expanding, so
            // refreshPlaylistAdapter can restore them when the new playlist arrives.
            case R.id.refresh:
                // Save the status of the playlist and current play position before calling the playlist manager
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Repeat items count as handled only when a playlist exists; shuffle items leave
            // isHandled false and also reach the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        if (isHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    protected void onPause() {
        // The scroll row and current track are saved on every pause, so a later rebuild can
        // restore them.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329150_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for the error toasts; any other type
     * throws IllegalArgumentException, and only the three supported types are passed in.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Runs before every display of a managed dialog: for dialog 2 it fills the labels from the
     * saved strings, and for dialog 3 it starts the background fetch.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Set the info dialog's label values
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title view
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows a placeholder; the optional rows below are
                    // hidden entirely, with heading, divider and text together, when their value
                    // is empty.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                // Set the artist view
                View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.GONE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistTextHeading != null) {
                        artistTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set the album title
                View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.GONE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumTextHeading != null) {
                        albumTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set the year published value
                View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.GONE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearTextHeading != null) {
                        yearTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set the Shoutcast info value
                View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastTextHeading != null) {
                        shoutcastTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set the description value
                View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.GONE);
                    }
                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionTextHeading != null) {
                        descriptionTextHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Set the custom track description scrollview
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);

                        // Restore the saved scroll position
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // it reads trackInfoScrollY at run time.
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Load the selected track's info in the background
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    String path = item.uri;
                    // Streams fetch their status page unless this uri failed before.
                    if (hasNewHtml(path)) {
                        this.pendingItem = item;
                        StreamStatusTask.Listener statusListener = new StreamStatusTask.Listener() {
                            @Override
                            public void onStatusLoaded(StreamStatus status) {
                                if (status == null) {
                                    // A null status records the uri as failed, so the next request
                                    // for it skips the fetch.
                                    lastBadHtmlUri = item.uri;
                                }
                                showTrackInfoDialog(item, status);
                            }
                        };
                        StreamStatusTask statusTask = new StreamStatusTask(statusListener);
                        this.pendingTask = statusTask;
                        statusTask.execute(new String[]{path});
                        return;
                    }
                    // The stream's status page failed before, so show the basic info only
                    showTrackInfoDialog(item, StreamStatus.empty());
                    return;
                }
                // Non-stream items read embedded tags; the same listener serves both asset and
                // remote tasks.
                this.pendingItem = item;
                MetadataListener metadataListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        // A result for an item that is no longer pending (cancelled, replaced or
                        // destroyed) is dropped.
                        if (Audio329150.this.pendingItem != item) {
                            return;
                        }
                        Audio329150.this.pendingTask = null;
                        Audio329150.this.pendingItem = null;
                        removeDialog(3);
                        // The tag title is used when present, otherwise the playlist title; the
                        // stream status text is left empty for files.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset paths are prefixed with the playlist folder when it has one; for example
                // folder "music" and uri "a.mp3" open "music/a.mp3". If the asset cannot be
                // opened, the dialog shows the item's own details instead.
                if (item.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String assetFileName = item.uri;
                        String path = this.playlist.folder;
                        if (!(path == null || "".equals(path))) {
                            assetFileName = path + "/" + assetFileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any item that is neither a stream nor an asset is read from its uri by
                // RemoteMetadataTask.
                RemoteMetadataTask trackInfoTask = new RemoteMetadataTask(metadataListener);
                this.pendingTask = trackInfoTask;
                trackInfoTask.execute(new String[]{item.uri});
                return;
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Fills the track info fields from the item and, for streams, from the stream's status
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcastInfo;
        // A real status adds its song title below the item title after a blank line, for example
        // "Item" with song "Song" gives "Item", an empty line, then "Song". Online state, listener
        // counts, peak, maximum and bitrate are listed one per line.
        if (status != null && status != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(status.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Streams have no tags, so artist, album and year are emptied and their rows hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Pending state is cleared at once, while the dialog swap is posted to the handler so it runs
     * on the thread that created it, whichever thread the listener runs on.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True for any non-null uri other than the last failed one; for example, after "u1" fails,
     * "u1" gives false and "u2" gives true.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtmlUri);
    }

    /**
     * The check marks come from the stored preferences each time the menu is shown, so they follow
     * changes made with the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the shuffle menu item state
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set the repeat menu item state
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are this screen's sound requests and map to ringtone, notification and alarm;
     * other codes go to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The grant array is empty when the request was interrupted. The pending fields are
                // cleared whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    protected void onRestart() {

        // Called after onStop() if the activity is returned to the top of the activity stack
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again and
        // a SAVED status reloads the file, accepting it up to one day old.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio329150_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing; otherwise onCreate reads its default of 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the lastBad7Html String value
        outState.putString("LastBad7Html", lastBadHtmlUri);

        // Save the state of the activity GUI
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Update the trackInfoScrollY value to its latest if there's an open Alertdialog
        if (showingTrackInfo && trackInfoView != null) {
            // Get the custom track description scrollview
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                // Save the current track info scrollY value
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info strings for redisplaying the track info alertdialog
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the statusText value
        outState.putString("StatusText", statusText);
    }

    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Binds the player only when neither bound nor binding, and the cache service whenever it is
     * not bound; BIND_AUTO_CREATE starts either service if needed. The final updatePlayerUi shows
     * the idle state until the player connects.
     */
    protected void onStart() {
        super.onStart();

        // Get the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind to it
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.velrefen.mp3.naruto.audio.action.START", null, this, AudioService.class);
            // The start intent names player type 0 rather than the playerType read above.
            intent.putExtra("net.velrefen.mp3.naruto.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("net.velrefen.mp3.naruto.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver for the AudioService
        if (this.audioServiceReceiver == null) {
            // Covers the five player broadcasts handled by AudioServiceReceiver.
            IntentFilter audioServiceIntentFilter = new IntentFilter("net.velrefen.mp3.naruto.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("net.velrefen.mp3.naruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("net.velrefen.mp3.naruto.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("net.velrefen.mp3.naruto.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("net.velrefen.mp3.naruto.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register a broadcast receiver for the SetRingtoneService
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("net.velrefen.mp3.naruto.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("net.velrefen.mp3.naruto.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }

        // Register a broadcast receiver for the PlaylistManagerService
        if (this.playlistManagerReceiver == null) {
            // The playlist receiver also listens for the cache LOADED broadcast so it can start a
            // sync once the cache file is ready.
            IntentFilter apmsIntentFilter = new IntentFilter("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            apmsIntentFilter.addAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            apmsIntentFilter.addAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            apmsIntentFilter.addAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            apmsIntentFilter.addAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.ERROR");
            apmsIntentFilter.addAction("net.velrefen.mp3.naruto.AudioCache.broadcast.LOADED");
            apmsIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, apmsIntentFilter);
            }
        }

        updatePlayerUi();
    }

    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when the manager is not busy saving, expanding or
        // loading.
        if (this.playlistExpandable && !Audio329150_PlaylistManager.isSavingOrExpanding(this) && !Audio329150_PlaylistManager.isLoading(this)) {
            // Save the playlist if no playlist save/expand/load operation is pending
            savePlaylist();
        }

        // The sync is cancelled before the services are unbound, since it works through them.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAction();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar colour of -1 means none was provided and the control bar keeps its background; the
     * text colour is always applied.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlWrapper = findViewById(R.id.music_controls);
            if (musicControlWrapper != null) {
                musicControlWrapper.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are ignored; one Toast is reused so a new message replaces the old
     * one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    /**
     * Playing counts only when the service holds this playlist; otherwise the play button is shown
     * even if another screen's audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; scroll and track positions use
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.velrefen.mp3.naruto.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL; a name that is not a ShuffleMode constant makes
     * valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffles this screen's playlist, then gives the service playlist a copy of the same order
     * when its size fits. For example, with 8 service items and a shuffle order of 8 the order is
     * copied; with an order of 5 the service shuffles itself. The mode is then saved with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Set the shuffle mode for the playlist
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isPlaylistShuffled = false;

                // Reuse this activity's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    isPlaylistShuffled = true;
                }

                if (!isPlaylistShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE only recolours with the text colour; other modes restore the plain icon and the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain icon, both in the
     * text colour; OFF and anything else get the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Defaults to OFF; as with shuffle, the fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service is told first so the next track choice follows the new mode, then this playlist,
     * the indicator and the saved preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Checks run in order: writable storage ("mounted" only, unlike the sync, which also accepts
     * read-only), a playlist, a valid item, not a live stream, and a phone for ringtones. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void startSetRingtone(int menuId, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(menuId)) {
                audioItem = playlist.getItem(menuId);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.trackType.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent startSetRingtoneIntent = new Intent(this, SetRingtoneService.class);
                startSetRingtoneIntent.putExtra("net.velrefen.mp3.naruto.SetRingtoneService.AUDIO_ITEM", audioItem);
                startSetRingtoneIntent.putExtra("net.velrefen.mp3.naruto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startSetRingtoneIntent.putExtra("net.velrefen.mp3.naruto.SetRingtoneService.RINGTONE_TYPE", type);
                startService(startSetRingtoneIntent);
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    // Called when a track's play button is clicked
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // Play the track
        playTrack(trackIndex);

        // Analytics
        {
            this.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    // Method for playing a specific track
    private void playTrack(final int trackIndex) {

        // Make this track the current one
        if (playlist != null) {
            // The current index is set before the service receives the playlist, so the service
            // sees the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // Get the audio item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter's playlist; nothing plays if there is no adapter,
        // no item or no connected service.
        AudioItem audioItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);

        if (audioItem != null && this.audioService != null) {
            // Handing over this playlist replaces whatever the service held, errorCount is reset
            // and autoplay is turned off before the PLAY request.
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.velrefen.mp3.naruto.extra.TRACK_INDEX", trackIndex);

            // Start the audio service
            startService(playIntent);

            // Clearing the view makes updatePlayerUi write the new title. If the player is not
            // bound yet, binding with the play intent makes the connection update the UI instead.
            this.trackTitleView = null;
            // Bind to the service if it's not already bound
            if (this.serviceBound) {
                updatePlayerUi();
            } else {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Get a reference to the service that is being bound to
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            // Set first so syncs triggered by later broadcasts can run.
            cacheBound = true;

            // Switch the service to the shared cache file
            // The service is switched to the shared audio_cache.dat file. A different file that is
            // already open is saved and closed first, so its entries are not lost.
            if (audioCacheService.cacheMap != null) {
                // When another file is open it is saved and unregistered before switching; when no
                // name is set the switch is called with true instead. For example, with "x.dat"
                // open, it is saved, then switchToFile("audio_cache.dat", false).
                if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                    if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                        audioCacheService.switchToFile("audio_cache.dat", true);
                    } else {
                        // Written here, not by the saver service: that one looks the map up by
                        // name, and the line below unregisters it before the saver runs.
                        try {
                            audioCacheService.cacheMap.save(audioCacheService, audioCacheService.currentFilename);
                        } catch (IOException e) {
                        }
                        AudioCacheService.registerCache(audioCacheService.currentFilename, null);
                        audioCacheService.switchToFile("audio_cache.dat", false);
                    }
                }
            } else {
                // With no map loaded yet, the service is simply pointed at the shared file.
                audioCacheService.switchToFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one
            // This activity's own cache file is merged into the shared one and deleted, unless it
            // is the file currently open.
            if (!AudioCacheService.isMarkedNotFound(audioCacheService, "Audio329150_cache.dat")
                    && !"Audio329150_cache.dat".equals(audioCacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader; afterwards the file is marked so later
                // connections skip it.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("net.velrefen.mp3.naruto.extra.FILENAME", "Audio329150_cache.dat");
                intent.putExtra("net.velrefen.mp3.naruto.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The first reconciliation runs once the shared file is selected; the LOADED broadcast
            // triggers another when loading finishes.
            startCacheSync();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName componentName) {
            // Only cacheBound and cacheRequest are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheApi cacheRequest;

    // Reconciles the cache records with the files; run when the cache service connects, when the
    // playlist arrives and when the cache file has loaded, as either may still be loading before
    private void startCacheSync() {
        // Each call creates a new task and replaces the field, so onStop cancels only the most
        // recent one.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio329150.this;
        cacheSyncTask.execute();
    }

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Order matters here: the UI is refreshed, the paused blinker restarted, the playlists
        // merged, any pending autoplay started, and the indicators updated last.
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get a reference to the service that is being bound to
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            // From here on isPlayingCurrentPlaylist can be true and player broadcasts take effect.
            serviceBound = true;

            // Update the UI to reflect the state the music service is in
            updatePlayerUi();

            // Continue blinking active items that were blinking before the screen rotation
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                TimedBlinker timedBlinker = blinker;
                if (timedBlinker != null && !timedBlinker.running) {
                    timedBlinker.handler.postDelayed(timedBlinker.task, timedBlinker.intervalMillis);
                    timedBlinker.running = true;
                }
            }

            // Merge the loaded playlist into the audio service's playlist (if new, just use it)
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. If it already holds the same playlist,
                // this screen adopts the service's instance so both share one current index and
                // state. If it holds a different playlist, it is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay from the launch intent is played here once the service exists, then
                // cleared; a pending track-0 autoplay is handled the same way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Hands a newly loaded playlist to the audio service, keeping the current track selected
    private void mergePlaylistIntoService(Playlist newPlaylist) {
        // With no service playlist, the new one is set directly. If the service holds a playlist
        // that is neither this.playlist nor the same as the new one, the method returns and leaves
        // the service alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item still matches the playing
                    // item; otherwise the playing item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the playing item first by equality, then by its uri
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // First match by equals, then by uri ignoring case; for
                                    // example, a playing "A.mp3" matches a new item "a.mp3" at
                                    // index 5, giving index 5.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only when newPlaylist.isValidIndex accepts it, so no
                    // current track is set when nothing matched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the new list shows the same playing or paused
                // mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play the current track
                if (audioService != null) {
                    // Play always hands this playlist to the service, replacing any other, and
                    // starts at the current index, or 0 without a playlist.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.velrefen.mp3.naruto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.velrefen.mp3.naruto.extra.PLAYER_TYPE", 0);

                    // Start the audio service
                    startService(playIntent);

                    // Analytics
                    {
                        this.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
            } else if (viewId == R.id.pause) {
                // Pause the current track
                if (audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    // Start the audio service
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                // Stop the current track (if any)
                if (audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only this
                // playlist's cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

                    // Start the audio service
                    startService(prevIntent);
                } else {
                    // Update the player's track
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    // Start the audio service
                    startService(nextIntent);
                } else {
                    // Update the player's track
                    if (playlist != null) {
                        playlist.moveNext(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * True when the service is connected, a playlist exists and the service's playlist isSame as
     * it; most UI updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Milliseconds between progress updates while playing.
     */
    private static final int RUN_TIME_UPDATER_DELAY_INTERVAL = 1000;

    // Updates the seekBar's progress bar for the currently playing track
    private void updatePlayerUi() {

        // Get the seek bar (if present)
        this.seekBar = this.findViewById(R.id.seekbar);

        // Update the seek bar and current time UI if the seek bar view is available
        if (this.seekBar != null) {
            // The listener is recreated on every call and only seeks the player for user drags on
            // this playlist.
            SeekBar.OnSeekBarChangeListener seekbarChangeListener;

            // If an item is being or has been played of this audio's playlist...
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // The bar is enabled only while the service holds this playlist; otherwise it is
                // disabled and reset.
                seekBar.setEnabled(true);

                // Set the seek bar and total time displays
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when its view is not cached, no status is stored,
                    // or it still shows no_track, so an error or stream title already shown is not
                    // overwritten.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int duration;
                    int position = this.audioService.getPosition();

                    // A position of -1 means the player reports none, shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        // Update the seek bar's text label
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);

                        // Set the current time display to zero
                        this.setCurrentTimeText("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        // Update the total time display
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Schedule the next progress update while playing
                    if (this.audioService.isPlaying()) {
                        // One progress update is scheduled; the updater then reschedules itself
                        // for as long as playback continues.
                        this.seekBar.postDelayed(progressUpdater, RUN_TIME_UPDATER_DELAY_INTERVAL);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (fromUser) {
                            // Update the progress bar's text label
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(value);
                                }

                                Audio329150.this.setCurrentTimeText(TimeFormat.format(value));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekbarChangeListener);

                // The play/pause pair follows the service's own isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: controls disabled, times zeroed, no_track title, blinker stopped and
                // rows redrawn.
                this.seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                String label = "0:00";
                setCurrentTimeText(label);
                setTotalTimeText(label);
                setTrackTitle(getString(R.string.no_track));

                // Stop the blinker if it's running
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * statusText mirrors the label; it is saved across recreation and compared with no_track by
     * the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }


    // Runnable for updating the audio progress bar view at RUN_TIME_UPDATER_DELAY_INTERVAL interval
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every second while the player reports playing and stops by itself
        // otherwise; a Playing broadcast restarts it through updatePlayerUi.
        public final void run() {
            // If a progress bar view exists and the audio is still playing...
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    // Update the current time value
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    // A -1 position is passed to the bar unchanged; ProgressBar clamps progress
                    // into its range, so it shows the start.
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }
                // Reset the timer until the song completes playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, RUN_TIME_UPDATER_DELAY_INTERVAL);
                }
            }
        }
    };


    /**
     * Each tick flips the time label between visible and invisible; blinkState starts false, so
     * the first tick hides it and the second shows it. Callers post the task with intervalMillis
     * and set running, and stopBlinking removes it.
     */
    private TimedBlinker blinker = new TimedBlinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState;

    // Stops blinking active items
    private void stopBlinking() {
        // Works only when the time view is cached; otherwise the blinker and its running flag are
        // left as they are.
        if (this.blinker != null && this.currentTimeView != null) {
            TimedBlinker timedBlinker = this.blinker;
            timedBlinker.handler.removeCallbacks(timedBlinker.task);
            timedBlinker.running = false;

            // Make sure the current time view is visible
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3 handled in onRequestPermissionsResult.
     */
    private static final int RC_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stores the request, shows a rationale, and on OK opens the system write-settings screen for
     * this app with a package: URI; the answer comes back in onActivityResult with this request
     * code.
     */
    private void requestWriteSettingsPermission(int type, int menuId) {
        pendingPermissionRequest = type;
        pendingTrackIndex = menuId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                        intent.setData(Uri.parse("package:net.velrefen.mp3.naruto"));
                                        startActivityForResult(intent, RC_MANAGE_WRITE_SETTINGS_PERMISSION);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
    }

    /**
     * The manager reads the playlist from its static holder, not from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {

        Intent savePlaylistIntent = new Intent("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.SAVE", null, this, Audio329150_PlaylistManager.class);

        // Hand the current playlist to the playlist manager for saving
        savePlaylistIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", "Audio329150_playlist.json");
        Audio329150_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Saves to the activity's own preferences; -1, meaning no fully visible row, is stored as 0.
     * The player state and current track are written only when a playlist exists.
     */
    private void savePlaybackState() {

        if (this.layoutManager != null) {

            // Get the first fully visible list position
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            // Get the shared preferences for the app
            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            // Save the details of the current playlist item
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {

                    // Save the scroll position
                    spe.putInt("listIndex", scrollPosition);

                    if (this.playlist != null) {
                        spe.putString("playerState", this.playlist.playerState.name());
                        spe.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // Save the shared preferences
                    spe.commit();

                }
            }
        }
    }

    // Loads the items in the active playlist to the recycler view adapter
    private void refreshPlaylistAdapter() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreEqual = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay it returns here; autoPlayPending is already false on
                // this path.
                return;
            }
            autoPlayPending = false;
        }
    }


    /**
     * Index of this screen's class in activity_000_classes, or -1; used for the share fallback
     * title.
     */
    int activityIndex = -1;

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * A bare playlist with this screen's path and modes is placed in the manager's holder, and the
     * track arrays go as resource ids. The manager expands them, saves the result and broadcasts
     * PLAYLIST_EXPANDED, and the spinner starts meanwhile.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio329150_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio329150/playlist_809872_734430_329150";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio329150_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329150_track_files);
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329150_track_titles);
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329150_track_descriptions);
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329150_track_types);
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", "Audio329150_playlist.json");
        expanderIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        updateRefreshAction();
    }

    private void updateRefreshAction() {
        // Start the refresh throbber if we have the menu item number for it,
        // otherwise signal that this menu item will need the animation once
        // it becomes available.
        boolean needToSetProgressFlag = true;
        // The menu item is null until onCreateOptionsMenu keeps it, which is why the pending flag
        // exists.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            needToSetProgressFlag = false;
        }
        progressStartPending = needToSetProgressFlag;
    }

    /**
     * Called on expand success, on expand error and in onStop, so the spinner never outlives the
     * operation or the visible screen.
     */
    private void stopRefreshAction() {

        // Stop the refresh throbber if we have the menu item number for it
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        // Clear any pending request to start the refresh animation
        progressStartPending = false;
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to change dialogs there.
     */
    private final Handler handler = new Handler();
}

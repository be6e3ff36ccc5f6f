/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND and SAVE action strings. Results go out as
 * LocalBroadcastManager broadcasts. Each step records a PlaylistStatus both in the volatile field
 * and in SharedPreferences under "STATUS", so other components can poll it through the static
 * getStatus and is... helpers. A loaded or expanded playlist is stored in the static
 * currentPlaylist, which EXPAND and SAVE read, so LOAD or setCurrentPlaylist must run before them.
 * CANCEL is handled in onStartCommand on the main thread by setting flags that the worker checks
 * after each job.
 */
package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio329150_PlaylistManager extends IntentService
{
  /**
   * This is static, so it outlives the service instance. It stays null until a LOAD or EXPAND
   * succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;
  /**
   * It is written on the main thread by onStartCommand and read on the worker thread, so it is
   * volatile.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * The loader and the expander hold the running job so that onStartCommand and onDestroy can
   * cancel it from the main thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio329150_PlaylistManager()
  {
    super("Audio329150_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.LOAD", null, context, Audio329150_PlaylistManager.class);
    intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return "net.velrefen.mp3.naruto.Audio329150.PlaylistManager.";
  }

  /**
   * Returns null when the file is missing, unreadable, stale, failed or cancelled, and sets FRESH
   * only on success. After a cancel or a FAILED load the status is left as the caller set it,
   * LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    try
    {
      if (this.playlistLoader != null)
      {
        // The current time is taken before loading and the stored timestamp is subtracted
        // afterwards. Example: saved 1000 ms ago with a one-day limit gives age 1000, which is
        // fresh. A future timestamp gives a negative age, which counts as stale unless
        // maxAgeMillis <= 0.
        long age = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!(this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED)))
        {
          age -= this.playlistLoader.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = new Playlist(this.playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          // A stale playlist is dropped, and the method falls through to return null.
          setStatus(PlaylistStatus.STALE);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any component without a live service. Enum
   * valueOf throws IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("net.velrefen.mp3.naruto.Audio329150.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * The STATUS extra holds the current field value, so callers set the status before calling this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
   * or empty name, or any IOException ends in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.PlaylistLoader loader = this.playlistLoader;
        // The loader's state follows the write through RUNNING, FINISHED or FAILED. onDestroy does
        // not cancel it while the status is SAVING.
        loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
        DataOutputStream stream = null;
        try
        {
          // MODE_PRIVATE writes an app-private file and replaces any earlier contents.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          loader.write(stream);
          loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
        }
        catch (IOException e)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
          // After the loader is marked FAILED, the exception is rethrown to the outer catch, which
          // skips the success broadcast.
          throw e;
        }
        finally
        {
          if (stream != null)
          {
            // Flush and close also run on failure, and close runs even when flush throws. An
            // IOException from them lands in the outer catch and reports ERROR_SAVING.
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        // The code falls through to the ERROR_SAVING report below.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously on the worker thread, so a getStatus call made right afterwards
   * sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("net.velrefen.mp3.naruto.Audio329150.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING also counts as loading here.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish. A load or expand still pending or running is cancelled.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME");
        // The age limit defaults to one day when the extra is absent. createLoadIntent always
        // sends 0, which means no limit.
        long maxAgeMillis = intent.getLongExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading and takes precedence over any result, so even a
        // loaded playlist is reported as CANCELLED_LOADING.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
          return;
        }
        // The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING or
        // still LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.playlistId;
        // The four array ids default to 0, which is not a valid resource id, so callers must
        // supply all of them.
        int filesResId = intent.getIntExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME");
        // A save happens only when the flag is true and the name is not empty. A null name passes
        // this check, but savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander copies the source playlist's id, name and metadata, then adds tracks
            // from the four string arrays.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.baseUrl = playlist.baseUrl;
              expander.description = playlist.description;
              expander.sourceName = playlist.sourceName;
              expander.category = playlist.category;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation of the expander is checked before its result, so a cancelled build reports
        // CANCELLED_EXPANDING rather than an error.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, currentPlaylist and the broadcast all get the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // A save that follows replaces the EXPANDED status with SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
        return;
      }
      if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra("net.velrefen.mp3.naruto.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
        return;
      }
      // CANCEL needs no work on the worker thread, because onStartCommand has already acted on it.
      if ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
   * worker is still busy. stopSelf() leads to onDestroy, which also cancels any pending or running
   * loader or expander.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("net.velrefen.mp3.naruto.Audio329150.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * IntentService that loads, expands and saves a playlist kept in the static currentPlaylist,
 * handling one queued intent at a time on its worker thread. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences under "STATUS", so other components can poll
 * progress through the static readStatus helpers without binding to the service. Outcomes go out
 * as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR) carrying the file name, playlist id or status name as extras. A CANCEL intent is acted on
 * in onStartCommand, so it can stop the loader or expander while onHandleIntent is still busy with
 * an earlier request.
 */
package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352885_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; set by a successful load or expand or by
   * setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * The current expander and loader are kept in fields so onStartCommand and onDestroy can cancel
   * them from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; setStatus also persists it, and broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio352885_PlaylistManager()
  {
    super("Audio352885_PlaylistManager");
  }

  /**
   * Builds a LOAD intent whose max age is 0, which turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.LOAD", null, context, Audio352885_PlaylistManager.class);
    intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, failed, stale or hits an error. The status says which
   * case happened, apart from the cancelled and failed cases, which set none here.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before opening, so the age measured excludes how long the open took.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        // A failed open sets ERROR_LOADING; a cancelled one returns null with the status
        // unchanged, and onHandleIntent then sees the loader's cancelled flag.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        {
          if (this.loader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: with a limit of one day (86,400,000 ms) and a file modified 90,000,000 ms
        // before now, age exceeds the limit and the result is STALE; a modification time after now
        // gives a negative age, also STALE.
        long age = now - this.loader.lastModifiedMillis;
        // A stored playlist older than the allowed age, or dated in the future, is not used
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.build(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService receives the playlist here, before onHandleIntent stores it in
        // currentPlaylist and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This catch must precede the IOException one, since FileNotFoundException is a subclass
        // of IOException.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Either error status is recorded and null returned, which leads the caller to send
      // PLAYLIST_NOT_LOADED carrying that status.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the value persisted by setStatus, so it works from any context in the app, even after
   * the service has stopped; a missing key gives UNKNOWN, and valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.dalrinor.westlifemp3.Audio352885.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(name);
    }
    return result;
  }

  public static String getActionPrefix() {
    return "com.dalrinor.westlifemp3.Audio352885.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist to fileName through a new PlaylistLoader that replaces any loader left
   * from a load; a null playlist or a null or empty name goes straight to ERROR_SAVING and an
   * ERROR broadcast without a playlist id.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, fileName);
      // SAVED is persisted before PLAYLIST_SAVED goes out, so a receiver that reads the status
      // sees the final state.
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(savedIntent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * commit() writes synchronously, so readStatus callers see the new value as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.dalrinor.westlifemp3.Audio352885.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers learn which failure happened from the status name; the file name and playlist id
   * extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they report the last recorded step rather than
   * asking a running instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be ready before onHandleIntent runs, as load, expand and save results are all sent
    // through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an unfinished load cancelled when the service is destroyed, except while the status is
    // SAVING; a running or pending expander is cancelled either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded first so isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME");
        // Without this extra, files older than one day count as stale.
        long maxAgeMillis = intent.getLongExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist loaded = null;
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading and wins over any result; a loaded playlist is
        // then not stored in currentPlaylist.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loaded == null)
        {
          // The status name tells receivers why nothing loaded, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist becomes the shared current one before the broadcast goes out, so
          // receivers can fetch it with getCurrentPlaylist.
          currentPlaylist = loaded;
          loadedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        return;
      }
      String playlistId;
      if ("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on whatever currentPlaylist holds, so it needs an earlier load, expand or
        // setCurrentPlaylist.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          playlistId = source.id;
          boolean saveAfterExpanding = false;
          // All four array ids must be supplied; a missing extra yields id 0, which names no
          // resource.
          int filesResId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, since only the empty string is excluded;
          // savePlaylist then turns it into ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = intent.getBooleanExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expanded = null;
          Resources resources;
          // A cancel flagged before expansion starts ends the request with CANCELLED_EXPANDING and
          // an ERROR broadcast carrying the source id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
            return;
          }
          else if ((source != null) && ((resources = getResources()) != null))
          {
            // The expander starts from the source's id, name, url, thumbnail, description and
            // existing entries before expand is called with the four resource arrays.
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.url = source.url;
              this.expander.thumbnailUrl = source.thumbnailUrl;
              this.expander.description = source.description;
              this.expander.entries = source.entries;
              expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          // A cancel that arrives during expansion overrides the result, which is then neither
          // stored nor broadcast.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // AudioService is told first, then currentPlaylist is replaced and PLAYLIST_EXPANDED
            // sent; a requested save follows, so the final persisted status is SAVED or
            // ERROR_SAVING rather than EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          return;
        }
        // With no current playlist, the ERROR broadcast carries neither file name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves the shared current playlist; savePlaylist turns a null one into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME"));
        return;
      }
      if (("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.CANCEL".equals(action)))
      {
        // Cancelling is handled in onStartCommand
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
    // while the worker is busy with an earlier request.
    if ((intent != null) && ("com.dalrinor.westlifemp3.Audio352885.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag stays set for this instance, so LOAD and EXPAND intents it handles afterwards
      // also end as cancelled.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf() without a start id ends the service even if other intents are still queued.
      stopSelf();
    }
    // The CANCEL intent is passed on as well and reaches onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}

/*
 * Runs playlist work on an IntentService worker thread, one request at a time, and reports each
 * outcome through local broadcasts. The requests are load, expand, save and cancel. Each step
 * calls setStatus, which keeps the status in a field and also commits its name to shared
 * preferences, so that static helpers such as readStatus can check progress without a service
 * instance. A successful load or expansion is stored in the static currentPlaylist. Expand and
 * save work on that stored playlist, so a load or setCurrentPlaylist must come first. Cancel is
 * handled in onStartCommand on the main thread, where it sets flags and loader or expander state
 * that the worker checks after loading and expanding.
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

// This class must be public for Android to call it through Android intents
public class Audio352889_PlaylistManager extends IntentService
{
    /**
     * Request and broadcast action names are built from this public prefix, which getActionPrefix
     * also returns.
     */
    public static final String ACTION_PREFIX = "com.dalrinor.westlifemp3.Audio352889.PlaylistManager.";

    /**
     * Requests handled in onHandleIntent. A cancel request is also acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD                    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE                    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND                  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL                  = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.dalrinor.westlifemp3.PlaylistManager.extra.";

    // Broadcast and common extras
    private static final String EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";
    /**
     * Loaded and expanded broadcasts carry playlist.id here. Error broadcasts carry it only when a
     * current playlist is known.
     */
    private static final String EXTRA_PL_ID                = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";

    // Load extras
    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Expand extras
    private static final String EXTRA_FILES_RESOURCE       = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE      = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * This flag only counts when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum playlist age for loading: one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Preferences file and key where setStatus stores the status name. readStatus reads the same
     * pair.
     */
    private static final String STATUS_PREF_NAME = "com.dalrinor.westlifemp3.Audio352889.PlaylistManager";
    private static final String PREF_KEY_STATUS  = "STATUS";

    /**
     * Volatile because the worker thread writes these fields and the main thread reads them in
     * onStartCommand and onDestroy. Once cancelled is set it stays true for this instance.
     */
    private volatile PlaylistStatus  status;
    private volatile boolean         cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * These hold the operation in progress, so the main thread can cancel it while the worker is
     * blocked inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and the static getter and setter
     * can reach it.
     */
    private static Playlist         currentPlaylist;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load intent arrived...
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist;

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // loadPlaylist sets the status itself. It returns a non-null playlist only in the
                // FRESH case. STALE, NOT_FOUND, ERROR_LOADING or a cancelled open give null.
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked even when a playlist came back, so a cancelled load is
                // neither stored as currentPlaylist nor announced as loaded.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander!= null) && expander.isCancelled())
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PL_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else {
                    // Load failed
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed. For example, it is STALE when
                    // the file is older than the allowed age and NOT_FOUND when the file is
                    // absent.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // expand intent arrived...
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local snapshot, so a setCurrentPlaylist call during expansion does
                // not swap the playlist partway through.
                final Playlist curPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (curPlaylist == null) {
                    // no current playlist: ERROR!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // Each of these four ids is passed to getStringArray below. An id left out of the
                // intent defaults to 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
                final int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With the flag set, savePlaylist
                // then rejects the null and the status ends as ERROR_SAVING after EXPANDED.
                final boolean saveAfterExpanding = !"".equals(filename)
                                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                }
                else if (curPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Initialize an expander and fill it up with the playlist
                        expander = new Playlist.PlaylistExpander(
                                                            curPlaylist.id,
                                                            curPlaylist.name);
                        if (expander != null) {
                            // These four arrays go to expand together, in the order files, titles,
                            // descriptions, type names.
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId) ;
                            final String[] descriptions = res.getStringArray(descsResourceId) ;
                            final String[] typeNames = res.getStringArray(typesResourceId);

                            // Take parameters from current playlist
                            expander.url = curPlaylist.url;
                            expander.thumbnailUrl = curPlaylist.thumbnailUrl;
                            expander.description = curPlaylist.description;
                            // This assigns the current playlist's entries reference to the
                            // expander, not a copy.
                            expander.entries = curPlaylist.entries;

                            // build produces a new Playlist object. currentPlaylist is replaced
                            // with it further down, once cancellation has been ruled out.
                            playlist = expander
                                        .expand(files, titles, descriptions, typeNames)
                                        .build();

                        }
                    }
                }

                // onStartCommand may call expander.cancel() while expand runs, so the result is
                // dropped if that happened.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled...
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is set, and AudioService is told, before the broadcast goes out.
                    // Receivers therefore see the final status.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PL_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs right away on the same worker thread, so the status moves
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Expansion failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save intent arrived...
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds. If no playlist has been loaded or
                // set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel intent arrived; cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the built playlist only when the file opens and its age passes the check. In every
     * other case it returns null and sets a status explaining why. The new loader is stored in the
     * field so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before opening, so the age is measured from when the request
            // started, not from when reading finished.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);

            // A cancelled open leaves the status at LOADING. The caller's cancellation check then
            // sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: now is 10,000 ms and lastModified is 4,000 ms, so age is 6,000 ms, well
            // within a day, and the result is FRESH. A negative age, meaning the file is dated in
            // the future, counts as STALE unless the limit is 0 or less.
            final long age = now - loader.lastModifiedMillis;
            // maxAgeMillisecs <= 0 means "no max age"
            if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
                // We have successfully loaded the playlist
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // Update the current playlist at AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // The playlist is too old or modified in the future: consider it stale
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, NOT_FOUND, so callers can tell it apart from a
            // read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader built from the playlist. It
     * broadcasts PLAYLIST_SAVED on success, or an error carrying the filename on bad input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel during the save reaches this loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The error's status comes from the status field, so callers must call setStatus first. All
     * failure paths above do so.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PL_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before this returns and readStatus
     * in another component sees it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Can be called statically to check the playlist manager's persisted status
    // when the service is not yet created
    static PlaylistStatus readStatus (ContextWrapper context) {
        // Gives UNKNOWN when no status has been stored yet. Stored values come only from setStatus
        // as enum names, so valueOf can map them back.
        PlaylistStatus   status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(PREF_KEY_STATUS))
                status = PlaylistStatus.valueOf(statusPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save request works on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so this reflects the last setStatus call even when no
        // service instance exists.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Creates an intent for this service to load a playlist (asynchronously)
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it reaches this service directly.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio352889_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so any file that opens is
        // FRESH.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);     // accept loading of a playlist of any age
        return loadIntent;
    }

    public Audio352889_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio352889_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;

        this.loader = null;
        this.expander = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before onHandleIntent can run, because every broadcast path goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy. The cancel intent still reaches onHandleIntent,
        // where it does nothing.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // cancel intent arrived...
                cancelled = true;

                if (loader != null) {
                    // active loader...
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    // active expander...
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy and its own checks on
                // the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels an active loader when the service is destroyed, except while the status is
        // SAVING, so a save in progress can finish writing.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isLoading() || loader.isSaving()))
        {
            // Stop an active loader unless a save is in progress
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander that is pending or running is cancelled too, so the worker's check after
        // expand drops its result.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action suffix:
 * LOAD reads a file through loadPlaylist, EXPAND adds tracks from string-array resources to the
 * static currentPlaylist, and SAVE writes currentPlaylist out through savePlaylist. Each step
 * records a PlaylistStatus with setStatus, which also stores it in shared preferences so the
 * static helpers can query it from any component. CANCEL is caught in onStartCommand on the main
 * thread, which marks the running loader and expander cancelled; onDestroy does the same.
 */
package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio352879_PlaylistManager extends IntentService {

    /**
     * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
     * hence volatile; broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand, then checked by onHandleIntent after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /*
        Playlist from the most recent load or expansion,
        used by later expansions and saving.
    */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander in use are kept here so onStartCommand and onDestroy can mark them
     * cancelled from the main thread while the worker thread runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio352879_PlaylistManager() {
        super("Audio352879_PlaylistManager");
    }

    /**
     * Sends the ERROR broadcast with the current status name, so receivers tell a failed load,
     * expansion or save apart by STATUS; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio352879_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS",
                status.name());
        if (null != filename)
            broadcastIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            broadcastIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an intent that makes this service load the playlist
     * from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action is the prefix plus "action.LOAD", the exact string onHandleIntent compares
        // against.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio352879_PlaylistManager.class);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", filename);
        /* A maximum age of 0 disables the staleness check. */
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only on a fresh load, otherwise null. The status becomes STALE,
     * NOT_FOUND or ERROR_LOADING on those failures, and stays LOADING when the loader was
     * cancelled so the caller can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader current = loader;
        Playlist playlist = null;

        if (null != current) {
            PlaylistStatus failure;
            try {
                // The time is taken before open(), so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // If the loader is cancelled after opening, the method returns null without
                // changing the status; content that is no saved playlist gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModifiedMillis;

                    // A maxAge of 0 skips the check. Example: with the 86,400,000 ms default and a
                    // file modified 25 hours ago, age is 90,000,000, so the result is STALE; a
                    // modification time in the future gives a negative age and is also stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts.
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; any other input, or an IOException
     * while writing, ends in ERROR_SAVING plus an ERROR broadcast that carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (null != p && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader points onDestroy and CANCEL at this save; onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (null == loader)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // On success receivers get PLAYLIST_SAVED with the filename; the status is already
                // SAVED when they run.
                Intent saved = new Intent();
                saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /* Remembers the status and stores it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The preferences file name must match the one readStatus opens, or the static helpers
        // would always see UNKNOWN.
        SharedPreferences shared = getSharedPreferences(
                "com.dalrinor.westlifemp3.Audio352879.PlaylistManager",
                Context.MODE_PRIVATE);

        if (null != shared) {
            SharedPreferences.Editor editor = shared.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the stored status is updated before the
                // request moves on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build names the same way.
     */
    public static String getActionPrefix() {
        return "com.dalrinor.westlifemp3.Audio352879.PlaylistManager.";
    }

    /**
     * These helpers go through the stored value rather than the status field, so they work without
     * a service instance and report the last status written even when no request is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as saving here too, as well as loading in isLoadingOrExpanding().
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; otherwise the stored enum name() maps back
     * through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = context.getSharedPreferences(
                "com.dalrinor.westlifemp3.Audio352879.PlaylistManager",
                Context.MODE_PRIVATE);

        if (null != shared && shared.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * The playlist is static so it outlives each service instance, which IntentService stops once
     * its queue is empty; onHandleIntent replaces it after a successful load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a save in progress is left to finish so the file
        // is not abandoned halfway.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancelling
        // here can reach a load or expansion already in progress.
        if (null != intent &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != loader)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (null != expander)
                expander.cancel();
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent, a CANCEL intent included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;

                // LOADING is stored first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAge = intent.getLongExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);

                if (null != filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority even over a successful load: receivers get ERROR
                    // with CANCELLED_LOADING, and currentPlaylist keeps its previous value.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Notify the sender that the request was cancelled.
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    /*
                        The filename is sent even though it is
                        null or empty.
                    */
                    broadcastError(filename, null);
                    return;
                }

                if (null != playlist) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        /*
                            Set before broadcasting so receivers
                            can read it.
                        */
                        currentPlaylist = playlist;

                        loaded.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", filename);
                        // Receivers get the filename and the playlist id and can fetch the
                        // playlist itself through getCurrentPlaylist.
                        loaded.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    /*
                        Report that the playlist did not load (stale,
                        missing or failed), along with the status.
                    */
                    Intent loadFailed = new Intent();
                    // STATUS tells receivers why the load failed, for example STALE or NOT_FOUND.
                    loadFailed.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    loadFailed.addCategory(Intent.CATEGORY_DEFAULT);

                    loadFailed.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS",
                            status.name());
                    loadFailed.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadFailed);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once, so the whole expansion works from the same playlist.
                final Playlist src = currentPlaylist;

                Playlist expanded = null;
                String id = null;

                if (null != src) {
                    id = src.id;

                    // The four extras are ids of string-array resources that are read in step and
                    // passed to expand(); a missing extra gives id 0.
                    final int filesArrayId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the SAVE_AFTER_EXPANDING extra
                    // says.
                    final boolean save = ("".equals(filename) ? false :
                            intent.getBooleanExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // An earlier CANCEL stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify the sender that the request was cancelled.
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        Resources resources = getResources();

                        if (null != resources) {
                            /*
                                Build the expander for the source playlist.
                            */
                            expander = new Playlist.PlaylistExpander(src.id, src.name);
                            if (expander != null) {
                                /*
                                    Next, fetch the string arrays to assign to the
                                    expander.
                                */
                                String[] files = resources.getStringArray(filesArrayId),
                                        titles = resources.getStringArray(titlesArrayId),
                                        descriptions = resources.getStringArray(descriptionsArrayId),
                                        types = resources.getStringArray(trackTypesArrayId);
                                expander.url = src.url;
                                expander.thumbnailUrl = src.thumbnailUrl;
                                expander.description = src.description;
                                expander.entries = src.entries;
                                // The expander inherits the source's url, thumbnail, description and
                                // entries before it expands.
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand() is reported as CANCELLED_EXPANDING
                    // rather than as a result.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify the sender that the request was cancelled.
                        broadcastError(null, id);
                        return;
                    }

                    // Order on success: status EXPANDED, AudioService notified, currentPlaylist
                    // replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which sets
                    // its own status and sends its own broadcast.
                    if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        /* Hand the expanded playlist to AudioService. */
                        AudioService.onPlaylistExpanded(expanded);

                        Intent expandedIntent = new Intent();
                        /*
                            Set the action of this intent to the one expected
                            by the receiver.
                        */
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;

                        expandedIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        if (save)
                            savePlaylist(expanded, filename);
                    } else {
                        // Reached when the resources were unavailable or no expanded playlist came
                        // back.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist to expand, so id is still null and the ERROR broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            }
        }
    }
}

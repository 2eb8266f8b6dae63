/*
 * Keeps a per-file map of audio cache entries and drives other services to download entries, load
 * and save cache files, and record downloads made for a file that is not current. A download
 * request marks the entry QUEUED, starts FileDownloader, raises activeDownloads and puts the
 * service in the foreground. The downloader's local broadcasts then move the entry's status, and
 * each finished, cancelled or failed download lowers the count; at zero the map is saved if it
 * changed and the foreground notification is removed. Maps are shared through a static registry
 * keyed by cache file name: the saver gets the map registered before it starts, and loader results
 * are read back from the registry. Every status change is timestamped, and comparing that time
 * with the last successful save decides whether a save is needed.
 */
package com.dalrinor.westlifemp3;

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
 * Implements AudioCacheApi mostly by forwarding to cacheMap. Each forwarding method returns a
 * default once cacheMap is null, which happens after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance. It is created lazily as a ConcurrentHashMap
     * on the first registration, which means getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Given to every map this service creates or adopts. It turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying a formatted message with the path.
     */
    private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String file, String filePath, boolean result) {
            if (result)
                broadcastDeleted(file, filePath);
            else
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Name of the file whose map is cacheMap; empty until the first changeCurrentFile. download
     * and cancelDownload tag their downloader intents with it, and the downloader receiver
     * compares the returned tag against it to compute isCurrent.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. Each saver outcome starts a loader for it and then
     * clears it, and startLoader also clears it when it loads that same name.
     */
    private String nextFileName = "";

    /**
     * Number of downloads whose end has not been handled yet. It is raised in download and for an
     * unseen DOWNLOADING entry, lowered by each terminal broadcast, and clamped at 0. Reaching 0
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save for the
     * same name while it is set. Saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file a normal load is running for, or empty. startLoader refuses a repeat for
     * the same name, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when they
     * match it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Entries this service is waiting on. Every removal site sets the field back to null once the
     * set is empty, so readers must null-check it, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Together with lastSaveTime, this decides hasChanged(). Every status change stamps this
     * field, and a SAVED broadcast for the file being saved stamps lastSaveTime with saveStartTime.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only by a matching SAVED broadcast. It starts at 0 together with
     * lastChangeTime, so a fresh service reports no change until some status changes.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaver just before the saver starts. Using this start time rather than the
     * finish time keeps any change made during the write newer than lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Installed as the status listener on whichever map is current. It stamps lastChangeTime so
     * that hasChanged turns true, broadcasts STATUS_CHANGE with the status name and the entry, and
     * only then forwards to the external listener.
     */
    private AudioCacheApi.CacheStatusListener statusListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fname, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalrinor.westlifemp3.extra.STATUS", status.name());
            intent.putExtra("com.dalrinor.westlifemp3.extra.FILE", fname);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fname, status);
        }
    };

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast only when it is non-null.
     */
    private AudioCacheApi.CacheStatusListener externalStatusListener;

    /**
     * The constructor takes only the delete listener, so this map has no status listener until
     * onCreate attaches one. onDestroy sets the field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteResultListener);

    /**
     * Calls with a null or empty name are ignored. A null map removes the name, and any other map
     * replaces whatever was stored. For example, registerCache("a", null) drops the entry "a" and
     * leaves the others alone.
     */
    public static void registerCache(String fname, AudioCacheMap cache) {
        if (fname != null && fname.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(fname, cache);
                else
                    caches.remove(fname);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for a name that was
     * never registered.
     */
    public static AudioCacheMap getCache(String fname) {
        if (fname != null && fname.length() > 0 && caches != null)
            return caches.get(fname);
        return null;
    }

    /**
     * Strictly greater, so equal times mean saved. For example, a save started at 1000 sets
     * lastSaveTime to 1000; a status change at 1000 reads as saved, while one at 1001 reads as
     * changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentFileName. If that name is empty, startSaver's guard drops the
     * request.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once keep the notification from being swiped away and from alerting again on each
     * progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Stores a "notfound_" plus name flag that loadForMerge reads to skip that file later. A null
     * or empty name writes nothing, and apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. A save for a
     * different name overwrites savingFileName, so saver results for the earlier name no longer
     * match and are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the name before the saver service starts.
            AudioCacheService.registerCache(filename, map);

            intent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    private void switchCurrentFile(String newFileName, boolean update) {
        AudioCacheMap newCache = AudioCacheService.getCache(newFileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteResultListener);

            cacheMap.statusListener = statusListener;

            AudioCacheService.registerCache(newFileName, cacheMap);

            startLoader(newFileName);
        } else {
            newCache.deleteListener = deleteResultListener;
            newCache.statusListener = statusListener;
            // Merging only happens for two distinct map objects, so a map is never merged into
            // itself. With update false, as changeCurrentFile passes after saving, the old map's
            // entries stay with the old file.
            if (update && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Updated in both branches, after cacheMap has been chosen, so the two always refer to the
        // same file when this returns.
        currentFileName = newFileName;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Ignores a null or empty name and a repeat of the load in flight. Unlike the saver, the
     * loader is started as an ordinary service rather than a foreground one.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);

            loadingFileName = filename;

            startService(intent);

            // A name loaded directly no longer needs to wait for the saver to finish.
            if (filename.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Sends ERROR with the message and the entry in FILE. broadcastError below sends the same
     * action with an empty FILE and no message, so receivers must handle both forms.
     */
    void broadcastErrorMessage(String fname, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILE", fname);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED, like CANCELLED below, names the cache file in FILENAME. DELETED and DOWNLOADED
     * instead carry the entry in FROM_URI and its local path in TO_PATH.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fname, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", fname);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fname, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", fname);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receives the downloader's local broadcasts for every download, including those started for
     * other cache files. A broadcast is acted on when it is tagged with the current file or when
     * the current map already holds the entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fname;

            // This is the cache file name that download or cancelDownload attached to the
            // downloader intent.
            final String file = intent.getStringExtra("com.dalrinor.westlifemp3.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = file != null && file.equals(currentFileName);

            // This branch does not return, so control falls through to the other action checks,
            // none of which match.
            if ("com.dalrinor.westlifemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
                if (fname != null && fname.length() > 0) {
                    // Downloads that belong to neither the current file nor the current map are
                    // ignored.
                    if (!isCurrent && !cacheMap.hasItem(fname))
                        return;
                    String filePath = intent.getStringExtra("com.dalrinor.westlifemp3.extra.TO_PATH");
                    // Routed through the map, so the status listener also stamps lastChangeTime
                    // and sends STATUS_CHANGE.
                    cacheMap.setStatus(fname, CacheItem.Status.DOWNLOADING);

                    // The entry is marked pending here too, and a download this service did not
                    // start is counted, so that its completion broadcast lowers activeDownloads
                    // by what it raised.
                    if (!isPendingDownload(fname))
                        ++activeDownloads;
                    // The entry is added after the pending check so that the count is raised once.
                    // For example, a DOWNLOADING broadcast for an entry not started here raises
                    // the count from 0 to 1, and a repeat of it does not raise it again.
                    addPendingDownload(fname);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", fname);
                    broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Unlike DOWNLOADING, this branch always returns, after the local update and the
            // forwarding to the updater.
            if ("com.dalrinor.westlifemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
                if (fname != null && fname.length() > 0) {
                    boolean updateDownloadCount = false;

                    // When the broadcast is tagged with another cache file but the current map
                    // also holds the entry, both this block and the updater forwarding below run.
                    if (isCurrent || cacheMap.hasItem(fname)) {
                        String filePath = intent.getStringExtra("com.dalrinor.westlifemp3.extra.TO_PATH");
                        cacheMap.setFileFlag(fname, true);
                        cacheMap.setStatus(fname, CacheItem.Status.DOWNLOADED);

                        // The play request comes from the downloader broadcast itself. A
                        // PendingIntent that has been cancelled is skipped silently.
                        if (intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Checked before the entry leaves pendingDownloads. For example, with
                        // current file "a", a download tagged "b" for an entry that is in the map
                        // but not pending updates the status but leaves the count alone.
                        if (isCurrent || isPendingDownload(fname))
                            updateDownloadCount = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fname);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fname, filePath);

                        // The map is saved and the notification removed only when the last
                        // outstanding download ends. stopForeground(true) also removes the
                        // progress notification.
                        if (updateDownloadCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the updater record it there
                    if (!isCurrent) {
                        // Any empty cache file name, entry or path ends the handling without
                        // starting the updater.
                        String filePath = intent.getStringExtra("com.dalrinor.westlifemp3.extra.TO_PATH");
                        if (file == null || file.length() <= 0)
                            return;
                        if (fname == null || fname.length() <= 0)
                            return;
                        if (filePath == null || filePath.length() <= 0)
                            return;

                        // All extras from the downloader broadcast are copied first, including the
                        // autoplay extras. The three puts below then set the keys the updater
                        // reads, and the updater is started as a foreground service.
                        Intent svc = new Intent("com.dalrinor.westlifemp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            svc.putExtras(intent.getExtras());
                        svc.putExtra("com.dalrinor.westlifemp3.extra.AUDIO_CACHE_FILENAME", file);
                        svc.putExtra("com.dalrinor.westlifemp3.extra.KEY", fname);
                        svc.putExtra("com.dalrinor.westlifemp3.extra.PATH", filePath);

                        ContextCompat.startForegroundService(AudioCacheService.this, svc);
                    }
                }
                return;
            }

            // Only updates the notification; neither the map nor the count changes.
            if ("com.dalrinor.westlifemp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
                if (fname != null && fname.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fname))
                        return;
                    long progress = intent.getLongExtra("com.dalrinor.westlifemp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalrinor.westlifemp3.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.dalrinor.westlifemp3.extra.TO_PATH");

                    // Only the last path segment is shown, trying '/' before '\\'. For example,
                    // "/data/files/song.mp3" becomes "song.mp3", and a path with neither separator
                    // is shown whole.
                    if (filePath == null)
                        filePath = "";
                    else {
                        int slashAt = filePath.lastIndexOf('/');
                        if (slashAt < 0)
                            slashAt = filePath.lastIndexOf('\\');
                        if (slashAt >= 0)
                            filePath = filePath.substring(slashAt + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same notification id as startForeground in download, so it replaces
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
                if (fname != null && fname.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fname))
                        return;
                    // The status is set even when the count is left unchanged.
                    cacheMap.setStatus(fname, CacheItem.Status.CANCELLED);
                    // Same accounting as DOWNLOADED: the entry leaves pendingDownloads, and the
                    // count drops only for the current file or a pending entry.
                    if (isCurrent || isPendingDownload(fname)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fname);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.FileDownloader.broadcast.ERROR".equals(action)) {
                fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
                if (fname != null && fname.length() > 0) {
                    if (!isCurrent && !cacheMap.hasItem(fname))
                        return;
                    // The map records ERROR before any error broadcast goes out, so listeners
                    // reading the map see the new status.
                    cacheMap.setStatus(fname, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.dalrinor.westlifemp3.extra.ERROR_MESSAGE");
                    // When a message is present it is sent in the ERROR_MESSAGE extra, with the entry
                    // in FILE. Otherwise a generic error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fname, errorMessage);
                    else
                        broadcastError();

                    // Same accounting as DOWNLOADED and CANCELLED, so the count ends at 0 even
                    // when downloads fail.
                    if (isCurrent || isPendingDownload(fname)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fname);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFileName. Each of the three outcomes clears
     * that name and then starts the deferred load of nextFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save stamps lastSaveTime, with the time the save started, so
                    // a change made while it wrote is saved next time. Cancel and error leave the
                    // cache reported as changed, so the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared after the SAVED broadcast, so a save for the same name can be
                    // started again.
                    savingFileName = "";

                    // The deferred load starts only after the save ends, so it does not run while
                    // the map is being written.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            // The failure is reported without a file name, but lastSaveTime is left untouched.
            if ("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE extra marks a load started by loadForMerge, whose
     * data is folded into the current map instead of becoming it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (!intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", false)) {
                        // A load that finishes after the current file has changed is dropped,
                        // apart from clearing loadingFileName below.
                        if (filename.equals(currentFileName)) {
                            switchCurrentFile(filename, true);

                            if (filename.equals(nextFileName))
                                nextFileName = "";

                            // Stamped after the switch, so a loaded and merged map counts as
                            // unsaved and the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFileName))
                            loadingFileName = "";
                    } else {
                        // The other file's map, found in the registry, is merged with the current
                        // map, takes the current map's place and is re-registered under
                        // currentFileName. The other file is then deleted, flagged as not found
                        // and dropped from the registry, so it is not merged twice.
                        boolean handled = false;
                        // Excludes the current file, so a file is never merged into itself and
                        // then deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap oldCache = AudioCacheService.getCache(filename);
                            if (oldCache != null) {
                                oldCache.deleteListener = deleteResultListener;
                                oldCache.statusListener = statusListener;
                                if (oldCache != cacheMap && cacheMap != null) {
                                    oldCache.merge(cacheMap);
                                }
                                cacheMap = oldCache;
                                AudioCacheService.registerCache(currentFileName, cacheMap);

                                // The other cache file lives in the app's private files directory.
                                // It is deleted in the background, and the result is not used.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    }).execute(filePath);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                handled = true;
                            }
                        }
                        // LOADED is broadcast only when a registered map was actually merged, and
                        // it names the file that was merged away.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
                return;
            }

            // For a merge load, a missing file is flagged so that loadForMerge does not try it
            // again. A normal load for the file in flight reports an error instead.
            if ("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                // Errors from merge loads are not reported and change no state.
                if (!intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from the updater that records a download in another cache file. For a key
     * still pending here, the downloader receiver has not lowered the count, so it is lowered here
     * once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.westlifemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.dalrinor.westlifemp3.extra.PATH");

                    // The copied downloader extras come back here, so autoplay works for downloads
                    // stored in another file too.
                    if (intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key also leaves
                    // pendingDownloads and lowers the count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, filePath);
                }
                return;
            }

            // CANCELLED and ERROR from the updater only settle the count for a pending key;
            // neither sends any broadcast.
            if ("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.westlifemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrinor.westlifemp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * The set is created on demand. Adding a name that is already pending changes nothing.
     */
    private void addPendingDownload(String fname) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fname);
    }

    /**
     * Null-safe on both the set and the name, so it works while pendingDownloads is null after the
     * last removal.
     */
    boolean isPendingDownload(String fname) {
        return pendingDownloads != null && fname != null && pendingDownloads.contains(fname);
    }

    /**
     * A new binder wrapping this service is returned on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters here: broadcastManager must exist before the receivers register, and the
     * channel must exist on Android O and later before download posts a notification on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) AudioCacheService.this.getSystemService(NOTIFICATION_SERVICE);

        // The channel has low importance, is hidden on the lock screen, and has no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced, so the status listener below is never
        // attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteResultListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, and onDestroy unregisters each
        // one and nulls its field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.westlifemp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalrinor.westlifemp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalrinor.westlifemp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalrinor.westlifemp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.westlifemp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver resets savingFileName, as does registering the
                // loader receiver for loadingFileName.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Every action returns START_NOT_STICKY, so a killed service is not recreated unless new start
     * requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if ("com.dalrinor.westlifemp3.AudioCache.action.START".equals(action)) {
            // nothing to do
            return Service.START_NOT_STICKY;
        }

        // Without a FILENAME extra, currentFileName is used. The current map is saved under
        // whichever name is chosen. With ONLY_IF_CHANGED true and no change since the last save,
        // nothing is started.
        if ("com.dalrinor.westlifemp3.AudioCache.action.SAVE_CACHE".equals(action)) {
            final String filename;
            {
                String fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
                if (fname == null || fname.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0)
                        fname = currentFileName;
                }
                filename = fname;
            }

            if (!intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }

            return Service.START_NOT_STICKY;
        }

        // Falls back to currentFileName like SAVE_CACHE; startLoader ignores an empty name and a
        // repeat of the load in flight.
        if ("com.dalrinor.westlifemp3.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
            if (fname == null || fname.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fname = currentFileName;
            }

            startLoader(fname);

            return Service.START_NOT_STICKY;
        }

        // Accepted but does nothing.
        if ("com.dalrinor.westlifemp3.AudioCache.action.SET_ITEM".equals(action)) {
            return Service.START_NOT_STICKY;
        }

        // The overwrite, autoplay and PendingIntent extras are passed straight to download, whose
        // boolean result is dropped here.
        if ("com.dalrinor.westlifemp3.AudioCache.action.DOWNLOAD".equals(action)) {
            String fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT");
            download(fname, overwrite, autoplay, autoplayIntent);

            return Service.START_NOT_STICKY;
        }

        if ("com.dalrinor.westlifemp3.AudioCache.action.DELETE".equals(action)) {
            final String fname = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");
            deleteCache(fname);

            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * The receivers are unregistered first, so no broadcast can reach this instance during
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current map if it changed, before the listeners are removed and
        // cacheMap is cleared.
        saveIfChanged();
        // The map can still be held in the static registry, so its listeners are removed to stop
        // it from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * A file flagged by markNotFound is skipped, and so is the current file. A loader is started
     * with MERGE_AND_DELETE, and the loader receiver's merge branch handles the result.
     */
    @Override
    public void loadForMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent svc = new Intent(this, AudioCacheLoader.class);
                svc.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
                svc.putExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", true);
                startService(svc);
            }
        }
    }

    /**
     * Asking for the current name again does nothing. Starting from an empty current name switches
     * with update true, so the existing map is merged into the registered one. Otherwise the
     * current map is registered and saved under its old name before the switch. For example,
     * moving from "a" to "b" registers and saves "a", then looks up "b".
     */
    @Override
    public void changeCurrentFile(String fname) {
        if (fname.length() > 0) {
            if (cacheMap != null) {
                if (fname.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fname, true);
                    return;
                }

                AudioCacheService.registerCache(currentFileName, cacheMap);

                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, which skips registering and saving the old map.
            switchCurrentFile(fname, false);
        }
    }

    /**
     * Queues a plain download, without overwriting, without autoplay and without a PendingIntent.
     */
    @Override
    public boolean queueDownload(String entry) {
        return download(entry, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry triggers a cancel request. The status changes later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String entry) {
        if (cacheMap != null) {
            if (entry == null || entry.length() <= 0)
                return;
            CacheItem.Status status = cacheMap.getStatus(entry);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.dalrinor.westlifemp3.FileDownloader.action.CANCEL");
                intent.setClass(getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", entry);
                intent.putExtra("com.dalrinor.westlifemp3.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the request with the current file, as download does, so the resulting
                // broadcast is seen as current.
                intent.putExtra("com.dalrinor.westlifemp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the entry is in the cache, even though the file is deleted later in the
     * background. The deletion's outcome arrives as a DELETED or ERROR broadcast.
     */
    @Override
    public boolean deleteCache(final String entry) {
        if (cacheMap == null)
            return false;

        if (entry == null || entry.length() <= 0)
            return false;

        // Fails when caching is turned off, before the map is touched.
        if (!AudioCachePreferences.isCacheEnabled())
            return false;

        if (cacheMap.isInCache(entry)) {
            final String filePath = cacheMap.getCachePath(entry);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // An existing file is deleted in the background, and the entry's flag and status
                // change only after a successful delete.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                cacheMap.setFileFlag(entry, false);
                                cacheMap.setStatus(entry, CacheItem.Status.READY);
                                broadcastDeleted(entry, filePath);
                            } else
                                broadcastErrorMessage(entry, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // A file that is already gone is reset at once, with no DELETED broadcast. An
                    // empty cache path changes nothing but still returns true.
                    cacheMap.setFileFlag(entry, false);
                    cacheMap.setStatus(entry, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true if the download was queued, was already pending, or found an existing cached
     * file. Returns false when there is no map, the entry is empty, or caching is disabled. The
     * counter is raised and the service goes foreground only for a download that is queued, so
     * each raise is matched by that download's end.
     */
    public boolean download(String entry, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A pending entry returns at once, even with overwrite set, so the same entry never holds
        // two counts.
        if (isPendingDownload(entry)) {
            return true;
        }

        if (cacheMap != null) {
            if (entry != null && entry.length() > 0) {
                if (!overwrite) {
                    // Without overwrite, an entry whose cached file still exists is reported as
                    // READY with ALREADY_IN_CACHE and is not downloaded again. An entry whose file
                    // is missing falls through to a fresh download.
                    if (cacheMap.isInCache(entry)) {
                        String filePath = cacheMap.getCachePath(entry);
                        File file = new File(filePath);
                        if (file.exists()) {
                            // Notify listeners there's already a cached copy
                            cacheMap.setStatus(entry, CacheItem.Status.READY);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dalrinor.westlifemp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", entry);
                            broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.TO_PATH", filePath);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            return true;
                        }
                    }
                }
                // With caching disabled, this returns false without any change to the map, the
                // count or the notification.
                if (AudioCachePreferences.isCacheEnabled()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count is raised before startForeground, so any download end that follows
                    // has a matching raise to lower.
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(entry, CacheItem.Status.QUEUED);

                    // The folder is created if needed, and the result of mkdirs is not checked.
                    File destFolder = new File(cacheMap.getFolder());
                    destFolder.mkdirs();
                    // The generated name is stored on the entry first, so that getCachePath below
                    // returns it as TO_PATH.
                    String filePath = cacheMap.makeFileName(entry);
                    cacheMap.setFileName(entry, filePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", entry);
                    intent.putExtra("com.dalrinor.westlifemp3.extra.TO_PATH", cacheMap.getCachePath(entry));
                    intent.putExtra("com.dalrinor.westlifemp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", autoplay);
                    // Gives the downloader's broadcasts the file tag that the receivers compare
                    // with currentFileName.
                    intent.putExtra("com.dalrinor.westlifemp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.dalrinor.westlifemp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.dalrinor.westlifemp3.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html"); // reject HTML responses
                    intent.putStringArrayListExtra("com.dalrinor.westlifemp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);

                    // Added after startService. When this runs on the main thread, the DOWNLOADING
                    // broadcast for this entry cannot be handled before this line, so that
                    // receiver finds it pending and does not count it twice.
                    addPendingDownload(entry);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the accessors below forward to the current map. Once cacheMap is null they fall
     * back to false, CacheItem.empty() or an empty path, and the setters do nothing.
     */
    @Override
    public boolean isInCache(String entry) {
        if (cacheMap != null)
            return cacheMap.isInCache(entry);
        return false;
    }

    @Override
    public boolean hasItem(String entry) {
        if (cacheMap != null)
            return cacheMap.hasItem(entry);
        return false;
    }

    @Override
    public CacheItem getCacheItem(String entry) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(entry);
        return CacheItem.empty();
    }

    @Override
    public String getCachePath(String entry) {
        if (cacheMap != null)
            return cacheMap.getCachePath(entry);
        return "";
    }

    @Override
    public void setProgress(String entry, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(entry, progress);
    }

    @Override
    public void setStatus(String entry, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(entry, status);
    }

    @Override
    public void setFileFlag(String entry, boolean value) {
        if (cacheMap != null)
            cacheMap.setFileFlag(entry, value);
    }

}

/*
 * Runs each request on the IntentService worker thread, in the foreground on Android O and later,
 * because onStartCommand calls startForeground before passing the intent on. A registered map is
 * edited in place, so its listener sees the change. Otherwise a new map is filled from the file
 * when the file exists, so the rewrite keeps the file's other records.
 */
package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not current: SET_DOWNLOADED marks KEY as
 * downloaded to PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else the file's
 * records) and writes that file. Each request ends with one broadcast, SAVED or ERROR, carrying
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, like AudioCacheSaver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_updater_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies every extra of the request, so receivers get KEY, PATH and the autoplay data back
     * unchanged. Filters need CATEGORY_DEFAULT to match.
     */
    private void broadcast(String result, Intent request) {
        Intent broadcastIntent = new Intent("com.dalrinor.westlifemp3.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalrinor.westlifemp3.extra.KEY");
        final String path = intent.getStringExtra("com.dalrinor.westlifemp3.extra.PATH");

        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file is not an error. The map stays empty, and the write below creates
                // the file holding only this record.
                if (getFileStreamPath(filename).exists()) {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                }
            }

            // The path is set first without a notification, so listeners told of the change
            // already find it. For a QUEUED record without a file, setFileFlag reports QUEUED and
            // setStatus then reports DOWNLOADED; a value that is already set reports nothing.
            map.setFileName(key, path);
            map.setFileFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // MODE_PRIVATE replaces the file, and write stores every record the map holds.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }

        broadcast("SAVED", intent);
    }
}

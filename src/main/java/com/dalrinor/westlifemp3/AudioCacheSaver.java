package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private files. Each request
 * ends with one broadcast: SAVED, CANCELLED (no map registered under the name) or ERROR, carrying
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets AudioCacheMap's context, as the loader and updater do, in case this service is
        // created first.
        AudioCacheMap.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService starts this with startForegroundService, which on Android O and later
        // requires startForeground; the "audio_cache" channel is AudioCacheService's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(R.id.audio_cache_saver_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String result, String filename) {
        Intent broadcastIntent = new Intent("com.dalrinor.westlifemp3.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");

        // Only a registered map is saved. With none, the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast("CANCELLED", filename);
            return;
        }

        try {
            // MODE_PRIVATE replaces the file's contents, so afterwards it holds only this map's
            // records.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // write() holds the map's lock throughout, so the file is one consistent snapshot
                // of the map.
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast("ERROR", filename);
            return;
        }

        broadcast("SAVED", filename);
    }
}

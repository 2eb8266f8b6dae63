/*
 * Runs each load request on the IntentService's worker thread, one after another. onHandleIntent
 * takes the map already registered under the file name, or a new one, reads the file into it, and
 * registers it only after the read succeeds, so a missing or unreadable file registers nothing.
 * The merge flag plays no part in loading and is only echoed back.
 */
package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into the map registered under its name (a new
 * map is registered when there is none). Each request ends with one broadcast: LOADED,
 * FILE_NOT_FOUND or ERROR, carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any request is handled, because AudioCacheMap builds download paths
        // from this context.
        AudioCacheMap.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Receivers' filters need CATEGORY_DEFAULT, since every category on a broadcast must be in the
     * filter for it to match.
     */
    private void broadcast(String result, String filename, boolean merge) {
        Intent broadcastIntent = new Intent("com.dalrinor.westlifemp3.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", merge);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.dalrinor.westlifemp3.extra.MERGE_AND_DELETE", false);

        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
            map = new AudioCacheMap(null);

        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        }
        try {
            try {
                // read parses the whole file before it touches the map and keeps records already
                // there. A failed read leaves the map unchanged, and a registered map's newer
                // records win over the file's.
                map.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            broadcast("ERROR", filename, merge);
            return;
        }

        AudioCacheService.registerCache(filename, map);
        broadcast("LOADED", filename, merge);
    }
}

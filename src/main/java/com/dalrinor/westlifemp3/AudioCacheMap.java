package com.dalrinor.westlifemp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache records keyed by track URI. The service, its helper services and the screens' sync tasks
 * use it from different threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String file, String filePath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The application context for getFolder(); the loader, saver and updater set it when created.
    private static Context context;

    /**
     * volatile so a listener set on one thread is seen by the setters on another without taking
     * the lock.
     */
    volatile AudioCacheApi.CacheStatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * The folder downloads are written to: the app's external files folder.
     */
    public String getFolder() {
        // Requires setContext to have run and external storage to be available.
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * The download path for a track: its last path segment, made unique by the URI's hash.
     */
    public String makeFileName(String entry) {
        String name = Uri.parse(entry).getLastPathSegment();
        if (name == null)
            name = "";
        // The hash keeps apart URIs that end in the same name. Any char outside A-Z, a-z, 0-9,
        // '.', '_' and '-' becomes '_': "My Song (1).mp3" gives "My_Song__1_.mp3".
        name = Integer.toHexString(entry.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getFolder(), name).getAbsolutePath();
    }

    public synchronized boolean hasItem(String entry) {
        return items.containsKey(entry);
    }

    /**
     * True when the record says its downloaded copy is on storage.
     */
    public synchronized boolean isInCache(String entry) {
        CacheItem item = items.get(entry);
        return item != null && item.hasFile;
    }

    /**
     * A copy of the record, or an empty one for an unknown entry.
     */
    public synchronized CacheItem getCacheItem(String entry) {
        CacheItem item = items.get(entry);
        // A copy, so callers can keep reading it while other threads change the record.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String entry) {
        CacheItem item = items.get(entry);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The absolute path of the entry's downloaded copy, or "" when there is none.
     */
    public synchronized String getCachePath(String entry) {
        CacheItem item = items.get(entry);
        return item != null ? item.fileName : "";
    }

    /**
     * Callers must hold the lock. Creating the record on first write means setters accept an
     * unknown entry.
     */
    private CacheItem getOrCreate(String entry) {
        CacheItem item = items.get(entry);
        if (item == null) {
            item = new CacheItem();
            items.put(entry, item);
        }
        return item;
    }

    /**
     * The setters below report a changed record to statusListener, outside the lock.
     */
    public void setStatus(String entry, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(entry);
            // Compared before assigning, so setting the same value again notifies no one.
            changed = item.status != status;
            item.status = status;
        }
        // Notified after the lock is released, so listener code never runs while this map is
        // locked.
        if (changed)
            notifyChanged(entry, status);
    }

    public void setFileFlag(String entry, boolean value) {
        boolean changed;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(entry);
            changed = item.hasFile != value;
            item.hasFile = value;
            // The listener takes a status, so the record's current status is reported even though
            // only the flag changed.
            status = item.status;
        }
        if (changed)
            notifyChanged(entry, status);
    }

    public void setProgress(String entry, int progress) {
        boolean changed;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrCreate(entry);
            changed = item.progress != progress;
            item.progress = progress;
            status = item.status;
        }
        if (changed)
            notifyChanged(entry, status);
    }

    /**
     * Unlike the other setters, it notifies no listener.
     */
    public synchronized void setFileName(String entry, String fileName) {
        getOrCreate(entry).fileName = fileName;
    }

    private void notifyChanged(String entry, CacheItem.Status status) {
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(entry, status);
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copies.put(e.getKey(), new CacheItem(e.getValue()));
        return copies;
    }

    /**
     * Copies every record of other into this map; other's records replace records of the same
     * entry.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this lock is taken. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Reads records written by write(). Records already in this map are newer than the file's and
     * are kept.
     */
    void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Records are parsed into a separate map first, so a stream that fails midway adds
        // nothing.
        Map<String, CacheItem> loaded = new HashMap<>();
        // A zero or negative count reads no records.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String entry = data.readUTF();
            CacheItem item = new CacheItem();
            // A status name not in CacheItem.Status throws IllegalArgumentException, not
            // IOException.
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.hasFile = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            // If an entry appears twice in the file, its last record wins.
            loaded.put(entry, item);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : loaded.entrySet()) {
                if (!items.containsKey(e.getKey()))
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes the record count, then per record: URI, status name, file flag, path, progress.
     */
    synchronized void write(OutputStream out) throws IOException {
        // The caller owns out and closes it; flush pushes the buffered bytes through before that.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // The count and the loop run under one lock, so the count matches the records that follow.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.status.name());
            data.writeBoolean(item.hasFile);
            // A null fileName makes writeUTF throw NullPointerException.
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }
}

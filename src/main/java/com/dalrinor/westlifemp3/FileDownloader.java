package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. A download reports DOWNLOADING,
 * then PROGRESS now and then, and ends with one of DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * Every broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). CANCEL stops the queued or running download of FROM_URI, which
 * then ends with CANCELLED; a CANCEL that finds no such download reports CANCELLED itself.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dalrinor.westlifemp3.FileDownloader.action.CANCEL";

    /**
     * URIs named by CANCEL requests. onStartCommand adds them at once, because the queue holds a
     * CANCEL until the running download ends; a download of the URI takes its entry out.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent result(String name, Intent request) {
        Intent broadcastIntent = new Intent("com.dalrinor.westlifemp3.FileDownloader.broadcast." + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra, so receivers can match the result by FROM_URI and read
        // AUTOPLAY and the rest.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = result("ERROR", request);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent broadcastIntent = result("PROGRESS", request);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.PROGRESS_BYTES", bytes);
        broadcastIntent.putExtra("com.dalrinor.westlifemp3.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.dalrinor.westlifemp3.extra.FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // still marked: no download of this URI took the cancel
            if (cancelled.remove(fromUri))
                broadcastManager.sendBroadcast(result("CANCELLED", intent));
            return;
        }

        try {
            download(intent, fromUri);
        } finally {
            // Removed after every download, even a failed one, so an old CANCEL never stops a
            // later request for the same URI.
            cancelled.remove(fromUri);
        }
    }

    private void download(Intent intent, String fromUri) {
        // Cancelled while still queued, so it ends without connecting.
        if (cancelled.contains(fromUri)) {
            broadcastManager.sendBroadcast(result("CANCELLED", intent));
            return;
        }

        broadcastManager.sendBroadcast(result("DOWNLOADING", intent));

        File file = new File(intent.getStringExtra("com.dalrinor.westlifemp3.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dalrinor.westlifemp3.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Any status but 200, including 206, ends with an ERROR such as "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalrinor.westlifemp3.extra.UNACCEPTABLE_MIME_TYPES");
            // A response without a Content-Type header is accepted.
            if (contentType != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". Locale.US keeps the lowercasing
                // independent of the device locale.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // unknown length is sent as 0, which hides the notification's bar
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastReport = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect within one buffer of
                        // at most 8192 bytes.
                        if (cancelled.contains(fromUri)) {
                            stopped = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = System.currentTimeMillis();
                        // At most one report every 500 ms. The first read always reports, because
                        // lastReport starts at 0.
                        if (now - lastReport >= 500) {
                            broadcastProgress(intent, bytes, total);
                            lastReport = now;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            if (stopped) {
                // The file is deleted only after both streams are closed.
                file.delete();
                broadcastManager.sendBroadcast(result("CANCELLED", intent));
                return;
            }

            // A final report with the full count, since the loop may have skipped the last chunks.
            broadcastProgress(intent, bytes, total);
            broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // a partly written file is not kept
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}

/*
 * Runs each request on the IntentService worker thread, one at a time, in a fixed order: check the
 * type, copy the track, insert it into the media store, then set it as the default. A failure at
 * any step broadcasts an error and returns, so no later step runs. openTrack picks the source
 * stream, copy writes it to the target file, and broadcastError sends each failure.
 */
package com.dalrinor.westlifemp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a sound type, registers it with the media store as
 * that kind of sound and makes it the default for the type. The outcome is sent as a local
 * RINGTONE_SET or ERROR broadcast (ERROR carries extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.dalrinor.westlifemp3.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalrinor.westlifemp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives -1, which falls to the default branch and fails as an invalid
        // type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                broadcastError("Invalid type: " + type);
                return;
        }

        // The target file takes the last path segment of the track URI, so a URI ending in
        // /songs/track.mp3 gives track.mp3. An existing file of that name is overwritten by
        // FileOutputStream.
        String name = Uri.parse(item.uri).getLastPathSegment();

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            InputStream in = openTrack(item, folder);
            try {
                copy(in, file);
            } finally {
                // The input is closed in finally, so it is released even when the copy throws.
                in.close();
            }
        } catch (IOException e) {
            // Removes a partly written file. When the file was never created, delete simply
            // returns false.
            file.delete();
            broadcastError("Unable to copy " + item.uri + ": " + e.getMessage());
            return;
        }

        String path = file.getAbsolutePath();
        // The type is guessed from the file extension. An unknown extension gives null, and
        // audio/mpeg is used instead.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Falls back to the file name when the title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The type has already passed the switch, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri soundUri;
        try {
            // A null result means the provider added no row, so there is no URI to make the
            // default.
            soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) {
                broadcastError("Unable to add " + path + " to the media store");
                return;
            }
            // Must follow the insert, because it needs the new row's URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (RuntimeException e) {
            // e.g. SecurityException without the WRITE_SETTINGS grant
            broadcastError(e.getMessage());
            return;
        }

        Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** An asset is read from the playlist's asset folder, a remote file over HTTP. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // For example, folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode makes the request. A status such as 404 throws "HTTP 404", which
        // onHandleIntent handles like any copy failure.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        // The connection stays open here, and closing the returned stream in onHandleIntent
        // finishes it.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are written.
            // It returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // The output is closed even when a read or write fails, so the file handle is not left
            // open.
            out.close();
        }
    }

    private void broadcastError(String message) {
        Intent broadcastIntent = new Intent(ACTION_ERROR);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

/*
 * Robolectric tests that long-press a row of screen Audio352879, pick a sound item from its
 * context menu, and check the default sound RingtoneManager then reports. A MediaStoreStandIn
 * registered under the media authority records the rows the app inserts, so assertDefaultSound can
 * map the default sound's id back to its row and to the copied file. The tests cover an asset
 * track behind the write-settings and storage permission prompts, a remote track fetched from the
 * loopback server with the rights already granted, and a live stream that is refused with a toast.
 * choose finds a row by title and clicks the menu label.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A track becomes the ringtone, notification or alarm sound through the context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneTest {
    /**
     * A one-episode feed served at the feed address that PlaylistTest shows Audio352879 fetching.
     */
    private static final String FEED = "<rss><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>";

    private LoopbackServer web;
    private AppHost host;
    /**
     * The provider instance registered in setUp; its rows list is what the assertions inspect.
     */
    private MediaStoreStandIn media;

    /**
     * The device's media store as an app of this era (legacy storage) sees it: it keeps the rows
     * inserted with their file path. Robolectric's own fake refuses _data, as for scoped storage.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are kept in insertion order; the id returned for a row is its 1-based position.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the first insert returns the given URI with id 1, and
            // assertDefaultSound reads it back as rows.get(1 - 1).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        web = new LoopbackServer();
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml", FEED);
        // Every media player reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        host = new AppHost();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void assetTrackBecomesRingtoneAfterTheUserGrantsTheRights() throws Exception {
        Audio352879 screen = host.launch(Audio352879.class, new Intent(host.app, Audio352879.class));
        // Title index 0 is the asset track; its copy is compared below with tone_a.ogg.
        String title = screen.getResources().getStringArray(R.array.Audio352879_track_titles)[0];
        // As installed: the settings right is not granted yet.
        setWriteSettingsMode(AppOpsManager.MODE_DEFAULT);
        choose(screen, title, R.string.audio_context_menu_ringtone);

        // Without the right to change settings the screen asks for it and opens the system page.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work, so the started activity exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is switched before the result is delivered, so the screen sees the right as
        // granted when it handles the result.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for storage, and the user allows it.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Exactly one permission, storage, is expected in the request.
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The grant comes before the callback, so a check made by the screen inside it also
        // passes.
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                storage, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runSystem();

        // The copy must match the asset byte for byte.
        File copy = assertDefaultSound(RingtoneManager.TYPE_RINGTONE, title, MediaStore.Audio.Media.IS_RINGTONE);
        try (InputStream asset = host.app.getAssets().open("Audio352879/playlist_823822_495624_352879/tone_a.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        // With the rights granted, the alarm sound is set at once.
        choose(screen, title, R.string.audio_context_menu_alarm_sound);
        host.runSystem();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, title, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void remoteTrackIsFetchedAndBecomesNotificationSound() throws Exception {
        byte[] song = "ID3 remote song bytes".getBytes("UTF-8");
        // Served at the address the screen uses for title index 1; the request log below shows it
        // was actually fetched.
        web.serve("http://music.example.com/352879/song1.mp3", 200, "audio/mpeg", song);
        grantRights();
        Audio352879 screen = host.launch(Audio352879.class, new Intent(host.app, Audio352879.class));
        String title = screen.getResources().getStringArray(R.array.Audio352879_track_titles)[1];

        choose(screen, title, R.string.audio_context_menu_notification_sound);
        host.runSystem();

        File copy = assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, title,
                MediaStore.Audio.Media.IS_NOTIFICATION);
        // The fetched bytes are written to the copy unchanged.
        assertArrayEquals(song, Files.readAllBytes(copy.toPath()));
        assertTrue(web.requests.contains("http://music.example.com/352879/song1.mp3"));
    }

    @Test
    public void liveStreamIsRefusedWithAToast() throws Exception {
        grantRights();
        Audio352879 screen = host.launch(Audio352879.class, new Intent(host.app, Audio352879.class));
        // Title index 3 is a live stream, which cannot be copied.
        String title = screen.getResources().getStringArray(R.array.Audio352879_track_titles)[3];

        choose(screen, title, R.string.audio_context_menu_ringtone);
        host.runSystem();

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // A refusal inserts no media row and leaves no default ringtone.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The switch of the system's "modify system settings" page for this app. */
    private void setWriteSettingsMode(int mode) {
        // This sets the write-settings app op for this app's uid and package, which is what the
        // system page toggles.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void grantRights() {
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Long-presses the row with the title and picks the labelled item of its context menu. */
    private static void choose(Activity screen, String row, int label) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        View rowView = null;
        // Only rows laid out as children are searched; if titles repeat, the last match wins.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (row.equals(((TextView) child.findViewById(R.id.row_title)).getText().toString())) {
                rowView = child;
            }
        }
        assertNotNull("row " + row, rowView);
        assertTrue(rowView.performLongClick());
        // The context menu is expected to show as a platform AlertDialog, not the support-library
        // one used for the rights prompt.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by the text of the label string.
            if (screen.getString(label).equals(String.valueOf(items.getItem(i)))) {
                list.performItemClick(null, i, items.getItemId(i));
                return;
            }
        }
        // The test fails if the label is missing from the menu.
        throw new AssertionError(screen.getString(label) + " not in the menu of " + row);
    }

    /** The type's default sound is a media-store row of that kind for the copied file. */
    private File assertDefaultSound(int type, String title, String kindColumn) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("default sound of type " + type, uri);
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertTrue(row.getAsBoolean(kindColumn));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // The DATA column holds the copied file's path, which must exist as a regular file.
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(copy + " exists", copy.isFile());
        return copy;
    }
}

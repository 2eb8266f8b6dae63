/*
 * Exercises the track-info action of the audio screens: choosing it from a row's context menu
 * starts a lookup that shows progress dialog 3, then info dialog 2 once the lookup returns. The
 * lookups are AsyncTasks whose executor is replaced so that they collect in a list, and each test
 * chooses when finishLookups runs them; this is how the progress dialog can be checked or
 * cancelled while a lookup waits. File tags come from the MediaMetadataRetriever shadow, keyed by
 * URL or by the asset's descriptor, and station figures come from status pages the loopback server
 * serves, whose request log shows which pages were fetched. The info dialog is read back as its
 * list of texts, and closeInfo dismisses it before the next request.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Track info: long-press a row, "Track info": the progress dialog (id 3), then the info dialog (id 2)
 * with the tags of a file or the figures of a live stream's SHOUTcast /7.html page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The status pages of the two screens' live streams differ only in port, so the request log
     * tells them apart.
     */
    private static final String STATION_79 = "http://radio.example.com:8000/7.html";
    private static final String STATION_87 = "http://radio.example.com:8004/7.html";

    /** The screens' AsyncTasks, held until the test lets them run. */
    private final List<Runnable> lookups = new ArrayList<>();
    private LoopbackServer web;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        web = new LoopbackServer();
        // Both screens expand a feed and a playlist when they are built, so these are served
        // before any test launches one.
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml", "<rss><channel><item>"
                + "<title>Episode 1</title><enclosure url=\"http://podcast.example.com/e1.mp3\"/></item></channel></rss>");
        web.serve("http://music.example.com/albums.m3u", "audio/x-mpegurl", "#EXTM3U\nalbum_track.mp3\n");
        // Every source plays as a one-minute track that needs no preparation time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        web.stop();
        // Clears the descriptor transform that assetTrackShowsItsTags installs, so it does not
        // carry into later tests.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio352879 screen = host.launch(Audio352879.class, new Intent());
        // the host's retriever knows the asset by the offset of its descriptor within the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tone;
        try (AssetFileDescriptor asset = screen.getAssets().openFd(
                "Audio352879/playlist_823822_495624_352879/tone_a.ogg")) {
            // A non-zero start offset shows that the asset lies within the apk, so the offset in
            // the key tells this asset apart.
            assertTrue(asset.getStartOffset() > 0);
            tone = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        // the album artist is only the fallback
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        askTrackInfo(screen, 0);
        // While the lookup is held, the progress dialog is up.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finishLookups();

        // Once the lookup ends, dialog 3 is removed, not merely hidden, so getDialogById returns
        // null.
        assertNull(shadowOf(screen).getDialogById(3));
        // The dialog lists the title, label and value pairs for the tags present, then the
        // description and the OK button; the artist tag is used, so "Band" does not appear.
        assertEquals(Arrays.asList("Tone A", "Artist", "Ann Artist", "Album", "First Album", "Year", "2001",
                "Description", "A short test tone that comes with the app", "OK"), infoTexts(screen));
    }

    @Test
    public void remoteFileShowsAlbumArtistAndHidesMissingTags() throws Exception {
        Audio352887 screen = host.launch(Audio352887.class, new Intent());
        // Remote files are keyed by their URL.
        String song = "http://music.example.com/352887/song1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second Album");

        askTrackInfo(screen, 1);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        finishLookups();

        assertNull(shadowOf(screen).getDialogById(3));
        // Only the album artist and album are tagged: the album artist fills the Artist line, and
        // with no year there is no Year line.
        assertEquals(Arrays.asList("Song 1", "Artist", "Band", "Album", "Second Album", "Description",
                "Remote MP3 track", "OK"), infoTexts(screen));
    }

    @Test
    public void liveStreamShowsSongAndStationFigures() throws Exception {
        Audio352879 screen = host.launch(Audio352879.class, new Intent());
        // The expected texts read the body's fields in order: 3 current listeners, 1 for online,
        // 10 peak, 100 maximum, 5 unique, 128 kbps, and the rest, comma included, as the song.
        web.serve(STATION_79, "text/html", "<html><body>3,1,10,100,5,128,Artist - Song, Live</body></html>");

        askTrackInfo(screen, 3);
        finishLookups();

        // Lines within a section are joined with the platform line separator, so the expectation
        // is built with it.
        String cr = System.lineSeparator();
        assertEquals(Arrays.asList("Westlife Radio" + cr + cr + "Artist - Song, Live", "Station",
                "Station is online" + cr + "Listeners: 3 (5 unique)" + cr + "Peak listeners: 10" + cr
                        + "Maximum listeners: 100" + cr + "Bitrate: 128 kbps",
                "Description", "A live SHOUTcast stream", "OK"), infoTexts(screen));
        // The figures came from a request for the served page.
        assertTrue(web.requests.contains(STATION_79));
    }

    @Test
    public void failedStationIsNotAskedAgain() throws Exception {
        // Audio352887's station answers 404
        Audio352887 other = host.launch(Audio352887.class, new Intent());
        // Two requests for the 404 station give the same plain dialog, yet the log holds one
        // request, so the failure is remembered.
        for (int i = 0; i < 2; i++) {
            askTrackInfo(other, 3);
            finishLookups();
            assertEquals(Arrays.asList("Album Radio", "Description", "A live SHOUTcast stream", "OK"),
                    infoTexts(other));
            closeInfo(other);
        }
        assertEquals(1, Collections.frequency(web.requests, STATION_87));

        // Audio352879's: first a network error (asked again), then a page that is no status page
        Audio352879 screen = host.launch(Audio352879.class, new Intent());
        web.serve(STATION_79, "text/html", "<html><body>Nothing here</body></html>");
        // Saved so the loopback proxy port can be restored after the first lookup.
        String port = System.getProperty("http.proxyPort");
        // The port comes from a socket that is closed on leaving the block, so nothing listens
        // there and the first lookup's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Three requests: the refused connection is not remembered, the second reaches the page
        // that is no status page and fails, and the third sends nothing, which leaves one logged
        // request.
        for (int i = 0; i < 3; i++) {
            askTrackInfo(screen, 3);
            finishLookups();
            // Restored after each lookup; only the first lookup ran against the closed port.
            System.setProperty("http.proxyPort", port);
            assertEquals(Arrays.asList("Westlife Radio", "Description", "A live SHOUTcast stream", "OK"),
                    infoTexts(screen));
            closeInfo(screen);
        }
        assertEquals(1, Collections.frequency(web.requests, STATION_79));
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        Audio352879 screen = host.launch(Audio352879.class, new Intent());
        web.serve(STATION_79, "text/html", "<html><body>3,1,10,100,5,128,Song</body></html>");

        askTrackInfo(screen, 3);
        // The cancel comes before the held lookup runs, and the idle delivers it.
        shadowOf(screen).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        finishLookups();

        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        // The cancelled task never fetched the page, and neither dialog remains.
        assertFalse(web.requests.contains(STATION_79));
    }

    /** Long-presses the row and picks "Track info" from the context menu its view builds. */
    private void askTrackInfo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 3 may lie below the first screenful; scrolling and then idling 100 ms gives it a
        // view holder.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Builds the row's context menu directly through createContextMenu, so no menu dialog is
        // shown and the item is found by its title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".equals(menu.getItem(i).getTitle().toString())) {
                info = menu.getItem(i);
            }
        }
        assertNotNull(info);
        // The executor swap must come before the selection, because selecting the item is what
        // starts the lookup.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        screen.onContextItemSelected(info);
    }

    /** Runs the lookups the screen started, each on a worker thread, then the main looper. */
    private void finishLookups() throws Exception {
        // The first idle runs work posted before the lookups, such as showing the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        while (!lookups.isEmpty()) {
            // Each lookup runs on its own thread and is joined, then the looper is idled so its
            // result reaches the main thread; lookups queued meanwhile are taken by a later pass.
            Thread worker = new Thread(lookups.remove(0));
            worker.start();
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts the info dialog shows; empty sections are hidden. */
    private static List<String> infoTexts(Activity screen) {
        Dialog info = shadowOf(screen).getDialogById(2);
        // Fails the test unless the info dialog exists and is showing.
        assertTrue(info != null && info.isShowing());
        return AppHost.texts(info.getWindow().getDecorView());
    }

    private static void closeInfo(Activity screen) {
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the download cache of Audio352879 end to end. startProcess builds an AppHost and the
 * screen, menu and select build a row's long-press menu and pick a group as a person would, and
 * runSystem lets the started services and their downloads finish. The results are read from the
 * shared cache map (status, file flag, file name, progress), from the files on disk, from the
 * loopback server's request log and from the sources the shadow media player was given. A restart
 * is stopProcess then startProcess, which drops the in-memory maps so the state must come back
 * from disk.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache driven from a row's context menu of Audio352879 (groups 11-19), with
 * the tracks served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The shared cache file that the tests read back through AudioCacheService.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The screen's own cache file from before the shared one; a start merges it into the shared
     * map and deletes it.
     */
    private static final String OLD_CACHE = "Audio352879_cache.dat";
    private static final String SONG1 = "http://music.example.com/352879/song1.mp3";
    private static final String SONG2 = "http://music.example.com/352879/song2.mp3";
    private static final String FEED = "<rss><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>";
    /**
     * Twenty thousand bytes counting up and wrapping every 256 (index 300 holds 44), so a
     * byte-for-byte compare catches a truncated or shifted copy.
     */
    private static final byte[] MP3 = new byte[20000];
    static {
        for (int i = 0; i < MP3.length; i++) {
            MP3[i] = (byte) i;
        }
    }
    // context menu groups the list adapter adds
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, STREAM = 15,
            RESET_PROGRESS = 18, DELETE = 19;

    /**
     * Every data source the shadow player is asked to open, in order, so a test can tell whether
     * the local copy or the URL was played.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private LoopbackServer web;
    private AppHost host;
    private ActivityController<Audio352879> screen;

    @Before
    public void setUp() throws Exception {
        // The copies go into the app's external files directory, as the first test checks, so
        // external storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background tasks (cache sync, file deletion) run at once, not on timing
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each source is recorded, then reported as a track of 60000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Creating the server points the JVM's HTTP proxy at it, so the example.com URLs below
        // reach it.
        web = new LoopbackServer();
        // the screen's podcast feed, so its list is whole
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml", FEED);
        // Only song 1 is served here; song 2 gets a 404 unless a test serves or handles it itself.
        web.serve(SONG1, 200, "audio/mpeg", MP3);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test failed before startProcess, in which case there is no screen or host to
        // tear down.
        if (screen != null) {
            stopProcess();
        }
        // Stopping also clears the proxy properties, so no later request goes to this closed port.
        web.stop();
    }

    /** A fresh process: no cache maps in memory, the system's services new. */
    private void startProcess() throws Exception {
        // As AppHost does for audio_cache.dat, this forgets any map held for the old file name, so
        // a second start reads it from disk as a new process would.
        AudioCacheService.registerCache(OLD_CACHE, null);
        host = new AppHost();
        // setup takes the screen through create, start and resume; runSystem then delivers the
        // service starts it set off and lets the loopers settle.
        screen = Robolectric.buildActivity(Audio352879.class, new Intent(host.app, Audio352879.class)).setup();
        host.runSystem();
    }

    /** The screen goes away and the system destroys the services it no longer binds. */
    private void stopProcess() throws Exception {
        // The screen goes first so it unbinds before the services are destroyed; the last
        // runSystem runs what their teardown posts, after which the shared cache file is on disk.
        screen.pause().stop().destroy();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        host.runSystem();
    }

    private AudioCacheMap cache() {
        // Looked up by file name on each call, so after a restart this returns the map the new
        // process loaded.
        return AudioCacheService.getCache(CACHE);
    }

    /** The long-press menu of a row, as its view builds it. */
    private Menu menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // A row may have no view holder until scrolled to; idling the main looper lets the layout
        // bind it before the lookup, which would otherwise return null.
        screen.get().recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // createContextMenu fills the menu through the row's own listener, the path a long press
        // takes.
        screen.get().recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private boolean offers(int row, int group) {
        return AppHost.item(menu(row), group) != null;
    }

    private void select(int row, int group) {
        MenuItem item = AppHost.item(menu(row), group);
        // Fails with the row and group when the menu lacks the item, rather than with a null
        // pointer in the call below.
        assertNotNull("row " + row + " offers group " + group, item);
        // The screen must report the item as handled.
        assertTrue(screen.get().onContextItemSelected(item));
    }

    @Test
    public void downloadCachesTrackAndDeleteRemovesCopy() throws Exception {
        startProcess();
        select(1, DOWNLOAD);
        // Delivers the downloader's start and gives the download up to ten rounds of 50 ms to
        // finish.
        host.runSystem();

        // Requests are logged by full URL because they arrive through the proxy.
        assertTrue(web.requests.contains(SONG1));
        CacheItem record = cache().getCacheItem(SONG1);
        assertEquals(CacheItem.Status.DOWNLOADED, record.status);
        assertTrue(record.hasFile);
        // fileName is the path of the copy, whose parent must be the external files directory.
        File copy = new File(record.fileName);
        assertEquals(host.app.getExternalFilesDir(null), copy.getParentFile());
        assertArrayEquals(MP3, Files.readAllBytes(copy.toPath()));
        // the row now plays its copy and offers to delete it instead of downloading
        assertTrue(offers(1, PLAY) && offers(1, DELETE));
        assertFalse(offers(1, STREAM) || offers(1, DOWNLOAD) || offers(1, DOWNLOAD_AND_PLAY));
        // the copy is there: a second request downloads nothing and leaves nothing in the foreground
        AudioCacheService cacheService = host.service(AudioCacheService.class);
        assertTrue(cacheService.download(SONG1, false, false, null));
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        select(1, DELETE);
        // Deletion runs on the executor replaced in setUp, so the file is gone once runSystem
        // returns.
        host.runSystem();

        assertFalse(copy.exists());
        record = cache().getCacheItem(SONG1);
        assertFalse(record.hasFile);
        // Removing the copy keeps the record, with its status back at READY.
        assertEquals(CacheItem.Status.READY, record.status);
        assertTrue(offers(1, DOWNLOAD) && offers(1, STREAM));
        assertFalse(offers(1, DELETE));
    }

    @Test
    public void downloadAndPlayPlaysDownloadedCopy() throws Exception {
        startProcess();
        select(1, DOWNLOAD_AND_PLAY);
        host.runSystem();

        // getCachePath gives the local copy's path for the URL.
        String copy = cache().getCachePath(SONG1);
        assertTrue(new File(copy).exists());
        AudioService player = host.service(AudioService.class);
        assertEquals(SONG1, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        // The player was given the local path and never the URL itself.
        assertTrue(played.contains(DataSource.toDataSource(copy)));
        assertFalse(played.contains(DataSource.toDataSource(SONG1)));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // Opens once the first half of the body is out, so the cancel below hits a download that
        // is running.
        CountDownLatch sending = new CountDownLatch(1);
        // Lets the handler write the second half.
        CountDownLatch release = new CountDownLatch(1);
        // the body's second half is held back until the test lets it go
        web.handle("/352879/song2.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 40000 bytes are announced but only 20000 sent at first, so the client keeps waiting
            // for the rest.
            exchange.sendResponseHeaders(200, 2 * MP3.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(MP3);
                out.flush();
                sending.countDown();
                // Bounded at ten seconds, so a test that never releases leaves no server thread
                // hanging.
                release.await(10, TimeUnit.SECONDS);
                out.write(MP3);
            } catch (Exception e) {
                // the app hung up
            }
        });
        startProcess();
        // No runSystem here: the downloader's start is delivered by hand so the test can wait on
        // the server before cancelling.
        select(2, DOWNLOAD);
        // the system starts the downloader; its download runs on its own thread
        FileDownloader downloader = host.service(FileDownloader.class);
        // The next started intent is the one select just queued, since startProcess drained the
        // rest; it gets start id 1.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Gives false after ten seconds, failing the test instead of hanging.
        assertTrue(sending.await(10, TimeUnit.SECONDS));

        select(2, CANCEL);
        // The cancel reaches the downloader as a second start command, id 2, while the first
        // download is still blocked mid-body.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Unblocks the handler; its second write completes or fails on the closed connection,
        // which the handler ignores.
        release.countDown();
        host.runSystem();

        CacheItem record = cache().getCacheItem(SONG2);
        // Cancelled, with no file flag and the partial file deleted; the row offers a new download
        // and no cancel.
        assertEquals(CacheItem.Status.CANCELLED, record.status);
        assertFalse(record.hasFile);
        assertFalse(new File(record.fileName).exists());
        assertTrue(offers(2, DOWNLOAD));
        assertFalse(offers(2, CANCEL));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // The server answers 200 with an HTML page; the record must end as ERROR with no file left
        // and the download offered again.
        web.serve(SONG2, "text/html", "<html>Not here</html>");
        startProcess();
        select(2, DOWNLOAD);
        host.runSystem();

        CacheItem record = cache().getCacheItem(SONG2);
        assertEquals(CacheItem.Status.ERROR, record.status);
        assertFalse(record.hasFile);
        assertFalse(new File(record.fileName).exists());
        assertTrue(offers(2, DOWNLOAD));
    }

    @Test
    public void cacheSurvivesRestartAndOldScreenCacheIsMergedOnce() throws Exception {
        // a cache the screen wrote before it shared audio_cache.dat: a saved position of song 2
        writeOldCache(SONG2);
        startProcess();

        // The merge deletes the old file once its entries are in the shared map, and its 42000 ms
        // position for song 2 comes through.
        assertFalse(host.app.getFileStreamPath(OLD_CACHE).exists());
        assertEquals(42000, cache().getCacheItem(SONG2).progress);
        // The reset sets the progress to 0 at once, and with nothing stored the menu no longer
        // offers a reset.
        select(2, RESET_PROGRESS);
        assertEquals(0, cache().getCacheItem(SONG2).progress);
        assertFalse(offers(2, RESET_PROGRESS));
        select(1, DOWNLOAD);
        host.runSystem();
        String copy = cache().getCachePath(SONG1);

        // The shared file exists after stopProcess, so the next start has only the disk to go on.
        stopProcess();
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
        // the old file turning up again is not merged a second time
        writeOldCache(SONG1 + "?again");
        startProcess();

        CacheItem record = cache().getCacheItem(SONG1);
        assertTrue(record.hasFile);
        // The copy found after the restart is the same file downloaded before it.
        assertEquals(copy, record.fileName);
        // The reset made before the restart was saved as well.
        assertEquals(0, cache().getCacheItem(SONG2).progress);
        // The new old-cache entry is absent, which shows the merge ran only on the first start.
        assertFalse(cache().hasItem(SONG1 + "?again"));
        // the screen's sync on its next start keeps the copy that is there
        screen.pause().stop().start().resume();
        // started as well as bound, so a download outlives the screen (the host lists both intents)
        assertEquals(2, shadowOf(host.app).getAllStartedServices().stream().filter(
                intent -> "com.dalrinor.westlifemp3.AudioCache.action.START".equals(intent.getAction())).count());
        // Lets the sync the restarted screen set off run before the row is checked.
        host.runSystem();
        assertTrue(offers(1, DELETE) && offers(1, PLAY));
    }

    /**
     * Writes an old-style cache holding one position of 42000 ms for uri; mode 0 is
     * Context.MODE_PRIVATE, which replaces any earlier file of that name.
     */
    private void writeOldCache(String uri) throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(uri, 42000);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(OLD_CACHE, 0)) {
            old.write(out);
        }
    }
}

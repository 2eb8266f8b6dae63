/*
 * Robolectric tests of the playlist manager behind screen Audio352879 and of how Playlist steps
 * through its tracks. setUp registers one local broadcast receiver that turns each manager
 * broadcast into a short string in broadcasts, and a LoopbackServer serves an RSS feed built by
 * feed(). start and close drive the screen's lifecycle and then call host.runSystem. The tests
 * then check the exact broadcast sequence, the number of feed fetches counted from the server's
 * request log, the recycler's rows and the JSON file the manager saved. The last two tests build
 * in-memory playlists with playlist(n) and step them with next and previous under each repeat and
 * shuffle mode.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The playlist of an expandable screen (Audio352879: its arrays end with a podcast feed) through
 * its manager, and the play-order rules of Playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PlaylistTest {
    /**
     * Only the actions in the receiver's filter carry this prefix, and the receiver strips it off.
     * The STATUS extra key is read under a different prefix, without the screen's name.
     */
    private static final String PREFIX = "com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.";
    /**
     * feedFetches counts only requests for exactly this address, so fetches of episode files are
     * not counted.
     */
    private static final String FEED_URL = "http://podcast.example.com/feed.xml";
    /**
     * The file in the app's file directory that the manager's saves are read from here, and that
     * writeFile overwrites to plant stale or broken content.
     */
    private static final String FILE = "Audio352879_playlist.json";

    private AppHost host;
    private LoopbackServer web;
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Non-null only while a screen is open; close resets it, so tearDown closes only a screen a
     * test left open.
     */
    private ActivityController<Audio352879> screen;

    @Before
    public void setUp() throws Exception {
        web = new LoopbackServer();
        // Every media player created from now on reports a 60000 ms duration and a zero
        // preparation delay, whatever its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
        // Broadcasts under PREFIX with any action outside these five are never recorded, so
        // sequence assertions ignore them.
        IntentFilter filter = filter(PREFIX, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS");
                // An action ending in PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS extra only the bare action is
                // recorded.
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // A screen left open would hear later tests' managers through the broadcast manager singleton.
        if (screen != null) {
            close();
        }
        web.stop();
    }

    /**
     * Each title becomes one item whose enclosure file name is the title with spaces turned into
     * underscores; for example "Episode 2" gives Episode_2.mp3.
     */
    private static String feed(String... titles) {
        StringBuilder rss = new StringBuilder("<rss><channel><title>Podcast</title>");
        for (String title : titles) {
            rss.append("<item><title>").append(title).append("</title><enclosure url=\"http://podcast.example.com/")
                    .append(title.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private void start() throws Exception {
        // The list is shared across starts in one test, so it is emptied first; each start's
        // assertions then see only that start's broadcasts.
        broadcasts.clear();
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(Audio352879.class,
                new Intent(host.app, Audio352879.class)).setup();
        // The assertions after start expect the manager's load, expand and save broadcasts to have
        // arrived by the time runSystem returns.
        host.runSystem();
    }

    private void close() throws Exception {
        // The lifecycle is unwound in reverse order; runSystem runs afterwards so that whatever
        // the teardown set off finishes before a later start.
        screen.pause().stop().destroy();
        screen = null;
        host.runSystem();
    }

    private static List<String> rows(Audio352879 screen) {
        return AppHost.texts(screen.findViewById(R.id.recycler));
    }

    private int feedFetches() {
        int n = 0;
        for (String url : web.requests) {
            n += url.equals(FEED_URL) ? 1 : 0;
        }
        return n;
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static MenuItem refreshItem(Audio352879 screen) {
        // A new menu is built on each call. The test hands this same item to
        // onOptionsItemSelected, so the spinner it checks is the one set on this item.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull("refresh offered for an expandable playlist", refresh);
        return refresh;
    }

    @Test
    public void firstStartExpandsLaterStartLoadsStaleFileAndRefreshExpandAgain() throws Exception {
        web.serve(FEED_URL, "application/rss+xml", feed("Episode 1", "Episode 2"));

        // First start: no file, so the manager reports it not loaded and the screen expands it.
        start();
        // The order matters: a missing file is reported, then the expansion, then the save.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(1, feedFetches());
        assertSame("the service is handed the expanded playlist", Audio352879_PlaylistManager.getCurrentPlaylist(),
                Playlist.getActive());
        List<String> rows = rows(screen.get());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Tone A", "Westlife Radio", "Episode 1", "Episode 2")));
        assertFalse("the feed entry itself is replaced by its episodes", rows.contains("Westlife Podcast"));
        JSONObject json = savedJson();
        assertEquals(Audio352879.class.getName(), json.getString("id"));
        // 6 = the 4 entries from the screen's arrays that are not the feed, plus the feed's 2
        // episodes; the feed entry itself is dropped.
        assertEquals(6, json.getJSONArray("items").length());
        // Index 5 is the last item, so episodes are appended after the other entries in feed
        // order.
        assertEquals("http://podcast.example.com/Episode_2.mp3",
                json.getJSONArray("items").getJSONObject(5).getString("uri"));
        close();

        // A later start loads the saved file without fetching the feed again.
        start();
        // Only the first broadcast is checked here; the fetch count staying at 1 shows that
        // nothing was expanded.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(1, feedFetches());
        assertTrue(rows(screen.get()).contains("Episode 2"));
        close();

        // A file saved longer ago than a day is stale: expanded again, with the feed's new episode.
        JSONObject old = savedJson();
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms back is two days, past the one-day limit.
        old.put("saved", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        writeFile(old.toString());
        web.serve(FEED_URL, "application/rss+xml", feed("Episode 1", "Episode 2", "Episode 3"));
        start();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // The second fetch comes from this stale start alone.
        assertEquals(2, feedFetches());
        assertTrue(rows(screen.get()).contains("Episode 3"));
        assertTrue("saved anew", savedJson().getLong("saved") > old.getLong("saved"));

        // The refresh menu item expands once more: the spinner runs until the list is updated.
        web.serve(FEED_URL, "application/rss+xml", feed("Episode 4"));
        MenuItem refresh = refreshItem(screen.get());
        broadcasts.clear();
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // The spinner is checked right after the selection, before runSystem lets the expansion
        // finish.
        assertNotNull("spinner while expanding", MenuItemCompat.getActionView(refresh));
        host.runSystem();
        // A refresh expands and saves directly, with no load attempt and no PLAYLIST_NOT_LOADED
        // first.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(3, feedFetches());
        assertNull("spinner stopped", MenuItemCompat.getActionView(refresh));
        rows = rows(screen.get());
        assertTrue(rows.toString(), rows.contains("Episode 4") && !rows.contains("Episode 3"));
        // 4 non-feed entries + 1 episode = 5.
        assertEquals(5, savedJson().getJSONArray("items").length());
    }

    @Test
    public void unreadableFileIsExpandedAgainAndFailedFetchKeepsTheList() throws Exception {
        web.serve(FEED_URL, "application/rss+xml", feed("Episode 1"));
        // Content that is no saved playlist: the loader fails and the screen expands instead.
        writeFile("{\"id\": \"com.dalrinor.westlifemp3.Audio352879\", \"items\": [");
        start();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));
        assertTrue(rows(screen.get()).contains("Episode 1"));
        // 4 entries + the single episode = 5, which shows the broken file was overwritten by the
        // expansion.
        assertEquals(5, savedJson().getJSONArray("items").length());
        // The save time is kept so the failed refresh can be shown to leave the file alone.
        long saved = savedJson().getLong("saved");

        // A refresh whose feed fetch fails reports ERROR_EXPANDING: the spinner stops, the list
        // and the saved file stay as they were.
        web.serve(FEED_URL, 500, "text/plain", new byte[0]);
        MenuItem refresh = refreshItem(screen.get());
        broadcasts.clear();
        screen.get().onOptionsItemSelected(refresh);
        host.runSystem();
        // A single ERROR broadcast and nothing else, so neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED is sent.
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts.toString());
        assertNull("spinner stopped", MenuItemCompat.getActionView(refresh));
        assertTrue(rows(screen.get()).contains("Episode 1"));
        assertEquals(saved, savedJson().getLong("saved"));
    }

    /** The other screens' managers, driven as their screens and the service drive them. */
    @Test
    public void theOtherManagersLoadReportAFailedLoadAndHandOnWhatTheyExpanded() throws Exception {
        // Insertion order is kept, so the managers are checked one after another in this order.
        Map<String, Function<String, Intent>> loads = new LinkedHashMap<>();
        loads.put("Audio352885", file -> Audio352885_PlaylistManager.createLoadIntent(host.app, file));
        loads.put("Audio352887", file -> Audio352887_PlaylistManager.createLoadIntent(host.app, file));
        loads.put("Audio352889", file -> Audio352889_PlaylistManager.createLoadIntent(host.app, file));
        // good.json holds a two-track playlist that every manager is later asked to load.
        new Playlist.PlaylistLoader(playlist(2)).save(host.app, "good.json");
        // This overwrites FILE with truncated JSON, so loading it fails for every manager.
        writeFile("{\"items\": [");
        for (Map.Entry<String, Function<String, Intent>> manager : loads.entrySet()) {
            String prefix = "com.dalrinor.westlifemp3." + manager.getKey() + ".PlaylistManager.";
            String broadcast = prefix + "broadcast.";
            List<String> heard = new ArrayList<>();
            // Each manager gets its own receiver and list, filtered on its own prefix, so earlier
            // managers' broadcasts never reach heard.
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS");
                    heard.add(intent.getAction().substring(broadcast.length()) + (status != null ? " " + status : ""));
                }
            }, filter(broadcast, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));

            // Three requests are sent in order: the broken file, the good file, then an expansion.
            // The expected broadcasts follow that order.
            host.app.startService(manager.getValue().apply(FILE));
            host.app.startService(manager.getValue().apply("good.json"));
            // The load intent built with an empty file name is used only to borrow its component,
            // so the EXPAND action reaches the same manager.
            Intent expand = new Intent(prefix + "action.EXPAND").setComponent(
                    manager.getValue().apply("").getComponent());
            String extra = "com.dalrinor.westlifemp3.PlaylistManager.extra.";
            // All three managers are given Audio352885's arrays, whichever screen they belong to.
            expand.putExtra(extra + "FILES_RES_ID", R.array.Audio352885_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio352885_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio352885_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio352885_track_types);
            host.app.startService(expand);
            host.runSystem();

            assertEquals(manager.getKey(), "[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_LOADED, PLAYLIST_EXPANDED]",
                    heard.toString());
            // Six tracks come from the expanded arrays, not the two in good.json, so the
            // expansion's playlist is the one handed on last.
            assertEquals(manager.getKey(), 6, Playlist.getActive().size());
        }
    }

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // An intent's categories must all be in the filter, so intents that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static Playlist playlist(int size) {
        Playlist p = new Playlist("list", "List");
        for (int i = 0; i < size; i++) {
            // Tracks are named t0.mp3, "Track 0" and so on, all of the FILE type, so indices map
            // straight to names.
            p.entries.add(new AudioItem("t" + i + ".mp3", "Track " + i, "", AudioItem.StreamType.FILE));
        }
        return p;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A new playlist has no current track; the first next lands on index 0.
        Playlist p = playlist(3);
        // OFF: from no track to the first, then on to the last, where both ends stop.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // At the last index in OFF mode, both advance modes return false and leave the index
        // unchanged.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK: a track that ended plays again; the user's next and previous still move and wrap.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with AUTOMATIC returns true but stays on index 2.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // MANUAL ignores ONE_TRACK and wraps from 2 to 0.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS: the end wraps to the start and back.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // An empty playlist returns false even for a manual next.
        assertFalse("an empty playlist has no next", playlist(0).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInItsOrderWithoutMovingTheItems() throws Exception {
        Playlist shuffled = playlist(8);
        // A copy taken before shuffling, to show that shuffle leaves the entries list itself
        // unchanged.
        List<AudioItem> items = new ArrayList<>(shuffled.entries);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        assertEquals("rows keep their items", items, shuffled.entries);
        // The play order as saved, and the playlist read back from the file, which keeps it.
        new Playlist.PlaylistLoader(shuffled).save(host.app, "order.json");
        // The saved "order" array: saved.getInt(i) is the entry index played at step i.
        JSONArray saved = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("order.json")
                .toPath()), StandardCharsets.UTF_8)).getJSONArray("order");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, "order.json");
        // p is rebuilt from the file, so matching it against saved shows that the shuffled order
        // survives a save and load.
        Playlist p = loader.build(host.app);

        // OFF: one pass follows the order, visiting every track once, then stops; previous goes back.
        Set<Integer> seen = new HashSet<>();
        // Eight AUTOMATIC steps visit saved[0] to saved[7]; the set then holds 8 distinct indices,
        // so the order is a permutation.
        for (int i = 0; i < 8; i++) {
            assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(saved.getInt(i), p.getCurrentIndex());
            seen.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        // From step 7, previous walks back through steps 6 to 0 of the order, not the item order.
        for (int i = 6; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(saved.getInt(i), p.getCurrentIndex());
        }
        // At the order's first step, previous fails in OFF mode.
        assertFalse(p.previous());

        // ONE_TRACK repeats the shuffled track; ALL_TRACKS wraps from the order's last to its first.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The walk back left p at saved[0]; an AUTOMATIC next in ONE_TRACK stays there.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(saved.getInt(0), p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS, previous from the order's first step wraps to saved[7], and next wraps
        // back to saved[0].
        assertTrue(p.previous());
        assertEquals(saved.getInt(7), p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(saved.getInt(0), p.getCurrentIndex());

        // Sequential again: the plain item order, from where it is.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Once the mode is SEQUENTIAL, stepping starts from the index that is set: 3 goes to 4 in
        // item order.
        p.setCurrentIndex(3);
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, p.getCurrentIndex());
    }
}

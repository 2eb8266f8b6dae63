/*
 * Drives the two audio screens under Robolectric and checks what they show and do, reading results
 * from the views, the shared preferences, the bound AudioService and the intents the screens
 * start. Each test gets a fresh AppHost and a loopback server that answers the feed and the album
 * playlist, so the screens' remote entries expand without a network. The mode helpers read one
 * preferences file that both screens use, which is how the submenu test sees modes set on one
 * screen come back on another. Share checks catch the ACTION_SEND intent as the next activity the
 * screen started.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' base: toolbar, controls and rows; shuffle and repeat from the indicator
 * buttons and the options-menu submenus; share from the options menu and a row's context menu;
 * the overflow navigation and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Loopback web server, created in setUp and stopped in tearDown, so each test has its own.
     */
    private LoopbackServer web;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // the expandable entries of the two screens, answered on loopback
        web = new LoopbackServer();
        // These answers let the feed expand to its episode and the m3u to its track; the first
        // test counts the feed's episode among the rows.
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml",
                "<rss><channel><item><title>Episode 1</title>"
                + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>");
        web.serve("http://music.example.com/albums.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:0,Album Track\nalbum_track.mp3\n");
        // Every media source reports a 60000 ms duration and no preparation delay, so a track can
        // play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created after the server and the media provider are set, so the app starts with both in
        // place.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Launches the screen through the host with an intent that carries no extras, so it starts as
     * a plain open rather than one from the notification.
     */
    private <T extends AndromoActivity> T open(Class<T> screen) throws Exception {
        return host.launch(screen, new Intent(host.app, screen));
    }

    /**
     * The options items live on the screen's Toolbar, so the tests read and drive the menu from
     * it.
     */
    private static Menu menu(AndromoActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the tests expect both screens to store PLAYLIST_MODE and REPEAT_MODE
     * in this one file.
     */
    private SharedPreferences modes() {
        return host.app.getSharedPreferences("com.dalrinor.westlifemp3.AudioActivity", 0);
    }

    /**
     * Returns the resource id the indicator's current drawable was created from, which tells the
     * repeat-one icon from the plain repeat icon.
     */
    private static int drawableRes(int id, AndromoActivity screen) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The indicator's tint is the active one (that of the play button) or not. */
    private static boolean active(int id, AndromoActivity screen) {
        return ((ImageView) screen.findViewById(id)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void screenOpensWithToolbarControlsAndRows() throws Exception {
        Audio352879 screen = open(Audio352879.class);

        assertEquals("Top Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Each control must be shown; the id's entry name is the failure message, so a failing
        // view is named.
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat}) {
            assertTrue(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());
        }
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // four entries of the arrays and the feed's one episode in place of the feed
        assertEquals(5, list.getAdapter().getItemCount());
        // Holders exist for the first two rows because the host has already laid out the list.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short test tone that comes with the app",
                ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals("Song 1", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // a fresh start plays the first track: only its row shows the play state
        assertTrue(first.findViewById(R.id.row_state).isShown());
        assertFalse(second.findViewById(R.id.row_state).isShown());
    }

    @Test
    public void indicatorButtonsChangeTheModes() throws Exception {
        Audio352879 screen = open(Audio352879.class);
        AudioService service = host.service(AudioService.class);
        // With no stored mode, the shuffle indicator starts untinted.
        assertFalse(active(R.id.indicator_shuffle, screen));

        // One click turns shuffle on, and the change shows in four places: the toast, the tint,
        // the stored PLAYLIST_MODE and the service's playlist.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle, screen));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // A second click returns to SEQUENTIAL, so the button toggles between the two shuffle
        // modes.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(active(R.id.indicator_shuffle, screen));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // repeat cycles off -> one track -> all tracks -> off
        View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // One-track repeat swaps in the repeat-one icon as well as the active tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(R.id.indicator_repeat, screen));
        assertTrue(active(R.id.indicator_repeat, screen));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // All-tracks repeat shows the plain repeat icon.
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(R.id.indicator_repeat, screen));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // A third click wraps to OFF: untinted, stored as "OFF" and applied to the service.
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(active(R.id.indicator_repeat, screen));
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void menuSubmenusChangeTheModesThatTheNextScreenReadsBack() throws Exception {
        Audio352887 screen = open(Audio352887.class);
        AudioService service = host.service(AudioService.class);

        // The submenu items are chosen by id through the toolbar menu, as a tap on them would
        // choose them.
        menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        // the submenus change the modes quietly
        assertEquals(0, ShadowToast.shownToastCount());
        // Both indicators take on the new modes though no indicator button was pressed.
        assertTrue(active(R.id.indicator_shuffle, screen));
        assertTrue(active(R.id.indicator_repeat, screen));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // another screen reads the stored modes back: its indicators and its submenus' checks
        Audio352879 next = open(Audio352879.class);
        assertTrue(active(R.id.indicator_shuffle, next));
        assertTrue(active(R.id.indicator_repeat, next));
        // The menu is rebuilt and the host's pending work is run, so the checked states come from
        // the stored modes.
        next.invalidateOptionsMenu();
        host.runSystem();
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
        // Choosing Off on the new screen is checked after the next rebuild and clears the shuffle
        // tint.
        menu(next).performIdentifierAction(R.id.shuffle_mode_off, 0);
        next.invalidateOptionsMenu();
        host.runSystem();
        assertTrue(menu(next).findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(active(R.id.indicator_shuffle, next));
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() throws Exception {
        Audio352879 screen = open(Audio352879.class);

        // what the service plays: the asset track, which has no link
        assertTrue(menu(screen).performIdentifierAction(R.id.share, 0));
        // The share item starts an ACTION_SEND intent, which the test reads back as the next
        // started activity.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text is "Listening to " plus the title, with nothing after it when the track has no
        // link.
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        // a row's context menu shares that row, a remote track with its link
        assertEquals("Listening to Song 1 http://music.example.com/352879/song1.mp3", shareRow(screen, 1));
    }

    @Test
    public void shareTextRules() throws Exception {
        // opened from the notification nothing starts playing: the share names the app
        Audio352879 screen = host.launch(Audio352879.class,
                new Intent(host.app, Audio352879.class).putExtra("fromNotification", true));
        menu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Westlife MP3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // the tags a saved playlist carries follow the title; an untitled track is its uri alone
        AudioItem song = item(screen, 1);
        song.track = "3";
        song.year = "2001";
        // On this screen the track number and year go in parentheses after the title, separated by
        // a comma, and the link follows them.
        assertEquals("Listening to Song 1 (3, 2001) http://music.example.com/352879/song1.mp3",
                shareRow(screen, 1));
        // With an empty title, the asserted text is the file name tone_a.ogg, with no link after
        // it.
        item(screen, 0).title = "";
        assertEquals("Listening to tone_a.ogg", shareRow(screen, 0));

        // the other screen puts album, artist and year after the title
        Audio352887 other = open(Audio352887.class);
        AudioItem tone = item(other, 0);
        tone.album = "Coast to Coast";
        tone.artist = "Westlife";
        tone.year = "2000";
        // On this screen the album, artist and year follow the title, and no link follows because
        // this asset track has none.
        assertEquals("Listening to Tone C (Coast to Coast, Westlife, 2000)", shareRow(other, 0));
    }

    /**
     * Reads the row's item through the adapter; the cast expects the list to use AudioListAdapter.
     */
    private static AudioItem item(AndromoActivity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((AudioListAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses the row, picks Share in its context menu and returns the text sent. */
    private static String shareRow(AndromoActivity screen, int position) {
        // Pending main-looper work runs first, so the row views exist before the long press.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The long press opens the context menu as an AlertDialog whose list holds the item
        // labels.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Matches against the string resource, so the search follows the app's own label.
        String share = screen.getString(R.string.audio_context_menu_share);
        for (int i = 0; i < items.getCount(); i++) {
            if (share.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
            }
        }
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The started intent must be an ACTION_SEND; its text extra is what the caller asserts.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void overflowOpensTheOtherScreensAndUpGoesToTheFirst() throws Exception {
        Audio352879 first = open(Audio352879.class);
        Menu menu = menu(first);
        // the other three screens, by their titles; the first screen offers no Up
        assertNull(findByTitle(menu, "Top Songs"));
        assertTrue(findByTitle(menu, "Love Songs") != null && findByTitle(menu, "Live and Radio") != null);
        // Choosing Albums starts Audio352887 by its explicit component.
        assertTrue(menu.performIdentifierAction(findByTitle(menu, "Albums").getItemId(), 0));
        assertEquals(Audio352887.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The first screen leaves DISPLAY_HOME_AS_UP unset, so it shows no Up arrow.
        assertEquals(0, first.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        Audio352887 other = open(Audio352887.class);
        Toolbar toolbar = (Toolbar) other.findViewById(R.id.toolbar);
        // Up is the toolbar's navigation button, found as its ImageButton child; if there were
        // several, the last one found is taken.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                up = toolbar.getChildAt(i);
            }
        }
        up.performClick();
        Intent intent = shadowOf(other).getNextStartedActivity();
        assertEquals(Audio352879.class.getName(), intent.getComponent().getClassName());
        // Up starts the first screen with FLAG_ACTIVITY_CLEAR_TOP, which clears the screens above
        // an existing instance, and the current screen finishes.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(other.isFinishing());
    }

    /**
     * Titles are CharSequences, so contentEquals compares their characters; null comes back when
     * no item matches, which the first assertion relies on.
     */
    private static android.view.MenuItem findByTitle(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}

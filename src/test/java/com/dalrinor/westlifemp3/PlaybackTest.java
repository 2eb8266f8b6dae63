/*
 * Drives Audio352879 and the AudioService it binds as a user would, through row taps, button
 * clicks, menus and the notification's intent, and checks the service's state, current item,
 * position and repeat mode against what the screen shows. setUp builds the AppHost before any
 * screen, so the bound services exist first; open creates a screen, runs the system and refreshes
 * the screen and service fields, and each step that starts work calls runSystem after it. Time
 * passes only through play, which advances the main looper's clock; the tests rely on the shadow
 * player's position and track ends following that clock.
 */
package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playing through the screen and background playback on Audio352879, whose list is
 * Tone A (asset), Song 1, Song 2 (remote files), Westlife Radio (stream) and the feed's Episode 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlaybackTest {
    /**
     * The one remote file a test makes fail to open.
     */
    private static final String SONG_2 = "http://music.example.com/352879/song2.mp3";

    private LoopbackServer web;
    private AppHost host;
    /**
     * This and the service field are replaced by each call to open, so after a reopen they refer
     * to the new screen.
     */
    private Audio352879 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        web = new LoopbackServer();
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml",
                "<rss><channel><item><title>Episode 1</title>"
                        + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>");
        // Every source plays as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Made in setUp so the service bindings are registered before the first screen asks for
        // them.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    private ActivityController<Audio352879> open(Intent intent) throws Exception {
        // setup runs create, start and resume; runSystem then runs the service starts and binds
        // that set off.
        ActivityController<Audio352879> opened = Robolectric.buildActivity(Audio352879.class, intent).setup();
        host.runSystem();
        screen = opened.get();
        // AppHost returns the same instance on each call, so this is the service the screen bound.
        service = host.service(AudioService.class);
        return opened;
    }

    private void tapRow(int position) throws Exception {
        // The qualifiers in @Config give a screen 1200dp tall, enough for the tests to find any
        // row's holder here without scrolling.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runSystem();
    }

    private void press(int buttonId) throws Exception {
        // Calls the screen's click handler directly with the button view.
        screen.onClick(screen.findViewById(buttonId));
        host.runSystem();
    }

    private void play(long millis) {
        // idleFor moves the main looper's clock forward and runs what falls due, so 60500 ms
        // carries a one-minute track 500 ms past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's state icon, or null when the row shows none. */
    private Integer rowIcon(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ImageView state = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_state);
        // getCreatedFromResId names the drawable resource the icon was set from; a hidden icon
        // gives null, so a test can tell no state from any state.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : null;
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnTheService() throws Exception {
        open(new Intent());
        tapRow(1);
        assertEquals("Song 1", current());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Song 1", text(R.id.track_title));
        // 60000 ms is 60 s, which TimeFormatter shows as 1 minute and 00 seconds.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertEquals((Integer) R.drawable.ic_play_arrow_black_24dp, rowIcon(1));
        // Only the current row shows a state icon.
        assertEquals(null, rowIcon(0));
        play(5500);
        // 5500 ms gives 5 whole seconds, as the formatting drops the remainder.
        assertEquals("0:05", text(R.id.time_current));
        // The bar follows the position within a tolerance of 1000 ms.
        assertEquals(service.getPosition(), bar.getProgress(), 1000);

        press(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        // Paused, the row's icon turns to the pause drawable and the play button is shown.
        assertEquals((Integer) R.drawable.ic_pause_black_24dp, rowIcon(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        press(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Song 1", current());
        // At least the 5000 ms played before, so play resumed rather than restarted.
        assertTrue("resumed, not restarted", service.getPosition() >= 5000);

        press(R.id.next);
        assertEquals("Song 2", current());
        assertEquals("Song 2", text(R.id.track_title));
        press(R.id.prev);
        assertEquals("Song 1", current());
        assertEquals((Integer) R.drawable.ic_play_arrow_black_24dp, rowIcon(1));

        // Dragging the seek bar moves playback.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // Idling runs what the drag set off before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Within 100 ms of the 30000 dragged to, which the screen shows as 0:30.
        assertEquals(30000, service.getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        // Stop from the options menu.
        MenuBuilder menu = new MenuBuilder(screen);
        // The menu is inflated and prepared as the action bar would do it, then the stop item is
        // picked by id.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
        host.runSystem();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping resets the time, the bar and the row icon, and takes the service out of the
        // foreground.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertEquals(null, rowIcon(1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLaunchTrackPlaysOnceNotAgainWhenTheScreenIsTurned() throws Exception {
        // AutoPlayTrack is a list index: 2 is Song 2, after Tone A and Song 1.
        ActivityController<Audio352879> launched = open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Song 2", current());
        host.command(service.getStopAction());
        // recreate turns the screen; the extra is still in the intent, yet the service stays
        // stopped, so it is not acted on a second time.
        launched.recreate();
        host.runSystem();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatMode() throws Exception {
        open(new Intent());
        // OFF: a middle track moves on, the last one stops at its end.
        tapRow(1);
        // 500 ms past the end of Song 1, so with repeat off it moves on to Song 2.
        play(60500);
        assertEquals("Song 2", current());
        // Row 4, Episode 1, is the last in the list, so its end stops playback and clears its
        // icon.
        tapRow(4);
        assertEquals("Episode 1", current());
        play(60500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(null, rowIcon(4));

        // The repeat button goes OFF -> ONE_TRACK: the finished track plays again from the start.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(2);
        play(60500);
        assertEquals("Song 2", current());
        assertEquals(AudioService.State.Playing, service.getState());
        // Under 5000 ms into Song 2 again, so it restarted rather than moved on.
        assertTrue(service.getPosition() < 5000);

        // ONE_TRACK -> ALL_TRACKS: the last track wraps round to the first.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(4);
        play(60500);
        // The end of the last track starts index 0, and the screen's title and row icon follow.
        assertEquals("Tone A", current());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals((Integer) R.drawable.ic_play_arrow_black_24dp, rowIcon(0));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndStops() throws Exception {
        // The shadow player throws this IOException when given Song 2's URL as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG_2), new IOException("unreachable"));
        open(new Intent());
        tapRow(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The title line shows the error text instead of a track, no row is marked, and the
        // service leaves the foreground.
        assertEquals(screen.getString(R.string.unable_to_play_track), text(R.id.track_title));
        assertEquals(null, rowIcon(2));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playbackGoesOnInTheBackgroundAndTheNotificationLeadsBack() throws Exception {
        ActivityController<Audio352879> first = open(new Intent());
        tapRow(1);
        // Playing puts the service in the foreground with a notification naming the track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("playing in the foreground", notification);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Song 1", notification.extras.getString(Notification.EXTRA_TITLE));

        // The user leaves the screen; the service plays on into the next track.
        first.pause().stop().destroy();
        host.runSystem();
        // 70000 ms covers what is left of Song 1's 60000 and 10000 into Song 2, whose title the
        // refreshed notification now shows.
        play(70000);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Song 2", current());
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song 2", notification.extras.getString(Notification.EXTRA_TITLE));

        // A tap on the notification reopens the playlist's screen, which shows what plays.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio352879.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        // Kept so the reopened screen can be shown not to have restarted the track.
        int position = service.getPosition();
        open(back);
        assertEquals("Song 2", current());
        assertTrue("not restarted", service.getPosition() >= position);
        assertEquals("Song 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The reopened screen picks up the playing track: title, length, pause button and row
        // icon.
        assertEquals((Integer) R.drawable.ic_play_arrow_black_24dp, rowIcon(2));
    }

    @Test
    public void aLeftTrackResumesWhereItWasUntilItsProgressIsReset() throws Exception {
        open(new Intent());
        tapRow(1);
        // 20000 ms into Song 1, then paused and left for Song 2, so its position is stored.
        play(20000);
        press(R.id.pause);
        tapRow(2);
        // Long-press Song 1: its stored place can be reset.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        // Group 18 is the reset-progress item, offered because Song 1 has a stored position.
        MenuItem resetProgress = AppHost.item(menu, 18);
        assertNotNull(resetProgress);
        tapRow(1);
        // Going back resumes at the stored 20000 ms, within a second.
        assertEquals(20000, service.getPosition(), 1000);

        tapRow(2);
        // The item was built while the position was stored and still acts on Song 1's row.
        assertTrue(screen.onContextItemSelected(resetProgress));
        host.runSystem();
        tapRow(1);
        // After the reset Song 1 starts from 0.
        assertEquals(0, service.getPosition(), 1000);
    }

    /** Download & play sends PLAY with the playlist's id: the service loads it through its manager. */
    @Test
    public void downloadAndPlayLoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        // The download writes to external storage, reported here as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Served for the Audio352887 screen opened below.
        web.serve("http://music.example.com/albums.m3u", "audio/x-mpegurl", "#EXTM3U\nalbum_track.mp3\n");
        // A 4096-byte body for song 1's download.
        web.serve("http://music.example.com/352879/song1.mp3", 200, "audio/mpeg", new byte[4096]);
        // Another screen's playlist is playing when Audio352879 opens.
        Robolectric.buildActivity(Audio352887.class, new Intent()).setup();
        host.runSystem();
        open(new Intent());
        // Opening Audio352879 leaves the other screen's playlist and its track, Tone C, in the
        // service.
        assertEquals(Audio352887.class.getName(), service.getPlaylist().id);
        assertEquals("Tone C", current());

        // Long-press Song 1 -> Download & play.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        // Group 11 is Download & play.
        MenuItem downloadAndPlay = AppHost.item(menu, 11);
        assertTrue(screen.onContextItemSelected(downloadAndPlay));
        host.runSystem();
        // The service has loaded Audio352879's playlist and plays song 1, which this screen shows.
        assertEquals(Audio352879.class.getName(), service.getPlaylist().id);
        assertEquals("http://music.example.com/352879/song1.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Song 1", text(R.id.track_title));
    }
}

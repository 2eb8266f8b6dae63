package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The Audio352885 and Audio352889 screens open on their own playlists and play them; what a screen
 * that opens, turns or goes starts or leaves running.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private LoopbackServer web;

    @Before
    public void setUp() throws Exception {
        web = new LoopbackServer();
        // Served by the loopback server so a playlist fetch for this address gets a one-track list
        // instead of reaching the network.
        web.serve("http://music.example.com/albums.m3u", "audio/x-mpegurl", "#EXTM3U\nalbum_track.mp3\n");
        // The host's media player plays any source as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void audio352885ListsAndPlaysItsOwnTracks() throws Exception {
        opensListsAndPlays(Audio352885.class, R.array.Audio352885_track_titles);
    }

    @Test
    public void audio352889ListsAndPlaysItsOwnTracks() throws Exception {
        opensListsAndPlays(Audio352889.class, R.array.Audio352889_track_titles);
    }

    @Test
    public void openingAScreenInterruptsNoPlaybackAndItsLaunchTrackPlaysOnce() throws Exception {
        AppHost host = new AppHost();
        host.launch(Audio352889.class, new Intent());
        AudioService service = host.service(AudioService.class);
        assertEquals("Tone D", service.getCurrentItem().title);
        // another screen opened afresh leaves that track playing
        host.launch(Audio352885.class, new Intent());
        // The newly opened screen's own playlist does not replace the one already in the service.
        assertEquals(Audio352889.class.getName(), service.getPlaylist().id);
        assertEquals("Tone D", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        // Launched to play its second track, the screen plays it. Stopped, then turned, it starts nothing.
        host.command(service.getStopAction());
        // AutoPlayTrack counts from 0, so 1 picks the second track, "Song 1".
        ActivityController<Audio352887> albums = Robolectric.buildActivity(Audio352887.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup();
        host.runSystem();
        assertEquals(Audio352887.class.getName(), service.getPlaylist().id);
        assertEquals("Song 1", service.getCurrentItem().title);
        // Stopping first means a launch track that replayed on recreate would show up as a state
        // other than Stopped.
        host.command(service.getStopAction());
        albums.recreate();
        host.runSystem();
        assertEquals(AudioService.State.Stopped, service.getState());

        // Paused, the time blinks; the screen that is gone stops blinking.
        host.command(service.getPlayAction());
        host.command(service.getPauseAction());
        // The view is read before the screen is destroyed so its visibility can still be checked
        // afterwards.
        View time = albums.get().findViewById(R.id.time_current);
        albums.pause().stop().destroy();
        int shown = time.getVisibility();
        // 600 ms of main-looper time lets any blink still scheduled by the destroyed screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(shown, time.getVisibility());
    }

    private void opensListsAndPlays(Class<? extends Activity> screen, int titlesRes) throws Exception {
        AppHost host = new AppHost();
        // The navigation starts a screen with an intent naming its class.
        Intent intent = new Intent().setClassName(host.app, screen.getName());
        Activity activity = host.launch(screen, intent);

        // The list holds the screen's own tracks, in the order of its resource arrays.
        String[] titles = host.app.getResources().getStringArray(titlesRes);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // Same count and same order as the resource array, so no other screen's track and no
        // reordering gets through.
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getItem(i).title);
        }

        // The user taps the second row (the first one may already be playing on a fresh start).
        String tapped = titles[1];
        rowTitled(recycler, tapped).performClick();
        // The tap only reaches the service once runSystem has run, so the service is checked after
        // it.
        host.runSystem();

        AudioService service = host.service(AudioService.class);
        assertEquals(screen.getName(), service.getPlaylist().id);
        assertEquals(tapped, service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    /**
     * Only rows the RecyclerView has laid out are searched, so the title must be on screen.
     */
    private static View rowTitled(RecyclerView recycler, String title) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.row_title);
            if (title.equals(text.getText().toString())) {
                return row;
            }
        }
        // assertNotNull on null always fails and names the missing row, so the return below is
        // never reached.
        assertNotNull("row " + title, null);
        return null;
    }
}

/*
 * Runs a music player screen. It shows a playlist in a RecyclerView and sends play, pause, stop,
 * previous and next commands to a bound AudioService as started-service intents. The seek bar,
 * time labels, play/pause buttons and track title mirror the service through local broadcasts. A
 * separate playlist manager service loads, expands or saves the playlist and reports back through
 * PlaylistManagerReceiver, which swaps the shared playlist field and hands it to the player when
 * the player follows this screen's list. A bound cache service keeps per-track download records,
 * which CacheStatusTask checks against storage and the player's state, and the row context menu
 * sets sounds, shares text and opens a track info dialog. Shuffle and repeat modes live in shared
 * preferences, and the bindings and receivers made in onStart are released in onStop.
 */
package com.dalrinor.westlifemp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and row context menus come from AudioListAdapter through the two listener interfaces,
 * and the control buttons report through onClick, so this class is the single place where user
 * actions are turned into service intents or local playlist changes.
 */
public class Audio352879 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Title text for the track info dialog. showTrackInfo sets it to the item title, with the
     * stream's current song added after a blank line when the lookup found one. It is saved and
     * restored with the instance state so a reopened dialog shows the same text.
     */
    String trackInfoTitle;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.westlifemp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the player service's local broadcasts between onStart and onStop. Every broadcast
     * is dropped unless the service holds the same playlist as this screen, so playback started
     * from another screen does not move this seek bar or change this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // only the playlist shown here is of interest
                return;
            }

            if ("com.dalrinor.westlifemp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalrinor.westlifemp3.extra.STATE");
                intent.getIntExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
                // State.valueOf requires the STATE extra to hold the exact name of a State
                // constant; a missing extra would make it throw.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // A new track is being prepared: show its now-playing text and the pause
                    // button, end any paused-time blinking, and reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blinker can leave the time view hidden in the middle of a
                        // blink, so it is made visible explicitly after each stop.
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar is set to null in onStop, so it is looked up again before it is
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear a leftover message unless the "no track" text is shown
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerControls reloads the bar maximum, the position and total time,
                    // and restarts the one-second progressUpdater loop, which ends by itself when
                    // playback pauses or stops.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the blinker toggles the current time view on and off until a
                    // later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.westlifemp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position and the bar maximum both come from the service, so the bar and the
                    // formatted label stay in the same units.
                    int position = intent.getIntExtra("com.dalrinor.westlifemp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalrinor.westlifemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusTitle = intent
                        .getStringExtra("com.dalrinor.westlifemp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "no track" string. Example: the
                // service is stopped and the title still shows an earlier error; a new non-empty
                // text then yields an empty title, while a title that reads "no track" is replaced
                // by the new text.
                if (statusTitle == null || statusTitle.length() == 0) {
                    statusTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    // while stopped, a leftover message is cleared instead of replaced
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        statusTitle = "";
                    }
                }
                setTrackTitle(statusTitle);
            } else if ("com.dalrinor.westlifemp3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dalrinor.westlifemp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it was.
                String message = intent.getStringExtra("com.dalrinor.westlifemp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist while keeping this screen's stored shuffle and repeat modes.
     * NOT_LOADED falls back to expanding from resources, and ERROR matters only for stopping the
     * refresh spinner. onRestart also calls this receiver directly with a built EXPANDED intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service follows the new playlist only if it plays this one or none
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // updateService must be worked out before the playlist field is replaced below,
                // because it compares the service's playlist with the old one. Example: with no
                // service it is false; a service holding no playlist gives true; a service playing
                // another screen's list gives false.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static slot rather than through the
                // intent, so it is read with getCurrentPlaylist.
                Playlist loadedPlaylist = Audio352879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist keeps the playing track selected in the new list and
                    // may already give it to the service; the setPlaylist below under
                    // updateService then sets it again and resets the start position.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves here; expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    // A service paused on this playlist keeps its time blinking, as after the
                    // first connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio352879_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no expanded playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    // Only an expansion failure changes the screen, by ending the spinner started
                    // in expandPlaylist; saving and loading errors are left alone. The STATUS
                    // extra must be the name of a PlaylistStatus constant.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Routes clicks on the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this screen's playlist to the service, so the service plays
                // this list even if it was playing another one, and starts at the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they just move the local selection and redraw the list without starting playback,
            // and with no playlist at all a toast reports it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a
            // toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Because binding is
     * asynchronous, nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The playlist shown on this screen. It is replaced by loaded or expanded playlists, and by
     * the service's own object when both are the same list, so it can be the very object the
     * service plays.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the "no track" string to decide whether a leftover title
     * should be cleared.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached seek bar; refreshPlayerControls looks it up again on every call and onStop clears it.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so posted runnables run there; used for the
     * track info dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the cache service binds. Download, delete and progress actions call it directly
     * when present and fall back to start intents otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * Started once per cache connection and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * These four flags gate both the context menu entries built in onItemContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_CODE = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean shareMenuVisible = true;

    /**
     * Tint for active controls; applyToolbarTheme replaces this starting value once a theme or
     * swatch color is known.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off; applyToolbarTheme derives it from the active
     * tint.
     */
    private int inactiveIconColor = -536870913;

    // toggles the current time view while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Example: starting from false, the first tick hides the time and the next shows
                // it again.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the bar and the current time label.
     * It reschedules itself only while isPlaying is true, so the loop ends by itself on pause or
     * stop and is started again by refreshPlayerControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00; the bar is handed -1, which a SeekBar clamps to
                    // its lowest value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The delayed post is made on the seek bar view, so the next run happens
                        // on the UI thread.
                        seekBar.postDelayed(Audio352879.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to the player service. On connect it keeps the service reference, syncs the
     * controls and the two playlists, and carries out any auto-play waiting from the launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service is unwrapped from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            // serviceBinding is left set here; onStop clears both flags when it unbinds.
            serviceBound = true;
            refreshPlayerControls();

            if (audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // A service with no tracks takes this playlist. A service holding the same list gives
            // this screen its own object, so both share selection and state. A service on a
            // different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // take over the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track named by the launching intent wins over the plain auto-play of the first
                // track; both flags are cleared once used so a later reconnect does not start
                // playback again. As in refreshPlaylistView, either starts only when the service is
                // stopped or paused on a different playlist.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays and both flags clear; if the service is playing something, nothing starts
                // but the flags still clear.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after any playlist swap.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it names the cache files and then starts a
     * CacheStatusTask, so the task runs after the files have been set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.loadForMerge("Audio352879_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Set when the refresh spinner is asked for before the options menu exists, so
     * onCreateOptionsMenu starts it then; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist has to be expanded by the manager rather than built directly from
     * resources. It decides the refresh item, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    // start playing the first track once the service is connected
    private boolean autoPlayPending;
    // track requested by the launching intent
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    private int displayRotation = -1;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceBound is true from onServiceConnected until unbinding; serviceBinding is true from
     * bindService until onStop. Together they keep onStart from binding twice while a connection
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Fields of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
     * across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set while the progress dialog (id 3) is up, and
     * it is saved so the lookup starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live item's uri by isNewBadUrl to decide whether to look up its station info
     * again; saved across recreation.
     */
    volatile String lastBadUrl;

    /**
     * True while the info dialog (id 2) is meant to be open; its OK and cancel listeners clear it.
     * It is saved so the dialog state and scroll position come back.
     */
    boolean showingTrackInfo;

    /**
     * A single Toast reused by showToast, so quick mode changes replace its text instead of
     * queuing more toasts.
     */
    private Toast toast = null;
    private static boolean initialFlag = true;
    /**
     * Background color for the control bar, set from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo.
     */
    int themeColor = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, that external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream and, for
     * ringtones, that the device has a phone. Each failed check shows its own toast and nothing is
     * started.
     */
    private void setSoundForItem(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem soundItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    soundItem = playlist.getItem(trackIndex);
                }

                if (soundItem != null) {
                    if (soundItem.streamType.isLive()) {
                        // a live stream cannot be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_ITEM", soundItem);
                    intent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * applied again in onPrepareDialog once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    View trackInfoView;
    /**
     * The sound request and track that wait for a permission answer; both are -1 when nothing
     * waits.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second permission step. It records the request, then makes sure WRITE_EXTERNAL_STORAGE is
     * granted before dispatching the REQUEST_* code to setSoundForItem. When the permission is
     * missing it returns after asking, and onRequestPermissionsResult finishes the job with the
     * request code and the pending track.
     */
    private void setSoundFromMenu(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirm dialog explains first: OK asks for the
            // permission, while Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending request doubles as the permission request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type was wanted.
                                        ActivityCompat.requestPermissions(Audio352879.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The REQUEST_* type is used as the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        switch (type) {
            case REQUEST_RINGTONE:
                setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The pending fields are cleared once the sound is dispatched, since no permission answer
        // is awaited.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * These codes serve both as the type argument of setSoundFromMenu and as permission request
     * codes, matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    /**
     * Keys in getPreferencesStore; each value is the name of an enum constant.
     */
    private static final String SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Asks the playlist manager to load the saved playlist file with an age limit in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long ageMs) {
        Intent loadIntent = new Intent("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.action.LOAD", null, this,
                Audio352879_PlaylistManager.class);
        loadIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352879_playlist.json");
        loadIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
        startService(loadIntent);
    }

    /**
     * Called when a track info lookup ends with a result or an empty one. It clears the task state
     * at once; then, on the UI thread, it closes the progress dialog, fills the trackInfo fields
     * and opens dialog 2, whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // close the progress dialog
                            removeDialog(3);
                            String shoutcast;
                            // A non-empty station result adds the current song under the title
                            // after a blank line and builds a block of status, listener and
                            // bitrate lines. Otherwise only the item title is shown. Example:
                            // title "Radio" and song "Tune" give "Radio", two line breaks, then
                            // "Tune".
                            if (result != null && result != LoadResult.empty()) {
                                String cr = System.getProperty("line.separator");
                                trackInfoTitle = result.getSongTitle().length() > 0
                                        ? item.title + cr + cr + result.getSongTitle() : item.title;
                                shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + cr +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + cr +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                shoutcast = "";
                            }
                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A newly filled dialog starts scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isNewBadUrl(item.uri);
                        }
                    });
        }
    }

    // the lookup has ended
    void initializeTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoFlags() {
        trackInfoScrollY = 0;
    }

    void prepareNowPlaying() {
        refreshPlayerControls();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE argument; the cancel listener covers the back key and touches outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A shell playlist
     * with path, modes and this class name as id is placed in the manager's static slot, and an
     * EXPAND intent carries the four array ids and asks for a save afterwards. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio352879_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio352879/playlist_823822_495624_352879";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The shell goes into the manager's static slot before the intent is sent, since the
        // intent itself carries only resource ids and the file name.
        Audio352879_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352879_track_files);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352879_track_titles);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352879_track_descriptions);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352879_track_types);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352879_playlist.json");
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the inactive tint; SHUFFLE only
     * switches the tint to active and keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable d;
            switch (newMode) {
                case SEQUENTIAL:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Each repeat mode picks an icon and a tint: OFF shows the plain repeat icon dimmed, ONE_TRACK
     * the repeat-one icon active, and ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            Drawable d;
            switch (newMode) {
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String modeToastMessage) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When isIdentical reports that the service's list matches this screen's, the list already
        // shuffled above is not shuffled a second time; otherwise each list is shuffled once.
        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            boolean canShuffle = true;
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    canShuffle = !playlist.isIdentical(this.playlist);
                }
                if (canShuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // commit stores the mode before the method returns, and getShuffleMode reads this key
        // first.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF_KEY, newMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the indicator button shows a toast.
        if (modeToastMessage != null && modeToastMessage.length() > 0) {
            showToast(modeToastMessage);
        }
    }

    /**
     * Repeat mode is set on the service as well as the local playlist, then persisted; the toast
     * follows the same rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeToastMessage) {
        // The service keeps its own repeat mode, set through setRepeatMode rather than on its
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, newMode.name());
                editor.commit();
            }
        }
        if (modeToastMessage != null && modeToastMessage.length() > 0) {
            showToast(modeToastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this screen's list, so playback from another screen leaves the play button
     * showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A cached file counts only when the cache service is bound and the path names an existing
     * file; null or empty paths count as missing.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * First permission step on API 23 and up. After a confirm dialog it opens the system
     * write-settings screen for this package; onActivityResult then continues with
     * setSoundFromMenu if the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.westlifemp3"));
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // hands the new playlist to the service, keeping the track that is playing selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service holds another screen's playlist, neither equal to the current list nor
        // the same as the new one, it returns early and nothing is handed over. Otherwise it keeps
        // the service's current index if it still points at the playing item; if not, it finds the
        // playing item in the new list by item, then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.getActive();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int posToSelect = activePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but the playing item now sits at 5 in the
                    // new list, so indexOfItem gives 5 and that becomes the selection; an invalid
                    // result leaves the selection unchanged.
                    if (posToSelect == -1 || !AudioItem.areSame(activePlaylist.getItem(posToSelect), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            posToSelect = newPlaylist.indexOfItem(currentItem);
                            if (posToSelect == -1) {
                                posToSelect = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            posToSelect = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(posToSelect)) {
                        newPlaylist.setCurrentIndex(posToSelect);
                    }
                }
                // The new list carries the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the active tint from the given color, or from the toolbar theme's icon color when
     * color is -1; with -1 and no toolbar theme the active tint keeps its previous value. Play,
     * pause, prev, next and the title and time texts are tinted active, while shuffle and repeat
     * start inactive until the update indicator methods set their mode tints.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.wrap(this, theme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // Without a toolbar theme the inactive tint equals the active one.
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, theme), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Time views are looked up on first use, because the controls come from a ViewStub and may not
     * exist yet.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the title view is absent, so later checks and the saved state
     * still see the latest text. trackTitleView is cleared in onStop and playTrack and is found
     * again here.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a "listening to" line for sharing. With no title it uses the uri; otherwise it uses
     * the title, then in parentheses whichever of track, album and year are present, comma
     * separated, then the uri when the item has a link. Example: title "Song", track "7", album
     * "Best" give "Song (7, Best)". A null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            } else {
                String track = item.track;
                String album = item.album;
                String year = item.year;
                boolean hasTrack = track != null && track.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasTrack || hasAlbum || hasYear) {
                    title += " (";
                    if (hasTrack) {
                        title += track;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasLink()) {
                    result = title.length() > 0 ? title + " " : title;
                    result += item.uri;
                } else {
                    result = title;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the url is non-null and differs from lastBadUrl; a null url is never new.
     */
    private boolean isNewBadUrl(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadUrl)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The row menu puts the action in the group id and the track index in the item id, as built in
     * onItemContextMenu. Items with id -1 and unknown groups go to the superclass. Known groups
     * that end in break still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int rowNum = item.getGroupId();

            switch (rowNum) {
                case 1:
                    if (ringtoneEnabled) {
                        // Sound entries first make sure settings may be written, then continue in
                        // setSoundFromMenu. A disabled feature breaks out and the item still
                        // counts as handled.
                        if (canWriteSettings()) {
                            setSoundFromMenu(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundFromMenu(REQUEST_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String shareText = describeTrack(selected);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.streamType.isLive();
                            // the progress dialog starts the track info lookup
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download-and-play for a remote, non-live track. A PendingIntent wraps a PLAY
                // intent carrying the track index, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads this playlist, and it goes to the cache service with
                // the download and autoplay set. Each PendingIntent gets its own code from
                // RequestCodes.next.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.streamType.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.dalrinor.westlifemp3.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio352879_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalrinor.westlifemp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio352879_PlaylistManager.createLoadIntent(this, "Audio352879_playlist.json");
                            playIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same uri and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Queues a download without playing. Live streams and items that are not remote
                // are skipped and end in the default true.
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(selected.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; the start position and resume flag are cleared first.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Restart a track. For the playing track it seeks to 0 and clears the stored
                // progress; for any other track only the stored progress is cleared, which needs
                // the cache service. The list is then redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            success = true;
                        }
                        else if (cacheService != null) {
                            // not playing this playlist: only reset the stored position
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly through the bound cache service or with
                // a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selected.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", selected.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls from the music_controls stub, the list, state restored from the bundle,
     * the auto-play flags from the launch intent, and the playlist. Expandable playlists are
     * requested from the manager, and others are built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352879_activity_title);

        // NO_ID leaves the inflated root's own id in place instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used here and in playTrack without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // true while track info is shown or being fetched
        boolean restoringTrackInfo;
        // Restored fields mirror onSaveInstanceState. A saved pending item means a lookup was
        // under way, so it also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // the launching intent may ask for a track to be played
        Intent initIntent = getIntent();
        boolean fromNotification = false;
        if (initIntent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreated screen does not replay
            // it. Plain auto-play of the first track is wanted only on a fresh start that did not
            // come from the notification.
            autoPlayTrack = savedInstanceState == null ? initIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = initIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so nothing is requested; a fresh screen still works out whether the list is expandable.
        if (false == Audio352879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352879_track_types, R.array.Audio352879_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal fresh start passes DAY_IN_MILLIS, 86 400 000 ms, as the age
                // limit; with track info shown or being restored the limit is 0.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, which also starts any auto-play if the service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio352879/playlist_823822_495624_352879";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio352879_track_files, R.array.Audio352879_track_titles, R.array.Audio352879_track_descriptions, R.array.Audio352879_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio352879_track_types, R.array.Audio352879_track_files);
            }
            if (Audio352879_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, parentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated audio_track_info view; dialog 3 is the
     * indeterminate progress shown during a lookup. Managed dialogs are created once and reused,
     * and onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, so it does not finish for a screen that is being
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // the paused-time blink would otherwise run on, holding this screen
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request waits, the flow
     * goes on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundFromMenu(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title, artist, album,
     * year, station info and description rows, hiding the heading, divider and text of any empty
     * row. For dialog 3 it starts the lookup for pendingItem: a station task for live streams, an
     * asset task for bundled files, or a URL task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
          case 2:
              if (showingTrackInfo && trackInfoView != null) {
                  TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (textView != null) {
                      // An empty or missing title shows the "no title" string.
                      textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                  }

                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View line = trackInfoView.findViewById(R.id.artist_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoArtist);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }

                  heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoAlbum);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }

                  heading = trackInfoView.findViewById(R.id.year_heading);
                  line = trackInfoView.findViewById(R.id.year_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoYear);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }

                  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  line = trackInfoView.findViewById(R.id.shoutcast_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoShoutcast);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }

                  heading = trackInfoView.findViewById(R.id.description_heading);
                  line = trackInfoView.findViewById(R.id.description_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (heading != null) {
                          heading.setVisibility(View.VISIBLE);
                      }
                      if (line != null) {
                          line.setVisibility(View.VISIBLE);
                      }
                      if (textView != null) {
                          textView.setText(trackInfoDescription);
                          textView.setVisibility(View.VISIBLE);
                          // The saved scroll is applied in a post, after the dialog has laid out
                          // the text, since before layout there is no content height to scroll
                          // into.
                          final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                          if (sv != null) {
                              sv.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      sv.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                  }
                  else {
                      if (heading != null) {
                          heading.setVisibility(View.GONE);
                      }
                      if (line != null) {
                          line.setVisibility(View.GONE);
                      }
                      if (textView != null) {
                          textView.setVisibility(View.GONE);
                      }
                  }
              }
              break;
          case 3:
              AudioItem item = pendingItem;
              if (item != null) {
                  if (item.streamType.isLive()) {
                      // skip the lookup for a station page that already failed
                      if (isNewBadUrl(item.uri)) {
                          pendingItem = item;
                          AudioLoadCallback o = new AudioLoadCallback(this, item);
                          StationInfoTask shoutcastTask = new StationInfoTask(o);
                          trackInfoTask = shoutcastTask;
                          shoutcastTask.execute(new String[]{ item.uri });
                      } else {
                          // For a station page already known to be bad, the dialog shows only the
                          // item's own info.
                          showTrackInfo(item, LoadResult.empty());
                      }
                  } else {
                      pendingItem = item;

                      AudioLoadSuccessCallback callback = new AudioLoadSuccessCallback(this, item);
                      // Asset files are opened relative to the playlist folder when one is set.
                      // Example: folder "a" and uri "b.mp3" give "a/b.mp3".
                      if (item.isAsset()) {
                          AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                          trackInfoTask = metadataTask;
                          try {
                              String file = item.uri;
                              String folder = playlist.folder;
                              if (folder != null && !"".equals(folder)) {
                                  file = folder + "/" + file;
                              }
                              AssetFileDescriptor fd = getAssets().openFd(file);
                              metadataTask.execute(new AssetFileDescriptor[]{fd});
                          } catch (IOException e) {
                              // If the asset cannot be opened, the task state is cleared and an
                              // AudioLoadRunnable is posted in place of the lookup.
                              e.printStackTrace();
                              trackInfoTask = null;
                              pendingItem = null;
                              if (handler != null) {
                                  handler.post(new AudioLoadRunnable(this, item));
                              }
                          }
                      } else {
                          UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                          trackInfoTask = urlTask;
                          urlTask.execute(new String[]{item.uri});
                      }
                  }
              } else {
                  // With no pending item, the failure runnable is posted instead of a lookup.
                  if (handler != null) {
                      handler.post(new AudioLoadFailureRunnable(this));
                  }
              }
              break;
          default:
              break;
      }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem selectedMode = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMode = repeatSubMenu.findItem(resId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle choices, and repeat choices made without a playlist,
     * report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text plus the current item's link.
                // Without a service track it describes this playlist's current item, and when
                // nothing is found it names the app.
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // the "no track" text is not worth sharing
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasLink()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                break;
            // Refresh saves the list position and player state, then expands again from resources
            // with the spinner running.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; shuffle choices apply even without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                itemHandled = false;
                break;
        }
        if (itemHandled) {
            return true;
        }
        else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and scrolls to the saved
     * first row. Once the service is bound it then carries out a pending auto-play. Playback
     * starts only when the service is stopped, or paused on another playlist, so ongoing playback
     * is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352879));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState, or 0 when it
            // was never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // A requested track takes priority; with none and no pending auto-play, nothing
                // starts and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat use a fixed, named preferences file, while the list position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.dalrinor.westlifemp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The stored string must be a RepeatMode
     * constant name, as setRepeatMode writes it. The playlist and service fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL, in the same way as getRepeatMode;
     * setShuffleMode writes the constant names it expects.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when there is
     * none) and, when there is a playlist, its player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen; it does not check that
     * anything is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A device counts as having a phone unless the telephony service reports PHONE_TYPE_NONE; a
     * missing telephony service also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Only when the service plays
     * this screen's list is the bar enabled. With a track, the maximum is set to the duration,
     * position and total time are shown with -1 as 0:00, and progressUpdater is scheduled while
     * playing. Otherwise the bar is disabled and the rest is left as it is.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int position;

                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was cleared
                    // in onStop or playTrack, so a title set by broadcasts is not overwritten on
                    // every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater goes on posting itself only while the service reports
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. A user drag seeks the service only when
                // it plays this playlist, while the label follows the drag whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list position and player state are saved each time the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Coming back from the background with an expandable playlist, an expansion that finished
     * meanwhile is applied, and a saved playlist is loaded again with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            // The receivers are unregistered in onStop, and local broadcasts sent meanwhile are
            // not kept, so the manager's stored status is read instead.
            PlaylistStatus status = Audio352879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // the finished expansion is applied as its broadcast would have been
                new PlaylistManagerReceiver().onReceive(this,
                        new Intent("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state so dialogs, lookups and the refresh item come back after
     * recreation. The scroll offset is read from the live dialog only while it is showing. The
     * keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless it is already bound or binding, starts and binds the cache
     * service, registers the three local receivers, then refreshes the controls. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dalrinor.westlifemp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
            // The player service is only bound here; the play and control intents are what start
            // it.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, so unbinding in onStop alone does not
            // end it.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.westlifemp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.westlifemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.westlifemp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.westlifemp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.westlifemp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.westlifemp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache status
     * task, unbinds both services, unregisters the receivers and drops the cached views. Stopping
     * the spinner also clears startProgressWhenReady.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && false == Audio352879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding counts too, because bindService was called even if onServiceConnected has
        // not yet run.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors the control bar with the toolbar color when one is given (-1 means none) and retints
     * the controls from the icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows share as an action or removes it. Refresh is kept only for expandable playlists, and
     * its spinner starts here if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352879_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes a storage permission request started by setSoundFromMenu: the request code is the
     * REQUEST_* sound type and the track comes from pendingPermissionTrack. Only the first result
     * is checked, since one permission was asked for. The pending fields are cleared in every
     * case, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Removes the progress view from the refresh item and forgets any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows an indeterminate progress view in place of the refresh icon when the item exists.
     */
    private void startRefreshAnimation() {
        boolean imm = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        } else {
            // the menu is not ready yet; start once it is created
            imm = true;
        }
        startProgressWhenReady = imm;
    }

    /**
     * The playlist goes through the manager's static slot, set just before the SAVE intent is
     * sent; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrinor.westlifemp3.Audio352879.PlaylistManager.action.SAVE", null, this,
                Audio352879_PlaylistManager.class);
        intent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352879_playlist.json");
        Audio352879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands the playlist to the service and sends PLAY for the position. The
     * item comes from the adapter, so with no adapter, no item or no service nothing is sent. If
     * the service is not bound, it is bound again with the same intent; otherwise the controls
     * refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the title view makes refreshPlayerControls fetch the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row index,
     * both decoded by onContextItemSelected. Only a valid index gets entries, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the player and the storage
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && cacheService != null) {
                boolean storageAvailable = AudioCachePreferences.isCacheEnabled();
                boolean downloadAllowed = AudioCachePreferences.isAutoQueueEnabled();
                if (audioService != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSame(playingItem);
                            // File flags follow the storage: a record that claims a file loses the
                            // flag when caching is off or the file is gone, and a DOWNLOADED
                            // record without the flag gets it back if the file exists or falls to
                            // NONE otherwise.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.hasFile) {
                                    if (!(storageAvailable && isCachedFileAvailable(cached.fileName))) {
                                        cacheService.setFileFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        cacheService.setFileFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cached.status;
                                // QUEUED records are queued for download again when auto queueing
                                // is allowed, but only for remote, non-live tracks.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.streamType.isLive()) {
                                        cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isPlayingItem) {
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // playing track's record as it is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.hasFile) {
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFileFlag(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        cacheService.setFileFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

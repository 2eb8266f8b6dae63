package com.dalrinor.westlifemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind to it to read its state and
 * send every command as a start intent; it reports back through local broadcasts and stays in the
 * foreground with a notification while a track is loaded.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as a
     * loaded track.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.dalrinor.westlifemp3.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dalrinor.westlifemp3.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalrinor.westlifemp3.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    // The cache file the screens make current in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running instance, reached by the static hooks the playlist managers call.
    private static AudioService instance;

    /**
     * Position in ms the next prepared track starts at while a resume is pending.
     */
    public int startPosition;
    /**
     * Cleared on every prepare, so it applies to the next prepared track only.
     */
    private boolean resumePending;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private boolean streaming;

    // A PLAY for a playlist this service does not hold waits here until a manager hands it over.
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private PlaylistManagerReceiver managerReceiver;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Drops a waiting PLAY when its playlist manager could not load the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearPending();
            if (state == State.Stopped) {
                stopSelf();
            }
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The seek comes before start, so playback begins at the stored place. The position
            // broadcast lets the screens move their bar without waiting.
            if (resumePending && startPosition > 0) {
                mp.seekTo(startPosition);
                broadcastPosition(startPosition);
            }
            resumePending = false;
            startPosition = 0;
            mp.start();
            setState(State.Playing);
        }
    };

    // A finished track advances by the playlist's repeat and shuffle modes, or playback stops.
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Runs while the finished track still counts as loaded, so its record goes back to 0
            // and the track starts over next time.
            storePosition(0);
            if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                playCurrent();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            playFailed();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * Hands a playlist a manager has loaded to the running service.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Hands the playlist a manager has just expanded to the running service.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // The managers call from their worker thread, so the service takes the playlist on the main one.
    private static void handOver(final Playlist handed) {
        // The active playlist is set at once on the calling thread, even when no service is
        // running.
        Playlist.setActive(handed);
        // Read once, so the posted task reaches the service that was running when the playlist was
        // handed over.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(handed);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only hands out the service; playback starts with a PLAY intent.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY with no playlist id, or with the id of the held playlist, plays at once. A
            // missing TRACK_INDEX (-1) plays the current track.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE outside Playing is ignored, including while a track is preparing.
            if (state == State.Playing) {
                player.pause();
                storePosition(player.getCurrentPosition());
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Stored before stop, because storePosition writes only while a track is loaded and
            // stop releases it.
            storePosition(getPosition());
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                // previous() has already moved the index, but currentItem is still the old track,
                // so the old track's record takes the position.
                storePosition(getPosition());
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                storePosition(getPosition());
                playCurrent();
            }
        }
        // START only creates the service for the screens to bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPending();
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // A newer instance may already have replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // True while the track comes from its remote uri rather than an asset or a cached copy.
    public boolean isStreaming() {
        return streaming;
    }

    // A track is loaded once it is prepared, until playback stops.
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching playback; a playlist that is let go shows Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same playlist again keeps its state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 while preparing or stopped.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current one when the index is not valid. The track that is
     * already loaded is resumed if paused and left playing otherwise.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current one, else to the first track. For
            // example, -1 with current index 3 plays track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The index alone is not enough, since a new playlist can hold a different track at the
        // same index.
        if (state != State.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                // A resume from pause skips prepare, so startPosition is not used here.
                player.start();
                setState(State.Playing);
            }
            return;
        }
        // Stored before the index moves, while the outgoing track is still loaded.
        storePosition(getPosition());
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Prepares the playlist's current item: an asset from the playlist folder, a cached copy when
     * the download cache has its file, else the remote uri. A position its record holds is resumed.
     */
    private void playCurrent() {
        // Only one MediaPlayer exists at a time; the old one's listeners end with it.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Only a stored position above 0 sets a resume. For example, progress 42000 makes the
        // prepare seek to 42 s. Otherwise a resume set through setResumePending stays in force.
        int storedPosition = cache != null ? cache.getCacheItem(item.uri).progress : 0;
        if (storedPosition > 0) {
            startPosition = storedPosition;
            resumePending = true;
        }
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // Folder "tracks" and uri "a.mp3" give "tracks/a.mp3". An empty or null folder
                // uses the uri alone.
                String assetPath = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                String cachedFile = getCachedFile(item.uri);
                if (cachedFile != null) {
                    player.setDataSource(cachedFile);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException e) {
            playFailed();
            return;
        }
        // Sent before prepareAsync, so the screens show the new track while it prepares.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        setState(State.Preparing);
        player.prepareAsync();
    }

    // The file of the item's record in the download cache, or null when there is none.
    private String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        return cache != null && cache.isInCache(uri) ? cache.getCachePath(uri) : null;
    }

    // The loaded track's place goes to its download-cache record, to resume from; a live stream keeps none.
    private void storePosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Calls while preparing or stopped write nothing.
        if (hasTrack() && cache != null && !currentItem.streamType.isLive()) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Bound screens keep the service alive until they unbind.
        stopSelf();
    }

    private void playFailed() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sends the playlist's load intent and keeps the PLAY until onPlaylistLoaded hands the playlist
     * over, or its manager reports it not loaded.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A new PLAY replaces any earlier wait and its receiver.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // Without a manager prefix, the wait ends only by a hand-over, another PLAY or
            // destruction.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // The title is shown only while stopped, so the text of a loaded track is not replaced.
        if (title != null && state == State.Stopped) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never hand the playlist over, so the wait is
                // dropped.
                clearPending();
            }
        }
    }

    private void takePlaylist(Playlist handed) {
        // A hand-over of any other playlist, or one arriving when nothing waits, is ignored here.
        if (pendingPlaylistId != null && handed != null && pendingPlaylistId.equals(handed.id)) {
            // Read before clearPending resets it to -1.
            int index = pendingIndex;
            clearPending();
            setPlaylist(handed);
            play(index);
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Keeps the playlist's player state in step, tells the screens and keeps the notification
     * while a track is loaded.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast(intent);
        if (newState == State.Stopped) {
            // Also removes the notification.
            stopForeground(true);
        } else {
            // Called on every change, so the notification follows the state, including the pause
            // icon.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    // Everything this service reports stays in the app.
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows what is playing; a tap reopens the screen of the playlist, whose
     * class name is the playlist id.
     */
    private Notification buildNotification() {
        Intent screenIntent = new Intent();
        if (playlist != null) {
            screenIntent.setClassName(this, playlist.id);
        }
        screenIntent.putExtra("fromNotification", true);
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, rewritten to the latest
        // playlist screen each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

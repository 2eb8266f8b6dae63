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

/** Playlist screen: lists its playlist and drives playback, the download cache and track info. */
public class Audio352889 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: preparing
     * DIALOG_PROGRESS starts the metadata lookup, and showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean featureFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share paths pass it to
     * AppInfo.getAppName when they fall back to the app name.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Together with pendingPosition, remembers which sound kind (1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context menu groups) and which list row a request is for
     * while a permission dialog or the system write-settings screen is open; -1 in either means
     * nothing is pending, and every result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create so
     * that recreation after rotation does not start it again; the connection callback or
     * refreshPlaylistView consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist shown in the list; null until it is built from resources or delivered by the
     * playlist manager, and replaced by the service's own instance when both describe the same
     * playlist, so the screen and the service then share one object and see each other's index
     * changes.
     */
    private Playlist playlist;
    /**
     * Track info dialog state kept across recreation through onSaveInstanceState: whether the
     * dialog is up, its scroll offset and the five section texts filled by setTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress; a non-null value after recreation means the
     * progress dialog was up, which makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background lookup feeding the track info dialog; cancelled from onDestroy and from the
     * progress dialog's cancel listener, and cleared by showTrackInfo and resetDialogState when it
     * reports back.
     */
    MetadataTask metadataTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * A single Toast reused by showToast so that a new mode message replaces the visible text
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Refresh menu entry; null until onCreateOptionsMenu keeps it, which is why showRefreshItem
     * falls back to setting refreshPending when asked for a spinner early.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text put in the track title, saved in instance state and compared against the no-track
     * string by AudioServiceReceiver to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Starts true only on a fresh launch that did not come from the notification; whichever of the
     * connection callback or refreshPlaylistView first runs with both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows the spinner then, and the flag is kept in instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu entry is kept; it follows playlistExpandable, so only expandable
     * playlists offer a refresh.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true the playlist
     * comes from, and goes back to, the manager's JSON file, otherwise it is built directly from
     * resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Tint for active controls and text labels; applyToolbarColors replaces it with the toolbar
     * theme's icon color or the swatch icon color.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat while they are off; applyToolbarColors derives it from
     * defaultIconColor through the toolbar theme.
     */
    private int inactiveIconColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the player connection completes and cleared in onDestroy; onServiceDisconnected
     * clears only playerBound, not this reference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * URL stored under a saved-state key and compared by isNewBadUrl; a live stream whose URL
     * equals it skips the station lookup and shows info at once.
     */
    volatile String lastBadUrl;
    /**
     * playerBinding covers the gap between bindService and onServiceConnected so a repeated
     * onStart does not bind again; onStop unbinds when either flag is set and clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered and nulled in onStop, so
     * they receive only broadcasts sent inside this process while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the context menu entries and the options-menu share action; a context group is
     * added and handled only while its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;

    /**
     * Created on the main thread together with the activity, so runnables posted to it from
     * background lookups run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // the service is used only once the bind completes
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect: tie the controls to the service, blink if it is paused, reconcile the two
        // playlists, then run any pending auto-play and redraw the mode icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service instance carried by the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            bindPlayerUi();
            isDebugEnabled();
            // A service left paused shows the blinking time label at once.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Reconcile: if the service holds a non-empty playlist that isSameAs ours, adopt the
            // service's instance and point the adapter at it; if it holds none or an empty one,
            // give it ours; a different, non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isAutoPlayEnabled returns false, so no resume is requested here.
                        audioService.setResumePending(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's playlist becomes its
                    // playlist starting at position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // As in refreshPlaylistView, auto-play starts only when the service is stopped or
                // paused on a different playlist.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // autoPlayTrack takes precedence over autoPlayPending; both are cleared even when
                // mayStart is false, so auto-play is attempted at most once per launch.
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
            // The shuffle and repeat icons are redrawn from the stored modes whether or not the
            // playlists were reconciled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Cache service connection: on connect it calls changeCurrentFile and loadForMerge with the
     * two cache file names, then starts a CacheSyncTask; owner is set before execute because
     * doInBackground reads every field through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio352889_cache.dat");
            isAutoPlayEnabled();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio352889.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect drops the bound flag and cacheApi, so the next onStart starts and binds
            // the service again.
            cacheServiceBound = false;
            cacheApi = null;
            isAutoPlayEnabled();
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the label by the current flag and then flips it, so successive
        // ticks alternate between visible and invisible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: while the service reports playing it reposts itself on the seek bar every
     * 1000 ms; once playback stops or seekBar is cleared in onStop the next run does not repost,
     * and bindPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00, and
                    // SeekBar clamps the negative progress to 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Repost only while playing; a paused or stopped service ends the loop after
                    // this update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };


    /**
     * Constant switches: progress updates and now-playing text are on, debug and auto-play resume
     * are off; the false from isAutoPlayEnabled is what reaches setResumePending in the connection
     * callback.
     */
    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }


    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability is delegated to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch was found; otherwise the control bar takes the swatch as its background.
     * The icon color goes to applyToolbarColors, which falls back to the toolbar theme when it is
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Setup order: controls inflated and wired, list configured, saved state restored, auto-play
     * decided, then the playlist is either requested from the manager or built in place; ads,
     * volume stream and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352889_activity_title);

        // The control bar comes from a stub; NO_ID keeps the id of the inflated layout's root
        // instead of assigning a new one, and the stub is hidden if inflation returned nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Buttons are looked up lazily and every one routes to this activity's onClick.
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


        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // Rows have fixed size; the same layout manager is used later to save and restore the
        // first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }


        // show becomes true when a track info lookup was pending at recreation; together with
        // showingTrackInfo it makes the expandable path request the playlist with a max age of 0.
        boolean show = false;
        boolean fromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            show = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back on screen at once, which also re-records it in
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // On recreation autoPlayTrack stays -1 so a rotation does not replay the requested
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // set, or any recreation, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;


        // While the manager is idle the playlist is obtained now; while it is loading or
        // expanding, its broadcast will deliver the playlist instead, and only the flags are
        // recomputed on a fresh start.
        if (!Audio352889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio352889_track_types, R.array.Audio352889_track_files);
            if (playlistExpandable) {

                // An expandable playlist can be reloaded, so the refresh menu entry is kept.
                needRefreshAction = true;

                // if not showing track info
                long maxAgeMillisecs = showingTrackInfo || show ? 0 : DateUtils.DAY_IN_MILLIS;   // 24 hours
                // 0 is sent while track info is showing or pending, one day (86,400,000 ms)
                // otherwise; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
                // which makes the receiver call expandPlaylist.
                loadPlaylistWithMaxAge(maxAgeMillisecs);

            } else {
                // Non-expandable: the playlist is built here from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes and the class name as
                // its id.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio352889/playlist_823822_495624_352889";
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this, R.array.Audio352889_track_files,
                                R.array.Audio352889_track_titles,
                                R.array.Audio352889_track_descriptions,
                                R.array.Audio352889_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Shown at once, including auto-play when the service is already bound, since no
                // manager broadcast will follow for this path.
                refreshPlaylistView();
            }

        } else {
            // On recreation the restored flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio352889_track_types,
                                R.array.Audio352889_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Already expanding: showRefreshItem finds no menu yet and sets refreshPending, so the
            // spinner appears once the menu is created.
            if (Audio352889_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Loads the content ad into its container; onDelayedAdLoad repeats this for the same
        // container.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);



        // The current display rotation is recorded at creation.
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take icon colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }


    /**
     * Stops the running lookup, drops the pending item and the service reference, and stops the
     * blink timer before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // the paused-time blink would otherwise run on, holding this screen
        blinkTimer.stop();
        super.onDestroy();
    }


    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the permission is now held and a request is pending, the chain continues at the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Codes 1, 2 and 3 are the ones checkPermissionAndSetRingtone passes, matching
            // ringtone, notification and alarm. Example: code 2 granted calls
            // setAsRingtone(pendingPosition, TYPE_NOTIFICATION); a denied or cancelled request
            // sets nothing.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }



    private void checkPermissionAndSetRingtone(int requestCode, int position) {
        // Stored first so the dialog buttons and onRequestPermissionsResult can complete or drop
        // the request later.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale case: the permission is requested only if the user accepts the dialog;
                // declining or cancelling drops the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so the answer comes back under 1, 2 or 3 and picks
                                        // the sound kind there.
                                        ActivityCompat.requestPermissions(Audio352889.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns with the request still pending; onRequestPermissionsResult completes it.
            return;
        }

        // Permission already held: map the code to the RingtoneManager type and set it now; other
        // codes do nothing before the pending state is cleared.
        int type;
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(position, type);
                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(position, type);
                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setAsRingtone(position, type);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }



    /**
     * Label used in failure toasts; any type other than the three RingtoneManager kinds throws
     * IllegalArgumentException, so callers pass only those.
     */
    private String getItemTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }


    /**
     * A missing TelephonyManager counts as telephony present; only a reported phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }




    /**
     * Validates in order: external storage mounted, playlist present, position valid, item not a
     * live stream, and telephony for the ringtone kind; the first failure toasts and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type in one
     * intent.
     */
    private void setAsRingtone(int position, int type) {

        final String diskState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(diskState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getItemTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position yields null instead of calling getItem with it.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getItemTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds stay allowed on devices without telephony; only the
        // ringtone kind is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }


        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_ITEM", item);
        msgIntent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        msgIntent.putExtra("com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(msgIntent);
    }



    /**
     * Before Android M no write-settings grant is needed; from M on the system flag decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

    }

    /**
     * Stores the pending request and asks for confirmation; on OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.westlifemp3"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }


    /**
     * Binds the player and cache services when not already bound, registers the three receivers,
     * and refreshes the controls with whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter broadcastFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        // playerBinding is set before bindService so a repeated onStart before the connection
        // completes does not bind again.
        if (!playerBound && !playerBinding) {
            playerBinding = true;

            Intent serviceIntent =
                    new Intent("com.dalrinor.westlifemp3.audio.action.START", null, Audio352889.this,
                            AudioService.class);
            // Player type 0 is sent as an extra with the bind intent.
            serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound) {
            Intent cacheIntent =
                    new Intent("com.dalrinor.westlifemp3.AudioCache.action.START", null, Audio352889.this,
                            AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls them, so each onStart
        // and onStop pair registers and unregisters once.
        if (audioServiceReceiver == null) {
            broadcastFilter = new IntentFilter("com.dalrinor.westlifemp3.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            broadcastFilter = new IntentFilter("com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            broadcastFilter = new IntentFilter("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Without a service holding this playlist this disables the seek bar; the connection
        // callback calls it again once bound.
        bindPlayerUi();
    }



    /**
     * Reverses onStart, plus a playlist save when expandable and the manager is neither saving nor
     * expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (playlistExpandable && !Audio352889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }


        // The sync task reads service fields through its owner, so it is cancelled before the
        // services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinds also while binding is only in progress, since bindService has already registered
        // the connection.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }


        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }


        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }



        // Cleared so the next bindPlayerUi and setTrackTitle look the views up again; with seekBar
        // null the progress loop ends at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Drops the spinner and resets refreshPending.
        hideRefreshItem();
    }


    @Override
    protected void onPause() {
        super.onPause();


        // Saves the first visible row, player state and current track before the screen is
        // covered.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Only for expandable playlists: the ad is refreshed and the manager's stored status decides;
     * EXPANDED expands again, SAVED reloads with a one-day max age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio352889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    /**
     * Share is forced into the action bar with its icon, or removed when disabled. The refresh
     * entry survives only when needRefreshAction is set, and a spinner requested earlier is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem =
                        submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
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
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shuffle choices leave handled false, so they also reach the base class; repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves scroll and playback state, then asks the manager to expand the playlist again
            // and shows the spinner until the result broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent as an intent with the service's stop action, so the service handles it
            // as a start command.
            case R.id.stop:
                if (audioService != null) {
                    Intent msgIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
                }
                handled = true;
                break;

            // Share text: with a service track, the now-playing text (ignoring the no-track
            // string) plus the current item's link; otherwise the playlist's current item via
            // buildNowPlayingText; a still empty text falls back to the app name. Example:
            // now-playing "Song A" and a linked item give the listening_to text for "Song A", a
            // space and the URI.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(currentItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;

            // Only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        // Unhandled items and the shuffle choices fall through to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Routes control bar clicks. Prev and next go to the service only when it holds this playlist;
     * otherwise they move the local playlist's current index and redraw the rows, and the next
     * play click starts from that index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, then starts the current index (0
                // without a playlist), which can switch the service away from another playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                msgIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                msgIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
                startService(msgIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            Playlist.RepeatMode mode = getRepeatMode();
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


    /**
     * Binds the seek bar to the service only while it holds this playlist: sets the maximum to the
     * track duration, the position and labels (0:00 for -1), the title when the title view is not
     * yet cached, and starts the progress loop if playing; otherwise the bar is disabled. A new
     * change listener replaces the previous one on each call.
     */
    private void bindPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title view is cached after the first setTrackTitle; onStop and playTrack
                    // clear it so the service's now-playing text is picked up again here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total label.
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch because isPlayingCurrentPlaylist checks
                // it.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }

        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another playlist counts as not playing here, so the play button
        // stays visible; exactly one of play and pause is shown.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    /**
     * True for a non-null URL that differs from lastBadUrl; a null URL gives false, so a live item
     * without a URL shows info without a station lookup.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }


    /**
     * Called from the sync task's background thread; a file counts only when the cache service is
     * bound and the name is non-empty.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }


    /**
     * The timer is stopped only once the time label has been looked up, and the label is left
     * visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes bar and label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * Sets the playlist's current index, then, if the adapter has an item at that index and the
     * service reference is held, hands the playlist to the service and sends a play intent for the
     * index with no resume pending. Without a service only the index changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePending(false);
                Intent msgIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                msgIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX", index);
                startService(msgIntent);

                // Forces the next bindPlayerUi to read the new now-playing title.
                trackTitleView = null;

                // If not bound yet, the play intent doubles as the bind intent and the connection
                // callback refreshes the controls; otherwise they are refreshed now.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(msgIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);

                } else {
                    bindPlayerUi();
                }
            }
        }
    }


    /**
     * -1 asks for the toolbar theme's icon color; if the theme attribute is missing, the previous
     * default stays. Play, pause, prev, next and the text labels take the default color; shuffle
     * and repeat start with the inactive color until updateModeIcons recolors them.
     */
    private void applyToolbarColors(int primaryColor) {

        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getIconColor(ThemeUtils.wrap(this, themeResId));
                defaultIconColor = primaryColor;
            }
        } else {
            defaultIconColor = primaryColor;
        }

        // Inactive starts equal to the default and is replaced by the theme's inactive variant
        // when the theme attribute resolves.
        inactiveIconColor = defaultIconColor;
        int themeResId = ThemeUtils.getStyleResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, themeResId),
                    defaultIconColor);
        }


        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView infoView = (TextView) findViewById(R.id.track_title);
        if (infoView != null) {
            infoView.setTextColor(defaultIconColor);
        }
        infoView = (TextView) findViewById(R.id.time_current);
        if (infoView != null) {
            infoView.setTextColor(defaultIconColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        infoView = (TextView) findViewById(R.id.time_total);
        if (infoView != null) {
            infoView.setTextColor(defaultIconColor);
        }
    }


    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Null or empty messages are ignored; the first call creates the shared Toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String typeTitle = "Audio";
        typeTitle = typeTitle.toLowerCase();
        return typeTitle + "_event";
    }


    /**
     * The scroll offset is saved only while the info dialog is showing with its view; otherwise
     * none is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        // A pending lookup item is saved so onCreate knows the progress dialog was up.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Fills the dialog fields. A non-empty result appends the song title after a blank line and
     * builds the stream section: online or offline, current and unique listeners, peak, max and
     * bitrate, one per line. Example: item "Radio X" with song "Tune" gives "Radio X", a blank
     * line, then "Tune". Artist, album and year are cleared and the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator =
                    System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + result.getSongTitle();
            else
                trackInfoTitle = item.title;

            shoutcast = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    // may be called from a background task
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        // Cleared right away so a new lookup can start; the UI work is posted to the main thread.
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and the fields, scroll and flag are set
                    // before showDialog, whose onPrepareDialog reads them.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }

    }


    // the lookup has ended
    static void resetDialogState(Audio352889 activity) {
        // Static entry points take the activity explicitly; this one clears the lookup
        // bookkeeping.
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
    }


    static void refreshTrackInfoFields(Audio352889 activity) {
        // A new info display starts at the top.
        activity.trackInfoScrollY = 0;
    }


    static void updateTrackInfoButtons(Audio352889 activity) {
        // Refreshes the control bar of the given activity.
        activity.bindPlayerUi();
    }


    /**
     * Dialogs are created once per id and re-prepared on each show; removeDialog makes the next
     * showDialog build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo so the dialog
                                // is not restored after recreation.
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and removes the dialog,
                        // so the next request creates and prepares it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its text is non-empty; otherwise its heading,
            // divider and text are hidden. An empty title falls back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_PROGRESS) {
            // starts the lookup that fits the item
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            // Picks the lookup: a live stream with a new URL gets StationInfoTask; a live stream
            // with a null or already-bad URL shows info at once with an empty result; an asset
            // gets AssetMetadataTask on its opened file; anything else gets UrlMetadataTask. Each
            // task reports through a callback built with this activity and the item.
            if (trackInfoItem != null) {
                if (trackInfoItem.streamType.isLive()) {
                    if (isNewBadUrl(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        StationInfoTask.LoadListener infoListener = new Audio352889_AudioLoadCallback(this, trackInfoItem);
                        StationInfoTask infoTask = new StationInfoTask(infoListener);
                        metadataTask = infoTask;
                        infoTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    showTrackInfo(trackInfoItem, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = trackInfoItem;
                TrackInfoCallback metadataListener = new Audio352889_AudioLoadSuccessCallback(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String url = trackInfoItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the lookup state and posts the
                        // item's load runnable.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio352889_AudioLoadRunnable(this, trackInfoItem));
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            // No pending item: post the failure runnable.
            if (handler != null) {
                handler.post(new Audio352889_AudioLoadFailureRunnable(this));
            }
        }
    }


    /**
     * Asks the manager service to load the saved JSON playlist no older than the given age;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent msgIntent = new Intent("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.action.LOAD",
                null, this, Audio352889_PlaylistManager.class);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352889_playlist.json");
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(msgIntent);
    }


    /**
     * The playlist travels through the manager's static slot, not the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.action.SAVE",
                null, this, Audio352889_PlaylistManager.class);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352889_playlist.json");
        Audio352889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }


    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.dalrinor.westlifemp3.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Writes listIndex (the first fully visible row, 0 when none) and, with a playlist, its player
     * state name and current index to the activity's own preferences; commit writes synchronously.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The stored preference wins, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Same order for repeat: stored REPEAT_MODE first, default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * SEQUENTIAL resets the shuffle drawable and dims it; SHUFFLE keeps the drawable and uses the
     * active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton buttonView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = defaultIconColor;
                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the active
     * color, and ALL_TRACKS the plain drawable whose final filter is the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView buttonView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            int color;
            switch (mode) {
                case OFF:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;

                case ALL_TRACKS:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the local playlist (shuffling it for SHUFFLE), then to the service's
     * playlist, which is shuffled too unless isIdentical reports it matches the local one just
     * shuffled; then the icon, the stored preference and the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.isIdentical(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);


        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Service first, then the local playlist, the icon, the stored preference and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }


        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);


        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Parks a base playlist with path, modes and id in the manager's static slot, then sends the
     * resource array ids and file name with SAVE_AFTER_EXPANDING so the manager writes the JSON
     * itself. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        // Built on the application context.
        Intent msgIntent = new Intent("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio352889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio352889/playlist_823822_495624_352889";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio352889_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352889_track_files);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352889_track_titles);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio352889_track_descriptions);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352889_track_types);
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.FILENAME", "Audio352889_playlist.json");
        msgIntent.putExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        showRefreshItem();
    }


    /**
     * Creates the adapter on first use and swaps the playlist in later, restores the saved scroll
     * row, then performs pending auto-play when both a playlist and a service exist; without a
     * service it returns and the connection callback handles auto-play instead.
     */
    private void refreshPlaylistView() {
        AudioListAdapter adapter;

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio352889));
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        if (playlist == null || audioService == null) return;

        boolean alreadyLoaded;

        // Example: autoPlayTrack 3 with the service stopped plays row 3; with the service paused
        // on this same playlist nothing starts. autoPlayTrack is cleared either way.
        if (autoPlayTrack >= 0) {
            alreadyLoaded = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (autoPlayPending) {
            alreadyLoaded = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyLoaded)) {
                playTrack(0);
            }
        } else {
            // Nothing pending: autoPlayPending is left untouched.
            return;
        }
        autoPlayPending = false;
    }


    /**
     * Without a menu yet, refreshPending is set so onCreateOptionsMenu shows the spinner later;
     * with one, refreshPending becomes false.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        refreshPending = refreshMenuItem == null;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }


    /**
     * True only when the service's playlist isSameAs this screen's; the receivers, prev and next,
     * seeking and the play button state depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    // hands a reloaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a playlist that is not isEqualTo the activity's and not isSameAs
        // the new one, it is playing something else and is left alone. Otherwise the current track
        // is carried over: the old index if it still names the service's current item, else the
        // new list's index of that item, else of its URI. Example: current item at 4 in the old
        // list and at 6 in the new gives 6.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.getActive();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOfItem(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's state is copied onto the new list before it is handed over,
                // including when the indexes needed no change.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    // reconciles the cache records with the playlist in the background
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; every read in doInBackground and onPostExecute goes through
         * it.
         */
        Audio352889 owner;

        /**
         * Walks the playlist off the main thread; both loops stop early once cancelled, and the
         * result tells onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean isChanged = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // With caching disabled, every cached-file flag is cleared and every DOWNLOADED
                // record without a flag is reset to NONE.
                boolean checkCacheFiles = AudioCachePreferences.isCacheEnabled();
                boolean autoQueueCache = AudioCachePreferences.isAutoQueueEnabled();

                if (owner.audioService != null) {
                    // The service's current item is compared only when it holds this playlist;
                    // otherwise an empty item stands in as the current item.
                    boolean sameAs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem =
                            sameAs ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);

                            // if cache service has item
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // Example: a record with a file flag whose file was deleted loses
                                // the flag; a DOWNLOADED record with no flag gets it back if the
                                // file exists, else drops to NONE.
                                if (cacheItem.hasFile) {
                                    if (!(checkCacheFiles && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFileFlag(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (checkCacheFiles && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    isChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // QUEUED remote, non-live items are queued again when auto-queue
                                // is on; a PLAYING or STREAMING record that is not the service's
                                // current item on this playlist is marked STOPPED.
                                if (autoQueueCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameAs || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state its record is left
                            // as it is.
                            if (sameAs && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                isChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a player only the file reconciliation runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.hasFile) {
                                    if (checkCacheFiles && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFileFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkCacheFiles && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }


        @Override
        protected final void onCancelled() {
        }


        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;

            if (!isCancelled() && isChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Mirrors AudioService broadcasts into the controls; all of them are ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;


            if (!isPlayingCurrentPlaylist()) {
                return;
            }


            if ("com.dalrinor.westlifemp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalrinor.westlifemp3.extra.STATE");
                intent.getIntExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, which throws for a missing or unknown
                // name.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the title and the pause button and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play; the title is blanked unless it is
                    // the no-track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebinds the controls, which restarts the progress loop.
                    case Playing:
                        isProgressUpdateEnabled();
                        bindPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            } else if ("com.dalrinor.westlifemp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The seek bar and label jump to the broadcast position, 0 when the extra is
                    // absent.
                    int position = intent.getIntExtra("com.dalrinor.westlifemp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isDebugEnabled();


            } else if ("com.dalrinor.westlifemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                text = intent
                        .getStringExtra("com.dalrinor.westlifemp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text while the service is
                // stopped and a real title is shown becomes blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);


            } else if ("com.dalrinor.westlifemp3.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.dalrinor.westlifemp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                text = intent.getStringExtra("com.dalrinor.westlifemp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.westlifemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.westlifemp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: push only if the service has no playlist or
                // holds the one this screen had.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio352889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes, is reconciled with the service,
                    // shown, saved back through the manager, and the controls are rebound; a
                    // paused service on this playlist resumes blinking.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isProgressUpdateEnabled();
                    bindPlayerUi();
                    isDebugEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }

            } else if ("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: rebuild the playlist by expansion.
                expandPlaylist();

            } else if ("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as loading but without the save, since expandPlaylist asked the manager to
                // save after expanding; the spinner is hidden even when no playlist came back.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio352889_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshItem();

            } else if ("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalrinor.westlifemp3.Audio352889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner; a missing status
                // is ignored and an unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.dalrinor.westlifemp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * The group id encodes the action and the item id the row, so onContextItemSelected gets both
     * back: 6 track info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share. An
     * invalid row adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * Dispatches on the group id with the row taken from the item id; a -1 item id or an unknown
     * group goes to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone kinds: write settings first where needed, then the storage permission, then
            // setAsRingtone; groups 2 and 3 repeat the pattern.
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, position);
                    break;
                } else {
                    requestWriteSettingsPermission(1, position);
                    break;
                }

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, position);
                    break;
                } else {
                    requestWriteSettingsPermission(2, position);
                    break;
                }

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, position);
                    break;
                } else {
                    requestWriteSettingsPermission(3, position);
                    break;
                }

            // Share builds the text for the chosen row, falling back to the app name when it is
            // empty.
            case 4:
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String msg = buildNowPlayingText(shareItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                if (intent != null) {
                    startActivity(intent);
                    break;
                } else {
                    break;
                }

            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        trackInfoItem.streamType.isLive();

                        // The item is parked and the progress dialog shown; its onPrepareDialog
                        // starts the lookup.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Download then play: a PendingIntent that starts AudioService playing this row of
            // this playlist is handed to the cache service as its autoplay intent; only remote,
            // non-live items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem downloadAndPlayItem = playlist.getItem(position);
                    if (downloadAndPlayItem != null && downloadAndPlayItem.isRemote()
                            && !downloadAndPlayItem.streamType.isLive()) {

                        // Fresh request codes keep these PendingIntents distinct from earlier
                        // ones, since PendingIntents for equal intents with the same code are
                        // matched and reused.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = downloadAndPlayItem.title;

                        Intent serviceIntent = new Intent(
                                "com.dalrinor.westlifemp3.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio352889_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent that reloads the JSON playlist travels with the
                        // play intent.
                        Intent loadIntent = Audio352889_PlaylistManager.createLoadIntent(this,
                                "Audio352889_playlist.json");
                        serviceIntent.putExtra("com.dalrinor.westlifemp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent resultPendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (resultPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI, autoplay flag and intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadAndPlayItem.uri,
                                        false, true, resultPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI",
                                        downloadAndPlayItem.uri);
                                downloadIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY_INTENT",
                                        resultPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues only remote, non-live items, through the bound service or a DOWNLOAD intent
            // with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote()
                            && !downloadItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.dalrinor.westlifemp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPauseTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (canPauseTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent msgIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canStopTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (canStopTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        Intent msgIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;

            // Restart: the current row is sought to 0; for any row with a bound cache service the
            // stored progress is reset to 0, and the rows are redrawn when either happened.
            case 18:
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canRestartTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    String uri;
                    if (canRestartTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.dalrinor.westlifemp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.dalrinor.westlifemp3.extra.FROM_URI", deleteItem.uri);
                            startService(removeIntent);
                        }
                        break;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the link when the
     * item has one, falls back to the URI when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", album "Best", artist "Band" gives "Song (Best,
     * Band)"; title "Song" alone gives "Song".
     */
    private String buildNowPlayingText(AudioItem item) {

        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

}

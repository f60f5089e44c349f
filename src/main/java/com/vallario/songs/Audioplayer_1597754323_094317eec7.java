/*
 * Shows a track list, built from string-array resources or from a saved JSON playlist, and
 * controls playback through a bound audio service and a bound cache service. onCreate either
 * builds the playlist itself or asks the playlist manager service to load or expand it; the
 * manager answers by local broadcast, and PlaylistManagerReceiver installs the result, hands it to
 * the audio service and refreshes the list. The audio service reports state, position and titles
 * through AudioServiceReceiver, which updates the controls, while CacheSyncTask reconciles cache
 * entries with the playlist in the background. The playlist, audioService and cacheService fields
 * are the shared state: both bindings and all three receivers are set up in onStart and released
 * in onStop. Context and options menus route per-track actions such as play, download, share,
 * track info and setting a system sound, the last through a chain of permission steps.
 */
package com.vallario.songs;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for the music control buttons and as the item-click and context-menu
 * listener that TrackListAdapter calls back with a track index.
 */
public class Audioplayer_1597754323_094317eec7 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Single JSON file name passed on every load, save and expand request and inside the pending
     * load intent, so all of them read and write the same playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1597754323_094317eec7_playlist.json";

    /**
     * Shared cache file that the cache service is switched to as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Per-activity cache file that is merged into the shared cache and then deleted through
     * AudioCacheLoader, unless a preference marks it as already missing.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audioplayer_1597754323_094317eec7_cache.dat";

    private static boolean initialized = true;

    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1597754323_094317eec7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name by lower-casing the type and appending a suffix: "Audio" gives "audio"
     * + "_" + "event" = "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Uses -1 as "not resolved yet"; onCreate fills it from ActivityUtils, and the share text
     * falls back to the source name looked up with this id.
     */
    int sourceId = -1;

    /**
     * Carries the requested sound type (one of the three PERMISSION_ request codes) across the
     * permission dialog, the system permission prompt and the settings screen; -1 means no request
     * is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Track index that goes with pendingPermissionType; both are reset to -1 together after every
     * outcome, whether granted, denied or cancelled.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means the swatch gave no color, so the music controls keep their current
     * background; the foreground is passed on as-is, and applyThemeColors treats -1 as "derive
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;

            // Apply the toolbar color to the music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the foreground color to the controls
        applyThemeColors(foreground);
    }

    /**
     * The order of steps matters: the broadcast manager must exist before onStart registers
     * receivers, the control stub must be inflated before the buttons are looked up, and the
     * recycler view and layout manager must be set before refreshList or restoreListPosition run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audioplayer_1597754323_094317eec7_activity_title);

        // Initialize the music control buttons
        ViewStub musicControls = findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            // A null result from inflate means no control row exists, so the stub is hidden and
            // every later lookup of the control ids returns null, which each caller checks.
            if (controls == null) {
                // Hide the view stub if nothing was inflated
                musicControls.setVisibility(View.GONE);
            }
        }

        // The button fields start as null on a new instance; filling them here also lets
        // updatePlayPauseButtons reuse them instead of searching the view tree again.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);

        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = findViewById(R.id.recycler);
        // The list size does not change the recycler view's own size, which lets RecyclerView skip
        // re-measuring itself when notifyDataSetChanged is called.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the source only once, so a value already set on this instance is not looked up
        // again.
        if (sourceId == -1) {
            sourceId = ActivityUtils.getSourceId(this);
        }

        // True when the track-info dialog was showing or a track-info fetch was in flight before
        // recreation; it decides the age limit passed to loadPlaylist below.
        boolean trackInfoIsPending;

        // Load saved configuration, if any
        if (savedInstanceState != null) {
            trackInfoIsPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoIsPending;
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            // A saved pending item means a fetch was interrupted by recreation, so the dialog
            // state counts as pending even if the dialog itself was not yet showing.
            if (pendingTrackItem != null) {
                trackInfoIsPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // Puts the last shown title back on screen right away, before the audio service
            // connects and updatePlayerControls can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether a refresh animation was requested before the menu existed, whether
            // the refresh item is shown, and whether the playlist came from a saved file.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoIsPending = false;
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // Index of a track to start automatically, consumed once by onServiceConnected or
            // refreshList when the service and the playlist are both present; -1 means no
            // autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index triggers autoplay from a fresh start; the "play
        // first track" path stays off.
        autoPlayPending = false;

        // When no load is running the activity decides here: reload a saved file, or build the
        // playlist synchronously from resources.
        if (!Audioplayer_1597754323_094317eec7_PlaylistManager.isLoading(this)) {
            // The playlist isn't being loaded
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist exists, load it
                long ageLimit = (!showingTrackInfo && !trackInfoIsPending) ? DateUtils.DAY_IN_MILLIS : 0L; // limit: 24 hours
                loadPlaylist(ageLimit);
            } else {
                // No saved playlist exists, build it from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1597754323_094317eec7/playlist_0";
                builder.loadState = Playlist.Builder.LoadState.LOADING;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_types);

                builder.items = null;
                builder.loadState = Playlist.Builder.LoadState.LOADING;

                loadTracks: {
                    // The four arrays must all exist and have equal length; with, say, 3 files, 3
                    // titles but 2 descriptions, items stays null and the playlist is still
                    // stamped and marked LOADED, just without tracks.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        builder.items = new ArrayList<>(trackFiles.length);

                        for (int i = 0; i < trackFiles.length; i++) {
                            // If the state were CANCELLED the labeled break would leave the block
                            // without setting the timestamp or marking the playlist LOADED.
                            if (builder.loadState == Playlist.Builder.LoadState.CANCELLED) {
                                break loadTracks;
                            }

                            // Enum.valueOf throws IllegalArgumentException when a type string in
                            // the resources does not exactly name an AudioItem.Type constant,
                            // which would abort onCreate.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.url = trackFiles[i];
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = type;
                            AudioItem track = itemBuilder.build();
                            builder.items.add(track);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.loadState = Playlist.Builder.LoadState.LOADED;
                }

                // Shuffle and repeat modes come from the saved preferences first, so a freshly
                // built playlist keeps the modes the user last picked.
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();

                // At this point no service connection has set audioService yet, so refreshList
                // only installs the adapter, restores the scroll position and skips its autoplay
                // part.
                refreshList();
            }
        } else {
            // Playlist loading was in progress, wait for it to complete
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.hasSaved(this);
            }

            // The options menu may not exist yet, so startRefreshAnimation may only set
            // progressPending, and onCreateOptionsMenu starts the animation later.
            if (Audioplayer_1597754323_094317eec7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the content ad into its layout slot; onDelayedAdLoad repeats the same call when
        // an ad becomes ready later.
        AdLoader.show(this, findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs after the controls are inflated so the initial color pass reaches every button and
        // text; onToolbarSwatchReady repeats it with a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * A textColor of -1 makes the color come from the toolbar theme's contrast color; if that
     * theme attribute resolves to 0, activeColor keeps its previous value. inactiveColor is a
     * blend of the toolbar theme with activeColor, or equal to activeColor when there is no theme.
     */
    private void applyThemeColors(int textColor) {
        // -1 means: derive the color from the toolbar theme
        if (textColor == -1) {
            int toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ScreenUtils.getContrastColor(ScreenUtils.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Set initial color for inactive indicators & buttons
        inactiveColor = activeColor;

        int toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ScreenUtils.blendColor(ScreenUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playBtn = findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeColor);
        }

        ImageView prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Loading is asynchronous: the manager reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED by local
     * broadcast, and PlaylistManagerReceiver either installs the loaded playlist or falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Load the playlist from a JSON file in the playlist manager service
        Intent intent = new Intent("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1597754323_094317eec7_PlaylistManager.class);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(intent);
    }

    /**
     * On connection the controls are refreshed, the time blink is resumed for a paused track of
     * this playlist, and the playlists are reconciled: a matching non-empty service playlist is
     * adopted, an empty or missing one is replaced by ours, and a different one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, which can resolve to null; every
            // use below checks audioService, and updatePlayerControls falls back to the disabled
            // state in that case.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.State.Paused) {
                startTextBlinking();
            }

            // Set or update the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A playlist with no items counts as "no playlist", so the service receives ours
                // instead of keeping an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist - check whether it's the one of this activity
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's own instance makes later changes to shuffle,
                        // repeat or the current index act on the object the service is actually
                        // playing.
                        playlist = servicePlaylist;
                        // Every handoff resets the service's start index to 0 and turns its
                        // autoplay off, so handing over a playlist never starts playback by
                        // itself; playTrack starts it explicitly.
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist - supply one
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested index wins over the pending "first track" flag; both are cleared
                // after use so reconnecting later does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons depend on getShuffleMode and getRepeatMode, which can fall back to the
            // service's defaults once it is connected.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept, so code that checks
            // audioService for null can still call the disconnected instance.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared cache file, the per-activity cache
     * is merged into it when needed, and a cache sync runs against the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service to the shared cache file
            // The shared cache file is activated in the service. A cache that is open under
            // another name is saved and closed first, so its entries are written out before
            // loadCache replaces it.
            if (CACHE_FILENAME.length() > 0) {
                // Three cases: a cache with no file name is opened directly with the flag true; a
                // cache under another name is saved and closed first; no cache at all opens the
                // shared file with the flag false.
                if (cacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.openCache(CACHE_FILENAME, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.openCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.openCache(CACHE_FILENAME, false);
                }
            }

            // Merge the activity's own cache file, unless it is known to be missing
            boolean notFound = false;
            if (ACTIVITY_CACHE_FILENAME.length() > 0) {
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + ACTIVITY_CACHE_FILENAME, false);
                }

                // When the shared cache is already this activity's file there is nothing to merge,
                // so no loader is started.
                if (!notFound && !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.vallario.songs.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
                    intent.putExtra("com.vallario.songs.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // Runs after the switch so the sync reads the entries of the shared cache rather than
            // those of a previously open file.
            runCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and the session; the cacheService reference itself is not cleared
            // here.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Receives broadcast intents sent by the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Holds the URL that isNewHtml compares against before a new Bad7InfoTask is started for a
     * stream; it is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Returns true only for a non-null URL that differs from lastHtml: with lastHtml null and a
     * stream URL the result is true, and a null URL always gives false.
     */
    private boolean isNewHtml(String audioUrl) {
        return (audioUrl != null && !audioUrl.equals(lastHtml));
    }

    // Recycler view
    protected RecyclerView recyclerView;

    // Recycler view layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Rebuilds the playlist from the resource arrays in the manager service: a skeleton playlist
     * with id, source, modes and owner but no items is handed over, the four array ids tell the
     * manager what to read, and the result is saved after expanding. The answer comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1597754323_094317eec7_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1597754323_094317eec7/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        // Set the playlist the manager will use to perform the expanding operation
        Audioplayer_1597754323_094317eec7_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.vallario.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_files);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_titles);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_descriptions);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1597754323_094317eec7_track_types);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver calls stopRefreshAnimation on success or
        // on an expand error.
        startRefreshAnimation();
    }

    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and the playlist are both ready;
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Syncs the cache with the playlist once both are there: when the cache service connects,
     * and when the playlist is loaded or expanded after that.
     */
    private void runCacheSync() {
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use with this activity as both click and context-menu listener,
     * and later only swaps its playlist. Then it restores the scroll position, syncs the cache and
     * handles autoplay: a track is started only when the service is loading or is paused on
     * another playlist; otherwise the request is dropped but still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        runCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A paused service that already plays this same playlist is not restarted, so
                // returning to the activity does not override the user's pause.
                boolean previouslyActivePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !previouslyActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is consumed even when nothing was started, so a later
                // refresh cannot replay it.
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method returns before touching the pending flag.
                if (!autoPlayPending) {
                    return;
                }

                boolean previouslyActivePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !previouslyActivePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in their own named preferences file, separate from the activity-private
     * file that getPreferences uses for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.vallario.songs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode; since getSavedShuffleMode defaults to SEQUENTIAL whenever the
     * preferences exist, the playlist, service and SEQUENTIAL fallbacks are reached only if
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same fallback chain as getShuffleMode: saved mode, then the playlist's, then the service
     * default, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not an exact
     * ShuffleMode constant name; setShuffleMode stores name(), so values it writes always parse.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the name written by setRepeatMode; a missing key yields OFF, and a string that is not
     * a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();

        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Scrolls to the index written by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, such as on an empty list, and that becomes 0. The player state and
     * current track are written too, and commit writes synchronously before onPause continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indices such as RecyclerView.NO_POSITION (-1) are ignored, so a click on a row
     * being removed does not start playback.
     */
    @Override
    public final void onItemClick(int track) {
        if (track < 0) {
            return;
        }

        // Start playback
        playTrack(track);

        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * True when the service is bound and its playlist matches this activity's playlist, whatever
     * the playback state; broadcasts and the control buttons use it as the gate for acting on the
     * service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. The play entry gets group 15 when the current track is
     * paused and 14 otherwise; both play the track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.itemAt(track);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);

                // "Current" means this playlist is the service's and the track is its current
                // index; the pause, stop and resume entries depend on it.
                boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(track);
                menu.add(current && audioService.isPaused() ? 15 : 14, track, 0, R.string.audio_context_menu_play);
                if (current && audioService.isPlaying()) {
                    menu.add(16, track, 0, R.string.audio_context_menu_pause);
                }
                if (current && audioService.getPlaybackState() != AudioService.State.Stopped) {
                    menu.add(17, track, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the current track, or for any track when the cache service
                // is bound, because then the stored progress can be reset.
                if (current || cacheService != null) {
                    menu.add(18, track, 0, R.string.audio_context_menu_rewind);
                }
                // Streams and non-downloadable items get no download entries, matching the checks
                // repeated in groups 11 and 12.
                if (item.isDownloadable() && !item.type.isStream()) {
                    menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, track, 0, R.string.audio_context_menu_download);
                }
                // Cancel appears only while the entry is QUEUED or DOWNLOADING, and delete only
                // when the cache service reports the URL as cached.
                if (cacheService != null && cacheService.cache != null) {
                    CacheItem.State state = cacheService.cache.getState(item.url);
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (cacheService.isCached(item.url)) {
                        menu.add(19, track, 0, R.string.audio_context_menu_delete_from_cache);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices with no phone radio; setAsSound checks this
            // again before acting.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track, so it goes to the base class; otherwise the group id
     * selects the action, and logEvent marks the actions that are counted for analytics.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item and opens the progress dialog; onPrepareDialog then reads
        // pendingTrackItem and starts the matching info task.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId) {
            // Setting a sound needs two grants in order: when system settings are already writable
            // the storage permission is requested next; otherwise the settings screen comes first
            // and onActivityResult resumes with the storage step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);

                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);
                            String text = msg.length() == 0
                                    ? getString(R.string.listening_to, ActivityUtils.getSourceName(this, sourceId)) : msg;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for this track and wraps it in a PendingIntent that fires once
            // the download ends. It carries the playlist id, the manager prefix, the title if
            // present, and a nested PendingIntent that loads the playlist file so the service can
            // rebuild the playlist.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Two separate request codes keep the play and the load PendingIntents
                        // distinct, since PendingIntents that differ only in extras would
                        // otherwise resolve to the same one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.vallario.songs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.vallario.songs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.vallario.songs.extra.PLAYER_TYPE", 0);

                        playIntent.putExtra("com.vallario.songs.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.vallario.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1597754323_094317eec7_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.vallario.songs.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1597754323_094317eec7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.vallario.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that
                            // carries the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.vallario.songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.vallario.songs.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.vallario.songs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.vallario.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Uses the bound cache service when there is one and otherwise starts it with a
            // DOWNLOAD intent whose autoplay flag is false.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.vallario.songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.vallario.songs.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.vallario.songs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Sends the cancel only while the entry is still QUEUED or DOWNLOADING, with a
            // timestamp and the current cache file name, through the cache service's context.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);

                    if (audioItem != null) {
                        String url = audioItem.url;

                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.State state = cacheService.cache.getState(url);

                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.vallario.songs.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.vallario.songs.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.vallario.songs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.vallario.songs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop act only on the service's current track of this playlist; for any
            // other row the entry does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is reset; for
            // another track only the cache progress is reset. The list is redrawn only when
            // something changed.
            case 18:
                // Rewind to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes the entry itself; otherwise a DELETE intent is sent so
            // the service starts and does it.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.vallario.songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.vallario.songs.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only play and download-and-play set logEvent; the event string and title are built but
        // their values are not used further.
        if (logEvent) {
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * These four flags gate the alarm, notification, ringtone and share context entries, both when
     * the menu is built and when an entry is selected.
     */
    private boolean alarmMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean ringtoneMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the action bar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;

    /**
     * The refresh item is kept only while refreshNeeded is true, and a refresh requested before
     * the menu existed (progressPending) starts its animation now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Marks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleSubMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // Select the item in the submenu that corresponds to the current shuffle mode
                MenuItem selectedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatSubMenuItem != null) {
            SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                // Select the item in the submenu that corresponds to the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS shows as off.
                int selectedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(selectedItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set to true when the activity is being kept across a configuration change and cleared again
     * in onPause.
     */
    private boolean resumingFromConfigChange;

    /**
     * Handled items return true; a false result passes the item to the base class, which happens
     * for the shuffle entries and for repeat entries chosen while no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // Jumps only when the service plays this playlist and has a track; otherwise a
                // toast says there is no current track.
                if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // Update the list from its source
                saveListPosition();
                expandPlaylist();

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // Builds the share text from the service's current track: the formatted title, then a
            // space, then the URL. A title "Song" with URL "a.mp3" gives the listening_to text for
            // "Song" followed by " a.mp3". Without a service track it uses the playlist's current
            // item, and with nothing at all it uses the source name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // The placeholder title shown when nothing plays is not a real title, so it is
                    // skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    msg = getNowPlayingText(playlist.currentItem());
                }

                String text = msg.length() == 0
                        ? getString(R.string.listening_to, ActivityUtils.getSourceName(this, sourceId)) : msg;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Bundle keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Keys inside the mode preferences file for the saved shuffle and repeat modes.
     */
    final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Track-info texts filled by fillTrackInfo, shown by onPrepareDialog and kept in the instance
     * state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;

    protected static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * True while the info dialog is open; it is cleared by OK or cancel, and onPrepareDialog fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Called from a task listener or directly; the pending fields are cleared at once, while the
     * dialog work is posted to the main-thread handler. The progress dialog is removed before the
     * info dialog is shown, and the scroll offset is reset for the new content.
     */
    private void onInfoTaskFinished(final AudioItem item, final TrackMetadata metadata) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Non-empty metadata turns the title into "title, blank line, description" and builds a
     * five-line status block; "Live" with description "Jazz" becomes "Live", two separators, then
     * "Jazz". Artist, album and year are set to empty here, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;

        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
        // "no metadata".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() : item.title;
            // A non-zero streamStatus reads as online; the listener counts and bitrate are
            // inserted into their format strings, one per line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The control views are looked up lazily and cached; onStop clears trackTitleView and seekBar
     * so the next start looks them up again.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * One toast instance is reused, so repeated mode toggles replace its text rather than stacking
     * new toasts.
     */
    private Toast toast = null;

    /**
     * True when the playlist came from a saved file; it drives the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The activity's playlist; it can be replaced by the service's instance on connect or by the
     * manager's loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * Gets now playing text for the given audio item.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    nowPlayingText = (nowPlayingText.length() > 0 ? (nowPlayingText + " ") : nowPlayingText) + item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Looks the view up on first use and silently skips the update when the layout has no
     * current-time view.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Posts the first toggle after the blinker's delay; the running flag keeps a second call from
     * posting another chain.
     */
    private void startTextBlinking() {
        if (textBlinker != null) {
            if (!textBlinker.running) {
                textBlinker.handler.postDelayed(textBlinker.runnable, textBlinker.delayMillis);
                textBlinker.running = true;
            }
        }
    }

    /**
     * The blink may have left the text invisible, so it is made visible again; nothing happens
     * until the time view has been looked up.
     */
    private void stopTextBlinking() {
        if (textBlinker != null && timeCurrentView != null) {
            textBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar to 0 and the elapsed time to "0:00", looking the seek bar up first if
     * needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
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
     * Starts false, so the first toggle sets the time view to INVISIBLE and flips the flag to
     * true; the next one makes it visible again.
     */
    private boolean timeTextVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // Toggles the visibility of the current time while paused
    private RepeatingRunnable textBlinker = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * on pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the seek bar again after one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Re-fetches the seek bar on every call. When the service plays this playlist it sets the
     * maximum to the duration, fills title, position and total time, schedules the progress
     * updater and attaches the seek listener; otherwise it disables and resets every control and
     * redraws the list.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the text only when no title view is cached yet,
                    // no text was shown, or the placeholder is showing, so a title from a
                    // now-playing broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Update the seek bar after one second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags while this playlist is the service's; the time text
                // follows the thumb so the label matches the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTextBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
     * placeholder to tell whether a real title is showing.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * "Playing" is forced to false unless the service plays this playlist, so exactly one of the
     * two buttons is visible and it reflects this activity's state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the inactive color, SHUFFLE keeps the
     * drawable and uses the active color, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's playlist and reshuffles it, then sets the same mode on the service's
     * playlist. The activity's shuffle order is copied when its size fits: an order of 10 for 10
     * service items is copied, but for 12 items the service playlist shuffles itself. The mode is
     * then saved and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;

                // Reuse the activity's shuffle order if it fits the service playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }

                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; OFF
     * is tinted with the inactive color and the two repeating modes with the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the icon and the saved preference,
     * so the mode survives restarts even without a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages; otherwise it updates and shows the shared toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Treats the cache entry's file name as a path and needs a bound cache service and a non-empty
     * name before checking the disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the service already plays it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                Playlist current = playlist;
                boolean same = true;

                if (current != servicePlaylist) {
                    // instanceof is false for null, so a missing activity playlist counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.advanceReason, current.advanceReason)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();

                    // The stored index is trusted only while it still points at the item the
                    // service is playing; otherwise the search starts again from -1.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // Look for the same item first
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }

                            // Then for an item with the same URL
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        // The URL match ignores case, so an item whose URL differs
                                        // only in letter case still keeps its place as current.
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(k).url)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When no match was found the index stays -1, fails isValidIndex, and the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the new playlist reports the same
                // playing, paused or stopped state as the one it replaces.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * True when a refresh animation was requested before the menu item existed; it is saved in the
     * instance state, and onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean progressPending;

    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is true only when a saved
     * playlist exists.
     */
    private boolean refreshNeeded;

    private MenuItem refreshMenuItem;

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refilling them on
     * each show; removeDialog drops the instance so it is built again. The info dialog keeps its
     * inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Cancelling the progress dialog stops the running info task and clears the pending
            // item, so a late result does not open the info dialog.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog each row is shown only when its text is
     * non-empty. For the progress dialog the task is chosen by item type: streams use Bad7InfoTask
     * when isNewHtml allows it, local items use AssetInfoTask on the asset descriptor, and other
     * items use FileInfoTask with the URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows a fixed "no title" text instead of a blank
                    // header.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistDiv = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistDiv != null) {
                        artistDiv.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistDiv != null) {
                        artistDiv.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumDiv = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumDiv != null) {
                        albumDiv.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumDiv != null) {
                        albumDiv.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearDiv = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearDiv != null) {
                        yearDiv.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearDiv != null) {
                        yearDiv.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDiv != null) {
                        shoutcastDiv.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastDiv != null) {
                        shoutcastDiv.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDiv != null) {
                        descriptionDiv.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; before layout the view has
                        // no content height and scrollTo would have no effect.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionDiv != null) {
                        descriptionDiv.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A URL equal to lastHtml skips the fetch and reports empty metadata, so only
                    // the title and description are shown.
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onFinished(TrackMetadata metadata) {
                                onInfoTaskFinished(item, metadata);
                            }
                        };
                        Bad7InfoTask task = new Bad7InfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(item.url);
                        return;
                    }

                    // Passing the empty-metadata instance makes fillTrackInfo take its "no
                    // metadata" branch; the dialog work itself is posted, so it runs after
                    // onPrepareDialog returns.
                    onInfoTaskFinished(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onFinished(TrackMetadata metadata) {
                        onInfoTaskFinished(item, metadata);
                    }
                };

                if (item.isLocal()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingInfoTask = task;

                    try {
                        String itemUrl = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // A playlist folder "music" with URL "a.mp3" opens "music/a.mp3"; with a
                        // null or empty folder the URL is used as the asset path as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;

                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a file descriptor; the handler below then reports empty
                        // metadata.
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The pending fields are cleared before posting so a rotation in between
                        // does not restart the same failing fetch.
                        pendingInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onInfoTaskFinished(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(listener);
                pendingInfoTask = task;
                task.execute(item.url);
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Item whose info is being fetched; it is written to the instance state so the fetch can be
     * restarted after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info task; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * With no refresh menu item yet, progressPending stays true and onCreateOptionsMenu starts the
     * animation later; with an item it is expanded now and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a later
     * menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Set on connection to the cache service; every caller checks it for null because the
     * connection can arrive after the user starts acting.
     */
    private AudioCacheService cacheService;

    private AudioCacheInterface cacheSession;

    private boolean cacheServiceBound;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives broadcast intents sent by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // This activity is not currently running its own playlist
                return;
            }

            if ("com.vallario.songs.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String stateVal = intent.getStringExtra("com.vallario.songs.extra.STATE");
                intent.getIntExtra("com.vallario.songs.extra.PLAYER_TYPE", 0);

                // AudioService.State.valueOf throws NullPointerException when the extra is missing
                // and IllegalArgumentException for an unknown name, so senders must include a
                // valid state.
                switch (AudioService.State.valueOf(stateVal)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTextBlinking();

                        // Clears a real title on stop but leaves the placeholder text as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTextBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.vallario.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position changed
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.vallario.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.vallario.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder; a non-empty text arriving while the service
                // is stopped and a real title is showing blanks the title instead, matching the
                // Stopped handling.
                String nowPlaying = intent.getStringExtra("com.vallario.songs.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.vallario.songs.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.vallario.songs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.vallario.songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;

    /**
     * True only after onServiceConnected has run; playTrack binds again with its play intent while
     * it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so onStart does not bind a second time while a connection is still
     * pending; onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;

    /**
     * Synchronizes the cache service state with the playlist and playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1597754323_094317eec7 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since existing cached files can still
                // be read.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean downloadEnabled = NetworkGate.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (currentPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item as current makes gotCurrentItem false for every row, so no
                        // row is marked as playing and stale playing rows are stopped.
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        // URLs are normalized and compared ignoring case to find the row the
                        // service is playing.
                        boolean gotCurrentItem = currentItem != null && item.url != null && currentItem.url != null &&
                                AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));

                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A set downloaded flag is cleared when the file is gone or storage is
                            // unmounted; an entry in DOWNLOADED state without the flag either gets
                            // the flag or falls back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(mounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                }
                                result = true;
                            }

                            CacheItem.State status = cacheItem.state;

                            // Re-queues entries left QUEUED when downloads are allowed, but only
                            // for downloadable non-stream items.
                            if (downloadEnabled && status == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    // Add the file to the download queue
                                    activity.cacheService.queueDownload(item.url);
                                }
                            } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                    && (!currentPlaylistPlaying || !gotCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                result = true;
                            }
                        }

                        // Marks the current row STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state its status is left as it was.
                        if (currentPlaylistPlaying && gotCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.PLAYING);
                                }

                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }

                                if (mounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                }
                            }

                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed Boolean, so the cast and unboxing here assume
            // that exact return type.
            Boolean needRefresh = (Boolean) result;

            // A cancelled task or a destroyed list skips the redraw, and the adapter is redrawn
            // only when an entry changed.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Shows a message box with the specified message and buttons.
     *
     * @param message        The message shown in the dialog.
     * @param listener       Button click listener
     * @param cancelListener Cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or outside touch calls the
        // cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The three codes name the sound type throughout the chain and also serve as the request codes
     * that onRequestPermissionsResult switches on.
     */
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;

    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;

    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Both the "set" and the "error" action are accepted, and neither one updates the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.vallario.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.vallario.songs.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Default colors used until applyThemeColors resolves colors from the toolbar theme or a
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Holds the toolbar swatch color that onToolbarSwatchReady applies to the music control
     * background.
     */
    private int toolbarColor;

    /**
     * Stores the request first so asynchronous answers can find it. Without the storage permission
     * it either explains first or asks straight away, and the result arrives in
     * onRequestPermissionsResult; when the permission is already granted the sound is set at once
     * and the request cleared.
     */
    private void requestStoragePermissionThenSet(final int permissionType, final int track) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;

        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, which equals the
                                // permissionType argument unless another request replaced it while
                                // the dialog was open.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1597754323_094317eec7.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        switch (permissionType) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: setAsSound(track, RingtoneManager.TYPE_RINGTONE); break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: setAsSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: setAsSound(track, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need, then opens the system "modify settings" screen for this package with
     * request code 50. onActivityResult checks the grant again and continues with the storage
     * step; a negative answer or a cancel clears the request.
     */
    private void requestWriteSettingsThenSet(final int permissionType, final int track) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;

        // Ask the user to allow modifying system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.vallario.songs"));

                        // Redirect the user to system settings
                        startActivityForResult(intent, 50);
                        return;
                    }

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Empty results, which happen when the prompt is interrupted, count as denied; the request is
     * cleared in every case, including unrelated codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 belongs to the settings screen; the write permission is checked again
        // because the screen returns no usable result, and only a stored request continues to the
        // storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets the index on the activity's playlist, then needs both an adapter item and a connected
     * service: the playlist is handed over and a play action with TRACK_INDEX is started. When the
     * service has not connected yet, only the index changes.
     */
    private void playTrack(final int track) {
        if (playlist != null) {
            // Set the index for the current playlist
            playlist.setCurrentIndex(track);
        }

        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoPlay(false);

            // Start the audio service if it's not running yet
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.vallario.songs.extra.TRACK_INDEX", track);
            startService(i);

            // Clearing the cached title view forces updatePlayerControls to treat the title as
            // missing and show the service's title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to AudioService
                bindingStarted = true;
                // Binds with the same play intent; onServiceConnected then finishes the UI update,
                // so the method returns early.
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Service is already bound - just update UI
            updatePlayerControls();
        }
    }

    /**
     * The playlist travels through the manager's static slot, so it must be set before the service
     * starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1597754323_094317eec7_PlaylistManager.class);
        intent.putExtra("com.vallario.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1597754323_094317eec7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play resumes the current index, pause and stop act on the service, and previous or next
     * either go through the service or, when another playlist is playing, only move this
     * playlist's index and redraw the list. Shuffle toggles between two modes and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to start at index 0.
                    intent.putExtra("com.vallario.songs.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.vallario.songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart, an expanded playlist is rebuilt and a saved one reloaded if older than 24
        // hours. Other states are left as they are.
        if (playlistExpandable) {
            // Refreshes ads only for an expandable playlist, before the saved status is read.
            AdLoader.refresh();

            PlaylistStatus status = Audioplayer_1597754323_094317eec7_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info task so its result cannot reach a destroyed activity, and drops
     * the service reference; unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position on every pause so the next refreshList scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        resumingFromConfigChange = false;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on; on older versions the write-settings
     * permission is granted at install, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE, as
     * on devices without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Unlike CacheSyncTask, read-only storage counts as not mounted here, because setting a sound
     * needs to write a file.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: writable storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, a phone radio. The item, the playlist folder and the sound type then go to
     * SetRingtoneService, which reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(final int track, final int type) {
        if (isExternalStorageMounted()) {
            // Set as ringtone, notification sound or alarm sound
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.itemAt(track) : null;

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the sound in a separate service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.vallario.songs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.vallario.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.vallario.songs.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Display an error message
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * setAsSound passes only those.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Binds both services once per start, registers the three receivers through the local
     * broadcast manager, and updates the controls, which show the disabled state until the audio
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Initialize the stream player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService
        if (!serviceBound && !bindingStarted) {
            // The cache service is bound inside the same guard, so both bindings are made together
            // when the audio binding starts.
            bindingStarted = true;

            Intent intent = new Intent("com.vallario.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.vallario.songs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver for AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.vallario.songs.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.vallario.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.vallario.songs.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.vallario.songs.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.vallario.songs.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
            }
        }

        // Set up the receiver for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.vallario.songs.SetRingtoneService.RINGTONE_SET");
            broadcastIntentFilter.addAction("com.vallario.songs.SetRingtoneService.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastIntentFilter);
            }
        }

        // Registered only between onStart and onStop, so load and expand results that arrive while
        // stopped are not received; onRestart then asks again.
        if (playlistManagerReceiver == null) {
            // Set up the receiver for PlaylistManager broadcasts
            IntentFilter playlistBroadcastIntentFilter = new IntentFilter("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistBroadcastIntentFilter.addAction("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistBroadcastIntentFilter.addAction("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistBroadcastIntentFilter.addAction("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistBroadcastIntentFilter.addAction("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.ERROR");
            playlistBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistBroadcastIntentFilter);
            }
        }

        // Update the player controls
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers, drops cached views and stops
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1597754323_094317eec7_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service and unregister receivers
        if (serviceBound) {
            // Unbinds only after a completed connection, and clears bindingStarted there so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The dialog's scroll offset is read live from its scroll view, so a rotation keeps the
     * reader's place in a long description.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_HTML_KEY, lastHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewParent != null) {
                trackInfoScrollY = scrollViewParent.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressPending);
        savedInstanceState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);

        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * A broadcast receiver responsible for state management of the playlist (loading, saving, expanding, error handling)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from file
                boolean activeSame = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1597754323_094317eec7_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Keep the repeat mode and shuffle mode from existing values
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the loaded playlist back right away, so the file also holds the modes
                    // just applied.
                    savePlaylist();

                    if (activeSame) {
                        // Sync the active audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.State.Paused) {
                        // A paused track of this playlist resumes the time blink after the
                        // controls were refreshed.
                        startTextBlinking();
                    }
                }
            } else if ("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, build it from its source
                expandPlaylist();
            } else if ("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activeSame = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1597754323_094317eec7_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (activeSame) {
                        // Sync the active audio service playlist
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                // Stops the spinner even when the manager gave no playlist, so the refresh item
                // never stays stuck.
                stopRefreshAnimation();
            } else if ("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.vallario.songs.Audioplayer_1597754323_094317eec7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.vallario.songs.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know; any status
                    // other than ERROR_EXPANDING is ignored.
                    switch (PlaylistStatus.valueOf(status)) {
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
}

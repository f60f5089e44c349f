package com.vallario.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597754323_094317eec7_PlaylistManager extends IntentService {

    // Name prefixes shared by actions, extras, broadcasts and preferences
    private static final String APP_PREFIX = "com.vallario.songs.";
    private static final String PREFS_NAME =
            APP_PREFIX + "Audioplayer_1597754323_094317eec7.PlaylistManager";
    private static final String PACKAGE_PREFIX = PREFS_NAME + ".";

    // Actions to post as commands to this service
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Extra keys for parameters passed to Intent extras
    public static final String EXTRA_FILES_RES_ID =
            APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            APP_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            APP_PREFIX + "PlaylistManager.extra.STATUS";

    // Preference key for the status
    private static final String STATUS_KEY = "STATUS";

    // Broadcasts which can be listened for in Activities or Fragments
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    // Current Playlist loaded or expanded by this IntentService
    private static Playlist currentPlaylist;

    // Jobs for loading and expanding, kept so that they can be requested to stop
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audioplayer_1597754323_094317eec7_PlaylistManager() {
        super(Audioplayer_1597754323_094317eec7_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an Intent to load a Playlist from a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597754323_094317eec7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the Playlist stored in the given file
     *
     * @return The deserialized Playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // The time is taken before the load starts, so a slow load does not make the playlist
            // look older than it was when the request began.
            this.loader.load(this, filename);

            // The loading of the Playlist may have been cancelled from another thread
            if (loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.State.FAILED)) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Check the age of the Playlist
            long ageMillisecs = currentTimeMillis - loader.timestamp;
            // A zero or negative max age turns the check off. A negative age, meaning the stored
            // timestamp lies in the future, counts as too old. For example, with a max of
            // 86,400,000 ms (one day), an age of 90,000,000 ms is STALE and an age of 3,600,000 ms
            // is FRESH.
            boolean tooOld = maxAgeMillisecs > 0 && (ageMillisecs < 0 ||
                    ageMillisecs > maxAgeMillisecs);

            if (tooOld) {
                // The Playlist is too old
                setStatus(PlaylistStatus.STALE);
            } else {
                // The Playlist is good to go
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.preparePlaylist(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the current status of the Playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key means no status has been written yet, which reports UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only an exact enum constant name. setStatus writes status.name(),
            // which keeps the stored value in that form.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPackagePrefix() { return PACKAGE_PREFIX; }

    /**
     * Public method to set the current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597754323_094317eec7_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected before SAVING is stored, so a bad request never shows up
        // as a save in progress.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving job in the loader field lets onDestroy see it, and its SAVING guard
        // leaves the write running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the Playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Sends a broadcast that the Playlist was saved successfully
     */
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast the successful, completed Intent to any listening Activities
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the current status of the Playlist manager to the shared preferences
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus, isLoading and the related checks see
                // the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast reporting an error
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error to any listening Activities
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra reports the status field as it is now. Callers must call setStatus before
        // broadcastError so that listeners receive the right error state.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current Playlist for caching
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if expanding has started
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding has started
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if saving or expanding has started,
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to exist before any intent is handled, because every result is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader and expander jobs
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.State.PENDING ||
                        loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            // Cancel a loading that is still under way, but only when NOT saving
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING ||
                expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            // Cancel an expanding that is still under way
            expander.cancel();
        }
        // Always call the superclass
        super.onDestroy();
    }

    /**
     * Handles the commands posted to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the max age falls back to one day. createLoadIntent
                // always puts 0L, so intents built there skip the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // LOADING is already stored at this point, so an empty filename has to overwrite
                // it with an error before returning.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Respond to cancellation message
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // Broadcast the unsuccessful, completed Intent to any listening Activities
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    this.broadcastPlaylistLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read into a local once, so the whole expansion works on one
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids of the string arrays describing the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here. A null filename still reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    String[] files, titles, descriptions, trackTypes;


                    // Handle request received after cancellation message
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else {
                        // First load the string arrays from the resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from the main thread while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions  = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.subtitle = playlist.subtitle;
                                this.expander.iconUri = playlist.iconUri;
                                this.expander.description = playlist.description;
                                this.expander.extras = playlist.extras;
                                // then build the expanded Playlist from them
                                expandedPlaylist = this.expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // The expanding of the playlist may have been cancelled from another thread
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (expandedPlaylist != null) {
                        // Handle request received after playlist was fully built
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.updatePlaylist(expandedPlaylist);

                        // Broadcast that the Playlist has been fully expanded
                        this.broadcastPlaylistExpanded(expandedPlaylist);

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Saving comes after the EXPANDED broadcast, so the status moves on to
                            // SAVED or ERROR_SAVING once the expansion has already been announced.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                } else {
                    // There is no current Playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // playlistId is always null on this path, so the error broadcast carries
                    // neither a filename nor an id.
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, to SAVING or to an error, so this write only
                // makes the request visible early.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Action is handled in onStartCommand() which cancels the running jobs
            }
        }
    }

    /**
     * Broadcasts that the Playlist has been expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast the successful, completed Intent to any listening Activities
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing the shared playlist with the expanded one means a later SAVE without a
        // playlist argument writes the expanded tracks.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast that the Playlist was loaded successfully
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Broadcast the successful, completed Intent to any listening Activities
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before the broadcast goes out, so a receiver that calls
        // getCurrentPlaylist gets the loaded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy on the worker thread. The cancelled flag is
        // never reset for this instance, so any LOAD or EXPAND handled later by it also reports as
        // cancelled.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action != null && action.equals(ACTION_CANCEL)) {
            // Handle the cancel message immediately in order to stop the running jobs
            cancelled = true;
            // Stop the playlist loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // Stop the playlist expander
            if (expander != null) {
                expander.cancel();
            }
            // Forcibly stop this service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

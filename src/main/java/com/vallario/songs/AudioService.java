/*
 * Plays a playlist one track at a time, building a fresh MediaPlayer for each track.
 * onStartCommand dispatches the five actions. A PLAY for a playlist id that neither the service
 * nor preparedPlaylist holds records the id and sends the intent's load PendingIntent. The static
 * preparePlaylist hook then posts the arrived playlist to the running instance on the main thread,
 * which plays the waiting track. play prepares asynchronously, onPrepared starts playback, and
 * onCompletion advances through the playlist. setState mirrors every change into the playlist and
 * broadcasts it.
 */
package com.vallario.songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist's tracks with MediaPlayer. Clients bind to it for its state and start it with
 * the play, pause, stop, next and previous actions; it reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play sets Preparing, onPrepared sets Playing, PAUSE moves Playing to Paused, and stop,
     * completion at the end and errors set Stopped.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.vallario.songs.audio.action.";
    private static final String EXTRA_PREFIX = "com.vallario.songs.extra.";
    private static final String BROADCAST_PREFIX = "com.vallario.songs.broadcast.";

    /** The playlist the manager last loaded or expanded. */
    private static volatile Playlist preparedPlaylist;
    /** The running service, told when the manager hands on a playlist. */
    private static volatile AudioService running;

    /**
     * Read only by setPlaylist, and only while auto play is on.
     */
    public int startTrackIndex;
    private boolean autoPlay;
    /**
     * Bound to the main looper, so onPlaylistArrived runs on the main thread whichever thread
     * calls preparePlaylist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Stays -1 until the first play; getCurrentItem reads it only when the state is not Stopped.
     */
    private int playingIndex = -1;
    private State state = State.Stopped;
    /** The playlist a PLAY waits for while the manager loads it, and the track to play then. */
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    /** The manager loaded a playlist. */
    public static void preparePlaylist(final Playlist loaded) {
        // Kept even with no service running, so a later PLAY for this id can take it without
        // another load.
        preparedPlaylist = loaded;
        // running is volatile and cleared in onDestroy, so it is read once into a local before the
        // post.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    /** The manager expanded a playlist. */
    public static void updatePlaylist(Playlist expanded) {
        preparePlaylist(expanded);
    }

    private void onPlaylistArrived(Playlist arrived) {
        // Only the playlist awaited by a PLAY is played. The waiting id is cleared first, so a
        // second arrival of the same playlist is ignored.
        if (arrived.id != null && arrived.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            setPlaylist(arrived);
            play(waitingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static preparePlaylist reach this instance. onDestroy clears it only while it
        // is still this instance, so a newer service is not unset.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service gets a null intent; its null action matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A null id or the current playlist's id skips loading and plays from the playlist
            // already held.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                Playlist prepared = preparedPlaylist;
                if (prepared == null || !id.equals(prepared.id)) {
                    // Have the manager load the playlist; it is played when it arrives.
                    waitingPlaylistId = id;
                    waitingTrackIndex = track;
                    PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                    if (load != null) {
                        try {
                            load.send();
                        } catch (PendingIntent.CanceledException e) {
                            broadcastError(e.toString());
                        }
                    }
                    return START_NOT_STICKY;
                }
                setPlaylist(prepared);
            }
            // Resumes where the player paused when no track is named or the paused one is.
            // Otherwise playback restarts, with a missing track resolved to the playlist's current
            // index, or to 0 when that is -1.
            if (state == State.Paused && (track < 0 || track == playingIndex)) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                play(track >= 0 ? track : Math.max(playlist.currentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE during Preparing is ignored, so the track still starts once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user skip, unlike COMPLETED in onCompletion; nothing plays when the
            // playlist reports no next track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.currentIndex());
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Releasing first ensures at most one MediaPlayer is held at a time.
        releasePlayer();
        // Keeps the playlist's own index in step with playingIndex for later next and previous
        // calls.
        playlist.setCurrentIndex(index);
        playingIndex = index;
        AudioItem item = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // State and track broadcasts go out before prepareAsync, so listeners learn of the new
            // track before onPrepared reports Playing.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening the source leaves the service Stopped with the player
            // released before the error is reported.
            stop();
            broadcastError(getString(R.string.error_playing_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Taken before stop, because getCurrentItem returns null once the state is Stopped.
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the latest state too, so holders of the playlist see it without
        // binding.
        if (playlist != null) playlist.state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // IntentFilter requires every category of the intent to be in the filter, so receivers
        // must list the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto play on, plays its startTrackIndex track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto play on, taking a playlist starts its startTrackIndex track at once.
        if (autoPlay) play(startTrackIndex);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    /** The track being played, prepared or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        // For example, after a PAUSE this still returns the paused track, and after a stop it
        // returns null.
        return playlist != null && state != State.Stopped ? playlist.itemAt(playingIndex) : null;
    }

    public String getTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    /** The position in the track in milliseconds, or -1 when there is none. */
    public int getPosition() {
        // Preparing also gives -1, so the player is not queried before it is prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isLoading() {
        return state == State.Preparing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A stream that is paused or still preparing counts as not streaming.
        return isPlaying() && item != null && item.type.isStream();
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Reports the position that was asked for, not one read back from the player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when no playlist is held, so the mode does not carry over to a later one.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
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

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}

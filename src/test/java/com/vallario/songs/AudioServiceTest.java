/*
 * Exercises AudioService on Robolectric's shadow media player, where each track lasts two seconds
 * and prepares at once. Before each test a service is created, read back through its binder and
 * given a playlist expanded from the app's track resource arrays; tests send control actions as
 * start commands, run the main looper and check the state, the current title and the local
 * broadcasts. Two tests play a playlist the service does not hold, which the playlist manager must
 * expand or load first.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String B = "com.vallario.songs.broadcast.";
    static final String STATE = "com.vallario.songs.extra.STATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(app, B + "STATE_CHANGED",
            B + "NOW_PLAYING_TEXT_CHANGED", B + "POSITION_CHANGED", B + "ERROR");
    private AudioService service;

    /** Every track lasts two seconds on the shadow media player, and prepares at once. */
    static void giveTracksTwoSeconds() {
        // The provider answers for every data source, so any track of the playlist gets the same
        // timing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo takes the duration and the preparation delay in milliseconds: 2000 and
                // 0.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    @Before
    public void bindService() {
        giveTracksTwoSeconds();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Reads the service back through its binder, as a bound client would; the local reference
        // keeps it reachable, so the weak reference still holds it.
        service = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();
        // Four parallel resource arrays give the tracks' files, titles, descriptions and types;
        // the assertions below rely on track 0 being Morning Tone, 1 Evening Chime and 2 Night
        // Hum.
        Playlist playlist = new Playlist.PlaylistExpander("app", "Songs").expand(
                app.getResources().getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_files),
                app.getResources().getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_titles),
                app.getResources().getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_descriptions),
                app.getResources().getStringArray(R.array.Audioplayer_1597754323_094317eec7_track_types)).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action);
        // A negative track sends no TRACK_INDEX extra, so the action applies to the current track.
        if (track >= 0) intent.putExtra("com.vallario.songs.extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        // Runs the work the command posted so state and broadcasts have settled before the test
        // looks.
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTheTitle() {
        send(service.getPlayAction(), 1);
        // Waiting for the Playing state also collects the broadcasts sent before it.
        broadcasts.await(B + "STATE_CHANGED", STATE, "Playing");
        // The expected order is Preparing, then the new title, then Playing; actions() drops the
        // common prefix.
        assertEquals("[STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED]",
                broadcasts.actions().toString());
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra(STATE));
        assertEquals("Evening Chime", broadcasts.received.get(1)
                .getStringExtra("com.vallario.songs.extra.NOW_PLAYING_TEXT"));
        // The duration is the 2000 ms that the shadow player reports.
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void controlsChangeStateAndTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getPlaybackState());
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.State.Playing, service.getPlaybackState());
        // Seeking to 500 ms must broadcast that position.
        service.seekTo(500);
        assertEquals(500, broadcasts.await(B + "POSITION_CHANGED")
                .getIntExtra("com.vallario.songs.extra.SEEK_POSITION", 0));
        // Next moves from track 0 to track 1, and Previous below brings track 0 back.
        send(service.getNextAction(), -1);
        assertEquals("Evening Chime", title());
        send(service.getPreviousAction(), -1);
        assertEquals("Morning Tone", title());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.State.Stopped, service.getPlaybackState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Running 2500 ms passes the 2000 ms track's end; ONE_TRACK replays track 1 and keeps
        // playing.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Evening Chime", title());
        assertEquals(AudioService.State.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is the last one, so ALL_TRACKS wraps round to track 0.
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Morning Tone", title());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track stops playback.
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(AudioService.State.Stopped, service.getPlaybackState());
    }

    @Test
    public void playOfAPlaylistThatTheManagerExpandsPlaysItsTracks() {
        AudioService.preparePlaylist(null);
        // The play names a playlist id the service does not hold, so it cannot start playing on
        // its own.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.vallario.songs.extra.TRACK_INDEX", 2)
                .putExtra("com.vallario.songs.extra.PLAYLIST_ID", "list"), 0, 1);
        // The manager's expansion and save of the playlist lets the service go on to play track 2.
        PlaylistManagerTest.expandAndSave(app,
                new Broadcasts(app, PlaylistManagerTest.PREFIX + "broadcast.PLAYLIST_SAVED"));
        broadcasts.await(B + "STATE_CHANGED", STATE, "Playing");
        assertEquals("Night Hum", title());
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThroughTheManager() throws Exception {
        // The current playlist is saved under a new id and then cleared from the service, so the
        // play below finds nothing and must load it.
        Playlist saved = service.getPlaylist();
        saved.id = "saved list";
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        service.setPlaylist(null);

        // The load request travels as a pending intent in the play command.
        Intent load = Audioplayer_1597754323_094317eec7_PlaylistManager.createLoadIntent(app, "saved.json");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.vallario.songs.extra.TRACK_INDEX", 2)
                .putExtra("com.vallario.songs.extra.PLAYLIST_ID", "saved list")
                .putExtra("com.vallario.songs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // The system delivers the pending intent to the manager.
        PlaylistManagerTest.start(null, shadowOf(app).getNextStartedService());
        // Playing can only follow once the manager has loaded the file and handed the playlist
        // over.
        broadcasts.await(B + "STATE_CHANGED", STATE, "Playing");
        assertEquals("Night Hum", title());
    }
}

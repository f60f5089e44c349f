/*
 * Drives the player activity through AppHost: a fresh launch before each test, a quit after, and
 * host.settle() after taps so that services and the main looper catch up. Assertions go through
 * the screen's views and through the running AudioService, and restarts within one test show what
 * the app keeps. Playlist manager broadcasts reveal whether a launch expanded the shipped tracks
 * or loaded the saved file. The context menu helpers are static so that PlayerCacheTest can reuse
 * them.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Prefix of the playlist manager's actions; the broadcasts recorded with it show whether a
     * launch expanded the resource tracks or loaded the saved file.
     */
    static final String MANAGER = Audioplayer_1597754323_094317eec7_PlaylistManager.getPackagePrefix();
    private final AppHost host = new AppHost();
    private final Broadcasts playlistBroadcasts = new Broadcasts(host.app,
            MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED");
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = host.launch();
    }

    @After
    public void quit() {
        host.quit();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The child index matches the track index only while the list sits at the top; the scrolling
     * test reads adapter positions instead.
     */
    private View row(int track) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.settle();
    }

    private AudioService player() throws Exception {
        return host.running(AudioService.class);
    }

    /** Long-presses the track's row and picks the context menu entry with that title. */
    static void pickFromContextMenu(AppHost host, View row, int title) throws Exception {
        clickInContextMenu(host, row, title);
        host.settle();
    }

    /**
     * Long-presses the row, takes the newest AlertDialog as the context menu, and clicks the entry
     * whose text equals the resource string. It does not settle, so a caller can act before the
     * click's work runs. If no entry matches, for example after a menu title is renamed, it throws
     * an AssertionError naming the string.
     */
    private static void clickInContextMenu(AppHost host, View row, int title) {
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String wanted = host.app.getString(title);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // The entry's toString is compared, so menu entries must render as their plain title.
            if (wanted.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + wanted);
    }

    @Test
    public void screenListsTheShippedTracksUnderTheToolbarWithControls() {
        // The title is read through the support action bar, which needs the AppCompat cast.
        assertEquals("Songs", ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.track_row_title)).getText());
        assertEquals("Night Hum", ((TextView) row(2).findViewById(R.id.track_row_title)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        // Row 1 is the shipped Evening Chime track, whose total time is expected to show 0:03.
        tap(row(1));
        assertEquals("Evening Chime", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 1.1 seconds of looper time should move the clock to 0:01 and the seek bar to at least
        // 1000, since the bar counts milliseconds.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        tap(row(0));
        tap(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, player().getPlaybackState());
        tap(activity.findViewById(R.id.next));
        assertEquals("Evening Chime", player().getCurrentItem().title);
        tap(activity.findViewById(R.id.prev));
        assertEquals("Morning Tone", player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, so the
        // player is asked to seek to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, player().getPosition());
    }

    @Test
    public void modesSwitchAndAreKeptAcrossARestart() throws Exception {
        // The first shuffle tap turns shuffle on; the first repeat tap selects repeat-one, as
        // shown by the toast and the icon's resource.
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu items then set repeat-all and shuffle off, so the restart checks values that
        // differ from what the taps left.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);

        host.quit();
        activity = host.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tap(row(2));
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share text is "Listening to " plus the title of the playing track, here row 2.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night Hum", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOpensTheDialog() throws Exception {
        pickFromContextMenu(host, row(1), R.string.audio_context_menu_track_info);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A higher, ringing E", ((TextView) dialog.findViewById(R.id.description_text)).getText());

        // Turned while the info is read: the system brings the progress dialog back before the
        // saved playlist is loaded again. Robolectric's recreate leaves that step to the test.
        dialog.dismiss();
        // The non-settling helper is used so that the recreate lands before the info for row 0 has
        // been shown.
        clickInContextMenu(host, row(0), R.string.audio_context_menu_track_info);
        host.activity.recreate();
        // The recreated instance is reached through host.activity, because the activity field
        // still refers to the old one.
        host.activity.get().showDialog(Audioplayer_1597754323_094317eec7.DIALOG_TRACK_INFO_PROGRESS);
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the app
     * may change system settings.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void soundItemsGoThroughTheirPermissionsToSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting with write-settings refused makes the ringtone entry show its explanation
        // dialog first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pickFromContextMenu(host, row(0), R.string.audio_context_menu_ringtone);
        // Allowing changes to system settings, in the system's settings screen
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button starts the system settings screen for a result; the op is switched
        // to allowed before that result returns, so the app then finds the right granted.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Granting the storage permission
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // The storage grant is made in the shadow app before the result callback is invoked, so
        // any check the app makes on that callback sees it granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // With both rights in place, the other two entries need no further dialog handling here.
        pickFromContextMenu(host, row(1), R.string.audio_context_menu_notification_sound);
        pickFromContextMenu(host, row(2), R.string.audio_context_menu_alarm_sound);
        // Each of the three sound types must now have a default URI, one set from each row.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Drops the launch's own PLAYLIST_EXPANDED so that only the refresh's broadcast remains.
        playlistBroadcasts.received.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED]", playlistBroadcasts.actions().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aSecondStartWithinADayLoadsTheSavedPlaylist() throws Exception {
        // The first launch expands the shipped track arrays; quitting and launching again within
        // the day loads the saved playlist, which adds PLAYLIST_LOADED.
        assertEquals("[PLAYLIST_EXPANDED]", playlistBroadcasts.actions().toString());
        host.quit();
        activity = host.launch();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_LOADED]", playlistBroadcasts.actions().toString());
        assertEquals("Night Hum", ((TextView) row(2).findViewById(R.id.track_row_title)).getText());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu entry only shows a toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.quit();
        host.settle(); // the app saves its own playlist on the way out; the test's comes after
        // A saved playlist of more tracks than the screen shows
        List<AudioItem> items = new ArrayList<>();
        // Thirty asset tracks, all pointing at the shipped night_hum.ogg and titled Hum 0 to Hum
        // 29, more than fit on screen.
        for (int i = 0; i < 30; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = "night_hum.ogg";
            item.title = "Hum " + i;
            item.type = AudioItem.Type.ASSET;
            items.add(item.build());
        }
        PlayerCacheTest.savePlaylist(host, items);
        activity = host.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(29);
        host.settle();
        // After scrolling to the end, the last child on screen is item 29, so tapping it plays
        // "Hum 29".
        tap(list.getChildAt(list.getChildCount() - 1));
        assertEquals("Hum 29", text(R.id.track_title));
        list.scrollToPosition(0);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        // Back at the top, going to the current track must scroll until item 29 is the last child
        // shown.
        assertEquals(29, list.getChildAdapterPosition(list.getChildAt(list.getChildCount() - 1)));
    }
}

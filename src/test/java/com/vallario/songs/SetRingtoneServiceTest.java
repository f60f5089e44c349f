/*
 * Tests SetRingtoneService with asset tracks: each case starts the service through the
 * application, lets AppHost deliver the started service, then waits for its broadcast. A shipped
 * asset is expected to be copied into the public folder for its sound type and registered as that
 * type's default under a content URI. A missing asset must report ERROR and leave the default
 * unset.
 */
package com.vallario.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String P = "com.vallario.songs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Broadcast names share the service's prefix P, as the intent extras do.
     */
    private final Broadcasts broadcasts = new Broadcasts(app, P + "RINGTONE_SET", P + "ERROR");

    private void set(String asset, int type) throws Exception {
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = asset;
        item.title = "Tone";
        item.type = AudioItem.Type.ASSET;
        // The service is started through the application rather than built directly, so
        // deliverStartedServices is what makes it run.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item.build()).putExtra(P + "RINGTONE_TYPE", type));
        host.deliverStartedServices();
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        // The public folder expected for each type, matched index for index with types.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Cleared for each round, so that each round's wait and checks concern its own
            // broadcast rather than the previous one.
            broadcasts.received.clear();
            set("night_hum.ogg", types[i]);
            broadcasts.await(P + "RINGTONE_SET");
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]),
                    "night_hum.ogg").length() > 0);
            assertEquals("content", RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).getScheme());
        }
    }

    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() throws Exception {
        set("missing.ogg", RingtoneManager.TYPE_ALARM);
        broadcasts.await(P + "ERROR");
        // No default alarm was set before this, so null shows that the failure left it unchanged.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

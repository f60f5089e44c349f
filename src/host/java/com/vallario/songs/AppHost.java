package com.vallario.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app in Robolectric: launches the manifest's launcher activity,
 * creates the services that the app binds and starts, hands them their intents and binders, and
 * lets the main thread and the services' threads run. Robolectric's media player stands in for
 * the audio device: every track lasts three seconds on it.
 */
public class AppHost {
    /**
     * Every track lasts this long on Robolectric's player: 3000 ms, which is three seconds.
     */
    static final int TRACK_MILLIS = 3000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id each service was last given, by class name; a stopSelf with that id ends the
     * service.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Counts up across all services, so no two start commands share an id.
     */
    private int startId;
    /** How the app binds the cache service; Robolectric lists it among the started services. */
    private final Intent cache = new Intent(app, AudioCacheService.class);
    ActivityController<? extends Activity> activity;

    public AppHost() {
        // Set before the app makes any player. Every data source reports TRACK_MILLIS as its
        // length and takes no time to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
    }

    /** Launches the app as its launcher icon would, with the services it binds at hand. */
    @SuppressWarnings("unchecked")
    public Activity launch() throws Exception {
        // The player service answers whatever it is bound with; the cache service its own intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class.getName()).get().onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class.getName()).get().onBind(player));
        // The manifest's launcher activity, started with the intent the launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        // Runs create, start, post-create and resume, and makes the window visible.
        activity.setup();
        // Lets posted work and the services it starts run before the screen is handed back.
        settle();
        return activity.get();
    }

    /** The running service of that class, created when there is none. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        // A service that stopped itself ends only when it gave no id or the id of its latest
        // start. An older id leaves it running, since a later start is still pending.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            int stopId = shadowOf(controller.get()).getStopSelfId();
            if (stopId <= 0 || stopId == lastStartIds.get(name)) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            Class<? extends Service> kind = (Class<? extends Service>) Class.forName(name);
            controller = Robolectric.buildService(kind).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Hands each service that was started its intent; true when there was one. */
    public boolean deliverStartedServices() throws ClassNotFoundException {
        boolean delivered = false;
        // Delivered turns true after each intent that is taken, the skipped cache intent too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            if (intent.filterEquals(cache)) continue; // bound, not started
            String name = intent.getComponent().getClassName();
            Service service = service(name).get();
            // The id is recorded before onStartCommand, so a stopSelf with it during the call
            // matches.
            lastStartIds.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        return delivered;
    }

    /** The running service of that class. */
    public <T extends Service> T running(Class<T> kind) throws ClassNotFoundException {
        return kind.cast(service(kind.getName()).get());
    }

    /** Closes the screen and stops the services, as when the app's process ends. */
    public void quit() {
        // A screen goes through pause and stop before it can be destroyed.
        activity.pause().stop().destroy();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        // The next service call then creates fresh services.
        services.clear();
    }

    /** Runs the main thread and delivers started services until the app has been quiet a while. */
    public void settle() throws Exception {
        // Quiet means ten rounds in a row without a started service. The 1000-round cap, about ten
        // seconds of sleeps, ends a loop that never goes quiet.
        for (int quiet = 0, round = 0; quiet < 10 && round < 1000; round++) {
            ShadowLooper.idleMainLooper();
            quiet = deliverStartedServices() ? 0 : quiet + 1;
            // Gives the services' own threads time to run between rounds.
            Thread.sleep(10);
        }
    }
}

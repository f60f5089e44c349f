package com.vallario.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Plays the system's part for the helper services that the app starts. */
class SystemPart {

    /** Creates each intent service that was started and hands it its intent. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Application app) throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> kind = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(kind)) {
                Robolectric.buildIntentService((Class<IntentService>) kind).create().get()
                        .onStartCommand(intent, 0, 1);
            }
        }
    }
}

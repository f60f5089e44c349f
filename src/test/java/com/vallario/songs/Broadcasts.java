package com.vallario.songs;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions, in the order they arrive. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Iteration sees a snapshot, so await never throws when a broadcast arrives meanwhile.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent without categories still matches; an intent carrying CATEGORY_DEFAULT matches
        // only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; each instance keeps recording for the rest of the run.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and returns it. */
    Intent await(String action) {
        return await(action, null, null);
    }

    /** Runs the main looper until a broadcast of the action with that string extra arrives. */
    Intent await(String action, String extra, String value) {
        // About 10 seconds of 10 ms sleeps, plus the idling, before the test fails.
        for (int tries = 0; tries < 1000; tries++) {
            // The local broadcast manager delivers through the main looper, so nothing arrives
            // unless it runs.
            ShadowLooper.idleMainLooper();
            // Matches broadcasts received before the call too, so an earlier one of the same
            // action can satisfy a later await.
            for (Intent intent : received) {
                if (intent.getAction().equals(action)
                        && (extra == null || value.equals(intent.getStringExtra(extra)))) {
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("no broadcast " + action + " " + value + " among " + actions());
        return null;
    }

    /** The actions received so far, without their common prefix. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the part after the last dot: "com.vallario.songs.broadcast.STATE_CHANGED"
            // gives "STATE_CHANGED".
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }
}

// Stand-in for the ad network, which is not rebuilt here: there are no ads to load, so the ad
// container is hidden and a refresh does nothing.
package com.vallario.songs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    /** Shows the screen's ad in the container; with no ad network, hides the container. */
    public static void show(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    /** Loads new ads for the screens that show them; there are none. */
    public static void refresh() {
    }
}

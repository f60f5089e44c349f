package com.vallario.songs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class ActivityUtils {

    /** The string resource of the activity's label, or of the app's when it has none; 0 if neither. */
    public static int getSourceId(Activity activity) {
        try {
            // Flags of 0 are enough, since only the label fields are read.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for no source; getSourceName then falls back to the app's name.
            return 0;
        }
    }

    /** The name of the source with that id, or the app's name. */
    public static String getSourceName(Context context, int sourceId) {
        // Any id of 0 or below gives the app's label.
        return sourceId > 0 ? context.getString(sourceId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

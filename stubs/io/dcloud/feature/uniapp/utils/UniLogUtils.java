// Stand-in for the host app's JS bridge (no registry serves it): its log helper, writing to
// Android's log.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "UniLogUtils";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}

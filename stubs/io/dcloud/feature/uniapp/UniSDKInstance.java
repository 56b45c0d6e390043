// Stand-in for the host app's JS bridge (no registry serves it): the page instance that the host
// hands to each module, giving the host's Activity as its context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

// Stand-in for the host app's JS bridge (no registry serves it): a module that the host creates,
// gives its instance, forwards activity results to, and destroys when the page goes away.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniDestroyableModule {
    /** Set by the host before any method of the module is called. */
    public UniSDKInstance mUniSDKInstance;

    /** The host forwards its Activity's results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called by the host when the page goes away. */
    public abstract void destroy();
}

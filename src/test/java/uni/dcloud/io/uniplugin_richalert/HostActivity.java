/*
 * Lets a bind request reach a real service created from the intent, so that the connection
 * receives that service's own binder.
 */
package uni.dcloud.io.uniplugin_richalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;

/**
 * The host app's Activity under Robolectric. Binding creates the service first and hands its
 * binder to the connection, as Android's BIND_AUTO_CREATE does; Robolectric alone creates none.
 */
public class HostActivity extends Activity {
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        try {
            // The class comes from the intent's component, so an intent without an explicit
            // component throws NullPointerException here.
            Service created = Robolectric.buildService(
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().get();
            shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    service, service.getComponent(), created.onBind(service));
        } catch (ClassNotFoundException e) {
            // An unknown class makes the bind fail with false, and the connection is never called.
            return false;
        }
        // The binder is registered before super runs, so super can deliver it to conn.
        return super.bindService(service, conn, flags);
    }
}
